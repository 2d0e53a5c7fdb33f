/*
 * Models literal expressions in the syntax tree. Each literal kind is a nested subclass with a
 * private constructor, so nodes can only be made through the static create overloads, which take
 * an optional SourceInfoProducer. Every subclass reports its kind through getType, renders its
 * value through literalString (which toString appends), and copies itself through makeClone.
 * cloneStart wraps makeClone with nodeCloneStart, and cloneFinish then runs nodeCloneFinish.
 * Literals are leaves, so addChild always throws. The numeric helpers getNumber, negate, isTrue
 * and isBooleanValue default to null, an exception or false, and subclasses override them per
 * kind.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.util.AnnotationKey;

/**
 * Represents a literal (either of String, char, boolean, int, long, float, double or null).
 */
public abstract class STLiteralExp extends STExpression
{
  /**
   * Kind tag returned by getType, with one constant for each of the eight nested subclasses.
   */
  public enum Type
  {
    STRING,
    CHAR,
    BOOLEAN,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    NULL
  }

  private STLiteralExp()
  {
    // The cast selects the SourceInfoProducer overload of the superclass constructor.
    super((SourceInfoProducer) null);
  }

  private STLiteralExp(SourceInfoProducer sip)
  {
    super(sip);
  }

  /**
   * Overloads without a SourceInfoProducer pass null for it. The nested class names shadow
   * java.lang types, so String here is the literal node, and the parameter has to be spelled
   * java.lang.String.
   */
  public static String create(java.lang.String stringValue)
  {
    return new String(null, stringValue);
  }

  public static String create(SourceInfoProducer sip, java.lang.String stringValue)
  {
    return new String(sip, stringValue);
  }

  public static Char create(char charValue)
  {
    return new Char(null, charValue);
  }

  public static Char create(SourceInfoProducer sip, char charValue)
  {
    return new Char(sip, charValue);
  }

  public static Boolean create(boolean booleanValue)
  {
    return new Boolean(null, booleanValue);
  }

  public static Boolean create(SourceInfoProducer sip, boolean booleanValue)
  {
    return new Boolean(sip, booleanValue);
  }

  public static Int create(int intValue)
  {
    return new Int(null, intValue);
  }

  public static Int create(SourceInfoProducer sip, int intValue)
  {
    return new Int(sip, intValue);
  }

  public static Long create(long longValue)
  {
    return new Long(null, longValue);
  }

  public static Long create(SourceInfoProducer sip, long longValue)
  {
    return new Long(sip, longValue);
  }

  public static Float create(float floatValue)
  {
    return new Float(null, floatValue);
  }

  public static Float create(SourceInfoProducer sip, float floatValue)
  {
    return new Float(sip, floatValue);
  }

  public static Double create(double doubleValue)
  {
    return new Double(null, doubleValue);
  }

  public static Double create(SourceInfoProducer sip, double doubleValue)
  {
    return new Double(sip, doubleValue);
  }

  /**
   * The Null node type is private, so callers outside this class can hold the result only through
   * a supertype such as STLiteralExp.
   */
  public static Null create()
  {
    return new Null(null);
  }

  public static Null create(SourceInfoProducer sip)
  {
    return new Null(sip);
  }

  public abstract java.lang.String literalString();

  protected abstract STLiteralExp makeClone();

  @Override
  protected STNode cloneStart(STNode cloneRoot)
  {
    // makeClone supplies the per-kind copy, and nodeCloneStart then does the shared node-level
    // cloning with that result and cloneRoot.
    STLiteralExp result = makeClone();
    nodeCloneStart(cloneRoot, result);
    return result;
  }

  @Override
  protected void cloneFinish(STNode cloneRoot)
  {
    nodeCloneFinish(cloneRoot);
  }

  /**
   * No subclass overrides accept, so every literal kind reaches the same visit overload.
   */
  public <P, R> R accept(STVisitor<P, R> visitor, P data)
  {
    return visitor.visit(this, data);
  }

  @Override
  public void addChild(STNode child)
  {
    // Literals have no children. A null child raises NullPointerException from getClass before
    // this exception is built.
    throw new RuntimeException(new StringBuilder().append("Invalid child node").append(child.getClass().getName())
        .toString());
  }

  public abstract Type getType();

  public boolean isBooleanValue()
  {
    return false;
  }

  /**
   * Numeric view of the literal. String and Null do not override this, so they yield null.
   */
  public Number getNumber()
  {
    return null;
  }

  /**
   * Only Int, Long, Float and Double change their value here; every other kind throws
   * UnsupportedOperationException.
   */
  public void negate()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Boolean, Int and Long override this; every other kind reports false.
   */
  public boolean isTrue()
  {
    return false;
  }

  public java.lang.String toString()
  {
    // For an Int holding 5 this yields the superclass text followed by " value: 5".
    return new StringBuilder().append(super.toString()).append(" value: ").append(literalString()).toString();
  }

  /**
   * Annotation key whose value, when present, replaces the Java string length in getStringLength.
   */
  public static final AnnotationKey<Integer> STRING_LENGTH = new AnnotationKey<Integer>("STRING_LENGTH");

  public static class String extends STLiteralExp
  {
    private java.lang.String stringValue;

    private String(SourceInfoProducer sip, java.lang.String value)
    {
      super(sip);
      this.stringValue = value;
    }

    public java.lang.String literalString()
    {
      return this.stringValue;
    }

    public STLiteralExp.Type getType()
    {
      return Type.STRING;
    }

    public java.lang.String getStringValue()
    {
      return this.stringValue;
    }

    public STLiteralExp makeClone()
    {
      // Passes on only the source info and the value; annotations such as STRING_LENGTH do not go
      // through this constructor.
      return new String(getSourceInfo(), this.stringValue);
    }

