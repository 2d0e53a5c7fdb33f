/*
 * Represents a possible null-pointer defect as a pair of points on one analysis path. The static
 * create method reduces a list of nullness reasons and IR expressions to a leading and a trailing
 * point. The private constructor then turns each point into an Evidence record, picks one point as
 * the primary location and resolves its symbol and enclosing function. It also builds the
 * instance-ID text and a path-type label. That text is held only until generateInstanceID digests
 * and clears it, while equality, hashing and ordering are built from the rule and the two Evidence
 * records.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.analyzer.stateful.report.SecondaryLocation;
import cn.com.solbevel.scan.analyzer.stateful.report.path.PathSegment;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReferenceNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.VarMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class NullPtrIssue extends Vulnerability {

  /**
   * Supplies the reported severity and the rule ID used as a sort key, and takes part in equality
   * and hashing.
   */
  private final VulnerabilityRule rule;

  /**
   * One reported point of the issue: a label made of the reason and the rendered expression, its
   * source location, and an optional auxiliary location. Equality, hashing and ordering all use
   * these three fields, label first.
   */
  private static class Evidence implements BackEndSerializable, Comparable<Evidence> {
    public final String label;
    public final SourceLocation primarySI;
    public final SourceLocation secondarySI;

    Evidence(String reason, SourceLocation primary, SourceLocation secondary) {
      label = reason;
      primarySI = primary;
      secondarySI = secondary;
    }

    public void collectSourceLocations(Collection<SourceLocation> destination) {
      destination.add(primarySI);
      // The auxiliary location may be absent, so a null secondary location is never collected.
      if (secondarySI != null)
        destination.add(secondarySI);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      Evidence evidence = (Evidence) o;

      if (!label.equals(evidence.label))
        return false;
      if (!primarySI.equals(evidence.primarySI))
        return false;
      // secondarySI may be null on either side, and two nulls count as equal.
      if (secondarySI != null ? !secondarySI.equals(evidence.secondarySI) : evidence.secondarySI != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Seeds the builder with the label hash and multiplier 31, then folds in both locations,
      // including a null secondary one.
      HashCodeBuilder hcb = new HashCodeBuilder(label.hashCode(), 31);
      hcb.add(primarySI);
      hcb.add(secondarySI);
      return hcb.build();
    }  // hashCode


    /////////////////////////////////////////////////////////////////////////
    //  Implementation of the Comparable interface
    /////////////////////////////////////////////////////////////////////////
    @Override
    public int compareTo(@NotNull Evidence other) {
      // Return immediately if both are the same object.
      if (this == other)
        return 0;

      int cmp;

      // Fields are compared in the same order that equals checks them, and the first non-zero
      // result decides.
      cmp = Util.compare(label, other.label, 1);
      if (cmp != 0) {
        return cmp;
      }

      cmp = Util.compare(primarySI, other.primarySI, 1);
      if (cmp != 0) {
        return cmp;
      }

      cmp = Util.compare(secondarySI, other.secondarySI, 1);
      if (cmp != 0) {
        return cmp;
      }

      return 0;
    }
  }  // class Evidence

  /**
   * Evidence for the leading and the trailing point, kept in path order whichever of them is
   * primary.
   */
  private final Evidence evidence1;
  private final Evidence evidence2;
  /**
   * The only constructor sets this to true.
   */
  private final boolean feasible;
  /**
   * Secondary locations taken from the path; collectSourceLocations adds them after both evidence
   * records.
   */
  private final FList<SecondaryLocation> secondaryLocations;
  private final SourceLocation primary;
  private final Symbol primarySymbol;
  private final FunMeta contextFunction;
  /**
   * Label chosen by buildPathType from the class of the primary expression; it is never blank
   * after construction because a blank result falls back to a default.
   */
  private String pathType;
  public String getPathType() {
    return pathType;
  }

  /** The text that we will use to generate the IID for this defect. */
  private String iidInputText;


  /**
   * Creates an issue from a list of nullness locations.
   *
   * @param rule    The rule corresponding to this defect.
   * @param locations List of locations from the NullnessLattice.
   * @param path    The path whose secondary locations are attached to the issue.
   */
  public static NullPtrIssue create(
          VulnerabilityRule rule,
          List<Pair<Nullness.Reason,IRExpression>> locations,
          PathSegment path) {
    // Step 1. Locations typically starts with a COMPARE, DEREF, or ASSIGN, followed by more comparisons,
    //         and ending with a DEREF.
    //         Lets find the best leading / trailing set of locations

    Pair<Nullness.Reason,IRExpression> leadingLocation = null;
    Pair<Nullness.Reason,IRExpression> trailingLocation = null;
    boolean firstIsPrimary = false;

    // The first reason selects one of three shapes, and an empty list throws at get(0). A leading
    // DEREFERENCE becomes primary and pairs with the first later COMPARE, so [DEREF, DEREF,
    // COMPARE] pairs entries 0 and 2. A leading ASSIGN pairs with the DEREFERENCE that must end
    // the list. A leading COMPARE keeps the last COMPARE before the final DEREFERENCE, so
    // [COMPARE, COMPARE, DEREF] pairs entries 1 and 2.
    if (locations.get(0).getLeft() == Nullness.Reason.DEREFERENCE) {
      //It's a leading dereference, so look for a trailing compare
      leadingLocation = locations.get(0);
      firstIsPrimary = true;
      for (int i=1; i < locations.size(); i++) {
        Pair<Nullness.Reason,IRExpression> location = locations.get(i);
        assert (location.getLeft() == Nullness.Reason.COMPARE
                || location.getLeft() == Nullness.Reason.DEREFERENCE)
                : location.getLeft();
        if (location.getLeft() == Nullness.Reason.COMPARE) {
          trailingLocation = location;
          break;
        }
      }
      // These shape checks are assertions only; with assertions disabled, a missing partner leaves
      // the location null and create returns null below.
      assert trailingLocation != null
              : "No compare after leading deref in " + locations;
    } else if (locations.get(0).getLeft() == Nullness.Reason.ASSIGN) {
      // Start with an assignment then find an eventual dereference
      leadingLocation = locations.get(0);
      for (int i=1; i < locations.size(); i++) {
        Pair<Nullness.Reason,IRExpression> location = locations.get(i);
        assert (location.getLeft() == Nullness.Reason.COMPARE
                || location.getLeft() == Nullness.Reason.DEREFERENCE)
                : location.getLeft();

        if (location.getLeft() == Nullness.Reason.DEREFERENCE) {
          trailingLocation = location;
          assert i == locations.size() - 1 : "Non-terminal deref in " + locations;
          break;
        }
      }
      assert trailingLocation != null
              : "No deref after leading assign in " + locations;
    } else {
      assert locations.get(0).getLeft() == Nullness.Reason.COMPARE
              : "Unexpected start node in " + locations;
      // The loop starts at index 0 so the first COMPARE is also a candidate, and each later
      // COMPARE overwrites it, leaving the one nearest the dereference.
      for (int i=0; i < locations.size(); i++) {
        Pair<Nullness.Reason,IRExpression> location = locations.get(i);
        if (location.getLeft() == Nullness.Reason.COMPARE) {
          leadingLocation = location;
        } else if (location.getLeft() == Nullness.Reason.DEREFERENCE) {
          trailingLocation = location;
          assert i == locations.size() - 1 : "Non-terminal deref in " + locations;
          break;
        } else {
          assert false : "Unexpected node " + i + " in " + locations;
        }
      }
      assert leadingLocation != null;
      assert trailingLocation != null
              : "No deref after leading compare in " + locations;
    }

    // A usable leading and trailing location must be found
    if (leadingLocation == null || trailingLocation == null)
      return null;

    // Step 2.  Report in path order --- leading location first.

    return new NullPtrIssue(rule, path, firstIsPrimary, leadingLocation, trailingLocation);
  } // create(...)

  /**
   * Maps the primary node to a fixed display label by testing its class in a fixed order. The
   * generic IRExpression branch comes after the more specific ones, so a node matching an earlier
   * branch never gets the generic label. A block is labeled first by its own finally, catch,
   * synchronized or try flag, and otherwise by whether its parent is an if or while statement.
   * Exceptions raised while testing are ignored, and an unmatched node gets the default path-point
   * label.
   */
  private String buildPathType(IRNode nstNode){

    String pathType = null;
    try {
      if (nstNode instanceof IRFunCall) {
        pathType = "方法调用";
      } else if (nstNode instanceof IROpExp) {
        pathType = "运算表达式";
      } else if (nstNode instanceof IRBlock) {
        IRBlock block = (IRBlock) nstNode;
        if (block.isFinallyBlock()) {
          pathType = "finally语句";
        } else if (block.isCatchBlock()) {
          pathType = "catch语句";
        } else if (block.isSynchronizedBlock()) {
          pathType = "synchronized语句";
        } else if (block.isTryBlock()) {
          pathType = "try语句";
        } else {
          IRNode blockParent = block.getParent();
          if (blockParent instanceof IRIfThen) {
            pathType = "if语句";
          } else if (blockParent instanceof IRWhileStmt) {
            pathType = "循环语句";
          } else {
            pathType = "语句";
          }
        }
      } else if (nstNode instanceof IRReturnStmt) {
        pathType = "返回语句";
      } else if (nstNode instanceof IRAssignmentStmt) {
        pathType = "赋值语句";
      } else if (nstNode instanceof IRVarAccess) {
        pathType = "变量";
      } else if (nstNode instanceof IRFieldAccess) {
        pathType = "成员变量";
      } else if (nstNode instanceof IRVarDecl) {
        pathType = "变量";
      } else if (nstNode instanceof IRExpression) {
        pathType = "表达式";
      } else if (nstNode instanceof IRIfThen) {
        pathType = "if语句";
      } else if (nstNode instanceof IRWhileStmt) {
        pathType = "循环语句";
      } else if (nstNode instanceof IRTryCatchFinally ) {
        pathType = "try语句";
      }
    }catch (Exception e){}

    if(StringUtils.isBlank(pathType)){
      pathType = "路径点";
    }
    return pathType;
  }

  void generateInstanceID() {
    // Digests this issue with the text built by createIIDText, then drops the text, so a second
    // call passes null to digest.
    Vulnerability.digest(this, iidInputText);
    iidInputText = null;
  }

  /** Resolves the declared symbol of a reference expression, using the canonical variable where possible. */
  private static Symbol getSymbol(IRExpression primaryExpr) {
    if (!(primaryExpr instanceof IRReferenceNode))
      return null;
    Symbol symbol = ((IRReferenceNode) primaryExpr).getDecl();
    // Only VARIABLE symbols are replaced; when Tools finds no canonical declaration the result
    // becomes null instead of the original symbol, and any other kind is returned as declared.
    if (symbol.getSymbolKind() == SymbolKind.VARIABLE) {
      IRVarDecl canon = Tools.getCanonicalVariable(((VarMeta) symbol).getDecl());
      symbol = canon != null ? canon.getMetaData() : null;
    }
    return symbol;
  }

  /** The input text for the instance ID. */
  private static String createIIDText(
          Pair<Nullness.Reason, IRExpression> point1,
          Pair<Nullness.Reason, IRExpression> point2
    ) {

    // Emits one chunk per point of the form REASON(function : expression) followed by a space,
    // always leading point first. For example, a COMPARE then DEREFERENCE pair yields a COMPARE
    // chunk followed by a DEREFERENCE chunk, with both parts passed through generateIIDSafeString.
    StringBuilder sb = new StringBuilder();

    // Regardless of reported order list the first location first.
    for (Pair<Nullness.Reason, IRExpression> point : Arrays.asList(point1, point2)) {
      IRExpression nst = point.getRight();

      sb.append(point.getLeft().name()).append("(").append(generateIIDSafeString(nst.getEnclosingFunDecl()))
              .append(" : ").append(generateIIDSafeString(nst)).append(")").append(" ");
    }

    return sb.toString();
  }

  /** Create an Evidence record node for this location-pair. */
  private static Evidence convert(Pair<Nullness.Reason, IRExpression> pair) {
    Nullness.Reason reason = pair.getLeft();

    SourceLocation priLoc = pair.getRight().getSourceInfo();
    SourceLocation auxLoc = pair.getRight().getAuxiliarySourceInfo();

    String nodeString =
        new HumanReadableWriter(pair.getRight())
            .getString();

    // The label pairs the reason's display string with a readable rendering of the expression, so
    // two points with the same reason and text differ only in their locations.
    String label = reason.getString() + " : " + nodeString;
    return new Evidence(label, priLoc, auxLoc);
  }

  /**
   * Constructor.
   *
   * @param rule     The rule corresponding to this defect.
   * @param path     The path whose secondary locations are attached to the issue.
   * @param primaryReported Whether the first point is the primary location.
   * @param firstPoint The leading location.
   * @param secondPoint The trailing location.
   */
  private NullPtrIssue(
          VulnerabilityRule rule,
          PathSegment path,
          boolean primaryReported,
          Pair<Nullness.Reason, IRExpression> firstPoint,
          Pair<Nullness.Reason, IRExpression> secondPoint)
     {
    this.rule = rule;
    // primaryReported is true only for the leading-dereference shape, and in the other shapes
    // create sets the trailing point only on a DEREFERENCE, so the primary is the dereference in
    // every case.
    IRExpression primaryExpr = (primaryReported ? firstPoint : secondPoint).getRight();
    this.primary = primaryExpr.getSourceInfo();
    this.primarySymbol = getSymbol(primaryExpr);
    // Requires the primary expression to have an enclosing function declaration; its metadata is
    // reported as the context symbol.
    this.contextFunction = primaryExpr.getEnclosingFunDecl().findFunMeta();
    this.evidence1 = convert(firstPoint);
    this.evidence2 = convert(secondPoint);
    this.feasible = true;
    this.secondaryLocations = path.getSecondaryLocations();
    // The ID text always uses path order, not primary-first order, so the same pair of points
    // yields the same text whichever point is primary.
    this.iidInputText = createIIDText(firstPoint, secondPoint);
    this.pathType = buildPathType(primaryExpr);
  }

  @Override
  public VulnerabilityRule getRule() {
    return rule;
  }

  @Override
  @NotNull
  public String getAnalyzerName() {
    return "controlflow";
  }

  @Override
  public Vulnerability.HashObj getHashObj() {
    return null;
  }

  @Override
  public SourceLocation getPrimarySourceLocation() {
    return primary;
  }

  @Override
  public Symbol getPrimaryVariable() {
    return primarySymbol;
  }

  @Override
  public Symbol getContextSymbol() {
    return contextFunction;
  }

  @Override
  public float getSeverity() {
    return rule.getSeverity();
  }

  @Override
  public float getConfidence() {
    return feasible ? super.getConfidence() : 1f;
  }

  public boolean isFeasible() {
    return feasible;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    NullPtrIssue other = (NullPtrIssue) o;

    // Issues match on rule and both evidence records only.
    if (!rule.equals(other.rule))
      return false;

    if (!evidence1.equals(other.evidence1))
      return false;
    if (!evidence2.equals(other.evidence2))
      return false;

    // primary is not compared; it equals one of the two points' source locations, and the
    // assertion records that equal issues share it.
    assert primary.equals(other.primary);

    return true;
  }

  @Override
  public int hashCode() {
    // Combines exactly the fields that equals compares, using multiplier 31, so equal issues hash
    // alike.
    int result = rule.hashCode();
    result = 31 * result + evidence1.hashCode();
    result = 31 * result + evidence2.hashCode();
    return result;
  }  // hashCode

  //////////////////////////////////////////////////////////////////////////////////////
  // Implementation of the Comparable interface
  /////////////////////////////////////////////////////////////////////////////////////
  @Override
  public int compareTo(@NotNull Vulnerability o) {
    int cmp;
    // The base ordering decides first, and only its ties reach the cast, which requires o to be a
    // NullPtrIssue. Ties are then ordered by primary location, rule ID and the two evidence
    // records in path order.
    cmp = super.compareTo(o);
    if (cmp != 0) {
      return cmp;
    }
    NullPtrIssue other = (NullPtrIssue) o;
    cmp = primary.compareTo(other.primary);
    if (cmp != 0) {
      return cmp;
    }

    cmp = rule.getRuleID().compareTo(other.rule.getRuleID());
    if (cmp != 0) {
      return cmp;
    }

    cmp = Util.compare(evidence1, other.evidence1, 1);
    if (cmp != 0) {
      return cmp;
    }

    cmp = Util.compare(evidence2, other.evidence2, 1);
    if (cmp != 0) {
      return cmp;
    }

    return 0;
  }

  @Override
  public void collectSourceLocations(Collection<SourceLocation> destination) {
    // Adds locations in path order: the leading evidence, then the trailing evidence, then each
    // secondary location of the path.
    evidence1.collectSourceLocations(destination);
    evidence2.collectSourceLocations(destination);
    for (SecondaryLocation secondaryLocation : secondaryLocations) {
      secondaryLocation.collectSourceLocations(destination);
    }
  }

}
