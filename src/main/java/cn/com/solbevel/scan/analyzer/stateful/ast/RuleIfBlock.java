/*
 * Matches a rule of the form "binding compared with constant, taking a given branch" against a
 * branch point in the IR. matchRule hands the branch input's predicate to whichBranch. whichBranch
 * strips boolean comparisons and negations and matches what remains (a comparison or a bare
 * location) against the binding and constant nodes. It then works out which branch the rule's
 * condition stands for by counting flips. A match succeeds only when that branch is the side the
 * input arrived on. CompType gives each rule operator its equal IR operator, its negation and its
 * operand-swapped form.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.BranchMachineInput;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleIfBlock extends RuleNode {
  private final RuleBinding var;
  private final RuleNormalNode constNode;
  private final CompType compType;


  /**
   * The branch the rule names, stored as THEN for true and ELSE for false; an ELSE rule starts the
   * flip count at one.
   */
  private final BranchMachineInput.Branch branch;

  public RuleIfBlock(RuleBinding var, RuleNormalNode constNode, CompType compType, boolean branch) {
    this.var = var;
    this.constNode = constNode;
    this.branch = branch ? BranchMachineInput.Branch.THEN : BranchMachineInput.Branch.ELSE;
    this.compType = compType;
  }

  @Override
  public RuleNodeType getType() {
    return RuleNodeType.UNKNOWN;
  }

  @Override
  @Nullable
  public BindingMap matchRule(MachineInput input, RunningMatch bindings) {
    // Any other kind of input yields null; a non-null result comes only from the traversal run on
    // this predicate.
    if (input instanceof BranchMachineInput) {
      BranchMachineInput bmi = (BranchMachineInput) input;
      BranchMatch match = whichBranch(bmi.getPredicate(), bindings);
      // The computed branch must equal the input's side; e.g. a THEN rule for x < 5 on predicate x
      // >= 5 computes ELSE, so only the else-side input matches.
      if (match != null && match.selectedBranch == bmi.getSide()) {
        return bindings.executeTraversal(this, bmi.getPredicate(), input, match.getMatchString());
      }
    }
    return null;
  }

  @Override
  @NotNull
  public FSet<RuleVarMeta> getRuleVars() {
    return var.getRuleVars().union(constNode.getRuleVars());
  }

  @Override
  public String toRuleText() {
    return new StringBuilder("#ifblock(").append(var.toRuleText()).append(" ")
        .append(compType.operatorText).append(" ").append(constNode.toRuleText()).append(", ")
        .append(branch).append(")").toString();
  }

  // Peels off comparisons against boolean constants and negations, counting how often
  // the branch is flipped, then matches the remaining expression against var and constNode.
  private BranchMatch whichBranch(IRExpression predicate, RunningMatch bindings) {
    assert bindings != null;
    IRExpression expr = predicate;
    int flipBranch = 0;
    // Each flip swaps THEN and ELSE, so only the parity of flipBranch matters when the result is
    // built.
    if (branch == BranchMachineInput.Branch.ELSE) flipBranch++;

    Boolean foundVal;
    loop:
    while (expr instanceof IROpExp) {
      IROpExp oe = (IROpExp) expr;
      switch (oe.getOperator()) {
      case EQUAL:
      case NOT_EQUAL:
        // The boolean may sit on either side; the right is tried first, and the other operand
        // becomes the expression to peel further.
        if ((foundVal = getBooleanValue(oe.getRhs())) != null) {
          expr = oe.getLhs();
        } else if ((foundVal = getBooleanValue(oe.getLhs())) != null) {
          expr = oe.getRhs();
        } else {
          break loop;
        }
        // "!= true" and "== false" negate the inner expression and so flip; "== true" and "!=
        // false" leave it unchanged.
        if ((oe.getOperator() == IROperators.NOT_EQUAL && foundVal)
            || (oe.getOperator() == IROperators.EQUAL && !foundVal)) {
          flipBranch++;
        }
        break;
      case NOT:
        flipBranch++;
        expr = oe.getLhs();
        break;
      default:
        // Any other operator ends peeling, and that expression is matched below as the comparison
        // itself.
        break loop;
      }
    }


    // A bare location is read as loc == true, and only a rule whose constant is a boolean literal
    // can match it. A false literal and a not-equal rule each add one flip, and the reported
    // constant text is always "true".
    if (compType.isCommutative() && expr instanceof IRLocation) {
      Boolean desiredValue = constNode instanceof RuleLiteral
          ? ((RuleLiteral) constNode).getBooleanLiteralValue() : null;
      if (desiredValue == null) return null;
      else {
        if (desiredValue == Boolean.FALSE) flipBranch++;
        if (compType == CompType.NOT_EQUAL) flipBranch++;
        IRLocation loc = (IRLocation) expr;
        RuleNormalNode.NodeMatch varMatch = var.matchNode(loc, bindings);
        if (varMatch == null) return null;
        else {
          return new BranchMatch(varMatch, new RuleNormalNode.ConstantTextMatch("true"),
              (flipBranch % 2) == 0 ? BranchMachineInput.Branch.THEN : BranchMachineInput.Branch.ELSE, predicate);
        }
      }
    } else if (expr instanceof IROpExp) {
      IROpExp oe = (IROpExp) expr;
      IROperators op = oe.getOperator();
      RuleNormalNode.NodeMatch varMatch, constMatch;
      boolean constOnLeft = false;

      // The constant is tried on the right operand first, with the binding then required on the
      // left; otherwise the sides are swapped and constOnLeft is recorded.
      if ((constMatch = constNode.matchNode(oe.getRhs(), bindings)) != null) {
        varMatch = var.matchNode(oe.getLhs(), bindings);
      } else if ((constMatch = constNode.matchNode(oe.getLhs(), bindings)) != null) {
        varMatch = var.matchNode(oe.getRhs(), bindings);
        constOnLeft = true;
      } else {
        return null;
      }
      if (varMatch == null) return null;
      // The IR operator must be the effective rule operator or its negation; e.g. rule x < 5
      // against 5 > x commutes LESS_THAN to GREATER_THAN, which equals the IR operator.
      if (!checkOperator(op, constOnLeft)) return null;
      // Seeing the negated operator means the IR's then-branch is the rule's else-branch, hence
      // one more flip.
      if (switchSides(op, constOnLeft)) flipBranch++;
      return new BranchMatch(varMatch, constMatch,
          (flipBranch % 2) == 0 ? BranchMachineInput.Branch.THEN : BranchMachineInput.Branch.ELSE, predicate);
    }
    // Reached for a bare location under a non-equality rule, or for an expression that is neither
    // a location nor an operator.
    return null;
  }


  /**
   * Returns a BooleanConstant's value, or a boolean literal's own value (the assertion flags that
   * case when enabled), or null for anything else.
   */
  private static Boolean getBooleanValue(IRExpression expr) {
    ConstantValue cv = expr.getConstantValue();
    if (cv instanceof BooleanConstant) {
      return ((BooleanConstant) cv).getValue();
    } else if (expr instanceof IRLiteralExp && ((IRLiteralExp) expr).getType() == IRLiteralExp.Type.BOOLEAN) {
      assert false : new StringBuilder("Literal boolean did not have BooleanConstant cv; had ").append(cv.getClass()).append(": ").append(cv).toString();
      return ((IRLiteralExp) expr).getBooleanValue();
    } else {
      return null;
    }
  }

  /**
   * The constant's side decides whether the commuted CompType is used before comparing against its
   * equal and inverse operators.
   */
  private boolean checkOperator(IROperators operator, boolean constOnLeft) {
    CompType ctype = constOnLeft ? compType.getCommutedOperator() : compType;
    if (operator == ctype.equivOperator) return true;
    else return operator == ctype.inverseOperator;
  }

  /**
   * Callers run checkOperator first, so in use only the equal or inverse operator reaches here.
   */
  private boolean switchSides(IROperators operator, boolean constOnLeft) {
    CompType ctype = constOnLeft ? compType.getCommutedOperator() : compType;
    assert operator == ctype.equivOperator || operator == ctype.inverseOperator :
        new StringBuilder("Unexpected operator ").append(operator).append(" for compType ").append(compType).toString();
    if (operator == ctype.equivOperator) return false;
    else if (operator == ctype.inverseOperator) return true;
    else assert false;
    return false;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RuleIfBlock)) return false;

    RuleIfBlock other = (RuleIfBlock) o;
    if (Util.eq(this.var, other.var) && Util.eq(this.constNode, other.constNode) &&
        Util.eq(this.compType, other.compType) && Util.eq(this.branch, other.branch)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 23).add(var).add(constNode).add(compType).add(branch).build();
  }

  @Override
  public int compareTo(RuleNode o) {
    // Orders by class name, so the cast runs only on another RuleIfBlock, then by constant, then
    // binding; compType and branch are not compared.
    int classComp = this.getClass().getName().compareTo(o.getClass().getName());
    if (classComp != 0) return classComp;
    RuleIfBlock other = (RuleIfBlock) o;
    int constComp = this.constNode.compareTo(other.constNode);
    if (constComp != 0) return constComp;
    else return this.var.compareTo(other.var);
  }

  /**
   * Non-static so getMatchString can read the enclosing rule's operator text and branch.
   */
  private class BranchMatch {
    public final BranchMachineInput.Branch selectedBranch;
    public final RuleNormalNode.NodeMatch varMatch;
    public final RuleNormalNode.NodeMatch constMatch;

    private BranchMatch(RuleNormalNode.NodeMatch varMatch, RuleNormalNode.NodeMatch constMatch,
        BranchMachineInput.Branch selectedBranch, IRExpression predicate) {
      this.selectedBranch = selectedBranch;
      this.varMatch = varMatch;
      this.constMatch = constMatch;
      assert varMatch != null : new StringBuilder("Null var match running ").append(RuleIfBlock.this).append(" on ").append(predicate.treeToString()).toString();
      assert constMatch != null;
    }

    /**
     * Combines the matched binding and constant strings with the rule's own operator and branch,
     * not the IR operator actually seen.
     */
    public String getMatchString() {
      return new StringBuilder("if(").append(varMatch.getString()).append(" ")
          .append(RuleIfBlock.this.compType.operatorText).append(" ").append(constMatch.getString()).append(", ")
          .append(RuleIfBlock.this.branch).append(")").toString();
    }
  }


  /**
   * equivOperator is the IR operator with the same meaning, inverseOperator the one for its
   * negation (< against >=), and getCommutedOperator the kind that holds once operands swap (<
   * becomes >).
   */
  public enum CompType {
    EQUAL(IROperators.EQUAL, IROperators.NOT_EQUAL, "==") {
      @Override
      public CompType getCommutedOperator() {
        return this;
      }
    },
    NOT_EQUAL(IROperators.NOT_EQUAL, IROperators.EQUAL, "!=") {
      @Override
      public CompType getCommutedOperator() {
        return this;
      }
    },
    LESS_THAN(IROperators.LESS_THAN, IROperators.GREATER_THAN_EQUAL, "<") {
      @Override
      public CompType getCommutedOperator() {
        return GREATER_THAN;
      }
    },
    GREATER_THAN(IROperators.GREATER_THAN, IROperators.LESS_THAN_EQUAL, ">") {
      @Override
      public CompType getCommutedOperator() {
        return LESS_THAN;
      }
    },
    LESS_THAN_EQUAL(IROperators.LESS_THAN_EQUAL, IROperators.GREATER_THAN, "<="){
      @Override
      public CompType getCommutedOperator() {
        return GREATER_THAN_EQUAL;
      }
    },
    GREATER_THAN_EQUAL(IROperators.GREATER_THAN_EQUAL, IROperators.LESS_THAN, ">=") {
      @Override
      public CompType getCommutedOperator() {
        return LESS_THAN_EQUAL;
      }
    };
    
    private final IROperators equivOperator;
    private final IROperators inverseOperator;
    private final String operatorText;

    private CompType(IROperators equivOperator, IROperators inverseOperator, String operatorText) {
      this.equivOperator = equivOperator;
      this.inverseOperator = inverseOperator;
      this.operatorText = operatorText;
    }

    /**
     * True only for EQUAL and NOT_EQUAL, which are their own commuted form; only these may match a
     * bare location.
     */
    public boolean isCommutative() {
      return getCommutedOperator() == this;
    }
    
    public abstract CompType getCommutedOperator();
  }
}
