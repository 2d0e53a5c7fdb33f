/*
 * Marks an extra source location tied to a finding, such as a branch taken, a goto or a thrown
 * exception, with optional text describing a node. That text fills the ${0} slot of the type's
 * short and long message codes, which MessageManager turns into display strings. getCost weighs
 * branch locations at 1 and all others at 0.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

import java.util.Collection;

public class SecondaryLocation implements BackEndSerializable {
    public final SourceLocation si;
    public final Type type;
    private final String string;

    public SecondaryLocation(SourceLocation si, Type type) {
        // The cast selects the String overload; a bare null would match both the IRNode and String
        // constructors.
        this(si, type, (String)null);
    }

    public SecondaryLocation(SourceLocation si, Type type, IRNode nst) {
        // The node is rendered to readable text once here; a null node leaves the text null.
        this(si, type, nst != null ?(new HumanReadableWriter(nst)).getString():null);
    }

    public SecondaryLocation(SourceLocation si, Type type, String string) {
        this.si = si;
        this.type = type;
        this.string = string;

        // si must be non-null, since toString dereferences it.
        assert (si != null);
    }

    @Override
    public String toString() {
        return type.name() + "@" + si.getLineStart();
    }

    public String getShortMessage() {
        return MessageManager.getLocalString(this.type.shortMsgCode, this.string);
    }

    public String getMessage() {
        return MessageManager.getLocalString(this.type.longMsgCode, this.string);
    }


    public void collectSourceLocations(Collection<SourceLocation> destination) {
        destination.add(this.si);
    }

    public double getCost() {
        switch (type) {
            case BRANCH_TRUE:
            case BRANCH_FALSE:
                return 1.0;

            default:
                return 0.0;
        }
    }

    public enum Type {
        BRANCH_TRUE ("true 分支", "true 分支: ${0}"),
        BRANCH_FALSE ("false 分支", "false 分支: ${0}"),
        GOTO ("goto"),
        EXCEPTION ("抛出  ${0} 异常"),
        SWITCH_DEFAULT("Default case")
        ;


        private final String shortMsgCode;
        private final String longMsgCode;

        /**
         * A single code serves as both the short and the long message.
         */
        Type(String msgCode) {
            this(msgCode, msgCode);
        }

        Type(String shortMsgCode, String longMsgCode) {
            this.shortMsgCode = shortMsgCode;
            this.longMsgCode = longMsgCode;
        }

        public boolean isBranchType() {
            return (this == BRANCH_TRUE || this == BRANCH_FALSE);
        }
    }
}
