/*
 * Supplies one process-wide type named "[UnknownType]" in the C default namespace that answers
 * every query with nothing. Supertype, subtype, function and field collections are empty; field
 * lookups return the shared UnknownFieldMeta.UNKNOWN_FIELD; a local function lookup builds a new
 * UnknownFunMeta; adds, removals and loads from IR declarations have no effect, and there is no
 * declaration. The shared instance lives in a static field that setUnknownType or readState can
 * replace and that writeState saves. UnknownFieldMeta.UNKNOWN_FIELD captures whichever instance is
 * current when that class initializes, and later replacement does not change it.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Placeholder TypeMeta for functions and fields whose TypeMeta cannot be found. */
public class UnknownTypeMeta extends TypeMeta {
  private UnknownTypeMeta() {
    super(
        "[UnknownType]",
        Namespace.getDefaultNamespace(Language.C),
        "[UnknownType]",
        "[UnknownType]",
        IRModifierSet.EMPTY,
        Language.C);
  }

  @Override
  @NotNull
  public FSet<TypeMeta> getSubs() {
    return FHashSet.emptySet();
  }

  @Override
  @NotNull
  public FSet<TypeMeta> getAllSubs() {
    return FHashSet.emptySet();
  }

  @Override
  @NotNull
  public FSet<TypeMeta> getSupers() {
    return FHashSet.emptySet();
  }

  @Override
  @NotNull
  public FSet<TypeMeta> getAllSupers() {
    return FHashSet.emptySet();
  }

  /**
   * Registering a subtype is dropped, so getSubs and getAllSubs stay empty.
   */
  @Override
  public void addSub(TypeMeta sub) {
    /* Ignore */
  }

  @Override
  @NotNull
  public FieldMeta getField(String name) {
    return UnknownFieldMeta.UNKNOWN_FIELD;
  }

  @Override
  @NotNull
  public FieldMeta getField(String name, boolean topLevel) {
    return UnknownFieldMeta.UNKNOWN_FIELD;
  }

  @Override
  @NotNull
  public FSet<FunMeta> getFunctions(String name) {
    return FHashSet.emptySet();
  }

  @Override
  @NotNull
  public FList<FunMeta> getLocalFunctions(String name) {
    return FTreeList.emptyList();
  }

  @Override
  @NotNull
  public Collection<FieldMeta> getLocalFields() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public FList<FunMeta> getLocalFunctions() {
    return FTreeList.emptyList();
  }

  @Override
  @NotNull
  public FieldMeta getLocalFieldNoLoad(String name) {
    return UnknownFieldMeta.UNKNOWN_FIELD;
  }

  @Override
  @NotNull
  public FunMeta getLocalFunction(String name, Type[] argTypes, boolean isVarArg) {
    // A fresh object is created on every call, named after the query and always in C, whatever the
    // argument types or vararg flag.
    return new UnknownFunMeta(name, Language.C);
  }

  /**
   * Nothing is read from the IR declaration, which is consistent with getDecl returning null.
   */
  @Override
  protected void loadSupersFromNst(@Nullable IRClassDecl __ignored) {
    /* Ignore */
  }

  @Override
  protected void loadMembersFromNst(@Nullable IRClassDecl __ignored) {
    /* Ignore */
  }

  @Override
  @NotNull
  public FMap<String, FieldMeta> getFieldMap() {
    return FHashMap.emptyMap();
  }

  @Override
  @NotNull
  public FMap<String, FList<FunMeta>> getFunctions() {
    return FHashMap.emptyMap();
  }

  @Override
  public void removeFun(FunMeta fm) {}

  @Override
  public void addFun(FunMeta fm) {
    /* Ignore */
  }

  @Override
  public void addField(FieldMeta fm) {
    /* Ignore */
  }

  @Override
  @Nullable
  public IRClassDecl getDecl() {
    return null;
  }

  // ----------------------------------------------------------------
  // Serialization
  // ----------------------------------------------------------------

  public static void writeState(ObjectOutputStream oos) throws IOException {
    oos.writeObject(unknownType);
  }

  public static void readState(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    unknownType = (UnknownTypeMeta) ois.readObject();
  }

  public static UnknownTypeMeta getUnknownType() {
    return unknownType;
  }

  public static void setUnknownType(UnknownTypeMeta unknownType) {
    UnknownTypeMeta.unknownType = unknownType;
  }

  /**
   * Created eagerly when the class loads, so getUnknownType returns a non-null instance unless
   * setUnknownType or readState supplies null.
   */
  private static UnknownTypeMeta unknownType = new UnknownTypeMeta();
}
