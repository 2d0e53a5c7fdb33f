/*
 * Writes a rule as its rule ID alone and on lookup returns what Rules.getRuleById finds for it,
 * ignoring the back end. The constructor asserts this lookup yields the same rule instance.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.backend.BackEnd;

/** handle for SCARule that ensures single instance when deserializing */
final class SCARuleHandle extends Handle<SKYRule>
{
    private final String id;

    SCARuleHandle(SKYRule rule)
    {
        id = rule.getRuleID();

        assert get(null) == rule : rule.getRuleID();
    }

    public SKYRule get(BackEnd world)
    {
        return Rules.getRuleById(id);
    }

    public String getRuleID()
    {
        return id;
    }
}
