/*
 * Shares all of the parent's layout and changes only how temporary variables are named.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;

/**
 * Writes an IR node for a step of a finding's path. Unlike HumanReadableWriter it does not
 * inline temporaries: a temporary with no source name is shown as TEMP_VAR_REPLACEMENT, so the
 * caller can tell text that names no source variable.
 */
public class PathReadableWriter extends HumanReadableWriter {
    public static final String TEMP_VAR_REPLACEMENT = "temp~";

    public PathReadableWriter(IRNode nst) {
        super(nst);
    }

    @Override
    protected String varName(IRVarDecl decl, String name) {
        // A missing declaration or a non-temporary one keeps the parent's naming.
        if (decl == null || !decl.isTempVar()) {
            return super.varName(decl, name);
        }
        // A temporary is first shown under its canonical name; the marker is used only when that
        // name is null.
        String canonical = Tools.getCanonicalVariableName(decl, true);
        return canonical != null ? canonical : TEMP_VAR_REPLACEMENT;
    }
}