    public int getStringLength()
    {
      // An attached STRING_LENGTH annotation wins over the actual length. Without it, a null value
      // counts as 0 and "abc" counts as 3.
      if (getAnnotation(STLiteralExp.STRING_LENGTH) != null)
      {
        return getAnnotation(STLiteralExp.STRING_LENGTH).intValue();
      }
      return (this.stringValue == null) ? 0 : this.stringValue.length();
    }
  }

  public static class Char extends STLiteralExp
  {
    private char charValue;

    private Char(SourceInfoProducer sip, char value)
    {
      super(sip);
      this.charValue = value;
    }

    public java.lang.String literalString()
    {
      return Character.toString(this.charValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.CHAR;
    }

    public Number getNumber()
    {
      // Returns the char's UTF-16 code unit as an Integer; for example, 'A' gives 65.
      return Integer.valueOf(this.charValue);
    }

    public void negate()
    {
      throw new UnsupportedOperationException();
    }

    public char getCharValue()
    {
      return this.charValue;
    }

    public STLiteralExp makeClone()
    {
      return new Char(getSourceInfo(), this.charValue);
    }
  }

  public static class Boolean extends STLiteralExp
  {
    private boolean booleanValue;

    private Boolean(SourceInfoProducer sip, boolean value)
    {
      super(sip);
      this.booleanValue = value;
    }

    public java.lang.String literalString()
    {
      return java.lang.Boolean.toString(this.booleanValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.BOOLEAN;
    }

    public Number getNumber()
    {
      // true maps to 1 and false maps to 0.
      return Integer.valueOf(this.booleanValue ? 1 : 0);
    }

    public boolean getBooleanValue()
    {
      return this.booleanValue;
    }

    public void negate()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns the stored value, whereas the base version always returns false.
     */
    public boolean isBooleanValue()
    {
      return this.booleanValue;
    }

    public STLiteralExp makeClone()
    {
      return new Boolean(getSourceInfo(), this.booleanValue);
    }

    public boolean isTrue()
    {
      return this.booleanValue;
    }
  }

  public static class Int extends STLiteralExp
  {
    private int intValue;

    private Int(SourceInfoProducer sip, int value)
    {
      super(sip);
      this.intValue = value;
    }

    public java.lang.String literalString()
    {
      return Integer.toString(this.intValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.INT;
    }

    public Number getNumber()
    {
      return Integer.valueOf(this.intValue);
    }

    public void negate()
    {
      // The node is changed in place. Java int negation wraps, so negating Integer.MIN_VALUE
      // leaves it unchanged.
      this.intValue = (-this.intValue);
    }

    public int getIntValue()
    {
      return this.intValue;
    }

    public STLiteralExp makeClone()
    {
      return new Int(getSourceInfo(), this.intValue);
    }

    public boolean isTrue()
    {
      // Any nonzero value counts as true, including negative values such as -1.
      if (this.intValue != 0)
      {
        return true;
      }
      return false;
    }
  }

  public static class Long extends STLiteralExp
  {
    private long longValue;

    private Long(SourceInfoProducer sip, long value)
    {
      super(sip);
      this.longValue = value;
    }

    public java.lang.String literalString()
    {
      return java.lang.Long.toString(this.longValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.LONG;
    }

    public Number getNumber()
    {
      return java.lang.Long.valueOf(this.longValue);
    }

    public void negate()
    {
      // Long negation wraps the same way, so Long.MIN_VALUE stays unchanged.
      this.longValue = (-this.longValue);
    }

    public long getLongValue()
    {
      return this.longValue;
    }

    public STLiteralExp makeClone()
    {
      return new Long(getSourceInfo(), this.longValue);
    }

    public boolean isTrue()
    {
      if (this.longValue != 0L)
      {
        return true;
      }
      return false;
    }
  }

  public static class Float extends STLiteralExp
  {
    private float floatValue;

    private Float(SourceInfoProducer sip, float value)
    {
      super(sip);
      this.floatValue = value;
    }

    public java.lang.String literalString()
    {
      return java.lang.Float.toString(this.floatValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.FLOAT;
    }

    public Number getNumber()
    {
      return java.lang.Float.valueOf(this.floatValue);
    }

    public void negate()
    {
      // Negating 0.0f gives -0.0f, which literalString renders as "-0.0".
      this.floatValue = (-this.floatValue);
    }

    public float getFloatValue()
    {
      return this.floatValue;
    }

    public STLiteralExp makeClone()
    {
      return new Float(getSourceInfo(), this.floatValue);
    }
  }

  public static class Double extends STLiteralExp
  {
    private double doubleValue;

    private Double(SourceInfoProducer sip, double value)
    {
      super(sip);
      this.doubleValue = value;
    }

    public java.lang.String literalString()
    {
      // Double.toString uses scientific notation for large magnitudes, so 1e10 renders as
      // "1.0E10".
      return java.lang.Double.toString(this.doubleValue);
    }

    public STLiteralExp.Type getType()
    {
      return Type.DOUBLE;
    }

    public Number getNumber()
    {
      return java.lang.Double.valueOf(this.doubleValue);
    }

    public void negate()
    {
      this.doubleValue = (-this.doubleValue);
    }

    public double getDoubleValue()
    {
      return this.doubleValue;
    }

    public STLiteralExp makeClone()
    {
      return new Double(getSourceInfo(), this.doubleValue);
    }
  }

  private static class Null extends STLiteralExp
  {
    private Null(SourceInfoProducer sip)
    {
      super(sip);
    }

    public java.lang.String literalString()
    {
      // The text is fixed because this kind carries no value.
      return "null";
    }

    public STLiteralExp.Type getType()
    {
      return Type.NULL;
    }

    public STLiteralExp makeClone()
    {
      return new Null(getSourceInfo());
    }
  }
}
