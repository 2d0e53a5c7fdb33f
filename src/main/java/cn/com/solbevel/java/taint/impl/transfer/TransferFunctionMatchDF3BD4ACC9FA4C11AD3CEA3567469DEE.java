/*
 * Records flow from parameter slot 0 to the return slot for get_-prefixed functions that have an
 * enclosing type, a return slot and at least one parameter. matchFunction creates a new list and
 * passes it to matchFunMeta. That method appends at most one pair, so every call returns zero or
 * one entry.
 */
package cn.com.solbevel.java.taint.impl.transfer;

import cn.com.solbevel.java.taint.Slot;
import cn.com.solbevel.java.taint.TransferFunctionMatch;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.ArrayList;
import java.util.List;

//id = DF3BD4AC-C9FA-4C11-AD3C-EA3567469DEE
public class TransferFunctionMatchDF3BD4ACC9FA4C11AD3CEA3567469DEE extends TransferFunctionMatch {

	@Override
	public List<Twin<ParameterLocation>> matchFunction(FunMeta funMeta) {
		List<Twin<ParameterLocation>> rmList = new ArrayList<>();
		matchFunMeta(funMeta, rmList);
		return rmList;
	}
	
	private void matchFunMeta(FunMeta funMeta, List<Twin<ParameterLocation>> rmList){
		 if(funMeta == null)
		 return;
		 // The whole name must match, so get_Message passes and get_ alone does not.
		 if(!funMeta.getSimpleName().matches("get_(.+)"))
		 return;
		 TypeMeta typeMeta = funMeta.getEnclosingType();
		 if(typeMeta == null)
		 return;
		 Slot returnSlot = getReturnSlot(funMeta);
		 if(returnSlot == null)
		 return;
		 List<Slot> parameters = getParameterSlots(funMeta);
		 // This returns early when there are no parameters, so get(0) below is never called on an
		 // empty list.
		 if(parameters.isEmpty())
		 return;
		 // The source is parameter 0 from getParameterSlots, not getThisSlot.
		 Slot zeroslot = parameters.get(0);
		 Twin<Slot> slotTwin = new Twin<>(zeroslot,returnSlot);
		 rmList.add(new Twin<ParameterLocation>(getParameterLocation(slotTwin.left),
		 getParameterLocation(slotTwin.right)));
	}
	
	@Override
	public String getRuleID() {
		return "DF3BD4AC-C9FA-4C11-AD3C-EA3567469DEE";
	}
	
}
