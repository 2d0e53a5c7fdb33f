/*
 * Records flow from the first parameter slot to the return slot for functions whose simple name
 * starts with set_ followed by at least one character. matchFunMeta returns early when any
 * condition fails and otherwise appends one pair to the field rmList. matchFunction returns that
 * same field.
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

//id = DA83CBF7-2FF5-4605-A50F-B41A0F95FAD6
public class TransferFunctionMatchDA83CBF72FF54605A50FB41A0F95FAD6 extends TransferFunctionMatch {
	
	List<Twin<ParameterLocation>> rmList = new ArrayList<>();
	
	@Override
	public List<Twin<ParameterLocation>> matchFunction(FunMeta funMeta) {
		matchFunMeta(funMeta);
		return rmList;
	}
	
	private void matchFunMeta(FunMeta funMeta){
		 if(funMeta == null)
		 return;
		 // String.matches tests the whole name, so set_Name passes, while a bare set_ fails
		 // because .+ needs at least one character.
		 if(!funMeta.getSimpleName().matches("set_(.+)"))
		 return;
		 TypeMeta typeMeta = funMeta.getEnclosingType();
		 if(typeMeta != null)
		 return;
		 Slot returnSlot = getReturnSlot(funMeta);
		 if(returnSlot == null)
		 return;
		 List<Slot> parameters = getParameterSlots(funMeta);
		 // This check returns early on a parameterless function before get(0), which would
		 // otherwise throw IndexOutOfBoundsException.
		 if(parameters.isEmpty())
		 return;
		 // Parameter 0 is the source and the return slot is the target.
		 Slot zeroslot = parameters.get(0);
		 Twin<Slot> slotTwin = new Twin<>(zeroslot,returnSlot);
		 rmList.add(new Twin<ParameterLocation>(getParameterLocation(slotTwin.left),
		 getParameterLocation(slotTwin.right)));
	}
	
	@Override
	public String getRuleID() {
		return "DA83CBF7-2FF5-4605-A50F-B41A0F95FAD6";
	}

}
