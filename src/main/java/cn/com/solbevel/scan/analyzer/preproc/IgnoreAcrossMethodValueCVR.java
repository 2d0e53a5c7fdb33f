/*
 * Restricts constant value resolution to what is visible inside the current function. Call return
 * values and parameter values resolve to null instead of a value set, and fields go through the
 * parent resolver only when they are declared final.
 */
package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.constants.ConstantPropagator;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;

import java.util.Set;

public class IgnoreAcrossMethodValueCVR extends ConstantValueResolver {

	public IgnoreAcrossMethodValueCVR(NstSpliceSsi ssi, IRFunDecl func, ConstantValueBuilder builder) {
		super(ssi, func, builder);
	}

	@Override
	protected Set<ConstantValue> resolveReturnValue(IRFunCall call, ConstantPropagator propagator) {
		return null;
	}

	@Override
	protected Set<ConstantValue> resolveParamValue(Ssi.Def def, ConstantPropagator propagator) {
		return null;
	}

	@Override
	protected Set<ConstantValue> resolve(FieldMeta field, StorageMeta storage) {
		// Only final fields reach the parent's field resolution; any other field yields null.
		if (field.checkModifiers(IRModifiers.FINAL)) {
			return super.resolve(field, storage);
		} else {
			return null;
		}
	}

}
