/*
 * Mutable record of one reported finding: the source path, the function name, a start and end line
 * and column span, and its BugType. Each value is read and written through a plain getter and
 * setter pair that does no validation.
 */
package cn.com.solbevel.csharp.tree;

public class BugDetailDescription {

    private String Path;
    private String Function;   //方法名
    private int StartLine;    //行号
    private int EndLine;
    private int StartColumn;
    /**
     * EndColumn and bugType are public, so code can assign them directly and bypass their setters.
     */
    public int EndColumn;
    public BugType bugType;

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public String getFunction() {
        return Function;
    }

    public void setFunction(String function) {
        Function = function;
    }

    public int getStartLine() {
        return StartLine;
    }

    public void setStartLine(int startLine) {
        StartLine = startLine;
    }

    public int getEndLine() {
        return EndLine;
    }

    public void setEndLine(int endLine) {
        EndLine = endLine;
    }

    public int getStartColumn() {
        return StartColumn;
    }

    public void setStartColumn(int startColumn) {
        StartColumn = startColumn;
    }

    public int getEndColumn() {
        return EndColumn;
    }

    public void setEndColumn(int endColumn) {
        EndColumn = endColumn;
    }

    public BugType getBugType() {
        return bugType;
    }

    public void setBugType(BugType bugType) {
        this.bugType = bugType;
    }
}
