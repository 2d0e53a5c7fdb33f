/*
 * Represents the single instance of a type as a storage symbol (a variable-kind entry) so it can
 * be handled like other storage. Names, source location, language and modifiers are all read from
 * the wrapped TypeMeta, and the stored value's type is that same type. The symbol always reports
 * no enclosing type and sits in the default namespace of the type's source language. Modifiers are
 * read-only: the setters throw, while the getters forward to the type. A GlobalClassRule given at
 * construction is kept only to be handed back through getRule.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.rules.GlobalClassRule;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.Timer;

public class SingletonMeta extends AbstractStorageMeta implements Modifiable, Annotatable {

  public SingletonMeta(TypeMeta typeMeta, GlobalClassRule rule) {
    Timer.registerObject(this, "SingletonMeta");
    this.typeMeta = typeMeta;
    this.rule = rule;
  }

  private final TypeMeta typeMeta;
  private final GlobalClassRule rule;

  @Override
  public String getCanonicalName() {
    return typeMeta.getCanonicalName();
  }

  @Override
  public String getAltCanonicalName() {
    return typeMeta.getAltCanonicalName();
  }

  public TypeMeta getTypeMeta() {
    return typeMeta;
  }

  @Override
  public SourceInfo getSourceLocation() {
    return typeMeta.getSourceLocation();
  }

  @Override
  public Type getType() {
    // The value held by a singleton has the wrapped type itself as its type.
    return Type.get(typeMeta);
  }

  @Override
  public TypeMeta getEnclosingType() {
    // Always null, so the singleton is treated as top level whatever the wrapped type's own
    // nesting.
    return null;
  }

  @Override
  public String getSimpleName() {
    return typeMeta.getSimpleName();
  }

  @Override
  public String getAltSimpleName() {
    return typeMeta.getAltSimpleName();
  }

  @Override
  public Namespace getNamespace() {
    // Uses the language's default namespace rather than any namespace of the wrapped type.
    return Namespace.getDefaultNamespace(typeMeta.getSourceLanguage());
  }

  @Override
  public void setModifiers(IRModifiers... modifiers) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearModifiers(IRModifiers... modifiers) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean checkModifiers(IRModifiers... modifiers) {
    return typeMeta.checkModifiers(modifiers);
  }

  @Override
  public IRModifierSet getModifiers() {
    return typeMeta.getModifiers();
  }

  @Override
  public SymbolKind getSymbolKind() {
    return SymbolKind.VARIABLE;
  }

  @Override
  public Language getSourceLanguage() {
    return typeMeta.getSourceLanguage();
  }

  public GlobalClassRule getRule() {
    return rule;
  }

  @Override
  public String toString() {
    // For a type whose canonical name is "a.B" this yields "{a.B.singleton}".
    return new StringBuilder()
        .append("{")
        .append(typeMeta.getCanonicalName())
        .append(".singleton}")
        .toString();
  }
}
