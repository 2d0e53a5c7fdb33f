/*
 * Holds the texts for one control-flow state, identified by id: one text for entering the state,
 * and per-variable texts for a variable being added to it or removed from it. The enter text can
 * be replaced after construction. The add and remove lists grow through addAdd and addRemove in
 * call order.
 */
package cn.com.solbevel.java.rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制流状态的描述文字：进入状态时的文字，以及变量加入、移出该状态时的文字
 */
public class StateDescriptions implements Serializable {

    public enum TYPE {
        ENTER, ADD, REMOVE
    }

    /**
     * 以变量名区分的附加描述
     */
    public static class ExtraString implements Serializable {
        private final String varName;
        private final String content;

        public ExtraString(String varName, String content) {
            this.varName = varName;
            this.content = content;
        }

        public String getVarName() {
            return varName;
        }

        public String getContent() {
            return content;
        }
    }

    private final String id;
    private String enter;
    /**
     * Several entries may share one variable name; nothing here merges them or checks for
     * duplicates.
     */
    private final List<ExtraString> addList = new ArrayList<>();
    private final List<ExtraString> removeList = new ArrayList<>();

    public StateDescriptions(String id) {
        this(id, null);
    }

    public StateDescriptions(String id, String enter) {
        this.id = id;
        this.enter = enter;
    }

    public String getId() {
        return id;
    }

    public String getEnter() {
        return enter;
    }

    public void setEnter(String enter) {
        this.enter = enter;
    }

    public void addAdd(ExtraString extraString) {
        addList.add(extraString);
    }

    public void addRemove(ExtraString extraString) {
        removeList.add(extraString);
    }

    /**
     * Both getters return the live lists, so a caller's changes show up in this object.
     */
    public List<ExtraString> getAddList() {
        return addList;
    }

    public List<ExtraString> getRemoveList() {
        return removeList;
    }
}
