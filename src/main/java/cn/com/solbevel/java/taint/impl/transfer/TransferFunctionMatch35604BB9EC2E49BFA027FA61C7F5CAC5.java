/*
 * Marks get_StackTrace and get_Message calls as passing data from the instance to the returned
 * value, but only on types whose supertypes contain System.Exception. match applies the checks and
 * returns null as soon as one fails. matchFunction turns a non-null slot pair into one pair of
 * parameter locations, so each call returns a new list with zero or one entry.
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
import java.util.regex.Pattern;

//id = 35604BB9-EC2E-49BF-A027-FA61C7F5CAC5
public class TransferFunctionMatch35604BB9EC2E49BFA027FA61C7F5CAC5 extends TransferFunctionMatch {
	private static String typeName = "System.Exception";
	/**
	 * Pattern.matches requires the whole simple name to match, so get_Message is accepted but
	 * get_MessageText is not.
	 */
	private Pattern pattern = Pattern.compile("get_StackTrace|get_Message");

	private Twin<Slot> match(FunMeta funMeta) {
		 String funName = funMeta.getSimpleName();
		 if (!pattern.matcher(funName).matches())
		 return null;
		 TypeMeta typeMeta = funMeta.getEnclosingType();
		 if (typeMeta == null)
		 return null;
		 if(!superTypeMetasContains(typeMeta,typeName))
		 return null;
		 Slot returnSlot = getReturnSlot(funMeta);
		 if (returnSlot == null)
		 return null;
		 Slot zeroslot = getThisSlot(funMeta);
		 // Left is the this slot and right the return slot, the same order matchFunction uses when
		 // it converts the pair to locations.
		 return new Twin<Slot>(zeroslot, returnSlot);
	}

	@Override
	public List<Twin<ParameterLocation>> matchFunction(FunMeta funMeta) {
		// The list is created inside the method, so results never carry over from one call to the
		// next.
		List<Twin<ParameterLocation>> rmList = new ArrayList<>();
		 Twin<Slot> slotTwin = match(funMeta);
		 if (slotTwin != null) {
		 rmList.add(new Twin<ParameterLocation>(
		 getParameterLocation(slotTwin.left),
		 getParameterLocation(slotTwin.right)));
		 }
		return rmList;
	}

	
	@Override
	public String getRuleID() {
		return "35604BB9-EC2E-49BF-A027-FA61C7F5CAC5";
	}
	
	
}
