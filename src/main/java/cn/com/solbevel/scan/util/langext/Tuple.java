/*
 * Groups the one- and two-element tuple types under a shared Tuple base class.
 */
package cn.com.solbevel.scan.util.langext;

public class Tuple {

	
	public static class Tuple1<T> extends Tuple{
		private T elem;
		
		public <S extends T> Tuple1(S elem){
			
		}
	}
	public static class Tuple2<T> extends Tuple{
		
		
		
		public <S extends T> Tuple2(S first,S second){
			
		}
	}
}
