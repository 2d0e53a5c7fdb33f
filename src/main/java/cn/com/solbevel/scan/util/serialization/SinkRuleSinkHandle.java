/*
 * Records a sink as its rule plus its index in that rule's sink list; get looks it up there again,
 * and the constructor asserts this returns the same sink.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.SinkSourceRule;
import cn.com.solbevel.scan.backend.BackEnd;

final class SinkRuleSinkHandle extends Handle<Sink> {
    private final SinkSourceRule rule;
    private final int idx;

    SinkRuleSinkHandle(Sink sink) {

        rule = sink.getRule();
        idx = rule.getSinks().indexOf(sink);
        assert get(null) == sink;
    }

    public Sink get(BackEnd world) {
        return rule.getSinks().get(idx);
    }
}
