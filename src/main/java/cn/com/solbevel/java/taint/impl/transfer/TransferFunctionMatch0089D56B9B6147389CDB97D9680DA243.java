/*
 * Decides whether a function passes taint from its instance slot to its return slot. matchFunction
 * runs the guards in matchFunMeta, and any guard that fails returns early without adding anything.
 * A function passes only if it is non-null, its enclosing type's supertypes match the pattern,
 * typeMetaAnnotationsContains finds the DataMemberAttribute name on that type, and both the return
 * slot and the this slot exist. The resulting pair is added to the field rmList, which
 * matchFunction then returns.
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

//id = 0089D56B-9B61-4738-9CDB-97D9680DA243
public class TransferFunctionMatch0089D56B9B6147389CDB97D9680DA243 extends TransferFunctionMatch {

	List<Twin<ParameterLocation>> rmList = new ArrayList<>();
	/**
	 * The optional group accepts both namespace forms, for example
	 * System.Data.Objects.DataClasses.IEntityWithRelationships and
	 * System.Data.Entity.Core.Objects.DataClasses.IEntityWithRelationships.
	 */
	private static Pattern pattern = Pattern.compile("System\\.Data\\.(Entity\\.Core\\.)?Objects\\.DataClasses\\.IEntityWithRelationships");
	
	@Override
	public List<Twin<ParameterLocation>> matchFunction(FunMeta funMeta) {
		matchFunMeta(funMeta);
		return rmList;
	}
	
	private void matchFunMeta(FunMeta funMeta){
		 if(funMeta == null)
		 return;
		 TypeMeta typeMeta = funMeta.getEnclosingType();
		 if(typeMeta == null)
		 return;
		 if(!superTypeMetasMatches(typeMeta, pattern))
		 return;
		 if(!typeMetaAnnotationsContains(typeMeta, "System.Runtime.Serialization.DataMemberAttribute"))
		 return;
		 Slot returnSlot = getReturnSlot(funMeta);
		 if(returnSlot == null)
		 return;
		 Slot instance = getThisSlot(funMeta);
		 if(instance == null)
		 return;
		 // Left holds the instance slot and right the return slot, so the pair reads from the
		 // object to the returned value.
		 Twin<Slot> slotTwin = new Twin<>(instance,returnSlot);
		 rmList.add(new Twin<ParameterLocation>(getParameterLocation(slotTwin.left),
		 getParameterLocation(slotTwin.right)));
	}
	
	@Override
	public String getRuleID() {
		return "0089D56B-9B61-4738-9CDB-97D9680DA243";
	}

}
