/*
 * Represents a field declaration node in the IR tree. It holds the field's name, an alternate
 * name, the declared type node, a modifier set and an optional constant literal, and it calls
 * dirty() after every mutation. The type node is its single child. The constant literal is
 * parented to this node but is not reachable through getChild. Field metadata is fetched lazily
 * from the enclosing class's type metadata and cached. Cloning and child replacement both throw.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

public class IRFieldDecl extends IRDecl {
  private String name = null;

  private String altName = null;

  private IRType type;

  private IRModifierSet modifiers = IRModifierSet.EMPTY;

  private IRLiteralExp constantValue;

  private transient FieldMeta fieldMeta;

  public IRFieldDecl(SourceInfoProducer sip) {
	super(sip);
  }

  @Override
  public IRFieldDecl clone() {
	throw new UnsupportedOperationException("Cannot clone NSTClassDecl");
  }

  public IRType getNstType() {
	return type;
  }

  public String getName() {
	return name;
  }

  public void setName(String name) {
	// Interning lets equal names share one String instance; a null argument throws
	// NullPointerException here before dirty() runs.
	this.name = name.intern();
	dirty();
  }

  public String getAltName() {
	return altName;
  }

  public void setAltName(String altName) {
	this.altName = altName.intern();
	dirty();
  }

  @Override
  public String getSymbol() {
	return name;
  }

  public void setNstType(IRType child) {
	// The child is stored before it is reparented, so a null child is stored and then throws on
	// setParent.
	this.type = child;
	child.setParent(this);
	dirty();
  }

  @Override
  public String toString() {
	return super.toString() + "(" + name + ")";
  }

  @Override
  public void setModifiers(IRModifiers... modifiers) {
	// This overload merges the given modifiers into the current set, while the IRModifierSet
	// overload below replaces the set outright.
	this.modifiers = this.modifiers.add(modifiers);
	dirty();
  }

  public void setModifiers(IRModifierSet modifiers) {
	this.modifiers = modifiers;
	dirty();
  }

  @Override
  public void clearModifiers(IRModifiers... modifiers) {
	this.modifiers = this.modifiers.remove(modifiers);
	dirty();
  }

  @Override
  public boolean checkModifiers(IRModifiers... modifiers) {
	return this.modifiers.contains(modifiers);
  }

  @Override
  public IRModifierSet getModifiers() {
	return modifiers;
  }

  @Override
  public Symbol getMetaData() {
	// The lookup runs once and is then cached; a null result is retried on the next call. The
	// field is transient, so after deserialization it is rebuilt here. The cast assumes the parent
	// is an IRClassDecl and throws ClassCastException otherwise.
	if (fieldMeta == null) {
	  TypeMeta parentType = ((IRClassDecl) getParent()).findTypeMeta();
	  fieldMeta = parentType.getField(getName());
	}
	return fieldMeta;
  }

  @Override
  public IRNode getChild(int i) {
	switch (i) {
	  case 0:
		return type;
	  default:
		// The type is the only child, so any index but 0 throws, as getChildCount's fixed 1
		// implies.
		throw new IndexOutOfBoundsException(i + "");
	}
  }

  @Override
  public final int getChildCount() {
	return 1;
  }

  public int indexOf(IRNode child) {
	if (child == type) {
	  return 0;
	}
	return -1;
  }

  public void replaceChild(IRNode child, IRNode newOne) {
	throw new UnsupportedOperationException();
  }

  @Override
  public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
	return visitor.visit(this, data);
  }

  public void setConstantValue(IRLiteralExp lit) {
	this.constantValue = lit;
	lit.setParent(this);
	dirty();
  }

  public IRLiteralExp getConstantValue() {
	return this.constantValue;
  }

  private IRNodeData nodeData;

  @Override
  protected void initNodeData() {
	nodeData = new IRNodeData();
  }

  @Override
  public IRNodeData getNodeData() {
	return nodeData;
  }

}
