/*
 * A mutable bean for a regular expression from a rule file: its content plus three flags, each
 * false until set.
 */
package cn.com.solbevel.java.rules.bean;

import java.io.Serializable;

/**
 * 规则文件中的正则表达式匹配
 */
public class RulePattern implements Serializable {

    /**
     * Conditional passes this whole bean to RuleUtils.convertPattern and passes inStringMatch
     * separately to StringMatcher.create.
     */
    private String content;
    private boolean caseInsensitive;
    private boolean multiline;
    /**
     * 为 true 时只需在字符串中找到匹配，否则需要整体匹配
     */
    private boolean inStringMatch;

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

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isInStringMatch() {
        return inStringMatch;
    }

    public void setInStringMatch(boolean inStringMatch) {
        this.inStringMatch = inStringMatch;
    }
}
