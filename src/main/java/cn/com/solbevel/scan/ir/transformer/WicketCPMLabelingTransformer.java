package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This transformer adds labels indicating that "being modeled by" a custom-created
 * instance of CompoundPropertyModel. In cases such as
 * <code><br>
 * Item elem = null;<br>
 * <br>
 * .. for (Item elem1 : items) {<br>
 * ..     elem = elem1;<br>
 * ..     if (whatever) ...<br>
 * ..     else ...<br>
 * ..     break;<br>
 * .. }<br>
 * .. List<Item> elem2list = new ArrayList<Item>(); <br>
 * .. elem2list.add(elem);<br>
 * .. CompoundPropertyModel<Item> elemCPM = new CompoundPropertyModel<Item>(elem);<br>
 * <br>
 * .. UserElemComp comp = new UserElemComp(elemCPM);<br>
 * .. ListItem<Item> litem = new ListItem<Item>(0,elem);<br>
 * .. litem.setModel(elemCPM);<br>
 * .. sItemContainer.addOrReplace(litem);<br>
 * .. ListItem<Item> ritem = new ListItem<Item>(0,elem);<br>
 * .. rItemContainer.addOrReplace(ritem);<br>
 * ..	// inside users.java<br>
 * .. TextField<String>field = new TextField<String>("filed",new PropertyModel<String>(elemCPM,"filedName");<br>
 * .. ..			field.setLabel(new ResourceModel(((CompoundPropertyModel<Item>)elemCPM.getObject()).getProperty()));<br>
 * .. ..		elemCPM.getObject()<br>
 * </code>
 * the allocation site for the custom-created instance of CompoundPropertyModel maybe too deep inside the
 * called method chain.
 */
public class WicketCPMLabelingTransformer extends TransformingVisitorAdapter<Object>
		implements IRTransformer {

	/**
	 * Both lookups are refreshed at the start of every transformFunction call.
	 */
	private static TypeMeta wicketComponentTM = null;
	private static TypeMeta wicketCompoundPropertyModelTM = null;

	@Override
	public boolean willVisit(IRFunDecl function) {
		return function.getCompilationUnit().getSourceLanguage().isJava();
	}

	@org.jetbrains.annotations.NotNull
	@Override
	public String getName() {
		return "WicketCPMLabeling";
	}

	@Override
	public synchronized boolean transformFunction(IRFunDecl function) {
		boolean result = false;
		if (function.getCompilationUnit().getSourceLanguage().isJava()) {
			wicketComponentTM = NameTable.getBACKEND().getType("org.apache.wicket.Component",Language.JAVA);
			wicketCompoundPropertyModelTM = NameTable.getBACKEND().getType("org.apache.wicket.model.CompoundPropertyModel",Language.JAVA);
			function.accept(this,null);
		}
		return result;
	}
	
	@Override
	protected void defaultVisit(IRNode node, Object data) {
		node.childrenAccept(this,data);
	}

	/*
	 * For setModel calls on Wicket Components, copies the Wicket id labels of the
	 * component to the CompoundPropertyModel types reaching the model argument.
	 */
	@Override
	public IRNode visit(IRFunCall fc, Object data) {
		this.visitExpressionTypeCast(fc, data);
		
		FunMeta funFM = fc.getPrimaryFunResolution();
		MessageManager.log(new StringBuilder(">> enter WicketCPMLabelingTransform.visit(NSTFunctionCall ...) for function ").append(funFM.getSimpleName()).append(" <<").toString());

		// Matching uses the simple name only, so a setModel method on any class passes this check.
		if (!"setModel".equals(funFM.getSimpleName())) return null; // only calls to setModel
		TypeMeta enclosingType = funFM.getEnclosingType();

		List<IRLocation> arglist = fc.getArglist();
		// Argument 0 is the receiver and argument 1 is the model.
		if (arglist.size() < 2) return null; // there should be the 'self' and the model argument
		Type thisType = arglist.get(0).getTypeAsWritten(true);
		if (thisType==null) return null;
		TypeMeta thisTM = thisType.getTypeMeta();
		if (thisTM==null) return null;
		if (!thisTM.getAllSupers().contains(wicketComponentTM))
			return null; // is not a Wicket Component or a subtype thereof
		Set<Type> thisReachingTypes = arglist.get(0).getReachingTypes(false);
		if (thisReachingTypes==null) return null;
		assert thisReachingTypes.size()<=1 : "in WicketCPMLabelingTransformer.visit(NSTFunCall,Object), more than 1 thisReachingTypes.";

		Type modelType = arglist.get(1).getTypeAsWritten(true);
		TypeMeta modelTM = modelType.getTypeMeta();
		if (modelTM==null) return null;
		Set<Type> modelReachingTypes = arglist.get(1).getReachingTypes(false);
		// Only reaching model types that are subtypes of CompoundPropertyModel receive labels. If
		// none qualify, the loop below adds nothing.
		List<TypeMeta> modelReachingTMs = customMapFilter(modelReachingTypes);
		assert modelReachingTypes.size()<=1 : "in WicketAllocationTransformer.visit(NSTFunCall,Object), more than 1 modelReachingTypes.";
		
		LabelAccess labels = BackEnd.getInstance().getLabels();
		for (Type tt : thisReachingTypes) {
			TypeMeta tTM = tt.getTypeMeta();
			MessageManager.log(new StringBuilder(">>> possible 'this' type is ").append(tTM).toString());
			if (tTM != null) {
				// Only labels starting with "WicketID~", such as those WicketAllocationTransformer
				// adds, are copied.
				LabelSet lbls = labels.getLabels(tTM, this);
				for (String lbl : lbls.toNames()) {
					if (lbl.startsWith("WicketID~")) {
						// For example, "WicketID~F~42~name" becomes "WicketIDcpm~F~42~name".
						String cpmlbl = "WicketIDcpm~" + lbl.substring("WicketID~".length());
						for (TypeMeta mTM : modelReachingTMs) {
							labels.addLabelFromNSTTransformer(mTM, cpmlbl);
							MessageManager.log(new StringBuilder(">>>> adding label ").append(cpmlbl).append(" to type ").append(mTM).append(" <<<<").toString());
						}
					}
				}
			}
		}
			
		// Every path returns null, and the children of the call are never visited.
		return null;
	}

	/**
	 * Keeps the type metas of the given types that have CompoundPropertyModel among their
	 * supertypes, in iteration order.
	 */
	private List<TypeMeta> customMapFilter(Set<Type> types) {
		ArrayList<TypeMeta> result = new ArrayList<TypeMeta>(types.size());
		for (Type type : types) {
			TypeMeta tm = type.getTypeMeta();
			if (tm != null && tm.getAllSupers().contains(wicketCompoundPropertyModelTM))
				result.add(tm);
		}
		return result;
	}

}
