/*
 * Flags a function named Main that takes exactly one parameter of type System.String with one
 * array dimension, that is string[]. The check works on function metadata through matchFunMeta
 * instead of walking a body.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.List;

public class LeftoverDebugCodeAnalyzer extends StructuralMatch {

	@Override
	public boolean matchFunMeta(FunMeta funMeta) {
		if (funMeta == null) {
			return false;
		}
		if (!"Main".equals(funMeta.getSimpleName())) {
			return false;
		}
		List<IRVarDecl> params = getRealParams(funMeta);
		if (params == null) {
			return false;
		}
		// Main() with no parameters or with extra parameters is not reported.
		if (params.size() != 1) {
			return false;
		}
		Type type = params.get(0).getTypeAsWritten();
		if (type == null) {
			return false;
		}
		TypeMeta typeMeta = type.getTypeMeta();
		if (typeMeta == null) {
			return false;
		}
		// Both the element type and the dimension count must match; a plain string parameter is
		// not an array and is rejected.
		if ("System.String".equals(typeMeta.getCanonicalName()) && type.getArrayDims() == 1) {
			return true;
		}
		return false;
	}

    @Override
    public String getRuleID() {
        return "27A83325-6237-4EBF-8A76-D346B6F6D511";
    }
}
