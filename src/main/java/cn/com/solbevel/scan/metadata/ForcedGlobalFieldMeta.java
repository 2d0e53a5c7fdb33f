/*
 * Static storage for an instance field made global by a rule, keeping the GlobalFieldRule that
 * caused it, readable through getRule.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.scan.util.Timer;

public class ForcedGlobalFieldMeta extends StaticFieldMeta {

    private final GlobalFieldRule rule;

    public ForcedGlobalFieldMeta(FieldMeta field, GlobalFieldRule rule) {
        super(field);
        Timer.registerObject(this, "ForcedGlobalFieldMeta");
        this.rule = rule;
    }

    public GlobalFieldRule getRule() { return rule; }
}
