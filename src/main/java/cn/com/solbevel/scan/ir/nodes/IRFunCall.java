/*
 * Models a function call expression whose state lives in an IRFunCallData holder: arguments, type
 * arguments, argument names, unique name, virtual flag, cached call targets, alternative calls and
 * function resolutions. Resolution is lazy. getFunResolutions looks the unique name up in the
 * NameTable backend and, for Java and .NET, falls back to searching the class hierarchy encoded in
 * that name; it caches the result only once the backend reports complete. getPrimaryFunResolution
 * picks the first resolution or an UnknownFunMeta, and name, return-type and declaration queries
 * go through it. Children are the arguments followed by the alternative calls, all parented to
 * this call.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRFunCallData;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.util.Util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IRFunCall extends IRExpression implements IRReferenceNode {
  public IRFunCall() {
  }

  /**
   * The no-argument constructor leaves nodeData unset, so this must be called before any other
   * method touches nodeData.
   */
  public void setNodeData(IRFunCallData nodeData) {
    this.nodeData = nodeData;
  }

  public IRFunCall(SourceInfoProducer sip) {
	super(sip);

    // nodeData has no field initializer, so a value assigned while super(sip) runs is kept and
    // must already be non-null here. Calls start with an empty argument list and are marked
    // virtual.
    nodeData.setArglist(Lists.<IRLocation>newArrayList());
    nodeData.setVirtual(true);
  }

  public IRFunCall(
	  SourceInfoProducer sip,
	  FunMeta resolution) {
	super(sip);

    nodeData.setArglist(Lists.<IRLocation>newArrayList());
    nodeData.setVirtual(true);

	resolve(resolution);
  }

  public IRFunCall(
	  SourceInfoProducer sip,
	  FunMeta resolution,
	  IRLocation... args) {
	super(sip);

	nodeData.setArglist(Lists.<IRLocation>newArrayList());
    nodeData.setVirtual(true);

	resolve(resolution);
	setArgs(args);
  }

  @Override
  public IRFunCall clone() {
	// Only the unique name and virtual flag are copied directly. cloneOtherStuff deep-clones
	// arguments and type arguments. No code here carries cached targets or alternative calls into
	// the copy.
	IRFunCall retVal = new IRFunCall(this);
    retVal.setUniqueName(nodeData.getUniqueName());
    retVal.setVirtual(nodeData.isVirtual());
	cloneOtherStuff(retVal);
	cloneAnnotations(retVal);
	return retVal;
  }

  protected void cloneOtherStuff(IRFunCall retVal) {
	List<IRLocation> arglist;
    arglist = nodeData.getArglist();

	List<IRLocation> cloneArgs = Lists.newArrayListWithCapacity(arglist.size());

	for (IRLocation arg : arglist) {
	  cloneArgs.add(arg.clone());
	}
	// The clones have no parent yet, so setArgs' no-parent assertion holds for them.
	retVal.setArgs(cloneArgs);

	List<IRType> typeArguments = nodeData.getTypeArguments();
	if (typeArguments != null) {
	  List<IRType> cloneGenerics
		  = Lists.newArrayListWithCapacity(typeArguments.size());

	  for (IRType ty : typeArguments) {
		cloneGenerics.add(ty.clone());
	  }
	  retVal.setTypeArguments(cloneGenerics);
	}

	// Fresh lists keep later edits to one node's names or resolutions from showing in the other,
	// but the FunMeta elements themselves are shared.
	retVal.getNodeData().setArgNames(nodeData.getArgNames() == null ? null : Lists.newArrayList(nodeData.getArgNames()));

	retVal.getNodeData().setFunResolutions(nodeData.getFunResolutions() == null ? null : Lists.newArrayList(nodeData.getFunResolutions()));
  }

  @NotNull
  public Type getTypeAsWritten(boolean ignoreCasts) {
	// An explicit cast wins unless ignoreCasts is set; otherwise the type comes from the primary
	// resolution's return type.
	if (!ignoreCasts && hasTypeCast()) {
	  return getTypeCast().getType();
	}

	FunMeta tgt = getPrimaryFunResolution();
	if (tgt != null) {
	  return tgt.getReturnType();
	}

	return Type.UNKNOWN;
  }

  public IRExpression getPointer() {
    // Plain calls have no pointer expression, so getPrimaryFunResolution never takes its pointer
    // branch for this class.
    return null;
  }

  public void setFunResolutions(List<FunMeta> funResolutions) {
    this.nodeData.setFunResolutions(funResolutions);
  }

  public void setArgs(List<IRLocation> args) {
	assert args != null;
    // Stores the caller's list itself. Each argument must be unparented, which is asserted, and is
    // then reparented to this call.
    nodeData.setArglist(args);
	for (IRLocation arg : args) {
	  assert arg.getParent() == null : "NSTFunCall arg already has parent, likely a forgotten .clone() call.";
	  arg.setParent(this);
	}
	dirty();
  }

  public void setArgs(IRLocation... args) {
	List<IRLocation> arglist = Lists.newArrayList();
    nodeData.setArglist(arglist);
	for (IRLocation arg : args) {
	  arglist.add(arg);
	  assert arg.getParent() == null : "NSTFunCall arg already has parent, likely a forgotten .clone() call.";
	  arg.setParent(this);
	}
	dirty();
  }

  public void insertArg(int idx, IRLocation arg) {
    List<IRLocation> arglist;
    arglist = nodeData.getArglist();
	// idx equal to size appends; with assertions off, a larger idx makes List.add throw
	// IndexOutOfBoundsException.
	assert idx <= arglist.size(); // should be stricly < but then we couldn't append

	arglist.add(idx, arg);
	assert arg.getParent() == null : "NSTFunCall arg already has parent, likely a forgotten .clone() call.";
	arg.setParent(this);
	dirty();
  }

  @Override
  public void setParent(IRNode parent) {
	super.setParent(parent);

	// Accepted parents are an IRCallStmt, an IRAssignmentStmt whose rhs is already this exact
	// call, or an IRFunCall when this is an IRAlternativeFunCall. Any other non-null parent still
	// gets set but logs an internal warning, so an assignment must hold the call as rhs before
	// reparenting.
	if (parent != null && !(parent instanceof IRCallStmt) &&
		!(parent instanceof IRAssignmentStmt &&
			this == ((IRAssignmentStmt) parent).getRhs()) &&
		!(parent instanceof IRFunCall &&
			this instanceof IRAlternativeFunCall)
	) {
	  MessageManager.warnInternal(20510, new Object[]{parent});
	}
  }

  public List<IRType> getTypeArguments() {
    return nodeData.getTypeArguments();
  }

  public void setTypeArguments(List<IRType> typeArgs) {
    nodeData.setTypeArguments(typeArgs);
	if (typeArgs != null) {
	  for (IRType ta : typeArgs) {
		ta.setParent(this);
	  }
	}
	dirty();
  }

  /**
   * Necessary for decent toString() printing.
   */
  @Override
  public String getName() {
	FunMeta fm = getPrimaryFunResolution();
	if (fm != null) {
	  return fm.getSimpleName();
	}
	return null;
  }

  public String getAltName() {
	FunMeta fm = getPrimaryFunResolution();
	if (fm != null) {
	  return fm.getAltSimpleName();
	}
	return null;
  }

  /**
   * Returns alt name, if present. Otherwise, name;
   */
  public String getAltNameOrSimpleName() {
	String altName = getAltName();
	return altName != null ? altName : getName();
  }

  public boolean isNamedCall() {
    if (nodeData.getUniqueName() != null) {
      return true;
    }
    return false;
  }

  public String getUniqueName() {
    return nodeData.getUniqueName();
  }

  public void setUniqueName(String uniqueName) {
    nodeData.setUniqueName(uniqueName);
	dirty();
  }

  public List<IRLocation> getArglist() {
    return nodeData.getArglist();
  }

  /**
   * Returns the actual number of arguments in the underlying
   * source file.
   */
  public int getArgCount() {
    return nodeData.getArglist().size();
  }

  /**
   * Gets the argument at the specified index.
   * @param index the 0-based index
   * @return the argument
   */
  public IRLocation getArg(int index) {
	return nodeData.getArglist().get(index);
  }

  public void setArg(int index, IRLocation arg) {
    nodeData.getArglist().set(index, arg);
	arg.setParent(this);
	dirty();
  }

  public boolean isVirtual() {
    Language lang = getLanguage();
    // Java, C and .NET use the stored flag. Every other language counts as virtual except Ruby,
    // regardless of the flag; isVirtualReally always reads the flag.
    if (lang.isJava() || lang.isC() || lang.isDotnet()) {
      return nodeData.isVirtual() ;
    }
    return !lang.isRuby();
  }

  public boolean isVirtualReally() {
    return nodeData.isVirtual();
  }

  public void setVirtual(boolean virtual) {
    nodeData.setVirtual(virtual);
	dirty();
  }

  public boolean isDirect() {
    // A call is direct only when it is flagged non-virtual and has a unique name to bind to.
    if (!nodeData.isVirtual() && nodeData.getUniqueName() != null) {
      return true;
    }
    return false;
  }

  public synchronized List<CallTarget> getCachedTargets() {
    return nodeData.getCachedTargets();
  }

  public synchronized  void setCachedTargets(List<CallTarget> targets) {
	// Clearing also drops the alternative calls and marks the node dirty only if something was
	// present. A non-null list equal to the current one is ignored; otherwise the caller's list is
	// stored as is.
	if (targets == null) {
	  if (nodeData.getCachedTargets() != null || nodeData.getAltCalls() != null) {
        nodeData.setCachedTargets(null);
        nodeData.setAltCalls(null);
		dirty();
	  }
	} else {
	  if (nodeData.getCachedTargets() == null  || !nodeData.getCachedTargets().equals(targets)) {
        nodeData.setCachedTargets(targets);
		dirty();
	  }
	}
  }

  public synchronized List<IRAlternativeFunCall> getAltCalls() {
    // When there are no alternative calls, an immutable empty list comes back, so callers must use
    // addAltCall to add one.
    return nodeData.getAltCalls() != null ? nodeData.getAltCalls() : Collections.<IRAlternativeFunCall>emptyList();
  }

  public synchronized void addAltCall(IRAlternativeFunCall altCall) {
	// A null alternative call is ignored. The backing list is created on the first add.
	if (altCall == null) {
	  return;
	}
    List<IRAlternativeFunCall> altCalls;
    altCalls = nodeData.getAltCalls();
    if (altCalls == null) {
      altCalls = Lists.newArrayList();;
      nodeData.setAltCalls(altCalls);
    }
    altCalls.add(altCall);
	altCall.setParent(this);
	dirty();
  }

  public void replaceChild(IRNode child, IRNode newOne) {
	// The replacement must be of the same kind as the old child, since it is cast to that kind.
	// Arguments are reparented through setArg. The old child is unparented afterwards, and
	// resolutions are cleared so they are recomputed for the new children.
	if (child instanceof IRLocation) {
	  replaceArg((IRLocation) child, (IRLocation)newOne);
	} else if (child instanceof IRAlternativeFunCall) {
	  replaceAltCall((IRAlternativeFunCall) child,
		  (IRAlternativeFunCall)newOne);
	} else {
	  Util.assertBadType(child);
	}
	child.setParent(null);
    nodeData.setFunResolutions(null);
	dirty();
  }

  protected void replaceArg(IRLocation child, IRLocation newOne) {
    int index = nodeData.getArglist().indexOf(child);
	assert index >= 0;
	setArg(index, newOne);
  }
  
  private void replaceAltCall(IRAlternativeFunCall child,
	  IRAlternativeFunCall newOne) {
	if (nodeData.getAltCalls() == null) {
	  assert false : "Null altcall list at replace altcall";
	} else {
	  int idx = nodeData.getAltCalls().indexOf(child);
	  if (idx >= 0) {
        nodeData.getAltCalls().set(idx, newOne);
		dirty();
		return;
	  }
	  assert false : "Child not found in altcall list";
	}
  }
  
  public void resolve(@NotNull FunMeta fm) {
	// Installs a single-element resolution list and clears cached targets and alternative calls,
	// which belonged to the previous binding. The unique name is taken from fm, so later lookups
	// by name agree with it.
	List<FunMeta> funResolutions = Lists.newArrayList();
	funResolutions.add(fm);
    nodeData.setFunResolutions(funResolutions);
 	setCachedTargets(null);

    nodeData.setUniqueName(fm.getUniqueName());
	dirty();
  }

  public boolean isResolved() {
    // A unique name alone counts as resolved even before any lookup has succeeded.
    if (nodeData.getFunResolutions() != null || nodeData.getUniqueName() != null) {
      return true;
    }
    return false;
  }

  /**
   * Get primary function resolution. If this returns null, it means this
   * call is a function pointer call.
   */
  @Nullable
  public FunMeta getPrimaryFunResolution() {
	List<FunMeta> resolutions = getFunResolutions();
	// Any non-empty resolution list yields its first entry.
	if (!resolutions.isEmpty()) {
	  return resolutions.get(0);
	} else {
	  if (getPointer() != null) {
		// An explicit pointer exists, deal with it separately
		return null;
	  }

    String tmpName = nodeData.getUniqueName();
	  if (tmpName != null) {
		// alreadyWarnedFor is static, so each unresolved unique name is warned about once across
		// all calls. A null unique name gives no warning but still yields an UnknownFunMeta with a
		// null name.
		boolean firstTime = alreadyWarnedFor.add(tmpName);
		if (firstTime) {
		  MessageManager.warnInternal(20511, new Object[]{tmpName, getSourceInfo()});
		}
	  }

	  return new UnknownFunMeta(tmpName, getCompilationUnit().getSourceLanguage());
	}
  }
  
  /**
   * Applies only to "__vec_delete"/"__array_delete" calls with exactly one argument. A "~tp"
   * temporary is traced back to the assignment just before its statement; when the statement is
   * first in its block, i is 0 and the statement itself is checked. If the traced expression is a
   * REF of an array element of a variable not declared directly under the compilation unit, the
   * call is renamed "__discard". Any shape mismatch leaves the name alone.
   */
  private void adjustForvecDeleteOnLocals() {
    String uniqueName = nodeData.getUniqueName();
	if (uniqueName != null &&
		(uniqueName.equals("__vec_delete") ||
			uniqueName.equals("__array_delete"))) {

      List<IRLocation> arglist;
      arglist = nodeData.getArglist();
	  if (arglist.size() != 1) {
		return;
	  }
	  IRExpression expr = getArg(0);
	  if (expr instanceof IRVarAccess &&
		  ((IRVarAccess)expr).getName().startsWith("~tp")) {
		// Look at the assignment in front, note that the tp var name has changed scope
		// since parsing of the ir, therefore need to go back one scope.
		IRStatement st = expr.getEnclosingStatement();
		IRBlock block = st.getEnclosingBlock();
		int i = block.indexOf(st);
		if (i > 0) {
		  st = block.getStatement(i-1);
		}
		if (!(st instanceof IRAssignmentStmt)) {
		  return;
		}
		expr = ((IRAssignmentStmt)st).getRhs();
	  }
	  if (expr instanceof IROpExp && 
		  ((IROpExp)expr).getOperator() == IROperators.REF) {
		expr = ((IROpExp)expr).getLhs();
		if (expr instanceof IRArrayAccess) {
		  IRLocation base = ((IRArrayAccess)expr).getBase();
		  if (base instanceof IRVarAccess) {
		    cn.com.solbevel.scan.ir.nodes.IRVarDecl decl = ((IRVarAccess)base).getResolvedDecl();
			if (!(decl.getParent() instanceof IRCompilationUnit)) {
			  MessageManager.logVerbose("Adjusting the name to __discard for funcall at: " + getSourceInfo());
              nodeData.setUniqueName("__discard");
			  dirty();
			}
		  }
		}
	  }
	}
  }
  
  @NotNull
  public synchronized List<FunMeta> getFunResolutions() {
	// Renaming runs before the lookup so that a call renamed to "__discard" resolves under its new
	// name.
	if (nodeData.getFunResolutions() == null) {
	  adjustForvecDeleteOnLocals();
	  List<FunMeta> result = null;
      if (nodeData.getUniqueName() != null) {
		result = NameTable.getBACKEND().getFunctions(getLanguage(), nodeData.getUniqueName());
	  }
	  if (result == null) {
		Language l = getCompilationUnit().getSourceLanguage();
	    FunMeta funResolution;
		// The superclass fallback also rewrites the unique name to the one found, so isResolved
		// and later lookups see the inherited function's name.
		if ((l.isJava() || l.isDotnet()) && (funResolution = lookUpFunctionInSuperClass(l)) != null) {
		  setUniqueName(funResolution.getUniqueName());
		  result = Lists.newArrayList();
		  result.add(funResolution);
		}
      }
	  // Results are cached only when the backend is complete; otherwise every call repeats the
	  // lookup. An unresolved call returns a new empty list that is never cached.
	  if (result != null && NameTable.getBACKEND().isComplete()) {
        nodeData.setFunResolutions(result);
		dirty();
	  }
	  return result == null ? Lists.<FunMeta>newArrayList() : result;
	} else {
      return nodeData.getFunResolutions();
	}
  }

  /**
   * Same as getFunResolutions(); never returns null, even if the node
   * is not resolved.
   */
  public List<FunMeta> getFunResolutionsOrEmpty() {
	return getFunResolutions();
  }

  public List<FunMeta> getCachedFunResolutions() {
	return nodeData.getFunResolutions();
  }

  /**
   * Splits the unique name into a class part, which is everything before the first "~~" with '~'
   * turned into '.', a method name up to the next '~', and a descriptor. For "p~C~~m~S~()V" this
   * gives class "p.C", method "m" and descriptor "S~()V", which starts with "S~" and so is treated
   * as static and kept whole. A non-static descriptor is cut to start at its first '^'.
   */
  private FunMeta lookUpFunctionInSuperClass(Language l) {
    String uniqueName = nodeData.getUniqueName();
	if (uniqueName == null) {
	  return null;
	}

	int i = uniqueName.indexOf("~~");
	if (i == -1) {
	  return null;
	}
	String className = uniqueName.substring(0, i).replace('~', '.');
	TypeMeta tm = NameTable.getBACKEND().getType(className, getLanguage());
	if (tm == null) {
	  return null;
	}
	i += 2;
	String methodName = uniqueName.substring(i, uniqueName.indexOf('~', i));
	String desc = uniqueName.substring(i + methodName.length() + 1);
	boolean isStatic;
	if (isStatic = desc.startsWith("S~")) {

	} else {
	  desc = desc.substring(desc.indexOf('^'));
	}

	return findMatchingFunction(tm, methodName, desc, isStatic, l);
  }

  /**
   * First checks the functions declared on tm whose unique name ends with desc. A static match
   * returns at once. A non-static match must also end with "~~" + method + "~" + ("L" for Java) +
   * tm's name with '.' as '~' + desc. For Java, tm "p.C", method "m" and desc "^()V", that suffix
   * is "~~m~Lp~C^()V". If no local function matches, the supertypes are searched depth-first, and
   * the first hit wins.
   */
  private FunMeta findMatchingFunction(TypeMeta tm,
									   String methodName, String desc,
									   boolean isStatic, Language l) {
	// Look at local functions:
	for (FunMeta function : tm.getLocalFunctions(methodName)) {
	  if (function.getUniqueName().endsWith(desc)) {
		if (isStatic) {
		  return function;
		}

		String uniq = "~~" + methodName +
			"~" + ((l.isJava()) ? "L" : "") +
			tm.getUniqueName().replace('.', '~') + desc;
		if (function.getUniqueName().endsWith(uniq)) {
		  return function;
		}
	  }
	}

	Set<TypeMeta> supers = tm.getSupers();
	for (TypeMeta sup : supers) {
      FunMeta ret;
      ret = findMatchingFunction(sup, methodName, desc, isStatic, l);
	  if (ret != null) {
		return ret;
	  }
	}

	return null;
  }

  @Override
  public String toString() {
	return super.toString() + "(" + getName() + ")";
  }

  public boolean isInstanceofOp() {
    if (nodeData.getUniqueName() != null && nodeData.getUniqueName().equals("__instanceof")) {
      return true;
    }
    return false;
  }

  public Type getInstanceofType() {
	if (!isInstanceofOp()) {
	  return null;
	}
	// Assumes the second argument carries a type cast holding the tested type.
	return nodeData.getArglist().get(1).getTypeCast().getType();
  }
  
  @Nullable
  public Symbol getDecl() {
	return getPrimaryFunResolution();
  }
  
  public void setPointer(IRExpression pointer) {
	throw new UnsupportedOperationException(
		"Use NSTFunCall.FunctionPointerCall for fun ptr calls.");
  }
  
  public int getChildCount() {
    // Arguments come first, then alternative calls. With 2 arguments and 1 alternative call, the
    // count is 3 and child 2 is alternative call 0.
    int sz = nodeData.getArglist().size();
    if (nodeData.getAltCalls() != null) {
      sz += nodeData.getAltCalls().size();
    }
	return sz;
  }
  
  public IRNode getChild(int i) {
    int argListSize = nodeData.getArglist().size();;
	if (i < argListSize) {
	  return nodeData.getArglist().get(i);
	} else {
      if (nodeData.getAltCalls() != null) {
		return getAltCall(i - argListSize);
	  } else {
		throw new IndexOutOfBoundsException();
	  }
	}
  }

  public int indexOf(IRNode child) {
    List<IRAlternativeFunCall> altCalls = nodeData.getAltCalls();
	if (child instanceof IRLocation) {
	  return getArgIndex((IRLocation)child);
	} else if (child instanceof IRAlternativeFunCall && altCalls != null) {
	  // Alternative-call positions are offset by the argument count, mirroring getChild.
	  return nodeData.getArglist().size() + getAltCallIndex(child);
	} else {
	  Util.assertBadType(child);
	}
	return -1;
  }

  private IRAlternativeFunCall getAltCall(int index) {
    List<IRAlternativeFunCall> altCalls = nodeData.getAltCalls();
	if (altCalls == null) {
	  return null;
	}
	if (index >= altCalls.size()) {
	  throw new IndexOutOfBoundsException();
	}
	Iterator<IRAlternativeFunCall> iter = altCalls.iterator();
	while (index-- > 0) {
	  assert iter.hasNext();
	  iter.next();
	}
	assert iter.hasNext();
	return iter.next();
  }

  private int getAltCallIndex(IRNode child) {
    List<IRAlternativeFunCall> altCalls = nodeData.getAltCalls();
	if (altCalls == null) {
	  return -1;
	}
	Iterator<IRAlternativeFunCall> iter = altCalls.iterator();
	int index = 0;
	while (iter.hasNext()) {
	  if (iter.next().equals(child)) {
		return index;
	  }
	  ++index;
	}
	return -1;
  }

  public int getArgIndex(IRLocation child) {
    return nodeData.getArglist().indexOf(child);
  }

  // Various annotation keys
  
  public static final AnnotationKey.PersistentAnnotationKey<Boolean> ANN_LIST_SPREAD =
  	new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.LIST_SPREAD_ARGUMENT);

  public static final AnnotationKey.PersistentAnnotationKey<Boolean> ANN_MAP_SPREAD =
  	new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.MAP_SPREAD_ARGUMENT);

  public static final AnnotationKey.PersistentAnnotationKey<String> ANN_ARG_NAME =
	new AnnotationKey.PersistentAnnotationKey<String>(AnnotationKey.Identifier.NAMED_ARGUMENT);

  /**
   * One set is shared by all instances and threads, and readState/writeState carry it across a
   * save and restore so warnings are not repeated.
   */
  private static Set<String> alreadyWarnedFor = Sets.newConcurrentHashSet();
  
  /**
   * Reads the static state of this class.
   */
  @SuppressWarnings({"unchecked"})
  public static void readState(ObjectInputStream ois)
	  throws IOException, ClassNotFoundException {
	alreadyWarnedFor = (Set<String>) ois.readObject();
  }

  /**
   * Stores the static state of this class.
   */
  public static void writeState(ObjectOutputStream oos) throws IOException {
	oos.writeObject(alreadyWarnedFor);
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
    return visitor.visit(this, data);
  }
  
  public void setArgNames(List<String> argNames) {
    nodeData.setArgNames(argNames);
	dirty();
  }
  
  public List<String> getArgNames() {
    return nodeData.getArgNames();
  }
  
  public String getArgName(int i) {
    List<String> argNames = nodeData.getArgNames();
	// Names may be fewer than the arguments; an index past the end, or having no names at all,
	// gives null.
	if (argNames != null && i < argNames.size()) {
	  return argNames.get(i);
	} else {
	  return null;
	}
  }

  /**
   * Holds all per-call state. clone and cloneOtherStuff copy from it explicitly, field by field.
   */
  protected IRFunCallData nodeData;

  @Override
  protected void initNodeData() {
    nodeData = new IRFunCallData();
  }

  public IRFunCallData getNodeData() {
    return nodeData;
  }

}
