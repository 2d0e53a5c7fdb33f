/*
 * Infers types for the variables, fields and function returns of one statement-tree compilation
 * unit by attaching sets of candidate types to declaration nodes. The constructor sets up a
 * working copy of the global class and makes sure the generic and string types exist in the name
 * table. runPropagate walks the unit and gathers candidates under POSSIBLE_TYPES_KEY; runCommit
 * moves them to TYPES_KEY, rewrites declared types and metadata, and returns how many declarations
 * changed. finish then optionally copies committed types into declarations, appends synthesized
 * stub classes, fills the global class's field types and places that class in the unit. State is
 * shared across instances through the static subclass map and master global class, and through the
 * canonical-globals and stub-class maps that the caller passes in.
 */
package cn.com.solbevel.parse.translator;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.NoSourceInfo;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.STVisitorAdapter;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.util.AnnotationKey;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.metadata.FieldMeta;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.FunMeta;
import cn.com.solbevel.parse.metadata.Type;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.metadata.UnknownFunMeta;
import cn.com.solbevel.parse.metadata.UnknownTypeMeta;
import cn.com.solbevel.parse.translator.nodes.STAllocation;
import cn.com.solbevel.parse.translator.nodes.STArrayAccess;
import cn.com.solbevel.parse.translator.nodes.STAssignmentStmt;
import cn.com.solbevel.parse.translator.nodes.STBlock;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STCompilationUnit;
import cn.com.solbevel.parse.translator.nodes.STDereference;
import cn.com.solbevel.parse.translator.nodes.STExpression;
import cn.com.solbevel.parse.translator.nodes.STExtendsList;
import cn.com.solbevel.parse.translator.nodes.STFieldAccess;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STFunCall;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STFunIdentifier;
import cn.com.solbevel.parse.translator.nodes.STImplementsList;
import cn.com.solbevel.parse.translator.nodes.STLiteralExp;
import cn.com.solbevel.parse.translator.nodes.STLocation;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STOpExp;
import cn.com.solbevel.parse.translator.nodes.STReturnStmt;
import cn.com.solbevel.parse.translator.nodes.STType;
import cn.com.solbevel.parse.translator.nodes.STVarAccess;
import cn.com.solbevel.parse.translator.nodes.STVarDecl;
import cn.com.solbevel.scan.meta.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Each instance works on one compilation unit. The name table, the canonical-globals map and the
 * stub-class map may be shared with other instances that the caller builds over the same maps.
 */
public class TypePropogator {
    
    /**
     * A set of internal Type values, stored as HashMap keys that map to themselves, so equal types
     * collapse into one entry. STType inputs are converted through the name table on the way in,
     * and converted back to fresh STType objects on the way out.
     */
    public static class BoxOfTypes {
        private FrontEndNameTable nameTable;
        private HashMap<Type,Type> types = null;
        
        public BoxOfTypes(FrontEndNameTable table) {
            nameTable = table;
            types = new HashMap<Type,Type>();
        }
        
        /**
         * A null STType gives an empty box, which callers such as allocation and field-access
         * visits use for "no known type".
         */
        public BoxOfTypes(FrontEndNameTable table, STType t) {
            nameTable = table;
            types = new HashMap<Type,Type>();
            if (t != null) {
                this.put(t);
            }
        }
        
        public void clear() {
            types.clear();
        }
        
        /**
         * Unresolved types, types that convert to Type.Unknown and types that convert to null are
         * dropped. As a result, a box only holds types that the name table can express, and an
         * empty box means nothing usable is known.
         */
        public void put(STType t) {
            if (t.isUnresolvedType()) {
                return;
            }
            Type internalType = Tools.sttypeToType(nameTable, t);
            if (internalType instanceof Type.Unknown) {
                return;
            }
            if (internalType == null) {
                return;
            }
            
            types.put(internalType,internalType);
        }
        
        /**
         * Takes the meta's own Type directly, with no name-table lookup, so class metas can be
         * added even when no STType exists for them.
         */
        public void put(TypeMeta t) {
            Type internalType = t.getType();
            if (internalType == null) {
                return;
            }
            types.put(internalType,internalType);
        }
        
        /**
         * Removal works by Type equality after the same conversion that put uses, so a type that
         * put dropped is simply not found.
         */
        public void remove(STType t) {
            Type internalType = Tools.sttypeToType(nameTable, t);
            types.remove(internalType);
        }
        
        /**
         * Unions b into this box. A null b is ignored, which lets callers pass an annotation that
         * may be absent straight in, as the propagation visitor does with possible types and with
         * alternate-target results.
         */
        public void put(BoxOfTypes b) {
            if (b == null) {
                return;
            }
            for (Iterator<Type> iter = b.types.values().iterator();iter.hasNext();) {
                Type t = iter.next();
                types.put(t,t);
            }
        }
        
        /**
         * Set difference; b must be non-null because its map is read directly.
         */
        public void subtract(BoxOfTypes b) {
            for (Iterator<Type> iter = b.types.values().iterator();iter.hasNext();) {
                Type t = iter.next();
                types.remove(t);
            }
        }
        
        public int size() {
            return types.size();
        }
        
        /**
         * Builds a new STType for each entry on every call. The order follows HashMap iteration,
         * so index 0 is only meaningful when the box holds exactly one type, which is how the
         * callers here use it.
         */
        public STType[] getTypes() {
            STType[] ret = new STType[types.size()];
            Iterator<Type> iter = types.values().iterator();
            
            for (int i=0;iter.hasNext();i++) { 
                ret[i] = Tools.typeToSTType(iter.next());
            }
            return ret;
        }
        
        /**
         * Keeps only the numeric primitives INT, LONG, DOUBLE and FLOAT, plus any defined type
         * whose display string equals genericTypeName. All other entries are dropped. For example,
         * {INT, string type, generic} becomes {INT, generic}, and {BOOLEAN} becomes empty. The map
         * is replaced rather than edited in place.
         */
        public void forceToNumeric(String genericTypeName) {
            HashMap<Type,Type> newtypes = new HashMap<Type,Type>();
            Iterator<Type> iter = types.values().iterator();
            
            for (int i=0;iter.hasNext();i++) {
                Type t = iter.next();
                
                if ((t instanceof Type.Defined) && (t.getDisplayString().equals(genericTypeName))) {
                    newtypes.put(t,t);
                } else if (t instanceof Type.Primitive) {
                    Type.Primitive pt = (Type.Primitive)t;
                    
                    switch (pt.def) {
                    case INT:
                    case LONG:
                        // XXX Deliberate fall through
                    case DOUBLE:
                        // XXX Deliberate fall through
                    case FLOAT:
                        // FLOAT falls into default, which only breaks, so the four numeric kinds
                        // are the only primitives kept.
                        newtypes.put(t,t);
                    default:
                        break;
                    }
                }
            }
            types = newtypes;
        }
        
        /**
         * Returns null for an empty box, and the table's meta for the single name when there is
         * one type. For several types, all must be named. The ancestor chain of the first type is
         * built through single superclasses, and every other type must be an instance of the
         * chain's top. The result is the chain entry just above the deepest level some other type
         * fails. For example, with chain [C, B, A] and another type D that extends B: D is a B but
         * not a C, so max becomes 1 and B is returned.
         */
        public TypeMeta getCommonParent() {
            if (types.size() < 1) {
                return null;
            }
            if (types.size() == 1) {
                return nameTable.getType(getTypes()[0].getNamedType());
            }
            
            STType[] contents = getTypes();
            // make sure all the contents are defined types
            for (int i=0;i<contents.length;i++) {
                if (!contents[i].isNamedType()) {
                    return null;
                }
            }
            
            // search for a common parent, start with the first one
            TypeMeta t = nameTable.getType(contents[0].getNamedType());
            if (t == null) {
                return null;
            }
            LinkedList<TypeMeta> parents = new LinkedList<TypeMeta>();
            parents.add(t);
            // recursively find all parents
            do {
                TypeMeta[] supers = t.getSupers();
                
                if ((supers == null) || (supers.length == 0)) {
                    // this is the end of the inheritance chain
                    break;
                }
                // Only single-parent chains are walked, so any ancestor with several supers makes
                // the whole search give up with null.
                if (supers.length > 1) {
                    // XXX multiple inheritance, we're going to take a pass
                    return null;
                }
                t = supers[0];
                parents.add(t);
            } while(true);

            // search for a common parent
            int max = 0;
            for (int j=1;j<contents.length;j++) {
                TypeMeta t2 = nameTable.getType(contents[j].getNamedType());
                
                // first check that the topmost parent is the same
                if (!t2.isA(parents.getLast())) {
                    // they're at least 2 nodes/leaves/heads
                    return null;
                }
                
                // For each other type, k runs from the top of the chain down to 1. When that type
                // is not an instance of parents[k-1], index k is kept as a lower bound, and max
                // ends as the largest such k over all the types.
                for (int k=parents.size()-1;k>0;k--) {
                    if (!t2.isA(parents.get(k-1))) {
                        if (max < k)
                            max = k;
                    }
                }
            }
            return parents.get(max);
        }
        
        public String toString() {
            return String.valueOf(types);
        }
    };
    
    /**
     * Committed types. Once a declaration carries this annotation, both the propagation and commit
     * visitors skip it, and expression visits read it as the declaration's known type.
     */
    public static final AnnotationKey<BoxOfTypes> TYPES_KEY = new AnnotationKey<BoxOfTypes>("CALCULATED_TYPES");
    
