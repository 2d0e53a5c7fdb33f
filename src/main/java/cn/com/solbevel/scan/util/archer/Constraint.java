package cn.com.solbevel.scan.util.archer;

/**
 * A constraint.
 * 
 */
public class Constraint {
	public final RelOp op;
	public final Expr left;
	public final Expr right;

	public Constraint(RelOp op, Expr left, Expr right) {
		assert op != null;
		assert left != null;
		assert right != null;
		this.op = op;
		this.left = left;
		this.right = right;
	}

	/**
	 * Returns the inverse of this constraint.
	 */
	public Constraint inverse() {
		// Negates the relation while keeping the operand order. For example, x < y becomes x >= y.
		return new Constraint(op.inverse(), left, right);
	}

	/**
	 * Returns the constraint with reversed relation.
	 */
	public Constraint reverse() {
		// Swaps the operands and mirrors the operator, so the meaning is unchanged. For example, x
		// < y becomes y > x.
		return new Constraint(op.reverse(), right, left);
	}

	public String toString() {
		return left + " " + op + " " + right;
	}
}
