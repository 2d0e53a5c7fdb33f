/*
 * Field-declaration node whose only child is its type, at the head of the child list. The name,
 * modifier set, constant initializer and FieldMeta are plain fields. addChild sends STType nodes
 * to replace that head and any other expression to the constant value, so at most one type child
 * exists. Each modifier add or remove stores the set that call returns.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.metadata.FieldMeta;

public class STFieldDecl extends STDecl {
	
	public STFieldDecl(int dumb) {
		this();
	}
	
	public STFieldDecl() {
		super();
	}

	public STFieldDecl(SourceInfoProducer sourceInfo) {
		super(sourceInfo);
	}

	protected STFieldDecl(STFieldDecl other) {
		super(other);
	}

	public STType getType() {
		// An empty declaration gets a placeholder ANYTYPE child, so getType never returns null,
		// but calling it can change the tree.
		if (childHead == null)
			addChild(new STType("ANYTYPE"));
		return (STType) childHead;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.intern();
	}

	@Override
	public String getSymbol() {
		return name;
	}

	public void addChild(STNode child) {
		if (child instanceof STType)
			addChild((STType) child);
		else if (child instanceof STExpression)
			setConstantValue((STExpression) child);
		else
			throw new RuntimeException("Invalid child node: "
					+ child.getClass().getName() + " at: "
					+ child.getSourceInfo());
	}

	public void addChild(STType child) {
		STNode old = childHead;
		// Replacing rather than appending keeps a single type at childHead, which getType casts.
		if (old != null)
			replaceChild(old, child);
		else
			super.addChild(child);
	}

	protected STNode cloneStart(STNode cloneRoot) {
		// The constant value and FieldMeta are not copied, so a clone reports neither. The
		// modifier set reference is shared.
		STFieldDecl dest = new STFieldDecl(this);
		dest.name = name;
		dest.modifiers = modifiers;
		nodeCloneStart(cloneRoot, dest);
		return dest;
	}

	protected void cloneFinish(STNode cloneRoot) {
		nodeCloneFinish(cloneRoot);
	}
	
	public Object accept(STVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public String toString() {
		return super.toString() + "(" + name + ")";
	}

	public void setModifiers(IRModifiers... modifiers) {
		this.modifiers = this.modifiers.add(modifiers);
	}

	public void setModifiers(IRModifierSet modifiers) {
		this.modifiers = modifiers;
	}

	public void clearModifiers(IRModifiers... modifiers) {
		this.modifiers = this.modifiers.remove(modifiers);
	}

	public boolean checkModifiers(IRModifiers... modifiers) {
		return this.modifiers.contains(modifiers);
	}

	public IRModifierSet getModifiers() {
		return modifiers;
	}

	public void setFieldResolution(FieldMeta fm) {
		this.fieldMeta = fm;
	}

	public FieldMeta getFieldResolution() {
		return fieldMeta;
	}
	
	public void setConstantValue(STExpression lit) {
		this.constantValue = lit;
	}
	
	public STLiteralExp getConstantValue() {
		// An initializer that is not a literal stays stored but is reported as null.
		if( constantValue instanceof STLiteralExp )
			return (STLiteralExp) constantValue;
		else
			return null;
	}

	private String name = null;

	private IRModifierSet modifiers = IRModifierSet.EMPTY;

	private STExpression constantValue;

	FieldMeta fieldMeta;
}
