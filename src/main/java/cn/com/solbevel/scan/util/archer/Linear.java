package cn.com.solbevel.scan.util.archer;

/**
 * A linear transformation in integers.
 */
public final class Linear {
	/** Multiplication factor */
	public final int mul;

	/** Addition term */
	public final int add;

	/** Division term */
	public final int div;

	/**
	 * A zero div would divide by zero in eval, and a zero mul would do the same in roughInverse.
	 */
	public Linear(int mul, int add, int div) {
		if (div == 0)
			throw new RuntimeException("div == 0");
		if (mul == 0)
			throw new RuntimeException("mul == 0");
		this.mul = mul;
		this.add = add;
		this.div = div;
	}

	/**
	 * Applies the linear function to the given value.
	 */
	public long eval(long value) {
		// Long division truncates toward zero. With mul=3, add=1, div=2, eval(5) = (15 + 1) / 2 =
		// 8.
		return (value * mul + add) / div;
	}

	/**
	 * Returns an approximation to the inverse of this linear function,
	 *         disregarding integer roundoff.
	 */
	public long roughInverse(long value) {
		// With mul=3, add=1, div=2, roughInverse(8) = (16 - 1) / 3 = 5. Truncation means other
		// values need not round-trip exactly.
		return (value * div - add) / mul;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Linear))
			return false;
		Linear l = (Linear) o;
		if (mul == l.mul && add == l.add && div == l.div)
			return true;
		return false;
	}

	private static int rotateLeft(int value, int n) {
		return (value << n) | (value >>> (32 - n));
	}

	public int hashCode() {
		return rotateLeft(mul, 3) + 7 ^ rotateLeft(add, 4) + 31 ^ rotateLeft(
				div, 6) + 101;
	}

	/**
	 * With mul=3, add=1, div=2 and "x", this gives "(3*x + 1) / 2". Parentheses appear only when
	 * add is nonzero.
	 */
	public String toString(String variable) {
		String s = variable;
		boolean needParens = false;
		if (mul != 1)
			s = mul + "*" + s;
		if (add != 0) {
			s = s + " + " + add;
			needParens = true;
		}
		if (div != 1) {
			if (needParens)
				s = "(" + s + ")";
			s = s + " / " + div;
		}
		return s;
	}
}
