/*
 * Keeps per-language duck-type tables and a static index from attribute names to the duck types
 * that have them, so attribute names seen in code can be turned into candidate types.
 * loadActualTypes indexes a language's concrete types from the back end's name table at most once.
 * resolveInheritance follows child-to-parent links, sets supertypes and copies ancestor attributes
 * down, and findMatches answers queries from the index. Every map except typeMap is static and
 * shared by all tables.
 */
package cn.com.solbevel.scan.analyzer.typeinference;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class QuasiTypeTable implements Serializable
{
  /**
   * One table per language, created lazily by loadTypesForLanguage.
   */
  private static HashMap<Language,QuasiTypeTable> tableMap = new HashMap<>();
  /**
   * Per language, maps a child type name to its single parent name.
   */
  private static HashMap<Language,HashMap<String,String>> inheritanceMap = new HashMap<>();
  /**
   * Per language, maps an attribute name to the duck types indexed under it.
   */
  private static HashMap<Language,HashMap<String,FSet<DuckType>>> attributeIndexMap = new HashMap<>();

  private Map<String,DuckType> typeMap;
  private final Language language;

  private static HashSet<Language> typesLoadedLanguages = new HashSet<>();

  public QuasiTypeTable(Language lang)
  {
    super();
    typeMap = new HashMap<>();
    language = lang;
  }

  /**
   * Creates the language's index on first use, then stores the attribute's set with dt added.
   */
  private static void addAttributeMapping(Language lang, String name, DuckType dt)
  {
    HashMap<String,FSet<DuckType>> attrIdx = attributeIndexMap.get(lang);
    if (attrIdx == null) {
      attrIdx = new HashMap<>();
      attributeIndexMap.put(lang, attrIdx);
    }
    FSet<DuckType> types = attrIdx.get(name);
    if (types == null)
      types = FHashSet.emptySet();
    attrIdx.put(name, types.with(dt));
  }

  public static void resolveInheritance()
  {
    for (Language lang : inheritanceMap.keySet()) {
      QuasiTypeTable qt = tableMap.get(lang);
      if (qt == null)
        continue;
      Map<String,String> inheritance = inheritanceMap.get(lang);
      if (inheritance == null)
        continue;
      NameTable nameTable = BackEnd.getInstance().getNameTable();
      children:
      for (String child : inheritance.keySet()) {
        // Names met on this child's chain; meeting one twice means a cycle. With links A to B and
        // B to A, starting at A adds B, then A, and the next step meets B again, so A is skipped.
        Set<String> ancestors = new HashSet<>();
        TypeMeta concreteAnc = null;

        String currentChild = child;
        DuckType currentChildDt = qt.getType(currentChild);
        String parent;
        DuckType parDt;
        TypeMeta parTm;
        while ((parent = inheritance.get(currentChild)) != null) {
          if (ancestors.contains(parent)) {
            // Inheritance cycle: skip this child entirely
            MessageManager.warnInternal(20378, new Object[]{parent, child});
            // Supertypes already set on earlier links of the chain stay in place; only the
            // attribute copying below is skipped.
            continue children;
          }
          ancestors.add(parent);
          parDt = qt.getType(parent);
          if (parDt != null) {
            parTm = parDt.getTypeMeta();
          } else {
            // A parent missing from the quasi table is looked up as a concrete type by canonical
            // name, and the first match is used.
            FList<TypeMeta> types =
              nameTable.getTypesByCanonicalName(parent, lang);
            if (types.isEmpty()) {
              // Unknown parent type: skip this child entirely
              MessageManager.warnInternal(20379, new Object[]{child, parent});
              continue children;
            }
            parTm = concreteAnc = types.get(0);
          }
          if (currentChildDt != null) {
            // Replaces the current link's supertypes with a set holding only this parent.
            currentChildDt.getTypeMeta().setSupers(new FHashSet<TypeMeta>(parTm));
          }
          // A concrete ancestor ends the walk; its own supers are picked up later in
          // addTypeMetaAttributesToDuckType.
          if (concreteAnc != null)
            break;
          currentChild = parent;
          currentChildDt = parDt;
        }

        DuckType childType = qt.getType(child);
        for (String anc : ancestors) {
          DuckType ancType = qt.getType(anc);
          if (ancType == null)
            continue;
          // The difference is taken before the merge below, so the child is indexed under exactly
          // the attributes it gains from this ancestor. After the merge it would be empty.
          for (String attr : ancType.getAttributes().difference(childType.getAttributes())) {
            addAttributeMapping(lang, attr, childType);
          }
          childType.addSupertypeAttributes(ancType);
        }

        // Adds the members of the concrete ancestor and its supers to the child and to the index.
        if (concreteAnc != null)
          addTypeMetaAttributesToDuckType(childType, concreteAnc);
      }
    }
  }

  private static void loadTypesForLanguage(Language l)
  {
    NameTable nameTable = BackEnd.getInstance().getNameTable();
    Map<String,TypeMeta> types = nameTable.getTypesForLanguage(l);
    QuasiTypeTable tab = tableMap.get(l);
    // The table is created here if absent, but concrete types are only indexed by attribute, never
    // stored in its typeMap.
    if (tab == null) {
      tab = new QuasiTypeTable(l);
      tableMap.put(l, tab);
    }

    for (TypeMeta tm : types.values()) {
      // For Python, skips types whose unique name ends in ~module, except the one named exactly
      // ~module.
      if (l.isPython() && 
          !tm.getUniqueName().equals("~module") && 
          tm.getUniqueName().endsWith("~module"))
      {
        continue;
      }

      DuckType.ConcreteDuckType dt = new DuckType.ConcreteDuckType(tm);
      addTypeMetaAttributesToDuckType(dt, tm);
    }
  }

  private static void addTypeMetaAttributesToDuckType(DuckType dt, TypeMeta tm)
  {
    // The type's own source language chooses both the index and the kill list.
    Language lang = tm.getSourceLanguage();
    FSet<String> killList = getKillListForLanguage(lang);
    for (TypeMeta stm : tm.getAllSupers()) {
      Map<String,FList<FunMeta>> allMethods = stm.getFunctions();
      // Every method name counts as an attribute; the kill list filters field names only.
      for (String funName : allMethods.keySet()) {
        dt.addAttribute(funName);
        addAttributeMapping(lang, funName, dt);
      }

      Collection<FieldMeta> allFields = stm.getFields();
      for (FieldMeta fm : allFields) {
        String name = fm.getSimpleName();
        if (killList.contains(name))
          continue;
        dt.addAttribute(name);
        addAttributeMapping(lang, name, dt);
      }
    }
  }

  public static void loadActualTypes(Language lang)
  {
    // HashSet.add returns false for a language seen before, so each language is loaded at most
    // once while the static state lives.
    if (typesLoadedLanguages.add(lang))
      loadTypesForLanguage(lang);
  }

  public static QuasiTypeTable getTable(Language l)
  {
    // Null until the language has been loaded.
    return tableMap.get(l);
  }

  public void addType(String name, DuckType type)
  {
    typeMap.put(name, type);
  }

  public DuckType getType(String name)
  {
    return typeMap.get(name);
  }

  public static FSet<DuckType> findMatches(Language lang, Set<String> attributes)
  {
    // Picks a small set of duck types greedily. Attributes with no index entry are ignored, and an
    // empty query or an unindexed language yields an empty set.
    ArrayList<Pair<String,FSet<DuckType>>> typeSets = new ArrayList<>();
    HashMap<String,FSet<DuckType>> attrIdx = attributeIndexMap.get(lang);
    if (attrIdx == null)
      return FHashSet.emptySet();

    for (String attr : attributes) {
      FSet<DuckType> types = attrIdx.get(attr);
      if (types != null) {
        typeSets.add(Pair.of(attr, types));
      }
    }

    // Rarest attribute first, with ties broken by name, so the order does not depend on how the
    // query set iterates.
    Collections.sort(typeSets, new Comparator<Pair<String,FSet<DuckType>>>() {
      @Override
      public int compare(Pair<String,FSet<DuckType>> a, Pair<String,FSet<DuckType>> b)
      {
        int sizeDiff = a.getRight().size() - b.getRight().size();
        if (sizeDiff != 0)
          return sizeDiff;
        return a.getLeft().compareTo(b.getLeft());
      }
    });

    FHashSet<DuckType> result = FHashSet.emptySet();
    // An attribute already held by a chosen type adds nothing; otherwise all its types join the
    // result. If read is indexed under three types and close under one type F that also has read,
    // close comes first and gives {F}, and read is then skipped.
    for (Pair<String,FSet<DuckType>> pr : typeSets) {
      boolean attrFound = false;
      for (DuckType type : result) {
        if (type.getAttributes().contains(pr.getLeft())) {
          attrFound = true;
          break;
        }
      }
      if (attrFound)
        continue;
      result = result.union(pr.getRight());
    }

    return result;
  }

  /**
   * Field names never indexed as attributes for JavaScript; rubyKillList plays the same role for
   * Ruby.
   */
  private static FSet<String> javascriptKillList = new FHashSet<>(new String[] {
    "~parent", "prototype", "~method", "~environment", "~scope", "arguments", "length", "__proto__"
  });

  private static FSet<String> rubyKillList = new FHashSet<>(new String[] {
    "functions", "__callee__", "cmd", "abort", "at_exit", "autoload", 
    "binding", "block_given?", "callcc", "caller", "catch", "chomp", 
    "chop", "eval", "exec", "exit", "exit!", "fail", "fork", "format", 
    "gets", "global_variables", "gsub", "iterator?", "lambda", "load", 
    "local_variables", "loop", "open", "p", "print", "printf", "proc", 
    "putc", "puts", "raise", "rand", "readline", "readlines", "require", 
    "require_relative", "select", "set_trace_func", "sleep", "spawn", 
    "sprintf", "srand", "sub", "syscall", "system", "test", "throw", 
    "trace_var", "trap", "untrace_var", "warn", "__send__", "send", 
    "public_send", "method", "to_s"
  });

  public static FSet<String> getKillListForLanguage(Language l)
  {
    switch (l) {
      case JAVASCRIPT:
        return javascriptKillList;
      case RUBY:
        return rubyKillList;
      // Other languages filter no field names.
      default:
        return FHashSet.emptySet();
    }
  }
}
