/*
 * Finds where Java code in the IR allocates Wicket types, and ties each such site to its own type
 * so that labels can name that site. For each allocation of a Wicket Component subtype, the
 * allocated type is replaced by a synthetic final subtype named after the allocation site. For
 * each constructor call of a FormComponent type, the constructor's first parameter type gets
 * Wicket id labels, and the site type gets a label naming the enclosing top-level class. Both
 * visit methods get their site types from createDerivedMeta, which reuses a type already in the
 * backend name table or registers a new one. transformFunction resets the shared result flag and
 * reloads the two static type metas before each traversal.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.java.rules.label.LabelAccess;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * When allocating a subtype of wicket's Component via <code>new Component(...)</code>,
 * allocate a subtype of the component, with a name denoting the allocation site.
 * This allows blaming of a label to the specific allocation site.
 * <code><br>
 * import org.apache.wicket.Component;<br><br>
 * Component a = new Component();		// allocation is replaced by a subtype of Component<br>
 * String b = a.toString();				// type check for the method invocation is based on the allocated
 * 										// Component's subtype<br>
 * </code>
 */
public class WicketAllocationTransformer
	extends TransformingVisitorAdapter<Object>
	implements IRTransformer
{
	/**
	 * Reassigned from the backend name table on every Java call to transformFunction, so the visit
	 * methods compare against the current lookup.
	 */
	private static TypeMeta wicketComponentTM = null;
	private static TypeMeta wicketFormCompTM = null;
	
	/**
	 * Becomes true only when an allocation's type is replaced; adding labels in visit(IRFunCall)
	 * leaves it unchanged.
	 */
	private boolean result;

	@Override
	public boolean willVisit(IRFunDecl function) {
		return function.getCompilationUnit().getSourceLanguage().isJava();
	}

	@NotNull @Override
	public String getName() {
		return "WicketAllocation";
	}

	@Override
	public synchronized boolean transformFunction(IRFunDecl function) {
		// The field outlives each call, so it must be cleared before a new traversal.
		result = false;
		if (function.getCompilationUnit().getSourceLanguage().isJava()) {
			wicketComponentTM = NameTable.getBACKEND().getType("org.apache.wicket.Component",Language.JAVA);
			wicketFormCompTM = NameTable.getBACKEND().getType("org.apache.wicket.markup.html.form.FormComponent",Language.JAVA);
			function.accept(this,null);
		}
		return result;
	}
	
	@Override
	protected void defaultVisit(IRNode node, Object data) {
		node.childrenAccept(this,data);
	}
	
	/*
	 * Labels the type passed to a FormComponent constructor with the Wicket id and
	 * allocation site, and the derived site type with the enclosing top-level declaration.
	 */
	@Override
	public IRNode visit(IRFunCall fc, Object data) {
		this.visitExpressionTypeCast(fc, data);
		
		FunMeta funFM = fc.getPrimaryFunResolution();
		TypeMeta enclosingType = funFM.getEnclosingType();
		// A call counts as a constructor when the function's simple name equals its enclosing
		// type's simple name, e.g. FormComponent called on FormComponent.
		if (!Util.eq(funFM.getSimpleName(),enclosingType.getSimpleName())) return null;	// is not a constructor
		if (!enclosingType.getAllSupers().contains(wicketFormCompTM)) return null;		// is not a Wicket FormComponent or a subtype thereof

		List<IRLocation> arglist = fc.getArglist();
		// Index 0 holds the receiver and index 1 the Wicket id argument, so fewer than two entries
		// cannot be labeled.
		if (arglist.size() < 2) return null;
		Type thisType = arglist.get(0).getTypeAsWritten(true);
		if (thisType==null) return null;
		TypeMeta thisTM = thisType.getTypeMeta();
		if (thisTM==null) return null;
		if (!thisTM.getAllSupers().contains(wicketFormCompTM)) 
			return null;				// is not a Wicket FormComponent or a subtype thereof
		Set<Type> reachingTypes = arglist.get(0).getReachingTypes(false);
		if (reachingTypes==null) return null;
		assert reachingTypes.size()<=1 : "$$$$ in WicketAllocationTransformer.visit(NSTFunCall,Object), more than 1 reachingTypes.";
		// The label goes on the resolved constructor's first declared parameter type, not on the
		// reaching type of argument 0.
		Type origType = funFM.getParameterTypes()[0];
		TypeMeta origTypeMeta = origType.getTypeMeta();
		if (origTypeMeta==null) return null;
		// The site type is created and registered even when no constant id reaches the second
		// argument.
		TypeMeta siteMeta = createDerivedMeta(origTypeMeta,fc);

		Set<ConstantValue> constValues = arglist.get(1).getConstantValues(false);
		assert constValues.size()<=1 : "$$$$ in WicketAllocationTransformer.visit(NSTFunCall,Object), more than 1 constValues.";
		
		LabelAccess labels = BackEnd.getInstance().getLabels();
		StringBuilder sb;
		for (ConstantValue cv : constValues) {
			sb = new StringBuilder("WicketID~");
			sb.append(cv.toString());
			String itemName = sb.toString();
			sb = new StringBuilder("WicketID~");
			sb.append(fc.getFile());
			sb.append("~");
			sb.append(fc.getLineStart());
			sb.append("~");
			sb.append(cv.toString());
			String lblOrig =  sb.toString();
			labels.addLabelFromNSTTransformer(origTypeMeta, lblOrig);
		}
		// The site type is labeled only when the call's topmost declaration is a class, using that
		// class's symbol after "WicketTop~".
		IRDecl topmost = fc.getTopmostDecl();
		if (topmost instanceof IRClassDecl) {
			TypeMeta enclosingTM = ((IRClassDecl)topmost).findTypeMeta();
			String lbl = "WicketTop~" + topmost.getSymbol();
			labels.addLabelFromNSTTransformer(siteMeta, lbl);
		}
		
		// Children are visited only on this path; each early return above yields null and skips
		// nested calls.
		defaultVisit(fc,data);
		return fc;
	}
	

	/*
	 * Replaces the allocated type of a Wicket Component by a subtype denoting the allocation site.
	 */
	@Override
	public IRNode visit(IRAllocation node, Object data) {
		this.visitExpressionTypeCast(node, data);
		IRType nstType = node.getNSTType();
		Type type = nstType.getType();
		TypeMeta origTypeMeta = type.getTypeMeta();
		// A type with no type meta has no supertypes to check, so the allocation is left
		// unchanged.
		Set<TypeMeta> supers = origTypeMeta==null ? null : origTypeMeta.getAllSupers();
		if (supers!=null && supers.contains(wicketComponentTM)) {
			node.getCompilationUnit();
			String origTypeSimpleName = origTypeMeta.getSimpleName();
			
			TypeMeta siteMeta = createDerivedMeta(origTypeMeta,node);
			if (siteMeta!=null) {
				// Swapping the type child makes later type checks on this expression see the site
				// subtype instead of the written type.
				node.replaceChild(nstType, new IRType(node, Type.get(siteMeta)));
				result = true;

				siteMeta.getAllSupers();
			}
		}
		defaultVisit(node,data);
			return node;
	}

	

	private static TypeMeta createDerivedMeta(TypeMeta origTypeMeta, IRNode node) {
		node.getCompilationUnit();
		String origTypeSimpleName = origTypeMeta.getSimpleName();
		
		String namespaceName;
		IRDecl topmost = node.getTopmostDecl();
		// For a topmost function, the namespace comes from its enclosing type; for a topmost
		// class, from the class itself.
		if (topmost instanceof IRFunDecl) {
			namespaceName = ((IRFunDecl)topmost).findFunMeta().getEnclosingType().getNamespace().getNamespaceName();
			assert namespaceName!=null : "topmost NSTFunDecl of java NST node has a namespace with null name";
		}
		else if (topmost instanceof IRClassDecl) {
			namespaceName = ((IRClassDecl)topmost).getNamespace().getNamespaceName();
			assert namespaceName!=null : "topmost NSTClassDecl of java NST node has a namespace with null name";
		}
		else {
			assert false : "topmost decl of java NST node neither NSTClassDecl nor NSTFunDecl";
			namespaceName = null;
		}
		String fileName = node.getFile().getLastComponent();
		// Dropping the suffix keeps the generated name free of ".java", e.g. UserPage.java becomes
		// UserPage.
		if (fileName.endsWith(".java")) fileName = fileName.substring(0, fileName.length()-".java".length());
		int line = node.getLineStart();
		
		StringBuilder sb = new StringBuilder();
		sb.append(origTypeSimpleName);
		sb.append("_");
		sb.append(line);
		sb.append("_");
		sb.append(fileName);
		String siteName = sb.toString();
		sb = new StringBuilder();
		sb.append(namespaceName);
		sb.append(".");
		sb.append(siteName);
		String uniqueName = sb.toString();
		
		TypeMeta allocTypeMeta = null;
		// Repeat visits of the same site find the type already registered, so allocations of one
		// type on the same line of one file share a single site type.
		if (NameTable.getBACKEND().typeExists(uniqueName,Language.JAVA)) {
			allocTypeMeta = NameTable.getBACKEND().getType(uniqueName,Language.JAVA);
		} else {
			Namespace ns = Namespace.getNamespace(namespaceName,Language.JAVA);
			IRModifierSet modifiers = IRModifierSet.EMPTY;
			modifiers.add(IRModifiers.PUBLIC).add(IRModifiers.FINAL);
			allocTypeMeta = new TypeMeta(uniqueName,ns,siteName,uniqueName,modifiers,Language.JAVA);
			// The original type is the only direct supertype, so the site type has the original's
			// whole supertype chain and still passes the Component check.
			allocTypeMeta.setSupers(new FHashSet<TypeMeta>(origTypeMeta));
			NameTable.getBACKEND().addType(allocTypeMeta);
		}
		return allocTypeMeta;
	}

}
