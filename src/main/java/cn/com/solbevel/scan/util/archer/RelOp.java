package cn.com.solbevel.scan.util.archer;

/**
 * The type of a relation.
 */
public enum RelOp {
	/** Less-than operation */
	LT("<") {
		public boolean eval(long a, long b) {
			if (a < b)
				return true;
			return false;
		}
	},

	/** Less-than-or-equal-to operation */
	LE("<=") {
		public boolean eval(long a, long b) {
			if (a <= b)
				return true;
			return false;
		}
	},

	/** Greater-than operation */
	GT(">") {
		public boolean eval(long a, long b) {
			if (a > b)
				return true;
			return false;
		}
	},

	/** Greater-than-or-equal-to operation */
	GE(">=") {
		public boolean eval(long a, long b) {
			if (a >= b)
				return true;
			return false;
		}
	},

	/** Equals operation */
	EQ("==") {
		public boolean eval(long a, long b) {
			if (a == b)
				return true;
			return false;
		}
	},

	/** Not-equals operation */
	NE("!=") {
		public boolean eval(long a, long b) {
			if (a != b)
				return true;
			return false;
		}
	};

	private final String string;

	/**
	 * Evaluate the operation on the long arguments.
	 * 
	 * @param a
	 *            left argument
	 * @param b
	 *            right argument
	 */
	public abstract boolean eval(long a, long b);

	static {
		// The reverse and inverse links are set here, after every constant exists. A constant's
		// constructor cannot refer to constants declared after it.
		LT.reverse = GT;
		LE.reverse = GE;
		GE.reverse = LE;
		GT.reverse = LT;
		EQ.reverse = EQ;
		NE.reverse = NE;

		LT.inverse = GE;
		GE.inverse = LT;
		LE.inverse = GT;
		GT.inverse = LE;
		EQ.inverse = NE;
		NE.inverse = EQ;
	}

	RelOp(String string) {
		this.string = string;
	}

	/**
	 * Argument swap: a op b holds exactly when b op.reverse() a holds.
	 */
	private RelOp reverse;

	/**
	 * Negation: a op.inverse() b holds exactly when a op b does not.
	 */
	private RelOp inverse;

	/**
	 * Returns the operation with swapped arguments.
	 * 
	 * @return &lt; &rarr; &gt;, &le; &rarr; &ge;, &ge; &rarr; &le;, &gt; &rarr;
	 *         &lt;, == &rarr; ==, != &rarr; !=.
	 */
	public RelOp reverse() {
		return reverse;
	}

	/**
	 * Returns the inverse operation.
	 * 
	 * @return &lt; &rarr; &ge;, &le; &rarr; &gt;, &ge; &rarr; &lt;, &gt; &rarr;
	 *         &le;, == &rarr; !=, != &rarr; ==.
	 */
	public RelOp inverse() {
		return inverse;
	}

	public final String toString() {
		return string;
	}
}
