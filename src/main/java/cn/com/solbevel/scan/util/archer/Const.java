/*
 * Wraps a long as an Expr node; mk hands back shared NEG_ONE, ZERO, ONE or TWO instances for -1
 * through 2, and a fresh object otherwise.
 */
package cn.com.solbevel.scan.util.archer;

/**
 * A constant.
 */
public class Const extends Expr {
	public final long value;

	private Const(long value) {
		this.value = value;
	}

	/**
	 * Only -1, 0, 1 and 2 share instances, so mk(5) != mk(5); compare the value fields instead.
	 */
	public static Const mk(long value) {
		if (value == -1)
			return NEG_ONE;
		if (value == 0)
			return ZERO;
		if (value == 1)
			return ONE;
		if (value == 2)
			return TWO;
		return new Const(value);
	}

	public String toString() {
		return value + "";
	}

	public static final Const NEG_ONE = new Const(-1);
	public static final Const ZERO = new Const(0);
	public static final Const ONE = new Const(1);
	public static final Const TWO = new Const(2);
}