    /**
     * Used only by finish(true). It writes the committed type sets back into the declared type
     * children of variables and normalizes the types on field accesses. The compilation unit
     * passed to the constructor is not kept.
     */
    private class TypeCopyingVisitor extends STVisitorAdapter {
        
        public TypeCopyingVisitor(STCompilationUnit cu) {
        }
        
        /**
         * Global declarations are routed to their canonical declaration, so every declaration of
         * one global name takes the types committed on the first one seen. One type is cloned;
         * several are replaced by their common parent's unique name; no common parent leaves the
         * declaration as it is. Child nodes are not visited.
         */
        public Object visit(STVarDecl node, Object data) {
            STVarDecl canon = getCanonicalVarDecl(node);
            BoxOfTypes types = canon.getAnnotation(TYPES_KEY);
            if (types == null) {
                return null;
            }
            STType newType = null;
            
            if (types.size() == 1) {
                newType = (STType)types.getTypes()[0].clone();
            } else {
                TypeMeta commonParent = types.getCommonParent();
                
                if (commonParent == null) {
                    return null;
                }
                newType = new STType(commonParent.getUniqueName());
            }
            STType oldType = (STType)node.getChild(0);
            if (oldType == null) {
                node.addChild(newType);
            } else {
                // account for the pointer depth
                newType.setPointerDepth(oldType.getPointerDepth());
                node.replaceChild(oldType, newType);
            }
            
            return null;
        }

        /**
         * A resolved access takes the type of the class that encloses the resolved field, not the
         * field's value type. An unresolved access keeps an existing named type. Every other case
         * is reset to the generic type name. Children are then visited, so nested accesses are
         * normalized too.
         */
        public Object visit(STFieldAccess node, Object data) {
            boolean done = false;
            if (node.isResolved()) {
                FieldMeta fm = node.getFieldResolution(globalNameTable);
                TypeMeta tm = null;
                if (fm != null) {
                    tm = fm.getEnclosingType();
                }
                if ((tm != null) && !(tm instanceof UnknownTypeMeta)) {
                    node.setType(Tools.typeToSTType(tm.getType()));
                    done = true;
                }
            } else {
                if (node.getType() != null) {
                    STType ty = node.getType();
                    
                    if (ty.isNamedType()) {
                        done = true;
                    }
                }
            }
            if (!done) {
                // undo (remove) any types already set ... so they don't break
                // us later!
                STType type = new STType(genericTypeName);
                node.setType(type);
            }
            node.childrenAccept(this, data);
            return null;
        }
    }
    
    /**
     * Promotes possible types to committed types. It counts each promotion so the caller can tell
     * whether a commit pass changed anything. It also replaces method-caller calls that carry
     * annotated targets with direct resolutions or synthesized bridge functions.
     */
    public class TypeCommittingVisitor extends STVisitorAdapter {
        private int changes = 0;
        /**
         * Suffix counter for bridge function names. It starts at zero for each visitor, so clashes
         * with names from earlier passes are skipped by the name-table check at creation time.
         */
        private int stubFunNum = 0;
        
        public int getChangeCount() {
            return changes;
        }
        
        public TypeCommittingVisitor (STCompilationUnit cu) {
            
        }
        
        /**
         * The order of the checks matters. Already-committed declarations are left alone. An
         * unknown marker, set when a value of unknown type flowed in, discards that round's
         * candidates without committing. Missing or empty candidates do nothing. Otherwise the
         * candidate box itself becomes the committed box.
         */
        public Object visit(STVarDecl node, Object data) {
            if (node.getAnnotation(TYPES_KEY) != null) {
                return null;
            }
            if (node.getAnnotation(UNKNOWN_TYPES_KEY) != null) {
                node.removeAnnotation(UNKNOWN_TYPES_KEY);
                node.removeAnnotation(POSSIBLE_TYPES_KEY);
                return null;
            }
            BoxOfTypes types = node.getAnnotation(POSSIBLE_TYPES_KEY);
            if ((types == null) || (types.size() == 0)) {
                return null;
            }
            node.annotate(TYPES_KEY, types);
            
            node.removeAnnotation(POSSIBLE_TYPES_KEY);
            changes++;
            return null;
        }

        /**
         * Follows the same commit rules as variables. It then also rewrites the field's declared
         * type: a single type is cloned, and several types use their common parent when one
         * exists. The matching FieldMeta, found by simple name among the enclosing class's local
         * fields, gets the new type, so later table lookups see it.
         */
        public Object visit(STFieldDecl node, Object data) {
            if (node.getAnnotation(TYPES_KEY) != null) {
                return null;
            }
            if (node.getAnnotation(UNKNOWN_TYPES_KEY) != null) {
                node.removeAnnotation(UNKNOWN_TYPES_KEY);
                node.removeAnnotation(POSSIBLE_TYPES_KEY);
                return null;
            }
            BoxOfTypes types = node.getAnnotation(POSSIBLE_TYPES_KEY);
            if ((types == null) || (types.size() == 0)) {
                return null;
            }
            
            node.annotate(TYPES_KEY, types);
            node.removeAnnotation(POSSIBLE_TYPES_KEY);
            changes++;
            
            STType newType = null;
            
            if (types.size() == 1) {
                newType = (STType)types.getTypes()[0].clone();
            } else if (types.size() > 1) {
                TypeMeta commonMeta = types.getCommonParent();
                if (commonMeta != null) {
                    newType = new STType(commonMeta.getUniqueName());
                } else {
                    newType = null;
                }
            }
            if (newType != null) {
                STNode oldType = node.getChild(0);
                if (oldType == null) {
                    node.addChild(newType);
                } else {
                    node.replaceChild(oldType, newType);
                }
                TypeMeta tm = globalNameTable.getType(node.getEnclosingClass().getName());
                if ((tm != null) && !(tm instanceof UnknownTypeMeta)) {
                    Collection<FieldMeta> fms = tm.getLocalFields();
                    FieldMeta found = null;
                    
                    for (FieldMeta fm : fms) {
                        if (fm.getSimpleName().equals(node.getName())) {
                            found = fm;
                            break;
                        }
                    }
                    if (found != null) {
                        found.setType(Tools.sttypeToType(globalNameTable, newType));
                    }
                }
            }
            
            return null;
        }

        public Object visit(STFunDecl node, Object data) {
            // Children are committed first, so parameters and calls inside the body are handled
            // before the return type.
            node.childrenAccept(this, data);
            
            // Annotations live on the canonical declaration, so all declaration nodes of one
            // function share a single committed set.
            STFunDecl cNode = getCanonicalFunDecl(node);
            if (cNode.getAnnotation(TYPES_KEY) != null) {
                return null;
            }
            BoxOfTypes types = null;
            Boolean unknownRet = false;
            
            // Return types annotated as hints take precedence over inferred candidates, and the
            // unknown marker is not consulted on this path. Hint names that the table does not
            // know are skipped. If none resolve, the hint annotation is dropped and nothing is
            // committed this round.
            if (cNode.getAnnotation(ANNOTATED_RETURN_TYPES_KEY) != null) {
                types = new BoxOfTypes(globalNameTable);
                ArrayList<String> annTypes = cNode.getAnnotation(ANNOTATED_RETURN_TYPES_KEY);
                for (String typeName : annTypes) {
                    TypeMeta tm = globalNameTable.getType(typeName);
                    if ((tm != null) && !(tm instanceof UnknownTypeMeta)) {
                        types.put(tm);
                    }
                }
                if (types.size() == 0) {
                    cNode.removeAnnotation(ANNOTATED_RETURN_TYPES_KEY);
                }
            } else {
                unknownRet = null != cNode.getAnnotation(UNKNOWN_TYPES_KEY);
                if (unknownRet) {
                    cNode.removeAnnotation(UNKNOWN_TYPES_KEY);
                    cNode.removeAnnotation(POSSIBLE_TYPES_KEY);
                    return null;
                }
                types = cNode.getAnnotation(POSSIBLE_TYPES_KEY);
            }
            if ((types == null) || (types.size() == 0)) {
                return null;
            }
            cNode.annotate(TYPES_KEY, types);
            cNode.removeAnnotation(POSSIBLE_TYPES_KEY);
            changes++;
            
            // The declared return type is only rewritten when exactly one type was committed. With
            // several types, the committed set is recorded but the declaration keeps its type.
            if (types.size() == 1) {
                STType oldRet = node.getReturnType();
                STType newRet;
                boolean updateRetType = false;
                
                if (oldRet.isNamedType()) {
                    String typeName = oldRet.getNamedType();

                    // Only placeholder returns are overwritten: the shared unknown type, the
                    // generic type name, or "ANYTYPE". A concrete declared return type is kept
                    // even when inference disagrees.
                    if (oldRet == STType.UNKNOWN_TYPE ||
                        genericTypeName.equals(typeName) ||
                        "ANYTYPE".equals(typeName)) {
                        updateRetType = true;
                    }
                }
 
                if (updateRetType) {
                    newRet = (STType)types.getTypes()[0].clone();
                    if (!newRet.equals(node.getReturnType())) {
                        node.replaceChild(node.getReturnType(), newRet);
                    }
                    // The function metadata is rebuilt from the updated declaration. For a method,
                    // the local function with the same unique name is removed first, and then the
                    // new meta is added.
                    FunMeta newFm = Tools.createFunMeta(globalNameTable, node);
                    if (node.getEnclosingClass() == null) {
                        if (globalNameTable.getFunction(node.getUniqueName()) != null) { 
                            globalNameTable.removeFunction(globalNameTable.getFunction(node.getUniqueName()));
                        }
                        globalNameTable.addFunction(newFm);
                    } else {
                        TypeMeta tm = globalNameTable.getType(node.getEnclosingClass().getName());
                        if ((tm != null) && !(tm instanceof UnknownTypeMeta)) {
                            for (FunMeta fm : tm.getLocalFunctions(node.getName())) {
                                if (fm.getUniqueName().equals(node.getUniqueName())) {
                                    tm.removeFun(fm);
                                }
                            }
                            tm.addFun(newFm);
                        }
                    }
                }
            }
            return null;
        }
        
