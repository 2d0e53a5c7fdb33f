/*
 * Defines abstract function types of one to six arguments with Function as their shared base; the
 * first type parameter is the result and the rest are argument types, so Function1<P, R> maps an R
 * to a P.
 */
package cn.com.solbevel.scan.util.langext;

public class Function {
	
	
	public static abstract class Function1<P, R> extends Function{
		public abstract P apply(R elem);
	}
	
	public static abstract class Function2<P, R, S> extends Function{
		public abstract P apply(R first, S second);
	}
	
	public static abstract class Function3<P, R, S, T> extends Function{
		public abstract P apply(R first, S second, T third);
	}

	public static abstract class Function4<P, R, S, T, U> extends Function{
		public abstract P apply(R first, S second, T third, U fourth);
	}

	public static abstract class Function5<P, R, S, T, U, V> extends Function{
		public abstract P apply(R first, S second, T third, U fourth,V fifth);
	}
	
	public static abstract class Function6<P, R, S, T, U, V, W> extends Function{
		public abstract P apply(R first, S second, T third, U fourth,V fifth, W sixth);
	}
	
}
