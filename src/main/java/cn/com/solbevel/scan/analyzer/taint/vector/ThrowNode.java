/*
 * Represents an exception throw as a statement-level taint node with the JUMP action type. Both
 * text renderings parse the location's rendered text the same way. When the text holds a dot, then
 * a "~~" after it, then a "~" after that, they join the part up to and including the last dot with
 * the text between "~~" and the next "~". If any piece is missing, or there is no location, they
 * fall back to a shorter message.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class ThrowNode extends StatementNode {
    public ThrowNode(IRRef nstNode, LocationInfo location, TypeMeta thisTypeMeta, FunMeta context, SourceLocation source, SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason) {
        // The arguments are reordered into the superclass order, with location and thisTypeMeta
        // passed last.
        super(nstNode, context, source, secondaryLocation,tx, reason, location, thisTypeMeta);
    }

    public ResultUtils.UnifiedActionType getActionType(){
        return ResultUtils.UnifiedActionType.JUMP;
    }

    public String renderActionString() {
        if (location != null) {
            String messedUp = location.render();
            int endContainer = messedUp.lastIndexOf(".");
            // The post-increment tests the dot's index, then moves past the dot so the prefix
            // keeps it. A dot at index 0, or none (-1), falls through. For example, "a.B~~m~x"
            // gives a dot at 1, a prefix of "a.", "~~" at 3, a method start of 5, "~" at 6, and a
            // clean name of "a.m".
            if (endContainer++ > 0) {
                int startMethod = messedUp.indexOf("~~", endContainer);
                if (startMethod > 0) {
                    startMethod += 2;
                    int endMethod = messedUp.indexOf("~", startMethod);
                    if (endMethod > 0) {
                        String clean = messedUp.substring(0, endContainer);
                        clean += messedUp.substring(startMethod, endMethod);
                        return "Exception throw out of " + clean;
                    }
                }
            }
        }
        return "Exception throw";
    }

    @Override
    public String getPathString(boolean isSink, boolean isSource) {
        if (location != null) {
            String messedUp = location.render();
            int endContainer = messedUp.lastIndexOf(".");
            if (endContainer++ > 0) {
                int startMethod = messedUp.indexOf("~~", endContainer);
                if (startMethod > 0) {
                    startMethod += 2;
                    int endMethod = messedUp.indexOf("~", startMethod);
                    if (endMethod > 0) {
                        String clean = messedUp.substring(0, endContainer);
                        clean += messedUp.substring(startMethod, endMethod);
                        // Two-argument form: the flag description, then the cleaned name.
                        return PathDescirptionService.getTaintMessageFormatString("taint_throw2", getFlagDataDescription(isSource), clean);
                    }
                }
            }
        }
        // Used when the location is null or the rendered text does not parse.
        return PathDescirptionService.getTaintMessageFormatString("taint_throw1", getFlagDataDescription(isSource));
    }
}
