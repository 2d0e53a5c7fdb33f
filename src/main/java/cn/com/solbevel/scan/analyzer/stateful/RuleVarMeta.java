/*
 * Names a rule variable belonging to a machine. Two metas are equal when their machines' rules
 * have the same rule ID and the names match, even if the `Machine` objects differ.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;

import java.io.Serializable;

public class RuleVarMeta implements Serializable {

    private final Machine machine;
    private final String name;

    public RuleVarMeta(Machine machine, String name) {
        this.machine = machine;
        this.name = name;
    }

    public Machine getMachine() {
        return machine;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RuleVarMeta other = (RuleVarMeta) o;

        // Requires a non-null machine and rule on both sides, since the rule ID is fetched through
        // them.
        return Util.eq(this.machine.getRule().getRuleID(), other.machine.getRule().getRuleID())
                && Util.eq(this.name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values `equals` compares, so equal metas hash alike.
        return new HashCodeBuilder(7, 31).add(this.machine.getRule().getRuleID()).add(this.name).build();
    }
}
