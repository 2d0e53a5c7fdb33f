package cn.com.solbevel.java.rules;

/**
 * 按名称提供方法调用特征的规则
 */
public interface CallIdentifierSource {

    /**
     * 名称未定义时返回 null
     */
    CallIdentifier getFunctionCallIdentifier(String name);
}
