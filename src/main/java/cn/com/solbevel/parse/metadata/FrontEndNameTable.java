/*
 * Holds the per-language symbol tables built from parsed compilation units: types by unique name,
 * top-level functions by unique name, non-static globals held weakly by name, and, for COBOL only,
 * fields grouped by simple name. load walks a compilation unit's children twice, first registering
 * and loading class types and then globals and functions, so all types of the unit are in place
 * before its functions become FunMeta. Lookups by name return a sentinel, null or a synthesized
 * type depending on the method, and clear empties all four maps at once.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.translator.java.TypeSystem;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STCompilationUnit;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.collections.TightSet;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class FrontEndNameTable {
  private Language language;

  private static final TypeMeta[] EMPTY_TYPE_ARRAY = new TypeMeta[0];

  /**
   * Weak references let declaration nodes be collected; resolveGlobal then sees a null referent.
   */
  private Map<String, Reference<STVarDecl>> globals           = new LinkedHashMap<String, Reference<STVarDecl>>();

  private Map<String, Set<FieldMeta>> fieldsByName     = new LinkedHashMap<String, Set<FieldMeta>>();

  private Map<String, TypeMeta>      types                   = new LinkedHashMap<String, TypeMeta>();

  private Map<String, FunMeta> functions = new LinkedHashMap<String, FunMeta>();
  
  public FrontEndNameTable(Language language) {
    super();
    this.language = language;
  }

  public TypeMeta getType(String name) {
    return getType(name, false);
  }
  
  /**
   * The name must match a key produced by getUniqueName. A miss returns the UNKNOWN_TYPE sentinel
   * rather than null unless declare is true, in which case a public type in the language's default
   * namespace is built from the name and stored through addType, so later calls return that same
   * instance.
   */
  public TypeMeta getType(String name, boolean declare) {
    TypeMeta result = types.get(name);
    if (result == null) {
      if (!declare) {
        return UnknownTypeMeta.UNKNOWN_TYPE;
      }
      // synthesize
      result = new TypeMeta(this, name, Namespace.getDefaultNamespace(language), name, name, new IRModifierSet(IRModifiers.PUBLIC));
      addType(result);
      
    }
    return result;
  }
  
  public boolean typeExists(String name) {
    return types.containsKey(name);
  }

  public Collection<TypeMeta> getAllClasses() {
    return types.values();
  }

  public Collection<TypeMeta> getAllTypes() {
    return types.values();
  }
  
  /**
   * Keyed by unique name; a second type with the same unique name replaces the first.
   */
  public void addType(TypeMeta type) {
    TypeMeta old;
    if ((old = types.put(type.getUniqueName(), type)) != null) {
      if (old.getDeclNode()!=type.getDeclNode()) {
      }
    }
  }

  public void removeType(TypeMeta type) {    
    types.remove(type.getUniqueName());
  }

  public FunMeta getFunction(String name) {
    return functions.get(name);
  }

  public synchronized Collection<FunMeta> getAllFunctions() {
    return functions.values();
  }

  /**
   * Entries without a unique name are dropped, since the map is keyed on it, and a later function
   * with the same unique name replaces the earlier one.
   */
  public void addFunction(FunMeta fun) {
    if (fun.getEnclosingType() != null) {
      // Only functions without an enclosing type are kept here
      return;
    }

    if (fun.getUniqueName() == null) {
      return;
    }
    
    FunMeta old;
    if ((old = functions.put(fun.getUniqueName(), fun)) != null) {
      if (old.getSourceInfo()!=fun.getSourceInfo()) {
      }
    }
  }
  
  public synchronized void removeFunction(FunMeta fun) {
    functions.remove(fun.getUniqueName());
  }

  /**
   * Only COBOL tables index fields; for other languages this does nothing and getFieldsByName
   * returns null. Each simple name maps to a set, so two fields named "X" in different types both
   * end up under "X".
   */
  public void registerField(FieldMeta meta, STFieldDecl decl) {
    if (language!=Language.COBOL) {
      return;
    }
    Set<FieldMeta> ts = fieldsByName.get(meta.getSimpleName());
    if (ts==null) {
      fieldsByName.put(meta.getSimpleName(), ts = new TightSet<FieldMeta>());
    }
    ts.add(meta);
  }
  
  private LinkedHashMap<String, TypeSystem.TypeParameter> createTypeArguments(
      STClassDecl astClass) {
    return new LinkedHashMap<String, TypeSystem.TypeParameter>();
  }

  public void load(STCompilationUnit nst,
      boolean loadTypeInfo) {
    // Types whose member metadata is loaded in the second phase, in source order.
    LinkedList<TypeMeta> load = new LinkedList<TypeMeta>();
    // Replaced ActionScript types whose members are merged into their replacements in the third
    // phase.
    LinkedList<TypeMeta> mergelist = new LinkedList<TypeMeta>();
    
    {
      Iterator<STNode> children = nst.getChildren();
      while (children.hasNext()) {
        STNode node = children.next();
        if (node instanceof STClassDecl) {
          final STClassDecl decl = (STClassDecl) node;
          final Map<String, TypeSystem.TypeParameter> typeArguments = createTypeArguments(decl);
          TypeMeta tm = new TypeMeta(this, decl) {
            @Override
            public Map<String, TypeSystem.TypeParameter> getTypeArguments() {
              return typeArguments;
            }

          };
          // A redeclared class replaces the earlier TypeMeta under the same unique name; the old
          // one is kept only when it will be merged.
          TypeMeta existingTm = typeExists(tm.getUniqueName()) ? getType(tm.getUniqueName())
              : null;
          if (existingTm!=null) {
            this.removeType(existingTm);
            if (loadTypeInfo && language==Language.ACTIONSCRIPT) {
              mergelist.add(existingTm);
            }
          }
          this.addType(tm);
          if (loadTypeInfo) {
            load.add(tm);
          }
        }
      }
    }
    
    {
      for (TypeMeta tm : load) {
        tm.load();
      }    
    }
    
    {
      // Runs after the load phase so the new type's own members are present; old functions are
      // copied only when no local function of that simple name exists, and old fields only when
      // getLocalFieldNoLoad finds none, so new declarations win over old ones.
      for (TypeMeta tm : mergelist) {
        TypeMeta currentTm = types.get(tm.getUniqueName());
        Collection<FunMeta> newFMs = tm.getLocalFunctions();
        for (FunMeta newFM : newFMs) {
          String funName = newFM.getSimpleName();
          FunMeta[] possibles = currentTm.getLocalFunctions(funName);
          if (possibles!=null && possibles.length!=0) {
            continue;
          }
          currentTm.addFun(newFM);
        }
        Collection<FieldMeta> newFieldMs = tm.getLocalFields();
        for (FieldMeta newFM : newFieldMs) {
          String fieldName = newFM.getSimpleName();
          FieldMeta possible = currentTm.getLocalFieldNoLoad(fieldName);
          if (possible==null) {
            currentTm.addField(newFM);
          }
        }
      }
      
    }
    
    {
      // A second pass over the same children, after all types are registered and loaded. Globals
      // with the same name overwrite earlier entries; functions already registered under their
      // unique name are skipped, and addFunction drops those with an enclosing type.
      Iterator<STNode> children = nst.getChildren();
      while (children.hasNext()) {
        STNode node = children.next();
        if (node instanceof STVarDecl && !((STVarDecl) node).checkModifiers(IRModifiers.STATIC)) {
          // Don't deal with anything static
          this.globals.put(((STVarDecl) node).getName(), new WeakReference<STVarDecl>((STVarDecl) node));
        }
        else if (node instanceof STFunDecl) {
          STFunDecl fun = (STFunDecl) node;
          FunMeta existing = functions.get(fun.getUniqueName());
          if (existing != null) {
            // Already have it
            continue;
          }
          FunMeta fm = Tools.createFunMeta(this, fun);
          addFunction(fm);
        }
      }
    }
  }

  public FunMeta addFun(STFunDecl fd) {
    FunMeta fm = Tools.createFunMeta(this, fd);
    addFunction(fm);
    return fm;
  }

  /**
   * Exact key first; if the key exists its referent is returned even when it has been collected.
   * Otherwise the first global in insertion order whose namespace-local name equals name is
   * returned, else null.
   */
  public STVarDecl resolveGlobal(String name) {
    Reference<STVarDecl> vd = globals.get(name);
    if (vd != null) {
      return vd.get();
    }

    // Fall back to matching the namespace-local name
    for (Reference<STVarDecl> tmpVd: this.globals.values()) {
      if (tmpVd!=null && tmpVd.get()!=null) {
        String name2 = tmpVd.get().getNamespaceLocalName();
        if (name2 != null && name2.equals(name)) {
          return tmpVd.get();
        }
      }
    }

    return null;
  }
  
  public Set<FieldMeta> getFieldsByName(String name) {
    return fieldsByName.get(name);
  }

  public STClassDecl getDecl(TypeMeta tm) {
    return tm.getDeclNode();
  }

  public STFieldDecl getDecl(FieldMeta fm) {
    return fm.getDeclNode();
  }

  public STFunDecl getDecl(FunMeta fm) {
    return fm.getDeclNode();
  }

  public Language getLanguage() {
    return language;
  }

  public void clear() {
    types.clear();
    functions.clear();
    globals.clear();
    fieldsByName.clear();
  }
}
