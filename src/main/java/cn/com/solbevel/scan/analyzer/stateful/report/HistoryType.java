/*
 * Kinds of computation history entries, each with a display name; RETURN and RETURN_SILENT share
 * the same name.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

public enum HistoryType {
    STATECHANGE ("路径点"),
    ADD ("赋值"),
    REMOVE ("变量被重新赋值或者作用域结束"),
    RETURN ("返回"),
    RETURN_SILENT ("返回"),
    START ("初始状态"),
    THROW ("抛出异常");

    private String typeName;
    public String getTypeName() {
        return typeName;
    }

    HistoryType(String typeName) {
        this.typeName = typeName;

    }
}
