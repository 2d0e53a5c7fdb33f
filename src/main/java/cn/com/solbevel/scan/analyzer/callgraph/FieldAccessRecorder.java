/*
 * Gathers which functions read and which functions write each field, type and storage item, in six
 * concurrent multimaps. Callers record these through the addAccessor and addAssigner overloads,
 * then call complete. complete moves the records onto StorageMeta objects as accessors and
 * modifiers and applies global field and global class rules along the way. It returns every
 * storage it touched. Only the type maps are cleared afterward, so field and variable records stay
 * and are moved again if complete runs a second time.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.java.rules.GlobalClassRule;
import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NonStaticFieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.util.collections.GMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility class to record field, type and variable accesses and assignments.
 * <ul>
 * <li> {@link #complete()} attaches the recorded accessors and modifiers to StorageMeta items.
 * <li> Same thing for FieldMetas and TypeMetas.
 * </ul>
 */
public class FieldAccessRecorder   {

  public FieldAccessRecorder(BackEnd backEnd) {
    this.backEnd = backEnd;
  }

  /**
   * Returns the live map itself, so a caller sees records added later and its own changes affect
   * complete.
   */
  public GMultiMap.Concurrent<FieldMeta, FunMeta> getFieldAccessors() {
    return fieldAccessors;
  }

  public GMultiMap.Concurrent<FieldMeta, FunMeta> getFieldAssigners() {
    return fieldAssigners;
  }

  public void addAccessor(FieldMeta field, FunMeta function) {
    fieldAccessors.putIntoCollection(field, function);
  }

  public void addAssigner(FieldMeta field, FunMeta function) {
    fieldAssigners.putIntoCollection(field, function);
  }

  /**
   * The overload is chosen by the static type of the first argument, so a FieldMeta, a TypeMeta
   * and a StorageMeta each go to their own pair of maps.
   */
  public void addAccessor(TypeMeta type, FunMeta function) {
    typeAccessors.putIntoCollection(type, function);
  }

  public void addAssigner(TypeMeta type, FunMeta function) {
    typeAssigners.putIntoCollection(type, function);
  }

  public void addAccessor(StorageMeta sm, FunMeta function) {
    varAccessAccessors.putIntoCollection(sm, function);
  }

  public void addAssigner(StorageMeta sm, FunMeta function) {
    varAccessAssigners.putIntoCollection(sm, function);
  }

  /**
   * Works in three passes: fields, then forced-global types, then directly recorded storage items.
   * Each pass joins the keys of its accessor and assigner maps.
   */
  public Set<StorageMeta> complete() {
    Set<StorageMeta> newStorages = new HashSet<StorageMeta>();

    try {

      // field accessors.
      Set<FieldMeta> allFields = new HashSet<FieldMeta>(fieldAccessors.keySet());
      // The union of keys means a field that is only read, or only written, is still handled.
      allFields.addAll(fieldAssigners.keySet());

      for (FieldMeta field : allFields) {
        // A matching global field rule is applied to the field before its storage is read.
        GlobalFieldRule rule = isForcedGlobalField(field);
        if (rule != null) {
          field.forceGlobal(rule);
        }
        StorageMeta sm = field.getStorageMeta();

        // A field without storage is dropped entirely when its language is dynamically typed,
        // taking its records with it. Otherwise a NonStaticFieldMeta is built for it.
        if (sm == null) {
          if (field.getSourceLanguage().isDynamicallyTyped()) {
            continue;
          }
          sm = new NonStaticFieldMeta(field);
        }

        Collection<FunMeta> accessors = fieldAccessors.getCollection(field);
        Collection<FunMeta> assigners = fieldAssigners.getCollection(field);
        // The collection can be null when the field is a key in only one of the two maps.
        if (accessors != null) {
          for (FunMeta accessor : accessors) {
            sm.addAccessor(accessor);
          }
        }
        if (assigners != null) {
          for (FunMeta assigner : assigners) {
            sm.addModifier(assigner);
          }
        }
        newStorages.add(sm);
      }

      // class accessors; types matching a global class rule are forced global here.
      Set<TypeMeta> allTypes = new HashSet<TypeMeta>(typeAccessors.keySet());
      allTypes.addAll(typeAssigners.keySet());
      for (TypeMeta type : allTypes) {
        // Types that match no global class rule get nothing here, and their records are lost when
        // the finally block clears the type maps.
        GlobalClassRule rule = isForcedGlobalClass(type);
        if (rule != null) {
          type.forceGlobal(rule);
          StorageMeta sm = type.getSingletonStorage();
          Collection<FunMeta> accessors = typeAccessors.getCollection(type);
          Collection<FunMeta> assigners = typeAssigners.getCollection(type);
          if (accessors != null) {
            for (FunMeta accessor : accessors) {
              sm.addAccessor(accessor);
            }
          }
          if (assigners != null) {
            for (FunMeta assigner : assigners) {
              sm.addModifier(assigner);
            }
          }
          newStorages.add(sm);
        }
      }

      // variable accesses
      Set<StorageMeta> allStorageMetas = new HashSet<StorageMeta>(varAccessAccessors.keySet());
      allStorageMetas.addAll(varAccessAssigners.keySet());
      for (StorageMeta sm : allStorageMetas) {
        Collection<FunMeta> accessors = varAccessAccessors.getCollection(sm);
        Collection<FunMeta> assigners = varAccessAssigners.getCollection(sm);
        if (accessors != null) {
          for (FunMeta accessor : accessors) {
            sm.addAccessor(accessor);
          }
        }
        if (assigners != null) {
          for (FunMeta assigner : assigners) {
            sm.addModifier(assigner);
          }
        }
        newStorages.add(sm);
      }

      return newStorages;

    } finally {
      // Runs even when a pass throws, so type records never carry over to a later call.
      this.typeAccessors.clear();
      this.typeAssigners.clear();
    }
  }

