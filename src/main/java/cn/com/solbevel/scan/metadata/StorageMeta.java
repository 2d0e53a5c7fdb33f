package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;

import java.util.Collection;
import java.util.Set;

/**
 * Contract for anything that holds a value. It tracks known constant values, possible function
 * pointers, and the functions that read or write it.
 */
public interface StorageMeta extends Symbol, NameTableData, Annotatable {
  /**
   * If this variable has been set by a constant value that we can determine (such as a literal
   * expression), this method returns that constant. Otherwise, this methods returns null.
   */
  ConstantValue getConstantValue();

  /**
   * @return The set of all possible values of this field
   */
  Set<ConstantValue> getConstantValues();

  /**
   * getConstantValue returns a single constant or null; the set form covers several candidates.
   */
  void addConstantValue(ConstantValue value);

  void addFunPtr(FunMeta fp);

  Set<FunMeta> getPossibleFunPtrs();

  Collection<FunMeta> getAccessorFunctions();

  Collection<FunMeta> getModifierFunctions();

  boolean addAccessor(FunMeta meta);

  void addModifier(FunMeta f);

  @Override
  Language getSourceLanguage();

  /** Does this meta have its address taken in the code somewhere. */
  boolean getHadAddressTaken();

  /** Set whether this field has its address taken. */
  void setHadAddressTaken(boolean v);
}
