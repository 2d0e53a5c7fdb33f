/*
 * Models literal constants in the scanner's IR as leaf expression nodes, with one nested subclass
 * per kind of value: boolean, char, class, double, float, int, long, null and string. Each
 * subclass keeps its value in its own typed node-data object, reports its kind through getType(),
 * and turns the value into a ConstantValue for analysis and into text through literalString().
 * Nodes are built through the overloaded create factories, whose argument type picks the subclass;
 * public no-argument constructors and setNodeData also let a node's data be set directly. A cast
 * written on the literal, unless ignored, overrides the literal's own type in getTypeAsWritten.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ClassLiteralConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.FloatingPointConstant;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRBooleanData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRCharData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRClassLiteralData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRDoubleData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRFloatData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRIntData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRLongData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRNullData;
import cn.com.solbevel.scan.ir.nodes.data.literal.IRStringData;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.NameTable;

import org.jetbrains.annotations.NotNull;

public abstract class IRLiteralExp extends IRExpression {
    public static class Boolean extends IRLiteralExp {

        //** Node data */
        private IRBooleanData nodeData;

        public Boolean() {
        }

        public void setNodeData(IRBooleanData nodeData) {
            this.nodeData = nodeData;
        }

        /**
         * Private; outside this class a valued Boolean is reached through create(psi, boolean).
         * nodeData is dereferenced right after super(sip), so it must already be set when that
         * call returns. The field has no initializer, so a value stored during the super call is
         * not overwritten afterwards. The same holds for every other kind's valued constructor.
         */
        private Boolean(SourceInfoProducer sip, boolean b) {
            super(sip);
            nodeData.setBooleanValue(b);
        }

        protected void initNodeData() {
            nodeData = new IRBooleanData();
        }

        public IRBooleanData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Boolean.toString(getBooleanValue());
        }

        /**
         * A cast written on the literal takes precedence unless ignoreCasts is true; otherwise the
         * fixed boolean type is returned. Every kind follows this same rule.
         */
        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.BOOLEAN;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.BOOLEAN;
        }

        /**
         * Maps true to 1 and false to 0, boxed as an Integer.
         */
        @Override
        public Number getNumber() {
            return getBooleanValue() ? 1 : 0;
        }

        @Override
        public ConstantValue getConstantValue() {
            return new BooleanConstant(getBooleanValue());
        }

        public boolean getBooleanValue() {
            return nodeData.isBooleanValue();
        }

        /**
         * Builds the copy from the source info and value alone; annotations are not copied here.
         */
        @Override
        public IRLiteralExp.Boolean clone() {
            return new IRLiteralExp.Boolean(getSourceInfo(), getBooleanValue());
        }
    }

    public static class Char extends IRLiteralExp {

        //** Node data */
        private IRCharData nodeData;


        public Char() {
        }

        public void setNodeData(IRCharData nodeData) {
            this.nodeData = nodeData;
        }

        private Char(SourceInfoProducer sip, char c) {
            super(sip);
            nodeData.setCharValue(c);
        }

        protected void initNodeData() {
            nodeData = new IRCharData();
        }

        public IRCharData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Character.toString(getCharValue());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.CHAR;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.CHAR;
        }

        @Override
        public Number getNumber() {
            // Widens the char to its UTF-16 code unit, e.g. 'A' gives 65.
            return (int) getCharValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            // Char constants are modelled as integers: 'A' yields an IntegerConstant holding 65,
            // the same value the int literal 65 gives.
            return new IntegerConstant(getCharValue());
        }

        public char getCharValue() {
            return nodeData.getCharValue();
        }

        @Override
        public IRLiteralExp.Char clone() {
            return new IRLiteralExp.Char(getSourceInfo(), getCharValue());
        }

    }


    /**
     * Literal naming a type, such as String.class; the named type is held as an IRType in node
     * data, and its constant wraps that type's metadata Type.
     */
    public static class ClassLiteral extends IRLiteralExp {

        //** Node data */
        private IRClassLiteralData nodeData;


        public ClassLiteral() {
        }

        public void setNodeData(IRClassLiteralData nodeData) {
            this.nodeData = nodeData;
        }

        private ClassLiteral(SourceInfoProducer sip, IRType type) {
            super(sip);
            nodeData.setType(type);
        }

        protected void initNodeData() {
            nodeData = new IRClassLiteralData();
        }

        public IRClassLiteralData getNodeData() {
            return nodeData;
        }

        @Override
        public IRLiteralExp clone() {
            return new ClassLiteral(getSourceInfo(), getIRType());
        }

        @Override
        public ConstantValue getConstantValue() {
            return new ClassLiteralConstant(getIRType().getType());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            // The literal's own type is a pointer to java.lang.Class, looked up in the backend
            // name table under the Java language regardless of where the literal came from.
            return cn.com.solbevel.scan.metadata.Type.get(NameTable.getBACKEND().getType("java.lang.Class", Language.JAVA)).getPointer();
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.CLASS;
        }

        /**
         * Appends ".class" to the display name from getStringValue, e.g. a type displayed as Foo
         * gives "Foo.class".
         */
        @Override
        public java.lang.String literalString() {
            return getStringValue() + ".class";
        }

        public IRType getIRType () {
            return nodeData.getType();
        }
        
        public cn.com.solbevel.scan.metadata.Type getTypeValue() {
            return getIRType().getType();
        }

        /**
         * For a Java IRType, pointer layers are stripped before the display string is built; other
         * languages keep them in the text.
         */
        @Override
        public java.lang.String getStringValue() {
            cn.com.solbevel.scan.metadata.Type ptype = getIRType().getType();
            if (getIRType().getLanguage().isJava()) {
                ptype = ptype.removePointers();
            }
            return ptype.getDisplayString();
        }

    }

    public static class Double extends IRLiteralExp {

        //** Node data */
        private IRDoubleData nodeData;


        public Double() {
        }

        public void setNodeData(IRDoubleData nodeData) {
            this.nodeData = nodeData;
        }

        private Double(SourceInfoProducer sip, double d) {
            super(sip);
            nodeData.setDoubleValue(d);
        }

        protected void initNodeData() {
            nodeData = new IRDoubleData();
        }

        public IRDoubleData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Double.toString(getDoubleValue());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.DOUBLE;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.DOUBLE;
        }

        @Override
        public Number getNumber() {
            return getDoubleValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            return new FloatingPointConstant(getDoubleValue());
        }

        /**
         * Flips the sign in place on the node data; for doubles 0.0 becomes -0.0 and NaN stays
         * NaN.
         */
        @Override
        public void negate() {
            nodeData.setDoubleValue(-getDoubleValue());
        }

        public double getDoubleValue() {
            return nodeData.getDoubleValue();
        }

        @Override
        public IRLiteralExp.Double clone() {
            return new IRLiteralExp.Double(getSourceInfo(), getDoubleValue());
        }
    }

    public static class Float extends IRLiteralExp {

        //** Node data */
        private IRFloatData nodeData;

        public Float() {
        }

        public void setNodeData(IRFloatData nodeData) {
            this.nodeData = nodeData;
        }

        private Float(SourceInfoProducer sip, float f) {
            super(sip);
            nodeData.setFloatValue(f);
        }

        protected void initNodeData() {
            nodeData = new IRFloatData();
        }

        public IRFloatData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Float.toString(getFloatValue());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();

            return cn.com.solbevel.scan.metadata.Type.FLOAT;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.FLOAT;
        }

        @Override
        public Number getNumber() {
            return getFloatValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            return new FloatingPointConstant(getFloatValue());
        }

        /**
         * Same in-place sign flip as for doubles, at float precision.
         */
        @Override
        public void negate() {
            nodeData.setFloatValue(-getFloatValue());
        }

        public float getFloatValue() {
            return nodeData.getFloatValue();
        }

        @Override
        public IRLiteralExp.Float clone() {
            return new IRLiteralExp.Float(getSourceInfo(), getFloatValue());
        }
    }

    public static class Int extends IRLiteralExp {

        //** Node data */
        private IRIntData nodeData;

        public Int() {
        }

        public void setNodeData(IRIntData nodeData) {
            this.nodeData = nodeData;
        }

        /**
         * Public, unlike most of the valued constructors, so an Int can be built directly as well
         * as through create(psi, int).
         */
        public Int(SourceInfoProducer sip, int i) {
            super(sip);
            nodeData.setIntValue(i);
        }

        protected void initNodeData() {
            nodeData = new IRIntData();
        }

        public IRIntData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Integer.toString(getIntValue());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.INT;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.INT;
        }

        @Override
        public Number getNumber() {
            return getIntValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            return new IntegerConstant(getIntValue());
        }

        /**
         * Integer negation wraps: negating Integer.MIN_VALUE leaves Integer.MIN_VALUE.
         */
        @Override
        public void negate() {
            nodeData.setIntValue(-getIntValue());
        }

        public int getIntValue() {
            return nodeData.getIntValue();
        }

        @Override
        public Int clone() {
            return new Int(getSourceInfo(), getIntValue());
        }
    }

    public static class Long extends IRLiteralExp {

        //** Node data */
        private IRLongData nodeData;

        public Long() {
        }

        public void setNodeData(IRLongData nodeData) {
            this.nodeData = nodeData;
        }

        public Long(SourceInfoProducer sip, long l) {
            super(sip);
            nodeData.setLongValue(l);
        }

        protected void initNodeData() {
            nodeData = new IRLongData();
        }

        public IRLongData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return java.lang.Long.toString(getLongValue());
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.LONG;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.LONG;
        }

        @Override
        public Number getNumber() {
            return getLongValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            // Long and int literals both yield IntegerConstant, so 5 and 5L carry the same value
            // for analysis.
            return new IntegerConstant(getLongValue());
        }

        @Override
        public void negate() {
            // Wraps like int: negating Long.MIN_VALUE leaves Long.MIN_VALUE.
            nodeData.setLongValue(-getLongValue());
        }

        public long getLongValue() {
            return nodeData.getLongValue();
        }

        @Override
        public Long clone() {
            return new Long(getSourceInfo(), getLongValue());
        }
    }

    /**
     * Carries no value of its own; its constant is the shared NullConstant instance rather than a
     * new object per call.
     */
    public static class Null extends IRLiteralExp {

        //** Node data */
        private IRNullData nodeData;

        public Null() {
        }

        public void setNodeData(IRNullData nodeData) {
            this.nodeData = nodeData;
        }


        private Null(SourceInfoProducer sip) {
            super(sip);
        }

        protected void initNodeData() {
            nodeData = new IRNullData();
        }

        public IRNullData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return "null";
        }

        @Override
        public ConstantValue getConstantValue() {
            return NullConstant.INSTANCE;
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            return cn.com.solbevel.scan.metadata.Type.NULL;
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.NULL;
        }

        @Override
        public IRLiteralExp.Null clone() {
            return new IRLiteralExp.Null(getSourceInfo());
        }
    }

    /**
     * String literal; its written type comes from the compilation unit's language rather than
     * being fixed, and it is the only kind that measures lengths and storage.
     */
    public static class String extends IRLiteralExp {


        //** Node data */
        private IRStringData nodeData;

        public String() {
        }

        public void setNodeData(IRStringData nodeData) {
            this.nodeData = nodeData;
        }

        private String(SourceInfoProducer sip, java.lang.String s) {
            super(sip);
            nodeData.setStringValue(s);
        }

        protected void initNodeData() {
            nodeData = new IRStringData();
        }

        public IRStringData getNodeData() {
            return nodeData;
        }

        public java.lang.String literalString() {
            return getStringValue();
        }

        @Override
        public @NotNull cn.com.solbevel.scan.metadata.Type getTypeAsWritten(boolean ignoreCasts) {
            if (!ignoreCasts && hasTypeCast())
                return getTypeCast().getType();
            // The string type depends on the source language of the compilation unit.
            return this.getCompilationUnit().getSourceLanguage().canonicalStringType();
        }

        @Override
        public IRLiteralExp.Type getType() {
            return IRLiteralExp.Type.STRING;
        }

        public java.lang.String getStringValue() {
            return nodeData.getStringValue();
        }

        @Override
        public ConstantValue getConstantValue() {
            return new StringConstant(getStringValue());
        }

        /**
         * Passes this node itself as the source-info producer and calls cloneAnnotations on the
         * copy, which the other kinds' clones do not do.
         */
        @Override
        public IRLiteralExp.String clone() {
            String s = new String(this, this.getStringValue());
            this.cloneAnnotations(s);
            return s;
        }

        /**
         * An explicit STRING_LENGTH annotation wins over the Java length of the value; a null
         * value with no annotation gives 0. E.g. an annotation of 8 on "abc" returns 8, and
         * without it the result is 3.
         */
        public int getStringLength() {
            Integer len = this.getAnnotation(IRLiteralExp.STRING_LENGTH);
            return (len != null) ? len : ((getStringValue() != null) ? getStringValue().length() : 0);
        }

        /**
         * When the value is non-null and the written type, after outer typedefs are unwrapped, is
         * an array or plain pointer, returns the number of bytes before the first zero byte, e.g.
         * "ab\0c" gives 2, or the value's char count when no zero byte occurs. Failing that, a
         * fixed-size array gives its element count minus one, and any other type gives -1.
         */
        public int getCStrlen() {
            cn.com.solbevel.scan.metadata.Type t = this.getTypeAsWritten().unwrapOuterTypedefs();
            if (getStringValue() != null && (t instanceof cn.com.solbevel.scan.metadata.Type.Array
                    || t instanceof cn.com.solbevel.scan.metadata.Type.PlainPointer)) {
                // getBytes() uses the platform default charset, so for non-ASCII text the scan
                // counts encoded bytes.
                byte[] data = getStringValue().getBytes();
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 0)
                        return i;
                }
                return getStringValue().length();
            } else if (t instanceof cn.com.solbevel.scan.metadata.Type.Array.Fixed) {
                // E.g. a fixed array of 6 elements gives 5.
                cn.com.solbevel.scan.metadata.Type.Array.Fixed t2 = (cn.com.solbevel.scan.metadata.Type.Array.Fixed) t;
                return t2.getNumElements() - 1;
            } else {
                // if the string is not of an array or pointer type, e.g., int, -1 is returned.
                return -1;
            }
        }

        /**
         * Measured from the written type's storage size, not from the length of the string value.
         */
        public int getStringStorageInBytes() {
            return getTypeAsWritten().getStorageSize();
        }

    }

    public IRLiteralExp() {
    }

    /**
     * Every kind must copy itself; all but ClassLiteral narrow the return type to their own class.
     */
    @Override
    public abstract IRLiteralExp clone();

    @Override
    public abstract ConstantValue getConstantValue();

    /**
     * Annotation key holding the length of a string literal.
     */
    public static final AnnotationKey.PersistentAnnotationKey<Integer> STRING_LENGTH =
            new AnnotationKey.PersistentAnnotationKey<>(AnnotationKey.Identifier.STRING_LENGTH);

    /**
     * Private, so only the nested kinds in this file can chain to it with source info; any other
     * subclass has only the no-argument constructor.
     */
    private IRLiteralExp(SourceInfoProducer sip) {
        super(sip);
    }

    /**
     * The overloads are chosen by the argument's static type: a char selects Char, an int Int, a
     * long such as 5L Long, a Java String selects String and an IRType ClassLiteral. A short or
     * byte widens to int and so yields Int.
     */
    public static String create(SourceInfoProducer psi, java.lang.String value) {
        return new String(psi, value);
    }

    public static Char create(SourceInfoProducer psi, char value) {
        return new Char(psi, value);
    }

    public static Boolean create(SourceInfoProducer psi, boolean value) {
        return new Boolean(psi, value);
    }

    public static Int create(SourceInfoProducer psi, int value) {
        return new Int(psi, value);
    }

    public static Long create(SourceInfoProducer psi, long value) {
        return new Long(psi, value);
    }

    public static Float create(SourceInfoProducer psi, float value) {
        return new Float(psi, value);
    }

    public static Double create(SourceInfoProducer psi, double value) {
        return new Double(psi, value);
    }

    public static ClassLiteral create(SourceInfoProducer psi, IRType value) {
        return new ClassLiteral(psi, value);
    }

    /**
     * The only factory without a value; it yields a Null node.
     */
    public static Null create(SourceInfoProducer psi) {
        return new Null(psi);
    }

    /**
     * Text form of the value: strings come back without quotes, booleans as true or false, and
     * class literals with a .class suffix.
     */
    public abstract java.lang.String literalString();

    @Override
    public <P, R> R accept(IRVisitor<P, R> v, P params) {
        return v.visit(this, params);
    }

    /**
     * Tag naming the concrete kind; each nested class returns its own constant, e.g. Int returns
     * INT.
     */
    public abstract Type getType();

    /**
     * Base case for kinds with no numeric view: String, Null and ClassLiteral do not override it,
     * so they return null.
     */
    public Number getNumber() {
        return null;
    }

    /**
     * Only Int, Long, Float and Double override negation; Boolean, Char, ClassLiteral, Null and
     * String throw.
     */
    public void negate() {
        throw new UnsupportedOperationException();
    }

    // Each kind overrides the getter of its own value, which callers pick by getType(). The other
    // getters always throw.
    public boolean getBooleanValue() {
        throw new UnsupportedOperationException();
    }

    public char getCharValue() {
        throw new UnsupportedOperationException();
    }

    public int getIntValue() {
        throw new UnsupportedOperationException();
    }

    public long getLongValue() {
        throw new UnsupportedOperationException();
    }

    public float getFloatValue() {
        throw new UnsupportedOperationException();
    }

    public double getDoubleValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden by both String and ClassLiteral, the latter returning the named type's display
     * name rather than stored text.
     */
    public java.lang.String getStringValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * Overridden only by ClassLiteral, which returns the metadata Type behind its IRType.
     */
    public cn.com.solbevel.scan.metadata.Type getTypeValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * One constant per nested kind: nine in all, matching the nine subclasses.
     */
    public enum Type {
        STRING, CHAR, BOOLEAN, INT, LONG, FLOAT, DOUBLE, NULL, CLASS
    }

    /**
     * Literals are leaves: any index is out of bounds, the child count is zero and indexOf finds
     * no node. Being final, these three keep every kind childless.
     */
    @Override
    public final IRNode getChild(int i) {
        throw new IndexOutOfBoundsException(java.lang.String.valueOf(i));
    }

    @Override
    public final int getChildCount() {
        return 0;
    }

    @Override
    public final int indexOf(IRNode other) {
        return -1;
    }

    /**
     * Not final, but with no children there is nothing to replace, so it throws.
     */
    @Override
    public void replaceChild(IRNode oldOne, IRNode newOne) {
        throw new UnsupportedOperationException();
    }

}