  /**
   * Returns true only when the field has exactly one recorded assigner, that assigner is a
   * constructor or initializer, and the field is not tool-generated. For example, a field set only
   * in a constructor gives true, while one set in a constructor and in a setter has two assigners
   * and gives false. Because fieldAssigners keeps duplicates, the same constructor recorded twice
   * also gives false.
   */
  private boolean attemptResolution(FieldMeta field) {
    Collection<FunMeta> assigners = fieldAssigners.getCollection(field);
    boolean singleAssignment = assigners != null && assigners.size() == 1;
    if (!singleAssignment) { return false; }

    FunMeta assigner = assigners.iterator().next();
    boolean initialized = assigner.isConstructor() || assigner.isInitializer();
    if (initialized && !field.isToolGenerated()) {
      return true;
    }
    return false;
  }

  /**
   * Checks whether tm matches any global class rules.
   * @return rule if we want to force tm to be global, or null
   */
  private static GlobalClassRule isForcedGlobalClass(TypeMeta tm) {
    RuleSet ruleSet = Rules.getRuleSet();
    List<GlobalClassRule> rules = ruleSet.getAllGlobalClassRules();
    for (GlobalClassRule r : rules) {
      Pair<GlobalClassRule, TypeMeta> matchesPair = GlobalClassRule.matches(r, tm);
      if (matchesPair != null) {
        return matchesPair.getLeft();
      }
    }
    return null;
  }

  private static GlobalFieldRule isForcedGlobalField(FieldMeta fm) {
    // Fields of unknown types and static fields are never forced global.
    if (fm.getEnclosingType() instanceof UnknownTypeMeta) { return null; }

    if (fm.isStatic()) { return null; }

    // if the class is forced global, this field is irrelevant.
    Type type = fm.getType();
    if (type != null && type.getTypeMeta() != null && isForcedGlobalClass(type.getTypeMeta()) != null) {
      return null;
    }

    RuleSet ruleSet = Rules.getRuleSet();
    List<GlobalFieldRule> rules = ruleSet.getAllGlobalFieldRules();
    for (GlobalFieldRule r : rules) {
      if (r.matches(fm)) {
        return r;
      }
    }
    return null;
  }

  private final BackEnd backEnd;

  private static final boolean ENABLE_INFERRED_CONSTANTS = true;

  private final GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAccessors   = new GMultiMap.Concurrent<FieldMeta, FunMeta>(HashSet.class);
  /**
   * Assigners are kept in a list, unlike the set-backed maps, so repeated writes by one function
   * are counted; attemptResolution relies on that count.
   */
  private final GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAssigners   = new GMultiMap.Concurrent<FieldMeta, FunMeta>(ArrayList.class);
  private final GMultiMap.Concurrent<TypeMeta, FunMeta>  typeAccessors    = new GMultiMap.Concurrent<TypeMeta, FunMeta>(HashSet.class);
  private final GMultiMap.Concurrent<TypeMeta, FunMeta>  typeAssigners    = new GMultiMap.Concurrent<TypeMeta, FunMeta>(HashSet.class);
  private final GMultiMap.Concurrent<StorageMeta, FunMeta>  varAccessAccessors    = new GMultiMap.Concurrent<StorageMeta, FunMeta>(HashSet.class);
  private final GMultiMap.Concurrent<StorageMeta, FunMeta>  varAccessAssigners    = new GMultiMap.Concurrent<StorageMeta, FunMeta>(HashSet.class);
}
