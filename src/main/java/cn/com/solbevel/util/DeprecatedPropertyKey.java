/*
 * A PropertyKey that carries a remediation text; warn logs warning 245 with the key and that text.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.messaging.MessageManager;

/**
 * PropertyKey that can respond to deprecated keys
 */
public class DeprecatedPropertyKey extends PropertyKey {
    private final String remediation;
    public DeprecatedPropertyKey(String key, String remediation) {
        super(key);
        this.remediation = remediation;
    }

    public DeprecatedPropertyKey(String key) {
        super(key);
        // Without a remediation an empty string is passed, so the second warning argument is not
        // null.
        this.remediation = "";
    }

    public void warn() {
        MessageManager.warning(245, new Object[]{getKey(), remediation});
    }
}