        /**
         * A target in "Class::method" form is split at the first "::". For example, "Shape::draw"
         * looks up type Shape and returns its first local function named draw; further overloads
         * are not considered. A name without "::" is looked up as a global function. An unknown
         * class gives null.
         */
        private FunMeta getFunMetaFromTargetName(String name) {
            if (name.indexOf("::") == -1) {
                return globalNameTable.getFunction(name);
            }
            int idx = name.indexOf("::");
            String object = name.substring(0, idx);
            String method = name.substring(idx+2);
            TypeMeta tm = globalNameTable.getType(object);
            if ((tm != null) && !(tm instanceof UnknownTypeMeta)) {
                FunMeta[] fms = tm.getLocalFunctions(method);
                if ((fms == null) || (fms.length == 0)) {
                    return null;
                }
                return fms[0];
            } else {
                return null;
            }
        }
        
        /**
         * Arguments are committed first. Only calls named methodCallerName that carry annotated
         * call targets are changed. Targets that do not resolve are dropped, and if none remain
         * the call is left untouched.
         */
        public Object visit(STFunCall node, Object data) {
            node.childrenAccept(this, data);

            if ((node.getSimpleName() != null) && node.getSimpleName().equals(methodCallerName)) {
                ArrayList<String> targets = node.getAnnotation(ANNOTATED_CALL_TARGETS_KEY);
                if (targets == null) {
                    return null;
                }
                
                HashSet<FunMeta> targetFms = new HashSet<FunMeta>();
                for (String targetName : targets) {
                    FunMeta fm = getFunMetaFromTargetName(targetName);
                    if (fm != null) {
                        targetFms.add(fm);
                    }
                }
                if (targetFms.isEmpty()) {
                    return null;
                }
                
                // Several distinct targets need a bridge function. For a call with 2 arguments and
                // 3 targets, the bridge declares arg0 and arg1 of the generic type, returns the
                // generic type, and has three return statements that each call one target with
                // (arg0, arg1). The call is resolved to this bridge.
                if (targetFms.size() != 1) {
                    String subFunName="~skysyst~dataflow~bridge"+Integer.toString(stubFunNum++);
                    // A suffix is skipped while its name is bound to a known function. A name
                    // bound to an UnknownFunMeta is reused, so the counter only advances past real
                    // clashes.
                    while ((globalNameTable.getFunction(subFunName) != null) &&
                           !(globalNameTable.getFunction(subFunName) instanceof UnknownFunMeta)) {
                        subFunName="~skysyst~dataflow~bridge"+Integer.toString(stubFunNum++);
                    }
                    STFunDecl stubFn = new STFunDecl(node.getSourceInfo());
                    stubFn.setUniqueName(subFunName);
                    stubFn.setName("skysyst~dataflow~bridge");
                    cu.addChild(stubFn);                    

                    FunMeta fm = Tools.createFunMeta(globalNameTable, stubFn);
                    globalNameTable.addFunction(fm);
                    node.resolve(fm);
                    
                    int count = node.getArgCount();
                    STVarDecl[] formalArgs = new STVarDecl[count];
                    for (int i = 0; i < count; i++) {
                        STVarDecl formalArg = new STVarDecl();
                        formalArgs[i] = formalArg;
                        formalArg.setName("arg"+Integer.toString(i));
                        formalArg.addChild(new STType(genericTypeName));
                        stubFn.addChild(formalArg);
                    }
                    
                    stubFn.addChild(new STType(genericTypeName));
                    
                    STBlock body = new STBlock();
                    // Targets come from a HashSet, so the order of the return statements follows
                    // hash order rather than annotation order.
                    for (FunMeta callFm : targetFms) {
                        STReturnStmt ret = new STReturnStmt();
                        STFunCall fc = new STFunCall();
                        fc.setName(callFm.getSimpleName());
                        fc.resolve(callFm);
                        ret.addChild(fc);
                        body.addChild(ret);
                        for (int j = 0; j < count; j++) {
                            STVarAccess argVa = new STVarAccess();
                            argVa.setName("arg"+Integer.toString(j));
                            argVa.resolve(formalArgs[j]);
                            fc.addChild(argVa);
                        }
                    }
                    stubFn.addChild(body);
                    
                } else {
                    // With exactly one target, the call is resolved straight to it and no bridge
                    // is built.
                    FunMeta fm = (FunMeta)(targetFms.toArray()[0]);
                    node.resolve(fm);
                }
            }
            return null;
        }
        
    }
    
    /**
     * Walks the unit only. Stub classes and the master global class are not visited here, although
     * runCommit and finish do visit them.
     */
    public void runPropagate() {
        TypePropogationVisitor tpv = new TypePropogationVisitor(cu);
        cu.accept(tpv, null);
    }
    
    /**
     * A fresh visitor means the returned count covers this pass alone; a return of zero means no
     * declaration gained committed types.
     */
    public int runCommit() {
        TypeCommittingVisitor tcv = new TypeCommittingVisitor(cu);
        return runCommit(tcv);
    }
    
    /**
     * Visits the unit, every class in the shared stub map, and the master global class. The master
     * class is only visited by the instance that captured it, so it is committed once rather than
     * once per unit. The count is the visitor's running total, so reusing a visitor across calls
     * accumulates.
     */
    public int runCommit(TypeCommittingVisitor tcv) {
        cu.accept(tcv, null);
        for (STClassDecl stub : stubclasses.values()) {
            stub.accept(tcv, null);
        }
        if (iAmFirst) {
            masterGlobalClass.accept(tcv, null);
        }
        return tcv.getChangeCount();
    }
    
