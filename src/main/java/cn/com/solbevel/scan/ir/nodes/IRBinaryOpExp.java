/*
 * Binary operator expression with the left operand at child index 0 and the right operand at index
 * 1. The right operand lives in this class's IRBinaryData record, while index 0, the left operand
 * and the operator are handled by IROpExp. The written type depends on the operator: comparisons
 * give boolean; logical, bitwise and shift operators keep the left type; addition with a String
 * keeps the String side. Subtraction handles pointer arithmetic, and the other arithmetic
 * operators pick the floating-point or wider operand.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRBinaryData;
import cn.com.solbevel.scan.metadata.Type;

import org.jetbrains.annotations.NotNull;

/**
 * A binary operation node in an IR tree. This node has <i>exactly two</i>
 * children: the left-hand and the right-hand operand.
 */
public class IRBinaryOpExp extends IROpExp {
    
 private IRBinaryData nodeData;
	  
 public void setNodeData(IRBinaryData nodeData) {
	this.nodeData = nodeData;
 }
  
  /** Default constructor for subclasses. */
  public IRBinaryOpExp() {
  }

  public IRBinaryOpExp(SourceInfoProducer sip, IROperators op) {
    super(sip, op);
    // Only binary operators are accepted here, and the check runs only with assertions enabled.
    assert !op.isUnary();
  }

  @Override
  protected void initNodeData() {
	  
	  this.nodeData = new IRBinaryData();
	  
	}

	@Override
	public IRBinaryData getNodeData() {
		return nodeData;
	}
	
	@Override
  public IRBinaryOpExp clone() {
    // The operands are cloned separately and attached through the setters, so each clone gets the
    // new node as its parent.
    IRBinaryOpExp retVal = new IRBinaryOpExp(this, getOperator());
    retVal.setLhs(getLhs().clone());
    retVal.setRhs(getRhs().clone());
    cloneAnnotations(retVal);
    return retVal;
  }
  
  @Override
  public IRExpression getRhs() {
    return nodeData.getRhs();
  }
  
  public void setRhs(IRExpression expr) {
    nodeData.setRhs(expr);
    expr.setParent(this);
    dirty();
  }

  @Override
  public boolean isMacroExpansion() {
    // The node counts as a macro expansion only when it and both of its operands come from a
    // macro.
    if (isFromMacro() && getChild(0).isFromMacro() && getChild(1).isFromMacro()) {
      return true;
    }
    return false;
  }

  @Override
    public IRExpression getChild(int i) {
    if (i == 1) {
      return getRhs();
    } else {
      return super.getChild(i);
    }
  }
  
  @Override
    public int getChildCount() {
    return 2;
  }
  
  @Override
    public int indexOf(IRNode child) {
    if (child == getRhs()) {
      return 1;
    } else {
      return super.indexOf(child);
    }
  }

  @Override
    public void replaceChild(IRNode child, IRNode newOne) {
    if (child == getRhs()) {
      setRhs((IRExpression) newOne);
      child.setParent(null);
    } else {
      super.replaceChild(child, newOne);
    }
  }
  
  @Override
    public void addChild(IRNode child) {
    // Builds the node left to right: the first added child becomes the left side, the second the
    // right side, and a third is rejected.
    if (getLhs() == null) {
      // Set LHS
      setLhs((IRExpression) child);
    } else if (getRhs() == null) {
      // Set RHS
      setRhs((IRExpression) child);
    } else {
      throw new IllegalArgumentException(child.toString());
    }
  }

  // IRNode
  @Override
  public <P,R> R accept(IRVisitor<P,R> visitor, P data) {
    return visitor.visit(this, data);
  }

  @NotNull @Override public Type getTypeAsWritten(boolean ignoreCasts) {
    if (!ignoreCasts && hasTypeCast()) {
      return getTypeCast().getType();
    }
    switch (getOperator()) {
    case EQUAL: case NOT_EQUAL:
    case LESS_THAN: case GREATER_THAN: case LESS_THAN_EQUAL: case GREATER_THAN_EQUAL:
    case IN: case BETWEEN: case LIKE: case IS:
      return Type.BOOLEAN;
    case CONCATENATE: case EXPONENT:
      return Type.UNKNOWN;
    }
    // Operand types are computed only as needed: the left type before the bitwise and shift
    // switch, and the right type only after that switch.
    Type lhsTy = getLhs().getTypeAsWritten(ignoreCasts);
    switch (getOperator()) {
    case AND: case OR: case XOR:
    case LSHIFT: case RSHIFT: case BWRSHIFT:
      // Logical, bitwise and shift operators return the type of the LHS.
      return lhsTy;
    }

    Type rhsTy = getRhs().getTypeAsWritten(ignoreCasts);
    switch (getOperator()) {
      case ADD: {
        // For ADD, a java.lang.String operand on either side makes the result that String type,
        // with the left side checked first. Otherwise the numeric rules below apply.
        if (lhsTy instanceof Type.Defined && ((Type.Defined) lhsTy).getDef().getCanonicalName().equals("java.lang.String")) return lhsTy;
        if (rhsTy instanceof Type.Defined && ((Type.Defined) rhsTy).getDef().getCanonicalName().equals("java.lang.String")) return rhsTy;
        break;
      }
      case SUBTRACT: {
        // Pointer depth plus array dimensions counts as pointer-ness. Two pointer operands give
        // SIZET, and one pointer keeps that operand's type, so int* minus int yields int*.
        int lp = lhsTy.getPointerDepth() + lhsTy.getArrayDims();
        int rp = rhsTy.getPointerDepth() + rhsTy.getArrayDims();
        if (lp > 0) {
          if (rp > 0) return Type.SIZET; // pointer difference
          return lhsTy;
        }
        if (rp > 0) {
          return rhsTy;
        }
        return chooseMorePowerfulType(lhsTy, rhsTy);
      }
      case MULTIPLY: case DIVIDE: case MOD: break;
      // Operators not listed above reach this default. It returns UNKNOWN, after an assertion
      // failure when assertions are on.
      default: assert false : getOperator().name(); return Type.UNKNOWN;
    }
    // Prefer the RHS type if it has the deeper pointer level.
    if (rhsTy.getPointerDepth() > lhsTy.getPointerDepth()) return rhsTy;
    return chooseMorePowerfulType(lhsTy, rhsTy);
  }

  private static Type chooseMorePowerfulType(Type l, Type r) {
    // Floating point beats integer. Between two floating-point types or two integer types, the
    // larger storage size wins and ties go to the left. For example, int and long give long, and
    // double and int give double.
    if (l.isFloatingPoint()) {
      if (r.isFloatingPoint()) {
        return chooseBiggerType(l, r);
      } else {
        return l;
      }
    } else if (r.isFloatingPoint()) {
      return r;
    } else {
      // Choose integer with largest storage size.
      return chooseBiggerType(l, r);
    }
  }

  private static Type chooseBiggerType(Type l, Type r) {
    return l.getStorageSize() >= r.getStorageSize() ? l : r;
  }
}
