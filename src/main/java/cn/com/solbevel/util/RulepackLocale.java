/*
 * Defines a fixed set of locale constants, each pairing a locale id such as "zh_CN" with an
 * English display name; the package-private constructor keeps code outside this package from
 * adding instances.
 */
package cn.com.solbevel.util;

public class RulepackLocale {
    private final String id;
    private final String displayName;

    public static final RulepackLocale ENGLISH = new RulepackLocale("en", "English");
    public static final RulepackLocale JAPANESE = new RulepackLocale("ja", "Japanese");
    public static final RulepackLocale KOREAN = new RulepackLocale("ko", "Korean");
    public static final RulepackLocale SIMPLIFIED_CHINESE = new RulepackLocale("zh_CN", "Simplified Chinese");
    public static final RulepackLocale TRADITIONAL_CHINESE = new RulepackLocale("zh_TW", "Traditional Chinese");
    public static final RulepackLocale SPANISH = new RulepackLocale("es", "Spanish");
    public static final RulepackLocale PORTUGUESE = new RulepackLocale("pt_BR", "Brazilian Portuguese");

    /**
     * Both fields are final and set only here, so each locale is immutable once built.
     */
    RulepackLocale(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getLocaleId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
