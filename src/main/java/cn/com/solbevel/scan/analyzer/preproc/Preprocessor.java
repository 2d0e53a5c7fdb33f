/*
 * Static helpers used while preparing functions for analysis. One flags variables whose address is
 * taken, and one adds the type ranges an assignment can store to the assigned field or variable.
 * Two more write a function's SSI form as a DOT graph file. None of them keeps state: results go
 * into IR declarations and field metadata, or to files.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.analyzer.util.CfgRenderer;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.SsiGen;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Set;

public class Preprocessor {


    /**
     * Acts only on a REF operator whose operand is a plain variable access; field accesses and
     * other operands are left alone, and this method only ever sets the flag to true.
     */
    public static void setHadAddressTaken(IROpExp op) {
        if (op.getOperator() == IROperators.REF) {
            IRExpression e = op.getLhs();
            if (e instanceof IRLocation) {
                IRLocation loc = (IRLocation) e;
                if (loc.isVarAccess()) {
                    IRVarDecl decl = loc.getVarAccess().getResolvedDecl();
                    decl.setHadAddressTaken(true);
                }
            }
        }
    }

    public static void setReachingTypes(IRAssignmentStmt node) {
        IRLocation lhsLoc = node.getLhs();
        IRExpression rhs = node.getRhs();

        /*
         * Determine the range of types emitted by the RHS.
         */
        Set<TypeRange> reachingTypeRanges = rhs.getReachingTypeRanges(true);

        /*
         * Add the range to the assigned field or variable, if applicable.
         */
        boolean updatedReachingTypes = false;
        // Fields resolved to UnknownFieldMeta are skipped, and a left-hand side that is neither a
        // field nor a variable access changes nothing.
        if (lhsLoc.isFieldAccess()) {
            FieldMeta resolution = lhsLoc.getFieldAccess().getFieldResolution();
            if (!(resolution instanceof UnknownFieldMeta)) {
                updatedReachingTypes = resolution.addReachingTypes(reachingTypeRanges);
            }
        } else if (lhsLoc.isVarAccess()) {
            IRVarDecl varResolution = lhsLoc.getVarAccess().getResolvedDecl();
            updatedReachingTypes = varResolution.addReachingTypes(reachingTypeRanges);
        }
        // addReachingTypes reports whether anything new was added. Only then are the enclosing
        // function's reaching-type resolver and call targets reset, so state computed from the
        // smaller type set is not reused.
        if (updatedReachingTypes) {
            IRFunDecl fundecl = node.getEnclosingFunDecl();
            fundecl.resetReachingTypeResolver();
            fundecl.resetCallTargets();
        }
    }

    /**
     * Builds a fresh SSI for the function; if building throws, a warning is logged and no file is
     * written.
     */
    public static void printSsiToFile(IRFunDecl fun, PrintStream log) {

        NstSpliceSsi ssi;
        try {
            ssi = SsiGen.run(new NstSpliceSsi.Builder(fun, "PrintSsi"), false, fun.getBasicBlockGraph());
        } catch (Exception ex) {
            MessageManager.warnInternal("Exception building SSI", ex);
            return;
        }

        // The file is named after the function and opened relative to the working directory,
        // replacing any file of that name. Try-with-resources closes it even when rendering fails.
        String fn = fun.getName() + ".ssi.dot";
        log.println("Writing DOT file \"" + fn + "\"");
        try (PrintStream out = new PrintStream(new FileOutputStream(fn))) {
            out.println("// EXACT: " + fun);
            CfgRenderer.renderDot(out, fun.getBasicBlockGraph(), new NstSpliceSsi.BlockRenderer(ssi));
        } catch (Exception ex) {
            MessageManager.warnInternal("Exception rendering SSI", ex);
        }
    }

    /**
     * Uses an SSI the caller already built, and joins path and file name with a backslash, so path
     * should not end with a separator.
     */
    public static void printSsiToFile(IRFunDecl fun, NstSpliceSsi ssi, String path) {

        String fn = fun.getName() + ".ssi.dot";
        try (PrintStream out = new PrintStream(new FileOutputStream(path + "\\" + fn))) {
            out.println("// EXACT: " + fun);
            CfgRenderer.renderDot(out, fun.getBasicBlockGraph(), new NstSpliceSsi.BlockRenderer(ssi));
        } catch (Exception ex) {
            MessageManager.warnInternal("Exception rendering SSI", ex);
        }
    }

}
