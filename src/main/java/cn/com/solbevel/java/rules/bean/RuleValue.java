/*
 * A mutable bean for a literal from a rule file: its text, and whether comparison ignores case,
 * which is false until set.
 */
package cn.com.solbevel.java.rules.bean;

import java.io.Serializable;

/**
 * 规则文件中的字面值匹配
 */
public class RuleValue implements Serializable {

    private String content;
    private boolean caseInsensitive;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }
}
