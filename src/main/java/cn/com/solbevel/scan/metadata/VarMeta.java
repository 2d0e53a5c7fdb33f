/*
 * Captures a variable declaration as a symbol whose fields are copied once from an IRVarDecl at
 * construction: location, type as written, enclosing type, language, namespace, modifiers and a
 * normalized simple name. It records that the variable is a parameter exactly when the
 * declaration's parent is a function declaration. It also keeps an IRRef to the declaration, which
 * getDecl follows and which alone decides equals, hashCode and compareTo. Modifiers can be checked
 * and read but not changed; both setters throw UnsupportedOperationException.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

/** Variable metadata. This is immutable. */
public class VarMeta implements Symbol, Modifiable, BackEndSerializable {

  public VarMeta(IRVarDecl decl) {
    sourceLocation = decl.getSourceLocation();
    type = decl.getTypeAsWritten();
    enclosingType = decl.getEnclosingType();
    language = decl.getLanguage();
    namespace = decl.getNamespace();
    String sname = decl.getSimpleName();
    // Both "this~" and "__this" are reported as "this", so later name comparisons see one
    // spelling.
    if ("this~".equals(sname) || "__this".equals(sname)) {
      simpleName = "this";
    } else {
      simpleName = sname;
    }
    modifierFlags = decl.getModifiers();
    // True only when the declaration's direct parent is an IRFunDecl.
    isParameter = decl.getParent() instanceof IRFunDecl;
    // The reference rather than the node is kept; getDecl resolves it on each call.
    ref = IRNode.getRef(decl);
  }

  @Override
  public SymbolKind getSymbolKind() {
    return SymbolKind.VARIABLE;
  }

  @Override
  public String getSimpleName() {
    return simpleName;
  }

  @Override
  public String getAltSimpleName() {
    return null;
  }

  @Override
  public String getTrueSimpleName() {
    return getSimpleName();
  }

  @Override
  public String getCanonicalName() {
    // A variable x in namespace "a" gives "a::x"; in the default namespace it gives just "x".
    return (namespace.isDefault() ? "" : namespace.getNamespaceName() + "::") + getSimpleName();
  }

  @Override
  public String getAltCanonicalName() {
    return null;
  }

  @Override
  public SourceInfo getSourceLocation() {
    return sourceLocation;
  }

  @Override
  public Language getSourceLanguage() {
    return language;
  }

  public IRVarDecl getDecl() {
    return ref.getNode();
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public TypeMeta getEnclosingType() {
    return enclosingType;
  }

  @Override
  public Namespace getNamespace() {
    return namespace;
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
    return modifierFlags.contains(modifiers);
  }

  @Override
  public IRModifierSet getModifiers() {
    return modifierFlags;
  }

  public boolean isParameter() {
    return isParameter;
  }

  private final SourceInfo sourceLocation;
  private final IRRef<IRVarDecl> ref;
  private final Type type;
  private final TypeMeta enclosingType;
  private final Language language;
  private final Namespace namespace;
  private final String simpleName;
  private final IRModifierSet modifierFlags;
  private final boolean isParameter;

  /**
   * Equality looks only at the declaration reference, so the copied fields play no part in it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VarMeta varMeta = (VarMeta) o;

    return ref.equals(varMeta.ref);
  }

  @Override
  public int hashCode() {
    return ref.hashCode();
  }

  /**
   * Class names are compared first, so the cast to VarMeta only happens for objects of this same
   * class; then the declaration references decide the order.
   */
  public int compareTo(@NotNull final Object o) {
    if (this == o) {
      return 0;
    }
    int cmp;
    if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(),
        1)) != 0) {
      return cmp;
    }
    if ((cmp = Util.compare(ref, ((VarMeta) o).ref, 1)) != 0) {
      return cmp;
    }
    return 0;
  }
}
