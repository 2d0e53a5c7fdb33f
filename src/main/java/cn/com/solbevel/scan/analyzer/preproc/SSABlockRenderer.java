/*
 * Renders blocks for DOT output in SSA form. Phi functions for variables and fields are printed at
 * the top of each block, and each variable or field access gets an underscore plus SSA version
 * suffix.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.analyzer.util.CfgRenderer;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;

final class SSABlockRenderer extends CfgRenderer.BlockRenderer {


	@Override
	public String renderBeforeCode(BasicBlock bb) {
		StringBuilder buf = new StringBuilder();
		// Phi lists are only read when the matching map exists; each phi line ends with \l, the
		// DOT left-aligned line break.
		if (bb.getPhiMap() != null) {
			for (SSAPhi phi : bb.getPhiList()) {
				buf.append(CfgRenderer.dotEscape(renderPhi(phi)));
				buf.append("\\l");
			}
		}
		if (bb.getPhiFieldMap() != null) {
			for (SSAPhi phi : bb.getFieldPhiList()) {
				buf.append(CfgRenderer.dotEscape(renderPhi(phi)));
				buf.append("\\l");
			}
		}
		return buf.toString();
	}

	@Override
	public String renderVarAccess(IRVarAccess va) {
		return super.renderVarAccess(va) + getSuffix(SSAUtil.getSSAVar(va));
	}

	@Override
	public String renderFieldAccess(IRFieldAccess fa) {
		return super.renderFieldAccess(fa) + getSuffix(SSAUtil.getSSAVar(fa));
	}

	/**
	 * Accesses with no SSA variable keep their plain name.
	 */
	private String getSuffix(SSAVar v) {
		if (v == null)
			return "";
		return "_" + v.getIndex();
	}

	public static String renderPhi(SSAPhi phi) {
		SSAVar def = phi.getDef();
		StringBuilder sb = new StringBuilder();
		sb.append(def.toString());
		sb.append(" = PHI(");
		for (SSAVar source : phi.getVars()) {
			sb.append(source.getIndex());
			sb.append(", ");
		}
		// Drops the trailing ", " after the last source. Example: sources with indices 2 and 5
		// give "<def> = PHI(2, 5)".
		sb.setLength(sb.length() - 2);
		sb.append(")");
		return sb.toString();
	}

}
