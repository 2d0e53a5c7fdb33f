/*
 * Loads localized path-description text from resource bundles and turns it into messages for
 * analysis paths. A static block builds one instance per prefix ("stateful", "taint", "flags"),
 * and static helpers look those instances up by prefix. Each instance reads the bundle named after
 * its prefix followed by "_pathDescription". It can fetch single strings, fill MessageFormat
 * patterns, group every bundle entry into StateDescriptions by id, or pick a description for a
 * taint flag set, falling back to a default.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StateDescriptions;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.util.LoggerUtil;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class PathDescirptionService {
    public static final String DEFAULT_TYPE_VALUE = "路径点";

    private ResourceBundle resourceBundle;

    /**
     * The bundle name is baseName followed by BASE_NAME, so prefix "taint" loads
     * "taint_pathDescription". ResourceBundle.getBundle throws MissingResourceException when no
     * such bundle exists, and inside the static block that fails class initialization.
     */
    public PathDescirptionService(String baseName) {
        Locale locale = new Locale("zh_cn");
        resourceBundle = ResourceBundle.getBundle(new StringBuilder()
                .append(baseName).append(BASE_NAME).toString(), locale);
    }

    /**
     * Swallows any lookup failure, so a missing key or a non-string value yields an empty string
     * instead of an exception; callers test the result with isNotBlank.
     */
    public String getValue(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 不同字符串类型，写{0}{1}{2}...
     */
    public String getMessageFormatString(String key, Object... params) {
        // Unlike getValue, this lookup is not guarded, so a missing key throws
        // MissingResourceException to the caller.
        String pattern = resourceBundle.getString(key);
        if (StringUtils.isNotBlank(pattern)) {
            MessageFormat format = new MessageFormat(pattern);
            // Placeholders {0}, {1}, ... take params in order; for example, pattern "from {0}"
            // with param "request" gives "from request".
            return format.format(params);
        }
        return "";
    }

    private static final String[] baseNamePrefixes = { "stateful", "taint",
            "flags" };
    private final static String BASE_NAME = "_pathDescription";

    /**
     * Filled once in the static block and not changed afterwards in this class; looking up any
     * prefix other than the three listed returns null.
     */
    private static Map<String, PathDescirptionService> pathDescirptionServiceMap;

    static {
        pathDescirptionServiceMap = new HashMap<String, PathDescirptionService>();
        for (String baseNamePrefix : baseNamePrefixes) {
            pathDescirptionServiceMap.put(baseNamePrefix,
                    new PathDescirptionService(baseNamePrefix));
        }
    }

    public static String getTaintMessageFormatString(String key,
            Object... arguments) {
        PathDescirptionService pathDescirptionService = getPathDescirptionService("taint");
        return pathDescirptionService
                .getMessageFormatString(key, arguments);
    }

    public static PathDescirptionService getPathDescirptionService(
            String baseName) {
        // Callers must pass one of the three prefixes; otherwise this returns null and the static
        // helpers dereference it.
        return pathDescirptionServiceMap.get(baseName);
    }

    public Map<String, StateDescriptions> parseStateDescriptions() {
        Map<String, StateDescriptions> stateStringsMap = new HashMap<String, StateDescriptions>();

        // Walks every key of the bundle, including keys inherited from parent bundles, so entries
        // that share an id merge into one StateDescriptions.
        Enumeration<String> keys = resourceBundle.getKeys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            String value = resourceBundle.getString(key);
            parseStateDescriptions(stateStringsMap, key, value);
        }
        return stateStringsMap;
    }

    private void parseStateDescriptions(
            Map<String, StateDescriptions> stateStringsMap, String key,
            String value) {
        // Blank values are logged and skipped, so no StateDescriptions is created for that key.
        if (StringUtils.isBlank(value)) {
            LoggerUtil.getLogger().error("控制流路径描述key对应的值不存在:" + key);
            return;
        }

        // Keys are dot-separated: "id" sets the enter text, while "id.var.add" or "id.var.remove"
        // appends an extra string for variable var. For example, "open.file.add" gives id "open",
        // varName "file" and type ADD. Two-part keys, and a third part other than add or remove,
        // are logged and dropped.
        String[] keyParts = key.split("\\.");
        String id = null;
        StateDescriptions.TYPE type = StateDescriptions.TYPE.ENTER;
        String varName = null;
        if (keyParts.length == 1) {
            id = keyParts[0];
        } else if (keyParts.length == 2) {
            LoggerUtil.getLogger().error("控制流路径描述key格式错误:" + key);
            return;
        } else if (keyParts.length == 3) {
            id = keyParts[0];
            varName = keyParts[1];

            if ("add".equals(keyParts[2])) {
                type = StateDescriptions.TYPE.ADD;
            } else if ("remove".equals(keyParts[2])) {
                type = StateDescriptions.TYPE.REMOVE;
            } else {
                LoggerUtil.getLogger().error("控制流路径描述key格式错误:" + key);
                return;
            }
        }

        // Reuses the entry if an earlier key with this id already created it, so the order in
        // which the bundle yields keys does not matter.
        StateDescriptions stateStrings = getStateDescriptions(id,
                stateStringsMap);

        if (type == StateDescriptions.TYPE.ENTER) {
            stateStrings.setEnter(value);
        } else {
            StateDescriptions.ExtraString extraString = new StateDescriptions.ExtraString(varName, value);

            if (type == StateDescriptions.TYPE.ADD) {
                stateStrings.addAdd(extraString);
            } else if (type == StateDescriptions.TYPE.REMOVE) {
                stateStrings.addRemove(extraString);
            } else {
                LoggerUtil.getLogger().error("控制流路径描述key格式错误:" + key);
                return;
            }
        }
    }

    /**
     * Gets or creates the entry for this id, inserting any new entry into the caller's map.
     */
    private StateDescriptions getStateDescriptions(String id,
            Map<String, StateDescriptions> stateStringsMap) {
        StateDescriptions stateStrings = stateStringsMap.get(id);
        if (stateStrings == null) {
            stateStrings = new StateDescriptions(id);
            stateStringsMap.put(id, stateStrings);
        }
        return stateStrings;
    }

    public static String getFlagDataDescription(boolean isSource,
            TaintFlagSet taintFlagSet) {
        PathDescirptionService pathDescirptionService = getPathDescirptionService("flags");
        return pathDescirptionService.getDataDescription(isSource, taintFlagSet);
    }

    public String getDataDescription(boolean isSource, TaintFlagSet taintFlagSet) {
        String dataDescription = null;

        // Only source data looks at flags. The loop skips flags whose Rules flag type is not
        // GENERAL and stops at the first GENERAL flag whose name has a non-blank bundle value.
        if (isSource) {
            String flagProperties = null;
            for (TaintFlag taintFlag : taintFlagSet) {
                String flagName = taintFlag.getName();
                Rules.FlagType flagType = Rules.getFlagType(flagName);
                if (flagType != Rules.FlagType.GENERAL) {
                    continue;
                }

                flagProperties = getValue(flagName);
                if (StringUtils.isNotBlank(flagProperties)) {
                    break;
                }
            }

            if (StringUtils.isNotBlank(flagProperties)) {
                // The found value fills {0} of the "FlagKey" pattern. Because
                // getMessageFormatString throws on a missing key, the "flags" bundle needs a
                // FlagKey entry whenever a GENERAL flag matched.
                dataDescription = getMessageFormatString("FlagKey",
                        flagProperties);
            }
        }

        if (StringUtils.isNotBlank(dataDescription)) {
            return dataDescription;
        }

        // Reached for non-source data, when no GENERAL flag had a value, or when the formatted
        // text was blank.
        dataDescription = getDefaultDataDescription();
        return dataDescription;
    }

    private String getDefaultDataDescription() {
        // getValue returns an empty string when this key is absent, so the result may be empty but
        // is not null.
        return getValue("Deaflut");
    }
}
