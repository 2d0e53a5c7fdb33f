/*
 * Holds the display label for each kind of step in a result trace, and getTypeName returns that
 * label.
 */
package cn.com.solbevel.scan.util;

public class ResultUtils {

    private static final String DESCRIPTION_SEPARATOR = "-";
	
	/**
	 * Kinds of steps in a result trace, each with its display text.
	 */
	public enum UnifiedActionType {
		OPERATION ("字符串拼接"),	
		IN_CALL_PARAMETER ("方法形参"),
		IN_CALL_ENTRYPOINT ("数据来源点"),
		IN_CALL ("方法调用-进入"),
		OUT_CALL ("方法调用-返回"),
		IN_OUT_CALL ("方法调用-进入后返回"),
		READ ("读取变量"),
		/**
		 * READ_GLOBAL reuses READ's label, and ASSIGN_GLOBAL reuses ASSIGN's, so the shown text
		 * cannot tell those pairs apart.
		 */
		READ_GLOBAL ("读取变量"),
		ASSIGN ("赋值"),
		ASSIGN_GLOBAL ("赋值"),
		ALIAS ("别名"),
		COMPARE ("比较"),
		RETURN ("返回"),
		REF ("引用"),
		DEREF ("解引用"),
		END_SCOPE ("作用域结束"),
		JUMP ("异常跳转"),
		BRANCH_TAKEN ("分支为true"),
		BRANCH_NOT_TAKEN ("分支为false"),
		TAINT_CHANGE ("变量性质改变");

		private String typeName;
		
		public String getTypeName() {
			return typeName;
		}

		private UnifiedActionType(String typeName) {
			this.typeName = typeName;
		}
	};
	
}
