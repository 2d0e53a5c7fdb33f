/*
 * Base type for structural label matchers. Each subclass stores its LabelRule in its constructor
 * and overrides whichever match hook fits its input: the function-declaration IR, a type's
 * metadata or a function's metadata. Hooks left alone do nothing, and every label is written
 * through setLabel to LabelAccess.addLabelImmediate.
 */
package cn.com.solbevel.java.rules.label.structural;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

public class LabelStructuralMatch extends StructuralCommon{
    /**
     * Set by each subclass constructor and null in a plain instance of this class.
     */
    protected LabelRule labelRule;

    public LabelRule getLabelRule() {
        return labelRule;
    }

    public void match(cn.com.solbevel.scan.ir.nodes.IRFunDecl funDecl, LabelAccess labelAccess) {
    }

    public void match(cn.com.solbevel.scan.metadata.TypeMeta typeMeta, LabelAccess labelAccess) {
    }
    public void match(cn.com.solbevel.scan.metadata.FunMeta funMeta, LabelAccess labelAccess) {
    }



    /**
     * Java picks this overload for calls with no extra values, because a fixed-arity match wins
     * over varargs.
     */
    public void setLabel(LabelRule labelRule, LabelAccess labelAccess, Symbol symbol, String label) {
        labelAccess.addLabelImmediate(symbol, label);
    }

    /**
     * Each String, Integer or Long value fills the first remaining ~%~ in turn. Other types and
     * null are skipped without using up a marker, extra values leave the text alone, unfilled
     * markers stay, and the raw values are still passed on. For example, "Arg ~%~ of ~%~" with
     * ("x", 2) becomes "Arg x of 2".
     */
    public void setLabel(LabelRule labelRule, LabelAccess labelAccess, Symbol symbol, String label, Object... values) {
        String expanded = label;
        for (Object value : values) {
            if (value instanceof String) {
                int x = expanded.indexOf("~%~");
                if (x >= 0) {
                    StringBuilder sb = new StringBuilder(expanded);
                    sb.replace(x, x + 3, (String) value);
                    expanded = sb.toString();
                }
            } else if (value instanceof Integer) {
                int x = expanded.indexOf("~%~");
                if (x >= 0) {
                    StringBuilder sb = new StringBuilder(expanded);
                    sb.replace(x, x + 3, ((Integer) value).toString());
                    expanded = sb.toString();
                }
            } else if (value instanceof Long) {
                int x = expanded.indexOf("~%~");
                if (x >= 0) {
                    StringBuilder sb = new StringBuilder(expanded);
                    sb.replace(x, x + 3, ((Long) value).toString());
                    expanded = sb.toString();
                }
            }
        }

        labelAccess.addLabelImmediate(symbol, expanded, values);
    }
}
