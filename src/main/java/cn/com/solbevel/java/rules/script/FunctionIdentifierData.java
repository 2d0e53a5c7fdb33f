/*
 * Carries one method signature from a script rule as namespace, class, method name and modifier
 * names, all fixed at construction.
 */
package cn.com.solbevel.java.rules.script;

import java.util.List;

/**
 * 脚本规则给出的一个方法特征：命名空间、类名、方法名与修饰符
 */
public class FunctionIdentifierData {

    private final String namespaceName;
    private final String className;
    private final String functionName;
    private final List<String> modifierNameList;

    public FunctionIdentifierData(String namespaceName, String className, String functionName,
            List<String> modifierNameList) {
        this.namespaceName = namespaceName;
        this.className = className;
        this.functionName = functionName;
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getModifierNameList.
        this.modifierNameList = modifierNameList;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public String getClassName() {
        return className;
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<String> getModifierNameList() {
        return modifierNameList;
    }
}
