/*
 * Sets up type inference and provides helpers for it. initialize loads actual types into
 * QuasiTypeTable for each accepted language and then resolves inheritance once. The private
 * helpers walk SSI uses of a variable to collect the attribute names read through an access path,
 * and recognize generic placeholder types. The language set filled by the static block decides
 * which compilation units initialize processes. The initialized flag is set only after inheritance
 * resolution completes.
 */
package cn.com.solbevel.scan.analyzer.typeinference;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.DynamicTypeMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeInference {

  /**
   * Loads types for every non-null compilation unit whose language is in the accepted set. Logging
   * and the timer start at the first qualifying unit, so a call with no qualifying unit returns
   * early without touching QuasiTypeTable or setting initialized.
   */
  public static void initialize(Collection<IRCompilationUnit> cunits) {
    BackEnd.getInstance();
    boolean loaded = false;
    try {
      for (IRCompilationUnit cu : cunits) {
        if (cu == null) {
          continue;
        }
        final Language lang = cu.getLanguage();
        if (!typeInferenceLanguages.contains(lang)) {
          continue;
        }
        // This guard makes the start message and the timer push happen once, however many units
        // qualify.
        if (!loaded) {
          MessageManager.log("Type Inference: initialization started");
          Timer.push("TypeInference.Initialize");
           loaded = true;
        }
        QuasiTypeTable.loadActualTypes(lang);
      }
      if (!loaded) {
        return;
      }
      // Runs a single time, after the loop has loaded types for all qualifying units.
      QuasiTypeTable.resolveInheritance();
      initialized = true;
      MessageManager.log("Type Inference: initialization complete.");
    } finally {
      // Pops only if a push happened, which keeps the Timer stack balanced even when loading
      // throws.
      if (loaded) {
        Timer.pop();
      }
    }
  }


  // Collects attribute names accessed through ap along the uses of v; returns true if the depth limit cut the walk short.
  private static boolean walkUses(final NstSpliceSsi ssi, final Ssi.Var v, AccessPath ap, Set<String> attrsFound, final int depth) {
    boolean depthLimited = false;
    for (final Ssi.Use u : v.getUses()) {
      if (u instanceof NstSpliceSsi.Read) {
        final NstSpliceSsi.Read r = (NstSpliceSsi.Read)Util.cast(u);
        final AccessPath useAp = DefinitionResolver.convertSsiAccessPath(r.getPath(), null, r.access.getLanguage());
        checkForAttribute(ap, useAp, attrsFound);
        final AccessPath apLessUap = ap.lessPrefix(useAp);
        // A null remainder means the use does not extend ap, so the use is not followed. A
        // non-null remainder with no depth left is recorded as a cut-off.
        if (apLessUap == null || depth <= 0) {
          if (apLessUap == null) {
            continue;
          }
          depthLimited = true;
          continue;
        } else {
          final IRLocation useLoc = ((NstSpliceSsi.Read)u).access;
          final IRNode parent = useLoc.getParent();
          // Only reads that form the entire right-hand side of an assignment are followed, because
          // then the rest of ap can be carried onto the assigned variable.
          if (!(parent instanceof IRAssignmentStmt)) {
            continue;
          }
          if (((IRAssignmentStmt)parent).getRhs() != useLoc) {
            continue;
          }
          final IRLocation lhs =
            ((IRAssignmentStmt)useLoc.getParent()).getLhs();
          // Without an SSI assignment for the lhs there is no target variable to continue from.
          final NstSpliceSsi.Assign<IRExpression> assignment = Util.cast(ssi.assigns.get(lhs));
          if (assignment == null) {
            continue;
          }
          final AccessPath assignmentAp =
            DefinitionResolver.convertSsiAccessPath(assignment.getPath(), null, lhs.getLanguage());
          // The recursive call sits before || so it still runs when depthLimited is already true.
          // Each hop through a copy costs 5 depth units.
          depthLimited =
            walkUses(ssi,
                     assignment.getTarget(),
                     assignmentAp.compose(apLessUap),
                     attrsFound,
                     depth - 5)
            || depthLimited;
        }
      } else if (u instanceof NstSpliceSsi.Assign.Read) {
        final NstSpliceSsi.Assign.Read<IRExpression> assignRead = Util.cast(u);
        final NstSpliceSsi.Assign<IRExpression> assignment = assignRead.def;
        final AccessPath assignmentAp =
          DefinitionResolver.convertSsiAccessPath(assignment.getPath(),
                                                  null,
                                                  assignment.lhs.getLanguage());
        // Assign.Read uses are followed only when lessPrefix returns null. They keep ap unchanged
        // and spend one depth unit.
        if (ap.lessPrefix(assignmentAp) == null) {
          checkForAttribute(ap, assignmentAp, attrsFound);
          depthLimited = walkUses(ssi,
                                  assignment.getTarget(),
                                  ap,
                                  attrsFound,
                                  depth - 1)
            || depthLimited;
        }
      }
    }
    return depthLimited;
  }

  /**
   * Records the first selector after the dereference that follows ap in useAp: a field name, or a
   * map key that is a known string constant. An unknown key or a non-string constant adds nothing.
   * For instance, if useAp is ap followed by a dereference and then field name, name is added.
   */
  private static void checkForAttribute(final AccessPath ap, final AccessPath useAp, Set<String> attrsFound) {
    final AccessPath uapLessAp = useAp.lessPrefix(ap);
    // IDENTITY means useAp adds no selector beyond ap, so there is no attribute to record.
    if (uapLessAp == null || uapLessAp == AccessPath.IDENTITY) {
      return;
    }
    assert uapLessAp.getHead() == AccessPath.DEREFERENCE;
    final AccessPath.Selector sel = uapLessAp.chopHead().getHead();
    if (sel instanceof AccessPath.FieldAccess) {
      final AccessPath.FieldAccess fa = Util.cast(sel);
      attrsFound.add(fa.getFieldName());
    } else if (sel instanceof AccessPath.MapKey && (sel != AccessPath.UNKNOWN_MAP_KEY)) {
      final AccessPath.MapKey mk = Util.cast(sel);
      final ConstantValue cv = mk.getKey();
      if (cv instanceof StringConstant) {
        attrsFound.add(((StringConstant)cv).getValue());
      }
    }
  }

  /**
   * Climbs parents while they are locations and returns the topmost enclosing location. If the
   * parent of loc is not a location, loc itself is returned.
   */
  private static IRLocation getOutermostNSTLocation(IRLocation loc) {
    while (loc.getParent() instanceof IRLocation) {
      loc = Util.cast(loc.getParent());
    }
    return loc;
  }

  /**
   * A type counts as generic when it is the dynamic type, or, for JavaScript and Python, when it
   * has the language's generic placeholder name. A missing type meta or any other language gives
   * false.
   */
  static private boolean isGenericType(Type type) {
    final TypeMeta tm = type.getTypeMeta();
    if (tm == null) {
      return false;
    }
    final String name = tm.getSimpleName();
    if (tm instanceof DynamicTypeMeta
        && DynamicTypeMeta.getDynamicTypeName().equals(name)) {
      return true;
    }
    switch (tm.getSourceLanguage()) {
    case JAVASCRIPT:
      return "~JS_Generic".equals(name);
    case PYTHON:
      return "~PythonGenericType".equals(name);
    }
    return false;
  }

  /**
   * The languages initialize accepts. The static block below adds an entry only for JavaScript,
   * Python or Ruby, and logs and skips any other language.
   */
  static private Set<Language> typeInferenceLanguages = new HashSet<Language>();
  static {
    List<String> langs = new ArrayList<String>();
    for (String lang : langs) {
      lang = lang.trim();
      Language l = null;
      if (l == null) {
        continue;
      }
      if (!(l.isJavaScript() || l.isPython() || l.isRuby())) {
        MessageManager.log("Type inference is not currently supported for " + lang);
        continue;
      }
      typeInferenceLanguages.add(l);
    }
  }
  /**
   * Set once initialize has finished resolving inheritance.
   */
  static private boolean initialized = false;
  static private boolean debug = false;
}
