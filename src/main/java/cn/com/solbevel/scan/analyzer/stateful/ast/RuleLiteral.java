/*
 * Matches IR expressions whose constant value equals a literal written in a rule. RuleLiteral
 * wraps one RuleLiteralInternal per kind (string, boolean, character, integer, floating point,
 * null). That object decides whether a ConstantValue matches and how the literal is rendered as
 * rule text. Equality, hashing and ordering all go through that internal object. Matching is
 * looser for C sources, where integers can stand in for booleans and null.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.analyzer.constants.FloatingPointConstant;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class RuleLiteral extends RuleNormalNode {
  
  /**
   * Chosen by the public constructors; the no-argument constructor gives the null literal.
   */
  private final RuleLiteralInternal internal;
  
  private RuleLiteral(RuleLiteralInternal internal) {
    this.internal = internal;
  }
  
  public RuleLiteral(String s) {
    this(new RuleLiteralString(s));
  }
  
  public RuleLiteral(Boolean b) {
    this(new RuleLiteralBoolean(b));
  }
  
  public RuleLiteral(Character c) {
    this(new RuleLiteralChar(c));
  }
  
  public RuleLiteral(Long l) {
    this(new RuleLiteralLong(l));
  }
  
  public RuleLiteral(Double d) {
    this(new RuleLiteralDouble(d));
  }
  
  public RuleLiteral() {
    this(new RuleLiteralNull());
  }

  @Override
  public RuleNodeType getType() {
    return RuleNodeType.UNKNOWN;
  }
  
  @Override
  @NotNull
  public FSet<RuleVarMeta> getRuleVars() {
    return FHashSet.emptySet();
  }
  
  /**
   * Non-null only for boolean literals; RuleIfBlock uses it to decide whether a bare location can
   * match.
   */
  Boolean getBooleanLiteralValue() {
    return internal.getBooleanValue();
  }
  
  @Override
  public NodeMatch matchNode(IRNode nst, RunningMatch bindings) {
    // Non-expressions, and expressions with no constant value, never match.
    if (!(nst instanceof IRExpression)) return null;
    ConstantValue value = ((IRExpression) nst).getConstantValue();
    // The compilation unit's source language turns on the C rules of the boolean, integer and null
    // kinds.
    boolean isC = nst.getCompilationUnit().getSourceLanguage().isC();
    if (value != null && internal.match(value, isC)) {
      // Reports the literal's own rule text, not the IR's spelling; e.g. rule literal false
      // against a C constant 0 reports "false".
      return new ConstantTextMatch(internal.getString());
    }
    return null;
  }
  
  /**
   * Same test as matchNode; bindings and callGraphBuilder are not used.
   */
  public NodeMatch bindNSTNodeNode(IRNode nst, RunningMatch bindings, CallGraphBuilder callGraphBuilder) {
    if (!(nst instanceof IRExpression)) return null;
    ConstantValue value = ((IRExpression) nst).getConstantValue();
    boolean isC = nst.getCompilationUnit().getSourceLanguage().isC();
    if (value != null && internal.match(value, isC)) {
      return new ConstantTextMatch(internal.getString());
    }
    return null;
  }
  
  @Override
  public String toRuleText() {
    return internal.getString();
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RuleLiteral && Util.eq(this.internal, ((RuleLiteral) o).internal))) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 29).add(internal).build();
  }

  @Override
  public int compareTo(RuleNode o) {
    // Orders by class name, then by rendered text compared lexically, so 10 sorts before 9 and the
    // quoted string "true" sorts apart from boolean true.
    int classComp = this.getClass().getName().compareTo(o.getClass().getName());
    if (classComp != 0) return classComp;
    RuleLiteral other = (RuleLiteral) o;
    return this.internal.getString().compareTo(other.internal.getString()); 
  }


  /**
   * match tests a ConstantValue, with isC true for C sources; getString gives the literal's rule
   * text; getBooleanValue is null except for booleans.
   */
  private static abstract class RuleLiteralInternal implements Serializable {
    public Boolean getBooleanValue() {return null;}
    public abstract boolean match(ConstantValue lit, boolean isC);
    public abstract String getString();
  }
  
  private static class RuleLiteralString extends RuleLiteralInternal {
    private final String val;

    /**
     * Takes the literal as written, quotes included; after unescaping, the first and last
     * characters must be quotes and are stripped, so "ab" stores ab.
     */
    private RuleLiteralString(String escaped) {
      super();
      String unescaped = Tools.unescape(escaped);
      assert unescaped.charAt(0) == '"' && unescaped.charAt(unescaped.length() - 1) == '"';
      unescaped = unescaped.substring(1, unescaped.length() - 1);

      this.val = unescaped;
    }

    /**
     * Only a StringConstant with exactly the same characters matches.
     */
    public boolean match(ConstantValue lit, boolean isC) {
      boolean match = false;
      if (lit instanceof StringConstant) {
        match = val.equals(((StringConstant) lit).getValue());
      }
      return match;
    }
    public String getString() {
      // Re-escapes special characters and restores the quotes, giving rule text again.
      return new StringBuilder("\"").append(StringUtil.escapeSpecialChars(val)).append("\"").toString();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof RuleLiteralString && Util.eq(this.val, ((RuleLiteralString) o).val))) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(17, 23).add(this.val).build();
    }
  }

  private static class RuleLiteralBoolean extends RuleLiteralInternal {
    private final boolean val;

    private RuleLiteralBoolean(boolean val) {
      this.val = val;
    }

    @Override
    public Boolean getBooleanValue() {
      return val;
    }

    /**
     * In C an integer counts as a boolean: nonzero matches true, so 2 matches true and 0 matches
     * false.
     */
    public boolean match(ConstantValue lit, boolean isC) {
      boolean match = false;
      if (lit instanceof BooleanConstant) {
        match = (val == ((BooleanConstant) lit).getValue());
      } else if (isC && lit instanceof IntegerConstant) {
        match = (val == (((IntegerConstant) lit).longValue() != 0));
      }
      return match;
    }
    public String getString() {
      return String.valueOf(val);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof RuleLiteralBoolean && val == ((RuleLiteralBoolean)o).val)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(17, 23).add(val).build();
    }
  }


  private static class RuleLiteralLong extends RuleLiteralInternal {
    protected final long val;
    
    protected RuleLiteralLong(long val) {
      super();
      this.val = val;
    }
    
    /**
     * An equal IntegerConstant matches, and in C a null constant counts as 0.
     */
    public boolean match(ConstantValue lit, boolean isC) {
      boolean match = false;
      if (lit instanceof IntegerConstant) {
        match = (val == ((IntegerConstant) lit).longValue());
      } else if (isC && lit instanceof NullConstant) {
        match = (val == 0);
      } else if (lit instanceof EnumConstant && ((EnumConstant) lit).getConstantValues() != null) {
        // an enum member matches by the value its field holds
        match = ((EnumConstant) lit).getConstantValues().stream().anyMatch(v -> match(v, isC));
      }
      return match;
    }
    public String getString() {
      return String.valueOf(val);
    }
    
    
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof RuleLiteralLong && this.val == ((RuleLiteralLong) o).val)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(19, 29).add(val).build();
    }

  }
  
  /**
   * Shares the integer matching, so 'A' matches an integer constant 65.
   */
  private static class RuleLiteralChar extends RuleLiteralLong {
    private RuleLiteralChar(char val) {
      super(val);
    }
    @Override
    public String getString() {
      // Renders the stored code back as a quoted, escaped character.
      return new StringBuilder("'").append(StringUtil.escapeSpecialChars(String.valueOf((char)val))).append("'").toString();
    }


    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Equal only to another character literal with the same code; its hash seeds differ from the
      // integer kind.
      if (!(o instanceof RuleLiteralChar && this.val == ((RuleLiteralChar) o).val)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(19, 23).add(val).build();
    }

  }
  
  private static class RuleLiteralDouble extends RuleLiteralInternal {
    private final double val;
    private RuleLiteralDouble(double val) {
      this.val = val;
    }
    public boolean match(ConstantValue lit, boolean isC) {
      boolean match = false;
      if (lit instanceof FloatingPointConstant) {
        // Compared with ==, so NaN never matches and 0.0 matches -0.0.
        match = (val == ((FloatingPointConstant) lit).doubleValue());
      }
      return match;
    }
    public String getString() {
      return String.valueOf(val);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof RuleLiteralDouble && this.val == ((RuleLiteralDouble) o).val)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(19, 31).add(val).build();
    }

  }

  private static class RuleLiteralNull extends RuleLiteralInternal {
    private RuleLiteralNull() {
      super();
    }
    
    public boolean match(ConstantValue lit, boolean isC) {
      boolean match = false;
      // Any null constant matches; in C an integer 0 does too.
      if (lit instanceof NullConstant) {
        match = true;
      } else if (isC && lit instanceof IntegerConstant) {
        match = (0 == ((IntegerConstant) lit).longValue());
      }
      return match;
    }
    
    public String getString() {
      return "null";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof RuleLiteralNull)) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Every null literal equals every other, so one fixed hash fits.
      return 0;
    }



  }

}
