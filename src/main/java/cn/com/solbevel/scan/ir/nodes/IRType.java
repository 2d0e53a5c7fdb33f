/*
 * An IR tree node for a type reference. It keeps a Type, a name, modifiers, type-argument nodes
 * and array-size expressions in an IRTypeData. A named type starts as an unknown placeholder
 * marked unresolved. The first getType call resolves it by peeling pointer, array, reference and
 * typedef wrappers, then looking the name up first among the type parameters of enclosing IRDecl
 * ancestors and then in the backend NameTable. The nested function-pointer subclass builds and
 * caches a function Type from its return and argument nodes. Type arguments followed by non-null
 * array sizes form the children used for traversal and replacement.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRFunPtrTypeData;
import cn.com.solbevel.scan.ir.nodes.data.IRTypeData;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class IRType extends IRNode
        implements Modifiable
{

    /**
     * Unlike the other constructors, this one sets neither an empty modifier set nor a
     * type-argument list.
     */
    public IRType(){
        super();
    }

    public IRType(SourceInfoProducer si, PrimitiveType primitiveType)
    {
        super(si);
        nodeData.setModifiers(IRModifierSet.EMPTY);
        nodeData.setTypeArguments(Lists.<IRType>newArrayList());
        setPrimitiveType(primitiveType);
    }

    /**
     * The name is only recorded here; lookup waits until getType, so enclosing declarations and
     * type parameters can be attached first.
     */
    public IRType(SourceInfoProducer si, String name, Language language)
    {
        super(si);
        this.nodeData.setModifiers(IRModifierSet.EMPTY);
        this.nodeData.setTypeArguments(Lists.<IRType>newArrayList());
        setNamedType(name, language);
    }

    /**
     * Only a Type.Defined gives the node a name, taken from its meta's unique name, and the node
     * is not marked unresolved, so getType returns the given Type unchanged.
     */
    public IRType(SourceInfoProducer si, Type type)
    {
        super(si);
        nodeData.setModifiers(IRModifierSet.EMPTY);
        this.nodeData.setTypeArguments(Lists.<IRType>newArrayList());
        this.nodeData.setType(type);

        if (type instanceof Type.Defined) {
            TypeMeta tm = ((Type.Defined)type).getDef();
            this.nodeData.setName(tm.getUniqueName());
        }
    }

    /**
     * No Type is set; callers such as the clone and UNKNOWN_TYPE code set one afterwards.
     */
    public IRType(SourceInfoProducer sip)
    {
        super(sip);
        this.nodeData.setModifiers(IRModifierSet.EMPTY);
        this.nodeData.setTypeArguments(Lists.<IRType>newArrayList());
    }

    @Override
    protected void initNodeData() {
        nodeData = new IRTypeData();
    }

    public IRTypeData getNodeData() {
        return nodeData;
    }

    /**
     * Function pointers are rebuilt as NSTFunPtrType with cloned return and argument nodes. Every
     * other node becomes a plain IRType that takes its source info from this one. The shared
     * fields are then copied, and the resolved function-type cache is left empty so the clone
     * rebuilds it.
     */
    public IRType clone()
    {
        IRType retVal;
        if (isFunPtr())
        {
            IRType retType = getReturnType();

            NSTFunPtrType funPtr = new NSTFunPtrType(this, retType.clone());
            List<IRType> funArgs = ((NSTFunPtrType)this).getFunArgs();
            if (funArgs != null) {
                List<IRType> newArgs = Lists.<IRType>newArrayList();
                for (IRType arg : funArgs) {
                    newArgs.add(arg.clone());
                }
                funPtr.setFunArgs(newArgs);
            }
            retVal = funPtr;
        } else {
            retVal = new IRType(this);
        }
        retVal.nodeData.setName(this.nodeData.getName());
        retVal.nodeData.setType(this.nodeData.getType());
        retVal.nodeData.setGenericType(this.nodeData.getGenericType());
        retVal.setModifiers(this.nodeData.getModifiers());
        // Copying the flag overwrites the true set by the NSTFunPtrType constructor, so an already
        // resolved original gives an already resolved clone.
        retVal.nodeData.setUnresolved(this.nodeData.isUnresolved());

        // Null entries are kept as null so that the positions stay aligned with the indexes used
        // by setArrayDimSize.
        if (this.nodeData.getArrayDimSizes() != null) {
            retVal.nodeData.setArrayDimSizes(Lists.<IRExpression>newArrayList());
            for (IRExpression dim : this.nodeData.getArrayDimSizes()) {
                IRExpression newDim = null;
                if (dim != null) {
                    newDim = dim.clone();
                    newDim.setParent(retVal);
                }
                retVal.nodeData.getArrayDimSizes().add(newDim);
            }
        }

        // Each cloned argument is reparented to the clone so that type-parameter lookup from it
        // walks the clone's ancestors.
        for (IRType typeArg : this.nodeData.getTypeArguments()) {
            IRType newArg = typeArg.clone();
            newArg.setParent(retVal);
            retVal.getTypeArguments().add(newArg);
        }

        cloneAnnotations(retVal);

        return retVal;
    }

    /**
     * Reads the stored Type without resolving it, so a pending named type reports the unknown
     * placeholder; isPrimitiveType, getPointerDepth and toString behave the same way.
     */
    public PrimitiveType getPrimitiveType()
    {
        return nodeData.getType().getPrimitiveType();
    }

    public void setPrimitiveType(PrimitiveType ptType)
    {
        nodeData.setType(Type.get(ptType));
        dirty();
    }

    /**
     * NSTFunPtrType overrides this method and getReturnType; the base versions give false and
     * null.
     */
    public boolean isFunPtr()
    {
        return false;
    }

    public IRType getReturnType()
    {
        return null;
    }

    /**
     * The assertion requires a fresh node with no Type yet. The unresolved flag makes getType run
     * resolveType on the placeholder using the stored name.
     */
    public void setNamedType(String name, Language language)
    {
        assert (nodeData.getType() == null);
        TypeMeta tm = UnknownTypeMeta.getUnknownType();

        nodeData.setType(Type.get(tm));
        nodeData.setName(name);
        nodeData.setUnresolved(true);

        dirty();
    }

    public int getPointerDepth()
    {
        return this.nodeData.getType().getPointerDepth();
    }

    @Deprecated
    public int getArrayDimensions()
    {
        return this.nodeData.getType().getArrayDims();
    }

    /**
     * When no name was recorded, the fixed placeholder name is returned instead of null.
     */
    public String getNamedType() {
        return this.nodeData.getName() != null ? this.nodeData.getName() : "_UnknownType";
    }

    public List<IRExpression> getArrayDimSizes()
    {
        return nodeData.getArrayDimSizes();
    }

    /**
     * Pads the size list with nulls up to index i, so with an empty list and i=2 three nulls are
     * added and slot 2 is then set. The node's Type is not changed; setArray(IRExpression) does
     * that.
     */
    public void setArrayDimSize(int i, IRExpression size) {
        if (size != null) {
            assert ((size instanceof IRLocation) || (size instanceof IRLiteralExp));
            size.setParent(this);
        }

        List<IRExpression> arrayDimSizes = this.nodeData.getArrayDimSizes();
        if (arrayDimSizes == null) {
            this.nodeData.setArrayDimSizes(Lists.<IRExpression>newArrayList());
        }
        arrayDimSizes = this.nodeData.getArrayDimSizes();

        while (arrayDimSizes.size() <= i) {
            arrayDimSizes.add(null);
        }
        arrayDimSizes.set(i, size);
        dirty();
    }

    public boolean isPrimitiveType()
    {
        return this.nodeData.getType().getPrimitiveType() != null;
    }

    /**
     * This is true while a name is pending resolution, or once the Type carries a type meta.
     */
    public boolean isNamedType()
    {
        return (this.nodeData.isUnresolved()) || (this.nodeData.getType().getTypeMeta() != null);
    }
    public final static IRType UNKNOWN_TYPE;

    public String toString()
    {
        return nodeData.getType().toString();
    }

    public void setAnyType()
    {
        nodeData.setType(Type.ANY);
        dirty();
    }

    /**
     * Adds the given modifiers to the current set, whereas the IRModifierSet overload replaces the
     * whole set.
     */
    public void setModifiers(IRModifiers... modifiers)
    {
        this.nodeData.setModifiers(this.nodeData.getModifiers().add(modifiers));
        dirty();
    }

    public void setModifiers(IRModifierSet modifiers)
    {
        nodeData.setModifiers(modifiers);
        dirty();
    }

    public void clearModifiers(IRModifiers... modifiers)
    {
        this.nodeData.setModifiers(this.nodeData.getModifiers().remove(modifiers));
        dirty();
    }

    public void resetModifiers()
    {
        nodeData.setModifiers(IRModifierSet.EMPTY);
        dirty();
    }

    public boolean checkModifiers(IRModifiers... modifiers)
    {
        return this.nodeData.getModifiers().contains(modifiers);
    }

    public IRModifierSet getModifiers()
    {
        return this.nodeData.getModifiers();
    }

    public List<IRType> getTypeArguments()
    {
        return nodeData.getTypeArguments();
    }

    /**
     * Neither sets the parent of the new arguments nor calls dirty.
     */
    public void setTypeArguments(List<IRType> typeArguments)
    {
        nodeData.setTypeArguments(typeArguments);
    }

    // Children are the type arguments, followed by the non-null array dimension sizes.
    public IRNode getChild(int i)
    {
        // For example, with 2 type arguments and sizes [null, e1, e2], child 2 is e1 and child 3
        // is e2, because ii counts down only on non-null entries.
        List typeArguments = this.nodeData.getTypeArguments();
        if ((i >= 0) && (i < typeArguments.size())) {
            return (IRNode)typeArguments.get(i);
        }

        List<IRExpression> arrayDimSizes = this.nodeData.getArrayDimSizes();

        int ii = i - typeArguments.size();
        if (ii >= 0) {
            if (arrayDimSizes != null) {
                for (IRExpression e : arrayDimSizes) {
                    if ((e != null) && 
                            (ii-- == 0)) {
                        return e;
                    }

                }

            }

        }

        throw new IndexOutOfBoundsException(String.valueOf(i));
    }

    /**
     * Counts the same non-null entries that getChild walks, so indexes 0..count-1 are all valid.
     */
    public final int getChildCount() {
        int n = this.nodeData.getTypeArguments().size();
        List<IRExpression> arrayDimSizes = this.nodeData.getArrayDimSizes();
        if (arrayDimSizes != null) {
            for (IRExpression e : arrayDimSizes) {
                if (e != null)
                    n++;
            }
        }
        return n;
    }

    /**
     * IRType children are searched only among type arguments. Expression indexes skip null sizes,
     * matching getChild.
     */
    public int indexOf(IRNode child) {
        List typeArguments = this.nodeData.getTypeArguments();
        if ((child instanceof IRType)) {
            return typeArguments.indexOf(child);
        }
        List<IRExpression> arrayDimSizes = this.nodeData.getArrayDimSizes();
        if (((child instanceof IRExpression)) && (arrayDimSizes != null)) {
            int n = typeArguments.size();
            for (IRExpression e : arrayDimSizes) {
                if (e == child) {
                    return n;
                }
                if (e == null)
                {
                    continue;
                }
                n++;
            }
        }

        return -1;
    }

    /**
     * The replacement takes the old child's position, and for sizes that is its raw list slot
     * including nulls. A child that is not present gives index -1, and List.set then throws
     * IndexOutOfBoundsException; other node kinds are ignored.
     */
    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        List typeArguments = this.nodeData.getTypeArguments();
        List arrayDimSizes = this.nodeData.getArrayDimSizes();
        if ((child instanceof IRType)) {
            typeArguments.set(typeArguments.indexOf(child), (IRType)newOne);
            child.setParent(null);
            newOne.setParent(this);
        }
        else if (((child instanceof IRExpression)) && (arrayDimSizes != null)) {
            arrayDimSizes.set(arrayDimSizes.indexOf(child), (IRExpression)newOne);
            child.setParent(null);
            newOne.setParent(this);
        }
    }

    public <P, R> R accept(IRVisitor<P, R> visitor, P data)
    {
        return visitor.visit(this, data);
    }

    public Type getType()
    {
        return getType(false);
    }

    /**
     * Resolution runs once. The generic variant is computed first because both variants must start
     * from the stored placeholder, and the second line overwrites it. Clearing the flag makes
     * later calls return the cached results. When no generic variant exists, a generic request
     * falls back to the plain Type.
     */
    public Type getType(boolean generic) {
        if (this.nodeData.isUnresolved()) {
            this.nodeData.setGenericType(resolveType(this.nodeData.getType(), true));
            this.nodeData.setType(resolveType(this.nodeData.getType(), false));
            this.nodeData.setUnresolved(false);
            dirty();
        }
        return (generic) && (this.nodeData.getGenericType() != null) ? this.nodeData.getGenericType() : this.nodeData.getType();
    }

    /**
     * Wrappers are peeled recursively and rebuilt around the resolved innermost type. For example,
     * a pointer to a fixed 4-element array of placeholder Foo resolves Foo to T, then returns
     * T.getArray(4).getPointer(). Non-Defined leaves are returned as is.
     */
    protected Type resolveType(Type type, boolean generic)
    {
        if ((type instanceof Type.Array.Fixed)) {
            Type elt = resolveType(((Type.Array.Fixed)type).getElement(), generic);

            return elt.getArray(((Type.Array.Fixed)type).getNumElements());
        }if ((type instanceof Type.Array.Variable)) {
            return resolveType(((Type.Array.Variable)type).getElement(), generic).getArray();
        }if ((type instanceof Type.CppReference)) {
            return resolveType(((Type.CppReference)type).getTarget(), generic).getCppReference();
        }if ((type instanceof Type.Pointer)) {
            return resolveType(((Type.Pointer)type).getTarget(), generic).getPointer();
        }if ((type instanceof Type.Typedef)) {
            Type resolvedType = resolveType(((Type.Typedef)type).getTarget(), generic);
            return resolvedType.getTypedef(((Type.Typedef)type).getName());
        }if (!(type instanceof Type.Defined)) {
            return type;
        }
        if (isFunPtr()) {
            return ((NSTFunPtrType)this).getFunPtrType(generic);
        }

        // An enclosing declaration's type parameter shadows any table type with the same name.
        IRTypeParameter param = findTypeParameter(this.nodeData.getName());
        if (param == null) {
            TypeMeta tm = NameTable.getBACKEND().getType(this.nodeData.getName(), getLanguage());
            if ((tm instanceof UnknownTypeMeta)) {
                return Type.UNKNOWN;
            }
            List typeArgs = Lists.newArrayList();

            // Type arguments shape only the generic variant; the plain variant is built with an
            // empty argument list.
            if (generic) {
                for (IRType arg : this.nodeData.getTypeArguments()) {
                    typeArgs.add(arg.getType(generic));
                }

            }

            return Type.get(tm, typeArgs);
        }
        // The plain variant erases the parameter to its upper bound, or to the language root class
        // when there is none.
        if (!generic) {
            return Type.get(param.getUpperBound());
        }
        // The generic variant is a type variable tied to the declaring node, which must be the
        // parameter's IRDecl parent.
        IRDecl decl = (IRDecl)param.getParent();

        return Type.getTypeVar(this.nodeData.getName(), IRNode.getRef(decl));
    }

    /**
     * Walks the ancestors from nearest to farthest and returns the first parameter whose name
     * matches, so an inner declaration shadows an outer one.
     */
    IRTypeParameter findTypeParameter(String name)
    {
        for (IRNode anc = getParent(); anc != null; anc = anc.getParent())
            if ((anc instanceof IRDecl)) {
                IRDecl decl = (IRDecl)anc;
                List params = decl.getTypeParameters();
                for (Iterator iterator = params.iterator(); iterator.hasNext(); ) { IRTypeParameter param = (IRTypeParameter)iterator.next();
                    if (param.getName().equals(name))
                        return param;
                }
            }
        return null;
    }

    public void setCppReference()
    {
        this.nodeData.setType(this.nodeData.getType().getCppReference());
        dirty();
    }

    public void setPointer()
    {
        this.nodeData.setType(this.nodeData.getType().getPointer());
        dirty();
    }

    public void setArray(int i)
    {
        this.nodeData.setType(this.nodeData.getType().getArray(i));
        dirty();
    }

    public void setArray()
    {
        this.nodeData.setType(this.nodeData.getType().getArray());
        dirty();
    }

    /**
     * Records the size expression as a child and wraps the Type. A literal with a number gives a
     * fixed array; for example, literal 8 gives getArray(8). A null, a non-literal or a literal
     * without a number gives a variable-length array; either setter calls dirty.
     */
    public void setArray(IRExpression idx)
    {
        if (this.nodeData.getArrayDimSizes() == null) {
            this.nodeData.setArrayDimSizes(Lists.<IRExpression>newArrayList());
        }
        this.nodeData.getArrayDimSizes().add(idx);
        if (idx != null) {
            idx.setParent(this);
        }
        if ((idx instanceof IRLiteralExp)) {
            Number n = ((IRLiteralExp)idx).getNumber();
            if (n != null) {
                setArray(n.intValue());
                return;
            }
        }
        setArray();
    }

    public void setTypeDef(String name)
    {
        this.nodeData.setType(this.nodeData.getType().getTypedef(name));
        dirty();
    }

    /**
     * A function-pointer type whose return and argument nodes are its own children, not type
     * arguments or sizes.
     */
    public static class NSTFunPtrType extends IRType
    {
        public NSTFunPtrType()
        {
            super();
        }

        /**
         * Starts unresolved on the unknown placeholder so that the first getType call runs
         * resolveType for this node.
         */
        public NSTFunPtrType(SourceInfoProducer sip, IRType rtype) {
            super(sip);
            nodeData.setType(Type.get(UnknownTypeMeta.getUnknownType()));
            nodeData.setUnresolved(true);
            getNodeData().setRtype(rtype);
            rtype.setParent(this);
        }

        @Override
        protected void initNodeData() {
            nodeData = new IRFunPtrTypeData();
        }

        public void setNodeData(IRFunPtrTypeData nodeData) {
            this.nodeData = nodeData;
        }

        @Override
        public IRFunPtrTypeData getNodeData() {
            return (IRFunPtrTypeData)nodeData;
        }

        public boolean isFunPtr()
        {
            return true;
        }

        /**
         * Never counts as named, even while unresolved.
         */
        public boolean isNamedType()
        {
            return false;
        }

        public void setFunArgs(List<IRType> funArgList)
        {
            this.getNodeData().setArgNstTypes(funArgList);
            for (IRType arg : funArgList) {
                arg.setParent(this);
            }
            dirty();
        }

        public IRType getReturnType()
        {
            return this.getNodeData().getRtype();
        }

        public List<IRType> getFunArgs()
        {
            return this.getNodeData().getArgNstTypes();
        }

        /**
         * Builds the function Type from the resolved return and argument types and stores it in
         * the node data. Later calls return that single cached value whichever generic flag they
         * pass.
         */
        protected Type getFunPtrType(boolean generic)
        {
            Type resolved = this.getNodeData().getResolved();
            if (resolved == null)
            {
                Type retType = getReturnType().getType(generic);

                List args = getFunArgs();

                Type[] argTypes = new Type[args.size()];
                for (int i = 0; i < args.size(); i++) {
                    argTypes[i] = ((IRType)args.get(i)).getType(generic);
                }
                resolved = Type.getFunction(retType, argTypes);
                this.getNodeData().setResolved(resolved);
                return resolved;
            }
            return resolved;
        }

    }

    /**
     * initNodeData fills this field; the NSTFunPtrType override stores an IRFunPtrTypeData here so
     * that one field serves both classes.
     */
    protected IRTypeData nodeData;

    public void setNodeData(IRTypeData nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * The shared unknown node has no source info and is not marked unresolved, so getType returns
     * Type.UNKNOWN directly.
     */
    static
    {
        UNKNOWN_TYPE = new IRType(null);
        UNKNOWN_TYPE.nodeData.setType(Type.UNKNOWN);
    }
}
