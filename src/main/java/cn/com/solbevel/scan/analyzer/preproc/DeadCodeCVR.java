/*
 * Resolves constant values for the dead code pass, which builds a new one over fresh SSI on every
 * iteration; both overridden checks always return false.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;

class DeadCodeCVR extends IgnoreAcrossMethodValueCVR {
    DeadCodeCVR(NstSpliceSsi ssi, IRFunDecl func) {
        super(ssi, func, null);
    }

    @Override
    protected boolean isGetClassMethod(IRFunCall call) {
        return false;
    }

    @Override
    protected boolean isGetType() {
        return false;
    }
}
