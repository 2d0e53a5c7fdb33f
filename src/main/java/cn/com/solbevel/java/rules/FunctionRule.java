package cn.com.solbevel.java.rules;

/**
 * 描述一个方法的规则
 */
public interface FunctionRule extends SKYRule
{

    /**
     * 返回一个标示方法的特征
     */
    public Identifier getMethodIdentifier();

    /**
     * 设置该规则对应的方法特征
     */
    public void setMethodIdentifier(Identifier Identifier);
}
