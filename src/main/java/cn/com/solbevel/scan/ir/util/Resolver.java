/*
 * Binds variable accesses in an IR tree to variable declarations. It walks the tree with a visitor
 * whose argument and result are both a name-to-declaration map of the bindings in scope. A
 * declaration returns an extended map, so declaration statements pass new bindings forward to
 * later statements in the same block. Blocks, catch blocks and functions hand back the map they
 * were given (functions hand back an empty one), so declarations inside them stay local. An access
 * is looked up in order: a storage lookup for C (but not Objective-C) and Python, then the local
 * bindings, then the compilation unit, then declarations this instance already generated. If all
 * of these fail, a new declaration typed ANY is created and remembered. A static set of
 * already-warned texts is shared by all instances.
 */
package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRStaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * This class resolves IRVarAccesses to IRVarDecls.
 */
public class Resolver implements IRVisitor<FMap<String, IRVarDecl>,FMap<String,IRVarDecl>> {
	/**
	 * Returns the instance's own map of generated declarations rather than a snapshot, so later
	 * visits keep adding to what callers see.
	 */
	public Map<String, IRVarDecl> getGenerated() {
        return generated;
    }

    /**
     * With a null compilation unit, the global lookup step is skipped. With reresolve true,
     * accesses that are already resolved are looked up again.
     */
    public Resolver(@Nullable IRCompilationUnit cu, boolean reresolve) { 
		this.cu = cu;
		this.reresolve = reresolve;
	}

    /**
     * Empties the warning set shared by every Resolver, so a name and location that already
     * produced a warning will produce one again on a later run.
     */
    public static void expireData() {
        ALREADY_WARNED_VARS.clear();
    }

	//Each statement sees the bindings introduced by the statements before it;
	//declarations inside the block do not escape it.
    @Override
    public FMap<String, IRVarDecl> visit(IRBlock b, FMap<String, IRVarDecl> bindings) {
		// curr carries each statement's result into the next statement. For "int x; x = 1;", the
		// declaration statement returns a map containing x, and the assignment is visited with
		// that map.
		FMap<String, IRVarDecl> curr = bindings;
		for (IRStatement s : b.getStatements())
			curr = s.accept(this, curr);
		return bindings;
	}


	/**
	 * Visits an IRCatchBlock. The exception variable, if any, is bound only
	 * while visiting the catch body.
	 */
	@Override
	public FMap<String, IRVarDecl> visit(IRCatchBlock n, FMap<String, IRVarDecl> bindings) {
		// An ellipsis catch has no exception variable, so its body is visited with the outer
		// bindings unchanged.
		FMap<String, IRVarDecl> withEVar = bindings;
		if (!n.isEllipsis())
			withEVar = n.getExceptionVar().accept(this, withEVar);
		n.getCodeBlock().accept(this, withEVar);
		return bindings;
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRDeclStatement stmt, FMap<String, IRVarDecl> bindings) {
		// Children are visited in order, each with the map returned by the previous one. Two
		// declared names a and b therefore yield a map holding both, and b's children already see
		// a.
		for (int i = 0, e = stmt.getChildCount(); i < e; i++) {
			bindings = stmt.getChild(i).accept(this, bindings);
		}
		return bindings;
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRFieldAccess n, FMap<String, IRVarDecl> bindings) {
		n.childrenAccept(this, bindings);
		return bindings;
	}

