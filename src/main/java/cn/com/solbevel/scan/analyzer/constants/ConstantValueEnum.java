/*
 * Kinds of constant value; their declaration order ranks unlike kinds in every compareTo.
 */
package cn.com.solbevel.scan.analyzer.constants;

public enum ConstantValueEnum {
    Array,
    Boolean,
    ClassLiteral,
    Enum,
    FloatingPoint,
    FunctionPointer,
    Integer,
    Null,

    /**
     * A constant string
     */
    String,
    Symbolic,
    Unknown,
    Unresolvable
}