    /**
     * Copying, when requested, covers the same nodes as a commit pass. Stub classes that this
     * instance created are only appended to the unit here, after the copying pass, so they are not
     * visited twice through the unit.
     */
    public void finish(boolean copyTypes) {
        if (copyTypes) {
            TypeCopyingVisitor tcv = new TypeCopyingVisitor(cu);
            cu.accept(tcv, null);
            for (STClassDecl stub : stubclasses.values()) {
                stub.accept(tcv, null);
            }
            if (iAmFirst) {
                masterGlobalClass.accept(tcv, null);
            }
        }
        // Reporting is switched off, so this pass only walks the calls.
        TypePropFinishVisitor tpfv = new TypePropFinishVisitor(cu, false) ;
        cu.accept(tpfv, null);
        
        for (STClassDecl newcd : newclasses) {
            cu.addChild(newcd);
        }
        
        // Each field in this instance's global class copy takes a clone of the type on the field's
        // canonical declaration in the name table. A missing type is added, and a generic
        // placeholder is replaced; any other existing type is kept. For example, a local "count"
        // typed as the generic type whose canonical declaration says int becomes int.
        TypeMeta globalType = globalNameTable.getType(globalTypeName);
        STFieldDecl[] fields = globalClass.getFieldDecls();
        
        if ((globalType != null) && !(globalType instanceof UnknownTypeMeta)) {
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i].getName();
                FieldMeta canonicalFm = globalType.getField(fieldName);
                
                if (canonicalFm != null) {
                    STFieldDecl canonicalFd = canonicalFm.getDeclNode();
                    
                    if (canonicalFd != null) {
                        STType type = canonicalFd.getType();
                        
                        if (type != null) {
                            STType oldType = fields[i].getType();

                            if (oldType == null) {
                                fields[i].addChild((STType)type.clone());
                            } else {
                                if (oldType.isNamedType() && 
                                        oldType.getNamedType().equals(genericTypeName)) {
                                    fields[i].replaceChild(oldType, (STNode)type.clone());
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // catchall ... if we didn't revolve it set it to the generic type
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == null) {
                fields[i].addChild(new STType(genericTypeName));
            }
        }
        
        // Find any GBLS class in the file and replace it with our class.
        // If there isn't one, append our class to the file.
        boolean replaced = false;
        // The copy is placed in the unit only when it is not already a child. A class with the
        // global name, such as the original that the constructor cloned, is replaced in place;
        // otherwise the copy is appended at the end.
        if (cu.indexOf(globalClass) == -1) {
            STClassDecl tmpGbls;
            String globalsClassName = globalClass.getName();
            for (int j = 0; j < cu.getChildCount(); j++) {
                if (cu.getChild(j) instanceof STClassDecl) {
                    tmpGbls = (STClassDecl)cu.getChild(j);
                    if (tmpGbls.getName().equals(globalsClassName)) {
                        cu.replaceChild(tmpGbls, globalClass);
                        replaced = true;
                        break;
                    }
                }
            }
            if (! replaced) {
                cu.addChild(globalClass);          
            }
        }
        return;
    }
    
    /**
     * The compilation unit passed to the constructor is not kept. When reporting is enabled and
     * the call has real source information, a call counts as reportable if it is unresolved,
     * resolves to an UnknownFunMeta, or still resolves to the method-caller function. Every call's
     * children are walked in all cases.
     */
    private class TypePropFinishVisitor extends STVisitorAdapter {
        private int stubFunNum = 0;
        private boolean reportUnresolvedFunCalls = false;
      
        public TypePropFinishVisitor (STCompilationUnit cu, boolean rufc) {
            reportUnresolvedFunCalls = rufc;
        }
      

        
        public Object visit(STFunCall node, Object data) {
            SourceInfo si = node.getSourceInfo();
            
            if (reportUnresolvedFunCalls && (si != null) && !(si instanceof NoSourceInfo)) {
                boolean reportable = false;
                if (node.isResolved()) {
                    FunMeta fm = node.getFunResolution(globalNameTable);
                    if (fm instanceof UnknownFunMeta) {
                        reportable = true;
                    } else if (fm.getSimpleName().equals(methodCallerName)) {
                        reportable = true;
                    }
                } else {
                    reportable = true;
                }
            }
            node.childrenAccept(this, data);
            return null;
        }
    }
    
    /**
     * Unique names of calls that getFunDecl resolved, each recorded once.
     */
    public Set getReferencedMethods() {
        return referencedMethods;
    }
    
    /**
     * Argument position passed to insertArg when a receiver is added to a call made through a
     * function pointer.
     */
    protected int thisArgOffset = 1;
    
    /**
     * In both call idioms handled by the propagation visitor, the first argument names the method
     * through a field access whose instance is the receiver.
     */
    public STExpression getThisArgument(STFunCall node) {
        return node.getArg(0);
    }
    
    /**
     * The first argument must be an STFieldAccess, or the casts throw. Its instance has
     * dereferences stripped down to the base location. For example, an instance written as a
     * dereference of p yields p. A clone is returned so it can be inserted into the call without
     * sharing a node.
     */
    public STExpression getThisReference(STFunCall node) {
        STLocation thisRaw = (STLocation)getThisArgument(node);
        STFieldAccess thisFa = (STFieldAccess)thisRaw;
        STExpression thisReference = thisFa.getInstance();
        if (thisReference instanceof STLocation) {
            STLocation thisLoc = (STLocation)thisReference;

            while (thisLoc instanceof STDereference) {
                thisLoc = ((STDereference)thisLoc).getBase();
            }
            thisReference = thisLoc;
        }
        return (STExpression)(thisReference.clone());
    }
    
    /**
     * Hook for subclasses. Null means no rewrite; a returned node replaces the call in its parent
     * and is visited in its place.
     */
    public STNode rewriteFunCall(STFunCall node) {
        return null;
    }
    
    /**
     * Hook for subclasses. Null means no alternates; each returned call is visited and its types
     * are unioned into the call's result.
     */
    public List<STFunCall> getAlternateTargets(STFunCall node, Object data) {
        return null;
    }
    
    /**
     * The class declaration gets the unit as its parent but is only added as a child in finish,
     * through newclasses. It is also put in the shared stub map, so later lookups by other
     * instances find it. Its TypeMeta is registered at once.
     */
    private TypeMeta makeExternClassStub(String className) {
        STClassDecl cd = new STClassDecl();
        cd.setName(className);
        cd.setNamespaceLocalName(className);
        newclasses.add(cd);
        stubclasses.put(className, cd);
        cd.setParent(cu);
        
        TypeMeta classtype = new TypeMeta(globalNameTable, cd);
        
        globalNameTable.addType(classtype);
        return classtype;
    }
        
    /**
     * Methods are only synthesized inside stub classes. A class that the table knows but that is
     * not a stub has no stub entry, so the result is null. An existing local function of that name
     * is reused. Otherwise a method with no parameters and a generic return is added under the
     * unique name "Class~~method", for example "Widget~~paint".
     */
    public FunMeta makeExternClassMethod(String className, String functionName) {
        TypeMeta classtype = globalNameTable.getType(className);

        // XXX TEST MAKING STUBS FOR EACH CLASS
        if (classtype == null || classtype instanceof UnknownTypeMeta) {
            classtype = makeExternClassStub(className);
        }
        
        STClassDecl cd = stubclasses.get(className);
        
        if (cd == null) {
            return null;
        }
        FunMeta[] fms = classtype.getLocalFunctions(functionName);

        if (fms != null && fms.length > 0) {
            return fms[0];
        }
        String uniqueName = className + "~~" + functionName;
        
        STType rt =  new STType(genericTypeName);

        STFunDecl fd = new STFunDecl();
        fd.setName(functionName);
        fd.setUniqueName(uniqueName);
        fd.addChild(rt);
        
        cd.addChild(fd);
        FunMeta fm = Tools.createFunMeta(globalNameTable, fd);
        classtype.addFun(fm);
        return fm;
    }
    
    /**
     * The first call that finds the global type in the table captures its declaration as the
     * shared master global class and marks this instance as its owner. If the master is a child of
     * this unit, it is swapped for this instance's copy.
     */
    private void makeGlobalClassField(String fieldName, SourceInfo srcInfo) {
        STFieldDecl canonicalFd = null;
        TypeMeta globalType = globalNameTable.getType(globalTypeName);
        
        // XXX if there already is a GBLS class, remove it.
        if ((masterGlobalClass == null) && (globalType != null) && !(globalType instanceof UnknownTypeMeta)) {
            masterGlobalClass = globalType.getDeclNode();
            iAmFirst = true;
        }
        
        if (masterGlobalClass != null && cu.indexOf(masterGlobalClass) != -1) {
            cu.replaceChild(masterGlobalClass, globalClass);
        }
        
        
        if ((globalType != null) && !(globalType instanceof UnknownTypeMeta)) {
            FieldMeta canonicalFm = globalType.getField(fieldName);
            if (canonicalFm != null) {
                canonicalFd = canonicalFm.getDeclNode();
            }
        }
        
        STFieldDecl[] localFds = globalClass.getFieldDecls();
        STFieldDecl fd = null;
        
        for (int i = 0; i < localFds.length; i++)
            if (fieldName.equals(localFds[i].getName())) {
                fd = localFds[i];
                break;
            }
        
        // Without a canonical declaration, the field is created in the local copy if missing. A
        // generic-typed clone is added to the master class and registered, which makes it
        // canonical for later calls. With a canonical declaration but no local field, a clone of
        // it gets a generic type and goes into the local copy. When both exist, nothing changes.
        if (canonicalFd == null)  {
            if (fd == null) {
                fd = new STFieldDecl(srcInfo);
                fd.setName(fieldName);
                globalClass.addChild((STFieldDecl)fd.clone());
            } else {
                fd = (STFieldDecl)fd.clone();
            }
            STType ft = new STType(genericTypeName);
            fd.addChild(ft);
            masterGlobalClass.addChild(fd);
            
            FieldMeta fm = new FieldMeta(globalType, fieldName, Tools.sttypeToType(globalNameTable, ft), IRModifierSet.EMPTY, null, fd);
            globalNameTable.registerField(fm, fd);
        } else if (fd == null) {
            fd = (STFieldDecl)canonicalFd.clone();
            fd.setName(fieldName);
            STType ft = new STType(genericTypeName);
            fd.addChild(ft);
            globalClass.addChild(fd);
        }
    }
    /**
     * Only declarations outside any function are canonicalized. The first global declaration seen
     * for a simple name is stored in the shared map, and later ones with that name map to it, so
     * their type annotations accumulate on one node. Null and local declarations are returned
     * unchanged.
     */
    private STVarDecl getCanonicalVarDecl(STVarDecl vd) {
        if ((vd != null) && (vd.getEnclosingFunDecl() == null)) {
            STVarDecl canon = canonicalGlobals.get(vd.getSimpleName());
            
            if (canon == null) {
                canonicalGlobals.put(vd.getSimpleName(), vd);
                canon = vd;
            }
            return canon;
        }
        return vd;
    }
    
    /**
     * For a method, the enclosing class's local function with the same unique name is used; for a
     * free function, the global function with that unique name. The declaration node behind that
     * meta is returned. Any lookup that fails returns fd itself, so the result is non-null
     * whenever fd is.
     */
    private STFunDecl getCanonicalFunDecl(STFunDecl fd) {
        if (fd == null) {
            return fd;
        }
        
        FunMeta fm = null;
        STClassDecl ec = fd.getEnclosingClass();
        
        if (ec != null) {
            String className = ec.getName();
            TypeMeta tm = globalNameTable.getType(className);
            if ((tm == null) || (tm instanceof UnknownTypeMeta)) {
                return fd;
            }
            
            Collection<FunMeta> fms = tm.getLocalFunctions();
            if ((fms == null) || (fms.size() < 1)) {
                return fd;
            }

            for (FunMeta tmpFm : fms) {
                if (tmpFm.getUniqueName().equals(fd.getUniqueName())) {
                    fm = tmpFm;
                    break;
                }
            }
        } else {
            fm = globalNameTable.getFunction(fd.getUniqueName());
            if ((fm == null) || (fm instanceof UnknownFunMeta)) {
                return fd;
            }
        }
        if (fm == null) {
            return fd;
        }
        
        STFunDecl tmpFd = fm.getDeclNode();
        if (tmpFd == null) {
            return fd;
        }
        return tmpFd;
    }
    
    /**
     * Resolves a method name against the candidate receiver classes and records the resolution on
     * fc. Three strategies are tried in turn, and the found declaration is returned. When only a
     * stub method is synthesized, fc is still resolved, but null is returned because the stub has
     * no declaration to propagate into.
     */
    protected STFunDecl getFunDecl(BoxOfTypes classes, String name, STFunCall fc) {
        STFunDecl target = null;
        FunMeta fm = null;
        STType[] classList = classes.getTypes();
        BoxOfTypes possibles = new BoxOfTypes(globalNameTable);
        
        // 1. check if its a unique subclass
        if (classList.length == 1) {
            if (classList[0].isNamedType()) {
                String classname = classList[0].getNamedType();
                TypeMeta classmeta = globalNameTable.getType(classname);
                
                while ((classmeta != null) && !(classmeta instanceof UnknownTypeMeta)) {
                    FunMeta[] fms = classmeta.getLocalFunctions(name);
                    if ((fms != null) && (fms.length == 1)) {
                        fm = fms[0];
                        target = fm.getDeclNode();
                        break;
                    }
                    TypeMeta[] supers = classmeta.getSupers();
                    
                    if (supers.length == 1) {
                        classmeta = supers[0];
                    } else {
                        classmeta = null;
                        break;
                    }
                }
            }
        }
        if (target == null) {
            // With several receivers, every ancestor of each named receiver is searched
            // breadth-first; the done set stops revisits. Any class with more than one local
            // function of this name ends the whole lookup with null. An unknown receiver class
            // empties the candidates. Classes defining exactly one such function are gathered as
            // candidates.
            for (int i=0;i<classList.length;i++) {
                if (classList[i].isNamedType()) {
                    String classname = classList[i].getNamedType();
                    TypeMeta classmeta = globalNameTable.getType(classname);
                    
                    // stop if we find a class we don't know
                    if ((classmeta == null) || (classmeta instanceof UnknownTypeMeta)) {
                        possibles.clear();
                        target = null;
                        break;
                    }
                    
                    // find all ancestors
                    Set<TypeMeta> tbd = new HashSet<TypeMeta>();
                    Set<TypeMeta> toAdd = new HashSet<TypeMeta>();
                    Set<TypeMeta> done = new HashSet<TypeMeta>();

                    tbd.add(classmeta);
                    
                    while (!tbd.isEmpty()) {
                        for (TypeMeta cm : tbd) {
                            FunMeta[] fms = cm.getLocalFunctions(name);
                            if (fms != null && fms.length > 1) {
                                return null;
                            }
                            
                            if ((fms != null) && (fms.length == 1)) {
                                possibles.put(cm);
                            }
                            for (TypeMeta sup : cm.getSupers()) {
                                toAdd.add(sup);
                            }
                            
                            done.add(cm);
                        }
                        tbd.addAll(toAdd);
                        toAdd.clear();
                        tbd.removeAll(done);
                    }
                }
            }
            // The search restarts from the candidates' common parent and walks up to the first
            // class with exactly one local definition. For example, Circle and Square both
            // extending Shape, where only Shape defines draw, give Shape's draw. With several
            // supers, the loop update continues with the first.
            if (possibles.size() > 0) {
                TypeMeta hit = possibles.getCommonParent();
                if (hit != null) {
                    for (; hit!=null;hit=(hit.getSupers())[0]) {
                        FunMeta[] fms = hit.getLocalFunctions(name);
                        if (fms != null && fms.length > 1) {
                            
                            return null;
                        }
                        
                        if ((fms != null) && (fms.length == 1)) {
                            fm = fms[0];
                            target = fm.getDeclNode();
                            break;
                        }
                        
                        // find the common function ... use a short circuit check here
                        // for some reason, there are no inheritance records for some
                        // classes, even when populated properly
                        TypeMeta[] supers = hit.getSupers();
                        if ((supers == null) || (supers.length == 0)) {
                            // couldn't find the info
                            break;
                        }
                        if (supers.length > 1) {
                            continue;
                        }
                    }
                }
            }
        }
        
        // A fallback applies when exactly one receiver is named and its class is unknown or is a
        // stub. In that case a stub method is created or reused, and the call is resolved and
        // renamed to it.
        if (target == null) {
            int classCount = 0;
            String className = null;
            
            for (int j=0;j<classList.length;j++)  {
                if (classList[j].isNamedType()) {
                    classCount++;
                    className = classList[j].getNamedType();
                }
            }
            fm = null;
            if ((classCount == 1) && (globalNameTable.getType(className) == null ||
                                      globalNameTable.getType(className) instanceof UnknownTypeMeta || 
                                      stubclasses.get(className) != null)) {
                
                fm = makeExternClassMethod(className, name);
            }
            
            if (fm != null) {
                fc.resolve(fm);
                fc.setName(fm.getSimpleName());
                if (!referencedMethods.contains(fc.getUniqueName())) {
                    referencedMethods.add(fc.getUniqueName());
                }
            }
            return target;
        }
        fc.resolve(fm);
        fc.setName(fm.getSimpleName());
        if (!referencedMethods.contains(fc.getUniqueName())) {
            referencedMethods.add(fc.getUniqueName());
        }
        return target;
    }
    
    /**
     * Returns null for a missing or unnamed class type. An unknown class gets a stub class first.
     * Reads pass create=false and assignment targets pass true, so only writes add a missing
     * field. A new field is generic-typed and goes into the class declaration, or the stub when
     * the meta has none. An unresolved access is resolved to whatever meta was found or made.
     */
    protected STFieldDecl getFieldDecl(STType classType, String name, STFieldAccess fa, boolean create) {
        STFieldDecl target = null;
        
        if (classType == null) {
            return null;
        }
        if (!classType.isNamedType()) {
            return null;
        }
        String classname = classType.getNamedType();
        
        // Accesses on the global type first make sure the field exists in the global class copy
        // and the master class, so the lookup below can find it.
        if ((globalTypeName.equals(classname))) {
            makeGlobalClassField(name, fa.getSourceInfo());
        }
        TypeMeta classmeta = globalNameTable.getType(classname);
        
        if ((classmeta == null) || (classmeta instanceof UnknownTypeMeta)) {
            // XXX TEST MAKING STUBS FOR EACH CLASS
            classmeta = makeExternClassStub(classname);
        }
            FieldMeta fm = classmeta.getField(name);
            if (fm != null) {
                target = fm.getDeclNode();
            } else if (create) {
                // we couldn't find it, so let's add it
                STClassDecl cd = classmeta.getDeclNode();
                if (cd == null) {
                    // fall back to the stub class
                    cd = stubclasses.get(classname);
                    if (cd == null) {
                        return null;
                    }
                }
                target = new STFieldDecl(cd.getSourceInfo());
                target.setName(name);
                STType ft = new STType(cd.getSourceInfo());
                ft.setNamedType(genericTypeName);
                target.addChild(ft);
                cd.addChild(target);
                fm = new FieldMeta(classmeta, name, Tools.sttypeToType(globalNameTable, ft), IRModifierSet.EMPTY, null, target);
                classmeta.addField(fm);
                globalNameTable.registerField(fm, target);
            }
        if ((fm != null) && !fa.isResolved()) {
            fa.resolve(fm);
        }
        return target;
    }
    
    // annotate to see if we've reaped all the parent type data for a given class node
    private static final AnnotationKey<Boolean> REAPED_PARENTS_KEY = new AnnotationKey<Boolean>("PARENT_TYPES_REAPED");
    /**
     * Marker for declarations that received a value of unknown type during propagation. Committing
     * drops that round's candidates instead of committing a partial set.
     */
    private static final AnnotationKey<Boolean> UNKNOWN_TYPES_KEY = new AnnotationKey<Boolean>("UNKNOWN_TYPES");
    /**
     * Candidate types gathered during propagation, unioned from every assignment, argument and
     * return that reaches a declaration, until a commit pass promotes them.
     */
    protected static final AnnotationKey<BoxOfTypes> POSSIBLE_TYPES_KEY = new AnnotationKey<BoxOfTypes>("POSSIBLE_TYPES");
    
    // set this to prevent meddling types from clobbering things ...e.g. programmer hints
    public static final AnnotationKey<ArrayList<String>> ANNOTATED_RETURN_TYPES_KEY = new AnnotationKey<ArrayList<String>>("ANNOTATED_RETURN_TYPES");
    
    /**
     * Call-target names, in "Class::method" or plain function form, read by the commit visitor for
     * method-caller calls.
     */
    public static final AnnotationKey<ArrayList<String>> ANNOTATED_CALL_TARGETS_KEY = new AnnotationKey<ArrayList<String>>("ANNOTATED_CALL_TARGETS");
    
    /**
     * Static map from a parent class or interface name to the classes that declared it in their
     * extends or implements lists. It is filled as class declarations are visited, shared by all
     * instances, and emptied only by clearCache.
     */
    private static final HashMap<String, BoxOfTypes> SUB_CLASS_MAP = new HashMap<String, BoxOfTypes>();
    
    /**
     * Resets the static state shared by all propagators. The iAmFirst flag of an existing instance
     * is left as it is.
     */
    public static void clearCache() {
        SUB_CLASS_MAP.clear();
        masterGlobalClass = null;
    }
    
    /**
     * Registers a bare type whose name fills every name part, in this unit's namespace, with no
     * supers or modifiers. It runs only when the table does not already have the name.
     */
    protected void checkOrCreateType(String name) {
        if (globalNameTable.typeExists(name)) {
            return;
        }
        
        // we have to make a new type
        TypeMeta newTm = new TypeMeta(globalNameTable, name, cu.getNamespaceMeta(), name, name, IRModifierSet.EMPTY);
        globalNameTable.addType(newTm);
    }
    
    /**
     * Stores the configuration and finds the global class. The first class in the unit with the
     * global type name is cloned, so edits stay off the unit until finish places the copy. With no
     * such class, an empty one is made whose parent is the unit but which is not yet a child.
     */
    public TypePropogator(FrontEndNameTable nt, STCompilationUnit compilationUnit, String genericType, String globalType, String stringType, String methodCaller, HashMap<String, STVarDecl> globals, HashMap<String, STClassDecl> classes) {
        globalNameTable = nt;
        cu = compilationUnit;
        sourceLanguage = cu.getSourceLanguage();
        genericTypeName = genericType;
        globalTypeName = globalType;
        stringTypeName = stringType;
        methodCallerName = methodCaller;
        referencedMethods = new HashSet<String>();
        canonicalGlobals = globals;
        stubclasses = classes;
        newclasses = new LinkedList<STClassDecl>();

        for (int i = 0; i < compilationUnit.getChildCount(); i++) {
            STNode kid = compilationUnit.getChild(i);
            
            if (kid instanceof STClassDecl) {
                STClassDecl cls = (STClassDecl)kid;
           
                if (globalType.equals(cls.getName())) {
                    // use a copy of the global class found in the file
                    globalClass = (STClassDecl)cls.clone();
                    break;
                }
            }
        }
        // if there isn't a global class in the file create one
        if (globalClass == null) {
            STClassDecl cd = new STClassDecl();
            cd.setName(globalTypeName);
            cd.setNamespaceLocalName(globalTypeName);
            cd.setParent(cu);
            globalClass = cd;
        }
        
        // Ensures the generic and string type names exist in the table, so types built from them,
        // such as literal and concatenation results, can be looked up.
        checkOrCreateType(genericType);
        checkOrCreateType(stringType);
        
    }
    
    /**
     * Visits of expressions return the BoxOfTypes the expression can hold, with null meaning
     * unknown. Declarations reached by assignments, call arguments and returns collect candidates
     * under POSSIBLE_TYPES_KEY. returnTypes gathers the return-statement types of the function
     * body currently being visited.
     */
    private class TypePropogationVisitor extends STVisitorAdapter {
        private BoxOfTypes returnTypes = null;
        private STFunDecl enclosingFunDecl = null;
        private STCompilationUnit topLevel;
        
        public TypePropogationVisitor(STCompilationUnit cu) {
            topLevel = cu;
            returnTypes = new BoxOfTypes(globalNameTable);
        }
        
        public Object visit(STFunDecl node, Object data) {
            STFunDecl cNode = getCanonicalFunDecl(node);
            // Abstract functions have no body to infer from. They take the union of the committed
            // return types of same-named functions in every transitive subclass found in
            // SUB_CLASS_MAP. Classes record themselves in that map only after their own children
            // are visited, so subclasses not yet visited contribute on a later run.
            if (cNode.checkModifiers(IRModifiers.ABSTRACT)) {
                BoxOfTypes childPossibleTypes = new BoxOfTypes(globalNameTable);
                STClassDecl myClass = cNode.getEnclosingClass();
                
                Set<String> toSearch = new HashSet<String>();
                toSearch.add(myClass.getName());
                
                Set searched = new HashSet<String>();
                while (!toSearch.isEmpty()) {
                    Set<String> discovered = new HashSet<String>();
                    
                    for (String className : toSearch) {
                        BoxOfTypes children = SUB_CLASS_MAP.get(className);
                        
                        if (children != null) {
                            for (STType childType:children.getTypes()) {
                                if (childType.isNamedType()) {
                                    discovered.add(childType.getNamedType());
                                    TypeMeta childTm = globalNameTable.getType(childType.getNamedType());
                                    
                                    if ((childTm != null) && !(childTm instanceof UnknownTypeMeta)) {
                                        FunMeta[] fms = childTm.getLocalFunctions(cNode.getName());
                                        
                                        if (fms != null && (fms.length != 0)) {
                                            for (FunMeta childFm : fms) {
                                                STFunDecl childFd = childFm.getDeclNode();
                                                
                                                if (childFd != null) {
                                                    STFunDecl childCFd = getCanonicalFunDecl(childFd);
                                                    BoxOfTypes tmpBOT = childCFd.getAnnotation(TYPES_KEY);
                                                    childPossibleTypes.put(tmpBOT);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The searched set removes classes already handled from the next round, so
                        // a cycle in the subclass map still ends.
                        searched.add(className);
                    }
                    toSearch.addAll(discovered);
                    discovered.clear();
                    toSearch.removeAll(searched);
                }
                if (childPossibleTypes.size() > 0) {
                    cNode.annotate(POSSIBLE_TYPES_KEY, childPossibleTypes);
                }
                return null;
            }                
            // propogate our types to the formal arguments
            STVarDecl[] formalArgs = node.getArglist();
            for (int i=0;i<formalArgs.length;i++) {
                formalArgs[i].accept(this, data);
            }
            
            // now accept the body
            returnTypes.clear();

            // make sure we set our return types in a single shot
            enclosingFunDecl = node;
            STBlock fnBody = node.getBody();
            if (fnBody != null) {
                fnBody.accept(this, data);
            }
            enclosingFunDecl = null;
            if (returnTypes.size() > 0) {
                BoxOfTypes copy = new BoxOfTypes(globalNameTable);
                copy.put(returnTypes);
                cNode.annotate(POSSIBLE_TYPES_KEY, copy);
            }
            
            return null;
        }
        
        /**
         * Only a concrete named declared type seeds the committed set directly, merged with any
         * candidates, and this bypasses the commit pass. Missing, primitive, generic and "ANYTYPE"
         * declared types are left for inference.
         */
        public Object visit(STVarDecl node, Object data) {
            BoxOfTypes types = node.getAnnotation(TYPES_KEY);
            if (types != null)
                return null;
            
            STType t = node.getSTType();
            if ((t == null) || !t.isNamedType() || 
                    t.getNamedType().equals(genericTypeName) ||
                    "ANYTYPE".equals(t.getNamedType())) {
                // generic placeholder type
                return null;
            }
            types = new BoxOfTypes(globalNameTable, t);
            
            // fold any annotated types into the box
            BoxOfTypes current = node.getAnnotation(POSSIBLE_TYPES_KEY);
            types.put(current);
            node.removeAnnotation(POSSIBLE_TYPES_KEY);
            node.removeAnnotation(TYPES_KEY);
            node.annotate(TYPES_KEY, types);
            
            return null;
        }
        
        /**
         * Returns only the committed types of the canonical declaration. Candidates that are not
         * yet committed do not flow onward until a commit pass.
         */
        public Object visit(STVarAccess node, Object data) {
            STVarDecl vd = node.getResolvedDecl(globalNameTable);
            vd = getCanonicalVarDecl(vd);                
            if (vd != null)
                return vd.getAnnotation(TYPES_KEY);
            return null;
        }
        
        /**
         * The field declaration comes from the access's resolution. Otherwise it is looked up from
         * the receiver's types: one class, or the common parent of several; no field is created.
         * The result is the field's committed types, or else its declared type unless that is the
         * generic placeholder. A copy is cached on the access node as TYPES_KEY.
         */
        public Object visit(STFieldAccess node, Object data) {
            BoxOfTypes ret = null;
            STFieldDecl fd = null;

            if (node.isResolved()) {
                fd = node.getFieldResolution(globalNameTable).getDeclNode();
            } else {
                STExpression inst = node.getInstance();
                String name = node.getName();
                BoxOfTypes classes;

                if (inst == null) {
                    classes = new BoxOfTypes(globalNameTable, node.getType());
                } else {
                    classes = (BoxOfTypes)inst.accept(this, data);
                }
                if (classes == null) {
                    // fields are just to dangerous to infer anything about
                } else {
                    STType classType = null;
                    
                    if (classes.size() == 1) {
                        classType = classes.getTypes()[0];
                    } else if (classes.size() > 1) {
                        TypeMeta commonMeta = classes.getCommonParent();
                        
                        if (commonMeta != null) {
                            classType = new STType(commonMeta.getUniqueName());
                        }
                    }
                    fd = getFieldDecl(classType, name, node, false);
                }
            }
            if (fd != null) {
                ret = fd.getAnnotation(TYPES_KEY);
                if (ret == null) {
                    STType type = fd.getType();
                    if ((type != null) && (!type.isNamedType() || !(genericTypeName.equals(type.getNamedType())))) {
                        ret = new BoxOfTypes(globalNameTable);
                        ret.put(type);
                    }
                }
            }
            if (ret != null) {
                node.removeAnnotation(TYPES_KEY);
                BoxOfTypes newtypes = new BoxOfTypes(globalNameTable);
                newtypes.put(ret);
                node.annotate(TYPES_KEY, newtypes);
            }
            return ret;
        }
        
        /**
         * Works in stages: the pointer expression is visited, then the rewrite hook, cast type and
         * alternate targets are applied. Next the callee is resolved, the arguments are visited,
         * and their types are pushed into the callee's untyped parameters. The result is the cast
         * or alternate types if any, or else the callee's committed return types.
         */
        public Object visit(STFunCall node, Object data) {
            BoxOfTypes ret = null;
            
            if (node.getPointer() != null) {
                node.getPointer().accept(this, data);
            }

            STNode rewritten = rewriteFunCall(node);
            if (rewritten != null) {
                node.getParent().replaceChild(node, rewritten);
                return rewritten.accept(this, data);
            }
            
            if (node.getTypeCast() != null) {
                ret = new BoxOfTypes(globalNameTable);
                ret.put(node.getTypeCast());
            }

            List<STFunCall> alts = getAlternateTargets(node, data);
            if (alts != null) {
                for (STFunCall nd : alts) {
                    if (ret == null) {
                        ret = new BoxOfTypes(globalNameTable);
                    }
                    BoxOfTypes altTypes = (BoxOfTypes)nd.accept(this, data);
                    ret.put(altTypes);
                }
            }
            
            STFunDecl fd = null;
            // Method-caller calls need more than one argument: the method pointer plus at least
            // one more. A call through a pointer counts only while unresolved.
            boolean methodCallerIdiom = ((node.getSimpleName() != null) && 
                                        node.getSimpleName().equals(methodCallerName) &&
                                        (node.getArgCount() > 1));
            boolean functionPointerIdiom = ((node.getPointer() != null) && 
                                            !node.isResolved());
            STExpression methodPtr = null;
            
            if (methodCallerIdiom || functionPointerIdiom) {
                methodPtr = getThisArgument(node);
                if (methodPtr instanceof STLocation) {
                    STLocation loc = (STLocation) methodPtr;
                    
                    if (loc instanceof STFieldAccess) {
                        STExpression inst = ((STFieldAccess)loc).getInstance();
                        
                        // The receiver types come from the method pointer's instance. Once the
                        // method is found, the receiver reference is cast to the method's class
                        // unless it already has a cast. It then replaces the method pointer in
                        // method-caller calls, or is inserted at thisArgOffset in pointer calls.
                        BoxOfTypes classes = (inst == null) ? null : (BoxOfTypes)inst.accept(this, data);
                        if (classes != null) {
                            fd = getFunDecl(classes, loc.getName(), node);
                            if (fd != null) {
                                STExpression thisRef = getThisReference(node);
                                STClassDecl enclosingClass = fd.getEnclosingClass();
                                if ((enclosingClass != null) && (thisRef.getTypeCast() == null)) {
                                    thisRef.setTypeCast(new STType(enclosingClass.getName()));
                                }
                                if (methodCallerIdiom) {
                                    node.replaceChild(methodPtr, thisRef);
                                } else if (functionPointerIdiom) {
                                    node.insertArg(thisRef, thisArgOffset);
                                }
                            }
                        }
                    }
                }
            } else {
                // A named call that is not yet resolved is resolved by unique name through the
                // global function table; calls already resolved just take their declaration.
                if (node.isNamedCall() && !node.isResolved()) {
                    FunMeta fun = null;
                    FunMeta res = globalNameTable.getFunction(node.getUniqueName());
                    if (res != null) {
                        fd = res.getDeclNode();
                        node.resolve(res);
                    }
                } else if (node.isResolved()) {
                    FunMeta fm = node.getFunResolution(globalNameTable);
                    fd = fm.getDeclNode();
                }
            }
            
            // resolve each of the parameters
            STExpression[] args = node.getArglist();
            BoxOfTypes []argTypes = new BoxOfTypes[args.length];
            for (int i=0;i<args.length;i++) {
                // The method pointer is skipped if it is still among the arguments. After a
                // replacement it is no longer in the list, so the inserted receiver is visited
                // like any argument.
                if (args[i] != methodPtr) {
                    argTypes[i] = (BoxOfTypes)args[i].accept(this, data);
                }
            }
            // Calls from a function to itself are excluded, so a recursive call does not feed the
            // function's parameters from its own body.
            if ((fd != null) && (fd != node.getEnclosingFunDecl())) {
                // propogate the types to the formal args
                STVarDecl[] formalArgs = fd.getArglist();
                int max = args.length;
                
                // Extra actual arguments beyond the declared parameters are ignored rather than
                // indexed past the parameter array.
                if (formalArgs.length < max) {
                    // XXX this is a C special case, remove and have it barf on bad
                    // arg count
                    max = formalArgs.length;
                }
                for (int j=0;j<max;j++) {
                    STVarDecl target = formalArgs[j];
                    STType t = target.getSTType();
                    // Parameters with a concrete named type are kept as they are. Primitive,
                    // generic and untyped parameters all take candidates. For example, calling
                    // f(1, "a") on two generic parameters adds INT to the first and the string
                    // type to the second.
                    if ((t != null) && t.isNamedType() && !(t.getNamedType().equals(genericTypeName))) {
                        // assume this is a good type!
                        continue;
                    }
                    STExpression arg = args[j];
                    BoxOfTypes types = argTypes[j];
                    
                    // One argument of unknown type marks the parameter unknown, which makes the
                    // next commit discard all its candidates for that round.
                    if (types == null) {
                        target.removeAnnotation(POSSIBLE_TYPES_KEY);
                        target.annotate(UNKNOWN_TYPES_KEY, true);
                    } else {
                        BoxOfTypes current = target.getAnnotation(POSSIBLE_TYPES_KEY);
                        if (current != null) {
                            current.put(types);
                            target.removeAnnotation(POSSIBLE_TYPES_KEY);
                            target.annotate(POSSIBLE_TYPES_KEY, current);
                        } else {
                            current = new BoxOfTypes(globalNameTable);
                            current.put(types);                            
                            target.annotate(POSSIBLE_TYPES_KEY, current);
                        }
                    }
                }
                
            }
            if ((ret == null) && (fd != null))
                ret = fd.getAnnotation(TYPES_KEY);
            return ret;
        }
        
        public Object visit(STAssignmentStmt node, Object data) {
            STExpression lhs = node.getLhs();
            STExpression rhs = node.getRhs();

            // The right-hand side is visited first, so its types are known before the target is
            // found.
            BoxOfTypes types  = (BoxOfTypes)rhs.accept(this, data);
            STNode target = null;
            
            if (lhs instanceof STLocation) {
                STLocation loc = (STLocation)lhs;
                int arrayDims = 0;
                
                // Array accesses are stripped down to their base, and index expressions are still
                // visited. An element assignment such as a[i] = 3 therefore adds INT to the array
                // variable's own candidates.
                while (loc instanceof STArrayAccess) {
                    STArrayAccess aa = (STArrayAccess)loc;
                    aa.getIndex().accept(this, data);
                    loc = aa.getBase();
                    arrayDims++;
                }
                if (loc instanceof STVarAccess) {
                    STVarAccess va = (STVarAccess)loc;
                    STVarDecl vd = va.getResolvedDecl(globalNameTable);
                    target = getCanonicalVarDecl(vd);
                } else if (loc instanceof STFieldAccess) {
                    STFieldAccess fa = (STFieldAccess)loc;
                    if (fa.isResolved()) {
                        target = fa.getFieldResolution(globalNameTable).getDeclNode();
                    } else {
                        STExpression inst = fa.getInstance();
                        String name = fa.getName();
                        BoxOfTypes classes;
                        if (inst == null) {
                            if (fa.getType() != null) {
                                classes = new BoxOfTypes(globalNameTable, fa.getType());
                            } else {
                                classes = null;
                            }
                        } else {
                            classes = (BoxOfTypes)inst.accept(this, data);
                        }
                        // A field target is only looked up when the receiver has exactly one type.
                        // In that case a missing field is created in that class.
                        if ((classes == null) || (classes.size() != 1)) {
                            target = null;
                            // fields are probably too dangerous to speculate on ...
                        } else {
                            STType classType = null;

                            if (classes.size() == 1) {
                                classType = classes.getTypes()[0];
                            } else if (classes.size() > 1) {
                                TypeMeta commonMeta = classes.getCommonParent();
                                if (commonMeta != null) {
                                    classType = new STType(commonMeta.getUniqueName());
                                }
                                            
                            }
                            target = getFieldDecl(classType, name, (STFieldAccess)loc, true);
                        }
                    }
                } else if (loc instanceof STDereference) {
                    // pointers are too dangerous to speculate on ...
                }
            }
            
            if (target == null) {
                return null;
            }
            // An unknown right-hand side marks the target unknown and drops its candidates; a
            // known one is unioned into the existing candidate box.
            if (types == null) {
                target.removeAnnotation(POSSIBLE_TYPES_KEY);
                target.annotate(UNKNOWN_TYPES_KEY, true);
            } else {
                BoxOfTypes current = target.getAnnotation(POSSIBLE_TYPES_KEY);
                
                if (current != null) {
                    current.put(types);
                    target.removeAnnotation(POSSIBLE_TYPES_KEY);
                    target.annotate(POSSIBLE_TYPES_KEY, current);
                } else {
                    current = new BoxOfTypes(globalNameTable);
                    current.put(types);  
                    target.annotate(POSSIBLE_TYPES_KEY, current);                   
                }
            }
            return null;
        }
        
        /**
         * Returns a non-null empty box for operators not handled here and for node shapes with
         * other child counts. Such a box is treated as known-but-empty: it adds nothing to a
         * target's candidates and does not mark it unknown.
         */
        public Object visit(STOpExp node, Object data) {
            BoxOfTypes ret = new BoxOfTypes(globalNameTable);
            BoxOfTypes left = null;
            BoxOfTypes right = null;
            STType t = null;
            
            int kids = node.getChildCount();
            
            // Unary plus, minus and complement pass the operand's types through; NOT gives boolean
            // and still visits the operand. Other unary operators give an empty box without
            // visiting the operand.
            if (kids == 1) {
                switch(node.getOperator()) {
                case ADD:
                    // XXX deliberate fall through
                case SUBTRACT:
                    // XXX deliberate fall through
                case BWCOMPLEMENT:
                    ret = (BoxOfTypes)node.getChild(0).accept(this, data);
                    break;
                case NOT:
                    t = new STType();
                    t.setPrimitiveType(PrimitiveType.BOOLEAN);
                    ret.put(t);
                    node.getChild(0).accept(this, data);
                    break;
                default: {
                }
                }
            } else if (kids == 2) {
                // Both operands are visited before the operator is examined, so nested assignments
                // and calls are processed for every binary operator.
                left = (BoxOfTypes)(node.getLhs().accept(this, data));
                right  = (BoxOfTypes)(node.getRhs().accept(this, data));
                
                // propogate types up a level, worst case is a variable, best case is 2 primitive
                // types. This should do primitive type promoting
                switch(node.getOperator()) {
                case ADD:
                    // XXX intentional fall through
                case SUBTRACT:
                    // XXX intentional fall through
                case MULTIPLY:
                    // XXX intentional fall through
                case MOD:
                    // Arithmetic is unknown if either side is unknown. Otherwise both sides are
                    // unioned and filtered to numeric and generic types. For example, INT + DOUBLE
                    // gives {INT, DOUBLE}, and INT + the string type gives {INT}.
                    if ((left == null) || (right == null)) {
                        ret.clear();
                        ret = null;
                    } else {
                        ret.put(left);
                        ret.put(right);
                        ret.forceToNumeric(genericTypeName);
                    }
                    break;
                // Division gives {INT, FLOAT} whatever the operand types are.
                case DIVIDE:
                    t = new STType();
                    t.setPrimitiveType(PrimitiveType.INT);
                    ret.put(t);
                    t = new STType();
                    t.setPrimitiveType(PrimitiveType.FLOAT);
                    ret.put(t);
                    break;
                case EQUAL:
                case NOT_EQUAL:
                case LESS_THAN:
                case GREATER_THAN:
                case LESS_THAN_EQUAL:
                case GREATER_THAN_EQUAL:
                    t = new STType();
                    t.setPrimitiveType(PrimitiveType.BOOLEAN);
                    ret.put(t);
                    break;
                case CONCATENATE:
                    t = new STType();
                    t.setNamedType(stringTypeName);
                    ret.put(t);
                    break;
                default:
                    break;
                }
            }
            return ret;
        }
        
        /**
         * A return with no value adds nothing. A return of unknown type empties the types gathered
         * so far, so only returns after the last unknown one count. For example, "return 1; return
         * g(); return s" with g unknown leaves only the type of s.
         */
        public Object visit(STReturnStmt node, Object data) {
            if (node.getChildCount() == 0) {
                return null;
            }
            
            STNode exp = node.getChild(0);
            BoxOfTypes ret = (BoxOfTypes)exp.accept(this, data);
            
            if  (ret == null) {
                returnTypes.clear();
            } else {
                returnTypes.put(ret);
            }

            return null;
        }
        
        /**
         * An allocation of an unresolved type gives an empty box rather than null.
         */
        public Object visit(STAllocation node, Object data) {
            return new BoxOfTypes(globalNameTable, node.getType());
        }

        /**
         * The name is looked up as a global function. The result is null when there is no such
         * function, no declaration or no committed types. Otherwise each committed return type is
         * wrapped in a function-pointer type.
         */
        public Object visit(STFunIdentifier node, Object data) {
            String name = node.getName();
            FunMeta candidate = globalNameTable.getFunction(name);
            
            if (candidate == null) {
                return null;
            }
            BoxOfTypes returnTypes= new BoxOfTypes(globalNameTable);
            STFunDecl fd = candidate.getDeclNode();
            if (fd == null) {
                returnTypes.clear();
            }
            BoxOfTypes retType = (fd == null) ? null : fd.getAnnotation(TYPES_KEY);
            if (retType == null) {
                returnTypes.clear();
            }
            returnTypes.put(retType);
            BoxOfTypes ret = null;
            if (returnTypes.size() > 0) {
                ret = new BoxOfTypes(globalNameTable);
                for (STType type : returnTypes.getTypes()) {
                    STType funPtr = new STType.STFunPtrType((STType)type.clone());
                    ret.put(funPtr);
                }
            }
            
            return ret;
        }
        
        /**
         * Results are cached on the literal node. A type cast takes precedence over the literal's
         * kind. Literal kinds not listed give an empty box that is not cached, so they are rebuilt
         * on each visit.
         */
        public Object visit(STLiteralExp node, Object data) {
            BoxOfTypes ret = node.getAnnotation(TYPES_KEY);
            if (ret != null) {
                return ret;
            }
            ret = new BoxOfTypes(globalNameTable);
            if (node.hasTypeCast()) {
                ret.put(node.getTypeCast());
                node.annotate(TYPES_KEY, ret);
                return ret;
            }
            
            STType t = new STType();
            
            switch (node.getType()) {
            case STRING:
                t.setNamedType(stringTypeName);
                break;
            case CHAR:
                t.setPrimitiveType(PrimitiveType.CHAR);
                break;
            case BOOLEAN:
                t.setPrimitiveType(PrimitiveType.BOOLEAN);
                break;
            case INT:
                t.setPrimitiveType(PrimitiveType.INT);
                break;
            case LONG:
                t.setPrimitiveType(PrimitiveType.LONG);
                break;
            case FLOAT:
                t.setPrimitiveType(PrimitiveType.FLOAT);
                break;
            case DOUBLE:
                t.setPrimitiveType(PrimitiveType.DOUBLE);
                break;
            default:
                t = null;
            }
            if (t != null) {
                ret.put(t);
                node.annotate(TYPES_KEY, ret);
            }
            return ret;
        }
        
        /**
         * The class body is visited first. The marker makes each class node register only once, as
         * a subclass of every named type in its extends and implements lists, in the static
         * SUB_CLASS_MAP. A class the table does not know is marked but not registered.
         */
        public Object visit(STClassDecl node, Object data) {
            Object ret = super.visit(node, data);
            
            if (node.getAnnotation(REAPED_PARENTS_KEY) != null) {
                return ret;
            }
            node.annotate(REAPED_PARENTS_KEY, true);
            // get the parental info
            TypeMeta me = globalNameTable.getType(node.getName());
            if ((me == null) || (me instanceof UnknownTypeMeta)) {
                return ret;
            }
            STExtendsList ex = node.getExtendsList();
            if (ex != null) {
                for (STType t : ex.getTypes()) {
                    if (t.isNamedType()) {
                        String parentType = t.getNamedType();
                        BoxOfTypes subs = SUB_CLASS_MAP.get(parentType);
                        if (subs == null) {
                            subs = new BoxOfTypes(globalNameTable);
                            SUB_CLASS_MAP.put(parentType, subs);
                        }
                        subs.put(me);
                    }
                }
            }
            
            STImplementsList imp = node.getImplementsList();
            if (imp != null) {
                for (STType t : imp.getTypes()) {
                    if (t.isNamedType()) {
                        String parentType = t.getNamedType();
                        BoxOfTypes subs = SUB_CLASS_MAP.get(parentType);
                        if (subs == null) {
                            subs = new BoxOfTypes(globalNameTable);
                            SUB_CLASS_MAP.put(parentType, subs);
                        }
                        subs.put(me);
                    }
                }
            }
            
            return ret;
        }
    }
    
    /**
     * Shared map from a global variable's simple name to its canonical declaration, supplied by
     * the caller.
     */
    private HashMap<String, STVarDecl> canonicalGlobals;
    /**
     * Shared map from class name to stub class, supplied by the caller and added to by
     * makeExternClassStub.
     */
    private HashMap<String, STClassDecl> stubclasses;
    /**
     * Stub classes this instance created, appended to the unit by finish.
     */
    private LinkedList<STClassDecl> newclasses;
    protected FrontEndNameTable globalNameTable = null;
    private STCompilationUnit cu;
    /**
     * This instance's working global class: a clone of the unit's own global class or a new empty
     * one. finish puts it into the unit.
     */
    private STClassDecl globalClass;
    /**
     * True only for the instance that captured masterGlobalClass, which then commits and copies
     * types into it.
     */
    private boolean iAmFirst = false;
    /**
     * This field is static and shared by every propagator. It is set by the first
     * makeGlobalClassField call that finds the global type and is reset by clearCache.
     */
    private static STClassDecl masterGlobalClass = null;
    private Language sourceLanguage;
    /**
     * Placeholder type name meaning no concrete type is known. Declarations and returns of this
     * type are treated as open to inference.
     */
    protected String genericTypeName;
    protected String stringTypeName;
    /**
     * Simple name of the function through which calls pass a method pointer as their first
     * argument.
     */
    protected String methodCallerName;
    protected String globalTypeName;
    /**
     * Unique names of method calls resolved by getFunDecl, exposed through getReferencedMethods.
     */
    protected HashSet<String> referencedMethods;
}