	/**
	 * The incoming bindings are ignored. A function body sees only its parameters, its own locals,
	 * and whatever the compilation unit or generated declarations supply.
	 */
	@Override
	public FMap<String, IRVarDecl> visit(IRFunDecl n, FMap<String, IRVarDecl> ignore) {
		// The return type is resolved with an empty map, so it cannot bind to parameters or
		// locals.
		n.getReturnType().accept(this, FHashMap.<String, IRVarDecl>emptyMap());
		FMap<String,IRVarDecl> bindings = FHashMap.emptyMap();
		for (IRVarDecl parmVar : n.getParamList()) {
			bindings = parmVar.accept(this, bindings);
		}
		IRBlock body = n.getBody();
		// A function without a body still has its return type and parameters visited.
		if (body != null) body.accept(this, bindings);
		// Runs after the parameters and body have been visited, whether or not a body exists.
		n.setupIndices();
		// Returning an empty map keeps parameters from leaking into sibling declarations.
		return FHashMap.emptyMap();
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRNonstaticFieldAccess n, FMap<String, IRVarDecl> bindings) {
		// The cast selects the IRFieldAccess overload, so this call delegates to it instead of
		// recursing into this method.
		return visit((IRFieldAccess)n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRStaticFieldAccess n, FMap<String, IRVarDecl> bindings) {
		return visit((IRFieldAccess)n, bindings);
	}

	/** Resolves the type of the argument node. */
	@Override
	public FMap<String, IRVarDecl> visit(IRType n, FMap<String, IRVarDecl> bindings) {
		n.childrenAccept(this, bindings);
		Type resolved = n.getType();
		// This check only runs when Java assertions are enabled.
		assert (!(resolved == null));
		return bindings;
	}

	/** Resolves the declaration of the argument node. */
	@Override
	public FMap<String, IRVarDecl> visit(IRVarAccess va, FMap<String, IRVarDecl> bindings) {
		// Child nodes are resolved even when this access itself is skipped below.
		va.childrenAccept(this, bindings);
		// Without reresolve, an existing binding is kept and the later lookups are skipped.
		if (!reresolve && va.isResolved())
			return bindings;
		String name = va.getName();
		Language lang = va.getLanguage();
		// && binds tighter than ||, so this reads as (C and not Objective-C) or Python.
		if (lang.isC() && !lang.isObjC() || lang.isPython()) {

			IRDecl decl = Tools.resolveStorage(name, va);
			// A null or non-variable result from the storage lookup falls through to the general
			// lookup chain.
			if (decl instanceof IRVarDecl) {
				va.resolve((IRVarDecl) decl);
				return bindings;
			}
		}

		//Look the name up in the local bindings first.
		IRVarDecl local = bindings.get(name);
		// Local bindings are checked before the compilation unit, so a local declaration shadows a
		// global one with the same name.
		if (local != null) {
			va.resolve(local);
			return bindings;
		}

		//If the compilation unit is not null,
		//the resolver attempts to find a variable declaration with the given name in the compilation unit.
		if (cu != null) {
			IRDecl global = cu.getStorageDecl(name);
			// Storage declarations that are not variable declarations are ignored here.
			if (global instanceof IRVarDecl) {
				va.resolve((IRVarDecl) global);
				return bindings;
			}
		}

		// Generated declarations are consulted only after the local and global lookups fail, so a
		// real declaration found there is preferred over a synthetic one.
		IRVarDecl synthetic = generated.get(name);

		if (synthetic != null) {
			va.resolve(synthetic);
			return bindings;
		}

		//Unresolvable: warn once per name and location, then bind to a generated
		//declaration of type ANY that is reused for later accesses to the same name.
		String unresolvedText = name + " @ " + va.getSourceInfo().toShortString();

		if (ALREADY_WARNED_VARS.add(unresolvedText)) {
			MessageManager.warnInternal("Unresolved variable: " + unresolvedText);
		}

		IRFunDecl fd = va.getEnclosingFunDecl();
		// The synthetic declaration belongs to the function enclosing the first unresolved access
		// and has type ANY.
		IRVarDecl vd = new IRVarDecl(fd,
			name, new IRType(fd, Type.ANY));
		// The key is the name alone and the map lives for the whole instance. A later access to
		// that name in another function therefore reuses this declaration.
		generated.put(name,vd);
		va.resolve(vd);
		return bindings;
	}

	/** Records the given variable declaration in the bindings. */
	@Override
	public FMap<String, IRVarDecl> visit(IRVarDecl decl, FMap<String, IRVarDecl> bindings) {
		// Children are resolved with the map from before this declaration is added, so they do not
		// see the name being declared.
		decl.childrenAccept(this, bindings);
		decl.getTypeAsWritten();
		
		// The extended map is what declaration statements and parameter loops carry forward to
		// later siblings.
		return bindings.with(decl.getName(), decl);
	}

	/**
	 * Every child is visited with the same bindings, and whatever the children return is dropped.
	 * Declarations nested under these node kinds are not visible after them.
	 */
	private FMap<String, IRVarDecl> defaultVisit(IRNode n, FMap<String, IRVarDecl> bindings) { 
			n.childrenAccept(this, bindings); 
			return bindings; 
	}


	@Override
	public FMap<String, IRVarDecl> visit(IRAllocation n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRAlternativeFunCall n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRArrayAccess n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRAssignmentStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRBinaryOpExp n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRCallStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRClassDecl n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRCompilationUnit n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRConditional n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRDecl n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRDereference n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRExpression n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRFieldDecl n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRFunCall n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRFunctionPointerCall n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRFunIdentifier n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRGoto n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRIfThen n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRIfThenElse n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRIndexedAccess n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRLateBoundFunCall n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRLiteralExp n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRLocation n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRMapAccess n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRNode n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRNoOpStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IROpExp n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRReturnStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRStatement n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRThrowStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRTryCatchFinally n, FMap<String, IRVarDecl> bindings) {
		// Catch blocks reached through this node get their own scoping from the IRCatchBlock
		// visit.
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRUnaryOpExp n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRValueReturn n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	@Override
	public FMap<String, IRVarDecl> visit(IRWhileStmt n, FMap<String, IRVarDecl> bindings) {
		return defaultVisit(n, bindings);
	}

	/**
	 * Shared by every Resolver instance and emptied only by expireData. Entries have the form
	 * "name @ short source location".
	 */
	private static final LockingSet<String> ALREADY_WARNED_VARS = new LockingSet<String>();

	@Nullable
	private final IRCompilationUnit cu;
	/**
	 * Fixed at construction and consulted for every access visited.
	 */
	private final boolean reresolve;
	/**
	 * Maps each unresolved name to the one synthetic declaration this instance made for it. The
	 * linked map keeps insertion order, and the expected size only sets the initial capacity.
	 */
	private Map<String, IRVarDecl> generated = Maps.newLinkedHashMapWithExpectedSize(5);
}
