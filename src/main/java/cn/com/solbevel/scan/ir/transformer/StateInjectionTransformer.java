package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.metadata.annotations.AnnotationElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * For functions declared in a type that is a WorkItem, finds indexer calls on State, reads each
 * call's string key and inserts one typed dummy local per function whose StateAttribute carries
 * that key. The local's type is that function's first parameter type.
 */
public class StateInjectionTransformer implements IRTransformer {

	/**
	 * See method {@code getStateAttrSymbol()} for details.
	 */
	private static TypeMeta stateAttrSymbol = null;
	/**
	 * Assigned in willVisit and read by transformFunction, which asserts stateType is resolved, so
	 * willVisit must run first.
	 */
	private static TypeMeta stateType;
	private static TypeMeta workItemType;

	public static final String DUMMY_VAR_NAME = "~foo";
	public static final String TEMP_VAR_PREFIX = "~foo~";
	
	@Override
	@NotNull
	public String getName() {
		return "StateInjection";
	}

	@Override
	public boolean willVisit(IRFunDecl func) {
		// Resolved again on every call; if either type is unknown, the transformer skips the
		// function.
		workItemType = Tools.getTypeSymbolSafely("Datev.Framework.WorkItemModel.WorkItem");
		stateType = Tools.getTypeSymbolSafely("Datev.Framework.StateModel.State");

		for (TypeMeta tp : new TypeMeta[] { workItemType, stateType }) {
			if (tp instanceof UnknownTypeMeta) {
				log("Could not resolve a symbol.");
				return false;
			}
		}

		FunMeta funcSymbol = func.findFunMeta();
		if (funcSymbol == null) {
			return false;
		}
		TypeMeta enclosingClass = funcSymbol.getEnclosingType();
		if (enclosingClass != null && enclosingClass.isA(workItemType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The key is argument 1 resolved to a single string constant. A null value becomes "UNKNOWN".
	 * Call sites whose argument is not a StringConstant throw, get no entry, and so look up a null
	 * key later.
	 */
	public static Map<IRFunCall, String> createIndexerMap(Collection<IRFunCall> indexerCallSites) {
		Map<IRFunCall, String> indexerMap = new HashMap<IRFunCall, String>();

		// Now interested with the second argument which is the literal string
		// of the index
		for (IRFunCall indxr : indexerCallSites) {
			try {
				// handle exceptional behavior within
				String key = ((StringConstant) ConstantValueResolver.getSingleValue(indxr.getArg(1)))
						.getValue();
				if (key == null) {
					// remember the indexer call site in any case.
					key = "UNKNOWN";
				}
				indexerMap.put(indxr, key);
			} catch (Exception e) {
				// Sometimes this arises when cast to StringConstant fails
			}
		}
		return indexerMap;
	}

	@Override
	public boolean transformFunction(IRFunDecl func) {

		assert stateType != null && !(stateType instanceof UnknownTypeMeta);

		// No indexer calls means nothing to change; returning false lets the processor move to the
		// next transformer.
		Collection<IRFunCall> indexerCallSites = IRUtil.findIndexers(func, stateType);

		if (indexerCallSites.size() < 1) {
			return false;
		}

		log("Function: " + func);
		log("Accesses to work-item state: " + indexerCallSites.size());

		Map<IRFunCall, String> indexerMap = createIndexerMap(indexerCallSites);

		// Map from keys of accessed properties to methods that
		// "use" these attributes.
		Map<String, Set<FunMeta>> stateMap = findStateInjectedProperties(indexerMap.values());

		for (String stateKey : indexerMap.values()) {
			log("State key: " + stateKey);
		}

		boolean delta = false;
		// Shared by every insertion in this function, so each dummy name is unique, e.g. ~foo~0,
		// ~foo~1, ~foo~2.
		int tempVarCount = 0;
		for (IRFunCall indxr : indexerCallSites) {

			/*
			 * Insert an artificial typed definition into the enclosing block
			 * for every function that uses the accessed state key.
			 */
			String stateKey = indexerMap.get(indxr);
			// Null both for call sites left out of indexerMap and for keys that no annotated
			// function uses.
			Collection<FunMeta> possibleFunctions = stateMap.get(stateKey);
			
			if (possibleFunctions == null) {
				log("No possible functions for state key: " + stateKey);
				continue;
			}

			IRBlock enclosingBlock = indxr.getEnclosingBlock();
			for (FunMeta possFunc : possibleFunctions) {
				log("Possible function: " + possFunc);
				String typeToCastTo;
				try {
					// Functions without parameters throw here and are skipped.
					typeToCastTo = possFunc.getParameterTypes()[0].getClassSymbol().getUniqueName();
					log("Type cast: " + typeToCastTo);
					if (typeToCastTo == null) {
						continue;
					}
				} catch (Exception t) {
					continue;
				}

				// Each matching function gets its own variable, even when two share a type.
				boolean success = addDummyVariable(enclosingBlock, typeToCastTo, TEMP_VAR_PREFIX + tempVarCount++);
				if (success) {
					log("Dummy variable inserted in " + enclosingBlock);
					delta = true;
				} else {
					log("Failed to add dummy variable to block " + enclosingBlock);
				}
			}
		}
		return delta;
	}

	/**
	 * Adds a dummy local variable of the given type and name at the start of the given block.
	 * @param block An {@link IRBlock} object
	 * @param fullyQualifiedType A fully qualified type name
	 * @param dummyVarName A variable name 
	 * @return {@code true} if the operation was successful, {@code false} otherwise
	 */
	private static boolean addDummyVariable(IRBlock block, String fullyQualifiedType, String dummyVarName) {
		
		// An empty block has no first statement to insert before.
		if (block.getChildCount() < 1) {
			return false;
		}
		
		// Names match by prefix, so "~foo~1" also matches "~foo~10". Success is therefore judged
		// by the count rising by exactly one, not by presence.
		int initialSize = findDummyVariables(block, dummyVarName).size();
		IRStatement firstChild = block.getStatement(0);
		List<IRStatement> dummyArgStmts = IRUtil.makeDummyArgument(Language.CSHARP, block.getSourceInfo(),
				fullyQualifiedType, dummyVarName);
		IRUtil.addStatementsBefore(dummyArgStmts, firstChild);

		// Validate that the variable was added
		if (findDummyVariables(block, dummyVarName).size() == initialSize + 1) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Given an enclosing block, this method returns the right-hand sides of all assignments
	 * to variables that start with the specified prefix, such as {@code ~foo~1, ~foo~2, ~foo~3}. 
	 * @param block The enclosing block.
	 * @param varPrefix The prefix of variables to look for.
	 * @return A collection of the assigned {@link IRExpression} objects.
	 */
	public static Collection<IRExpression> findDummyDefinitions(IRBlock block, String varPrefix) {
		
		final Collection<IRExpression> definitions = new HashSet<IRExpression>();
		IRVisitorAdapter<Void, Void> finder = new IRVisitorAdapter<Void, Void>() {
			
			@Override
			public Void visit(IRAssignmentStmt assignStmt, Void data) {
				IRLocation lhs = assignStmt.getLhs();
				IRExpression rhs;
				if (lhs instanceof IRVarAccess && lhs.getName().startsWith(varPrefix)) {
					rhs = assignStmt.getRhs();
					// If this chain fails, the exception leaves the visitor and ends the whole
					// search in the catch below. Definitions collected before that point are still
					// returned.
					rhs.getTypeCast().getType().getClassSymbol();
					definitions.add(assignStmt.getRhs());
				}
				return null;
			}
		};
			
		try {
			finder.visit(block, null);
		} catch (Exception t) {
			log("Error looking for definitions of dummy functions.", t);
		}
		
		return definitions;
	}
	
	/**
	 * Given an enclosing block, this method groups the definitions of variables that start with
	 * the specified prefix, such as {@code ~foo~1, ~foo~2, ~foo~3}, by their cast type. 
	 * @param block The enclosing block.
	 * @param varPrefix The prefix of variables to look for.
	 * @return A map from type to the definitions cast to that type.
	 */
	public static Map<TypeMeta, Set<IRExpression>> getDummyDefinitionsByType(IRBlock block, String varPrefix) {
		
		Map<TypeMeta, Set<IRExpression>> definitionsByType = new HashMap<TypeMeta, Set<IRExpression>>();
		Collection<IRExpression> definitions = findDummyDefinitions(block, varPrefix);
		for (IRExpression def : definitions) {
			try {
				// A definition whose cast type cannot be read is logged and left out of the map.
				Tools.mapAdd(definitionsByType, def.getTypeCast().getType().getClassSymbol(), def);
			} catch (Exception t) {
				log("Error adding to definitions-by-type map.", t);
			}
		}
		
		return definitionsByType;
	}
	
	/**
	 * Given an enclosing block, this method returns all variables that start with
	 * the specified prefix, such as {@code ~foo~1, ~foo~2, ~foo~3}. 
	 * @param enclosingBlock The enclosing block.
	 * @param varPrefix The prefix of variables to look for.
	 * @return A collection of {@link IRVarDecl} objects.
	 */
	public static Collection<IRVarDecl> findDummyVariables(IRBlock enclosingBlock, String varPrefix) {
		
		final Collection<IRVarDecl> dummyVariables = new HashSet<IRVarDecl>();
		IRVisitorAdapter<Void, Void> finder = new IRVisitorAdapter<Void, Void>() {
			
			@Override
			public Void visit(IRVarDecl localVar, Void data) {
				if (localVar.getName().startsWith(varPrefix)) {
					dummyVariables.add(localVar);
				}
				return null;
			}
			
			@Override
			public Void visit(IRBlock block, Void data) {
				super.visit(block, data);
				return null;
			}
		};
		
		try {
			finder.visit(enclosingBlock, null);
		} catch (Exception t) {
			log("Error while finding dummy variables.", t);
		}
		
		return dummyVariables;
	}
	
	/**
	 * Resolves the {@code get_Item} and {@code set_Item} indexer functions of the
	 * {@code State} type using the backend.
	 * @return A collection of {@link FunMeta} objects
	 */
	public static List<FunMeta> resolveIndexers() {
	
		List<FunMeta> indexers = new ArrayList<FunMeta>();
		try {
			// Looked up through the backend directly, not the cached stateType. Any failure yields
			// an empty or partial list.
			TypeMeta stateType = NameTable.getBACKEND().getType("Datev.Framework.StateModel.State", Language.CSHARP);
			indexers.addAll(stateType.getLocalFunctions("get_Item"));
			indexers.addAll(stateType.getLocalFunctions("set_Item"));
		} catch (Exception t) {
			log("Error while resolving indexers.", t);
		}
		
		return indexers;
	}
	
	/**
	 * Builds a complete map that has an entry for every function with a {@code StateAttribute}
	 * annotation. 
	 * 
	 * @see getStateAttrSymbol()
	 */
	public static Map<String, Set<FunMeta>> makeStateMap() {
		
		Map<String, Set<FunMeta>> stateMap = new HashMap<String, Set<FunMeta>>();

		// if installation does not support state injection
		if (getStateAttrSymbol() instanceof UnknownTypeMeta) {
			// Without the StateAttribute type, every key maps to nothing.
			return stateMap;
		}
		
		Set<FunMeta> allFunctions = new HashSet<FunMeta>();
		// Copied into a set so a function reported twice is handled once.
		allFunctions.addAll(NameTable.getBACKEND().getAllFunctions());
		
		for (FunMeta funcSymbol : allFunctions) {
			String simpleName = funcSymbol.getSimpleName();
			// Only accessor names are examined; other annotated functions never enter the map.
			boolean isIndexer = simpleName.startsWith("get_") || simpleName.startsWith("set_");
			if (isIndexer) {
				try {
					addToMapIfStateDecorated(stateMap, funcSymbol);
				} catch (Exception t) {
					log("Error while adding function to state map.", t);
				}
			}
		}
		
		return stateMap;
	}

	private static void addToMapIfStateDecorated(Map<String, Set<FunMeta>> indexerMap, FunMeta f) {
		Set<Annotation> attributes = f.getAnnotations();
		for (Annotation ann : attributes) {
			// Compared by identity with the cached field, which makeStateMap refreshes through
			// getStateAttrSymbol just before this runs.
			if (ann.getAnnotationType().getClassSymbol() == stateAttrSymbol) {
				String stateKey;
				try {
					// The key is the first annotation element's value; a missing element or null
					// value gives "UNKNOWN". Such entries match call sites whose key was also
					// "UNKNOWN".
					stateKey = ann.getElements().values().iterator().next().getValueString();
					if (stateKey == null) {
						stateKey = "UNKNOWN";
					}
				} catch (Exception t) {
					stateKey = "UNKNOWN";
				}				
				Tools.mapAdd(indexerMap, stateKey, f);
			}
		}
	}

	/**
	 * Restricts the complete state map to the given state keys.
	 * 
	 * @param smartPartKeys The state keys to look up.
	 * @return A map from each key to the functions that use it, or {@code null} if none.
	 */
	public static Map<String, Set<FunMeta>> findStateInjectedProperties(Collection<String> smartPartKeys) {

		/*
		 * We want a map: Key -> Set[ Functions that use this Key ]
		 */
		Map<String, Set<FunMeta>> desiredStateMap = new HashMap<String, Set<FunMeta>>();
		// Rebuilt on every call by scanning all backend functions.
		Map<String, Set<FunMeta>> entireStateMap = makeStateMap();

		// Find intersection between keys
		for (String spKey : smartPartKeys) {
			// Keys with no entry are stored with a null value, which transformFunction treats as
			// "no functions".
			desiredStateMap.put(spKey, entireStateMap.get(spKey));
		}

		return desiredStateMap;
	}

	/**
	 * Retrieves the symbol of the StateAttribute annotation.
	 * We need the check for unknown symbol, because the definitions we rely on do not
	 * necessarily exist.
	 * 
	 * @return A {@link TypeMeta} object
	 */
	public static synchronized TypeMeta getStateAttrSymbol() {

		// Retries resolution while the type is unknown, and keeps the result once it resolves.
		if (stateAttrSymbol == null || (stateAttrSymbol instanceof UnknownTypeMeta)) {
			stateAttrSymbol = Tools.getTypeSymbolSafely("Datev.Framework.StateModel.StateAttribute");
		}

		return stateAttrSymbol;
	}

	private static void log(String msg) {
		MessageManager.log(StateInjectionTransformer.class.getSimpleName() + " - " + msg);
	}

	private static void log(String msg, Exception t) {
		MessageManager.log(StateInjectionTransformer.class.getSimpleName() + " - " + msg, t);
	}
}
