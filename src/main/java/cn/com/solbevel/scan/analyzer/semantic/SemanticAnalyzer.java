/*
 * Runs semantic rules against every resolved call site in a function's IR and collects the issues
 * they raise, then merges duplicates before publishing them. analyze creates one SemanticVisitor
 * per function. The visitor walks the declaration and, for each call, looks up the rules for the
 * callee, filters them by dead code and by their conditions, and then either hands each rule to a
 * specialised analyzer or records it directly. Those analyzers report back through addIssue into
 * the shared vulns list. complete drains that list, keeps one semantic issue per rule and
 * context-free site, and adds the survivors to the backend results.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.SingleVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.taintpath.CallTPN;
import cn.com.solbevel.scan.analyzer.taint.vector.InNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.vuln.SemanticVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.LockingList;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SemanticAnalyzer extends SingleVisitAnalyzer
{
	/**
	 * Counter name that complete changes by the number of issues it publishes after
	 * de-duplication.
	 */
	public static final String ISSUE_COUNTER = "SemanticAnalyzer.issues";

	/**
	 * Filled by every visitor and by the helper analyzers through addIssue, and emptied by
	 * complete.
	 */
	private final List<Vulnerability> vulns = new LockingList<Vulnerability>();

	/**
	 * Built once per analyzed function: context is that function and is attached to every issue
	 * raised inside it, and the rule set is fetched once at construction.
	 */
	private class SemanticVisitor extends IRVisitorAdapter<Void, Void>
	{
		private final RuleSet rules;
		private final FunMeta context;

		private SemanticVisitor(FunMeta context)
		{
			this.context = context;
			this.rules = Rules.getRuleSet();
		}

		@Override
		public Void visit(IRFunDecl node, Void data)
		{
			// Declarations without a body are skipped and are not counted as visits.
			if (node.getBody() == null)
				return null;

			Timer.incrementCounter("SemanticFunctionVisits");

			super.visit(node, data);

			return null;
		}

		@Override
		public Void visit(IRIfThen node, Void data)
		{
			// do not visit "throw if" synthetic conditionals
			if (node.isThrowIf())
				return null;

			super.visit(node, data);

			return null;
		}

		@Override
		public Void visit(IRFunCall node, Void data)
		{
			// Children are visited first, so calls nested in the arguments are processed before
			// this enclosing call.
			super.visit(node, data);

			// Only a parent call statement or assignment is checked for the annotation; a call
			// under any other parent always proceeds, and any non-null value means the site is
			// skipped.
			Boolean isGenerate = null;
			if (node.getParent() instanceof IRCallStmt)
			{
				IRCallStmt callStmt = (IRCallStmt) node.getParent();
				isGenerate = callStmt.getAnnotation(CALLS_GENERATE_RULES_FIRED);
			}
			if (node.getParent() instanceof IRAssignmentStmt)
			{
				IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) node.getParent();
				isGenerate = assignmentStmt.getAnnotation(CALLS_GENERATE_RULES_FIRED);
			}

			// we've already done this call site
			if (isGenerate != null)
				return null;

			// For Ruby every call-graph target is processed, so one site can raise issues for
			// several callees; other languages use only the primary resolution, and only for named
			// calls.
			if (node.getLanguage().isRuby())
			{
				for (CallTarget target : backend.getCallGraphBuilder().getAllTargetsForCall(node))
					process(target.getTarget(), node);
			}
			else
			{
				if (node.isNamedCall())
					process(node.getPrimaryFunResolution(), node);
			}

			return null;
		}

		/**
		 * An unresolved callee (fm null) yields nothing; otherwise each of the callee's semantic
		 * rules is checked in turn against this call.
		 */
		private void process(@Nullable FunMeta fm, @NotNull IRFunCall node)
		{
			if (fm == null)
				return;

			boolean dead = node.getEnclosingStatement().getBasicBlock().isDead();

			List<SemanticRule> ruleList = rules.getSemanticRulesForFunction(fm);
			for (SemanticRule rule : ruleList)
			{
				// if the call is dead, then apply only plain, unconditional rules
				if (dead && (!rule.isPlainRule() || rule.getConditional() != null))
					continue;

				if (rule.getConditional() != null)
				{
					// A rule is dropped only when its condition evaluates completely to false, so
					// an incomplete partial evaluation keeps the rule.
					TaintConditionEvaluator.PartialEvaluation result = TaintConditionEvaluator.evaluateConditional(rule.getConditional(), node, false);
					if (result.isComplete() && !result.result())
						continue;
				}
				// The kind checks run in order and only the first match acts; a rule that is none
				// of these kinds and not plain raises nothing.
				if (rule.isMemoryRule())
					MemsetAnalyzer.analyzeFun(SemanticAnalyzer.this, fm, node, context, rule);
				else if (rule.isFormatStringPrintRule() || rule.isFormatStringScanRule())
					FormatStringAnalyzer.analyzeFun(SemanticAnalyzer.this, fm, node, context, rule);
				else if (rule.isProcessControlRule())
					ProcessControlAnalyzer.analyzeFun(SemanticAnalyzer.this, fm, node, context, rule);
				else if (rule.isUncheckedReturnValueRule())
					UncheckedReturnAnalyzer.analyzeFun(SemanticAnalyzer.this, fm, node, context, rule);
				else if (rule.isPlainRule())
					addIssue(fm, node, null, context, rule);
			}
		}
	}

	/**
	 * Persistent key with a null default, read from the call's parent statement; a non-null value
	 * there marks the site as already handled.
	 */
	private static final AnnotationKey.PersistentAnnotationKey<Boolean> CALLS_GENERATE_RULES_FIRED = new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.CALLS_GENERATE_RULES_FIRED, null);

	public SemanticAnalyzer(ProgressUtil.Proportion proportion, @NotNull FSet<FunMeta> universe)
	{
		super(proportion, universe);
	}

	@Override
	@NotNull
	public String getName()
	{
		return "SemanticAnalyzer";
	}

	@Override
	@NotNull
	public String getDirective()
	{
		return "semantic";
	}

	@Override
	@NotNull
	protected String getPoolSize()
	{
		return "SemanticAnalyzer";

	}

	@Override
	public void expireProgramModelData()
	{
		// Frees program-model data whose lifetime is the semantic analysis.
		backend.getProgramModel().expire(Lifetime.SEMANTIC_ANALYSIS);
	}

	@Override
	public void threadExceptionHandler(Throwable e, FunMeta meta)
	{
		// Reports message 1004 with the exception and the canonical name of the function whose
		// analysis failed.
		MessageManager.error(1004, e, new Object[]{meta.getCanonicalName()});
	}

	@Nullable
	public static IRLocation getArgument(IRFunCall funCall, int arg)
	{
		// Out-of-range indexes return null instead of failing; with two arguments, arg 1 gives the
		// second argument and arg 2 or -1 gives null.
		if (arg >= 0 && funCall.getArgCount() > arg)
			return funCall.getArg(arg);
		else
			return null;
	}

	@Override
	protected void analyze(@NotNull FunMeta meta, @NotNull IRFunDecl decl)
	{
		decl.accept(new SemanticVisitor(meta), null);
	}

	/**
	 * Builds an InNode at the call site and turns it into a semantic vulnerability; the parameter
	 * description is filled only when pl is given. When makeSemanticVulnerability yields null, no
	 * confidence is set and null is returned, which addIssue then drops.
	 */
	public SemanticVulnerability createIssue(FunMeta function, IRFunCall node, @Nullable ParameterLocation pl, FunMeta context, VulnerabilityRule rule, float confidence)
	{
		String inDescription = null;
		if (pl != null)
			inDescription = CallTPN.getParameterDescription(node, pl.getParameter());
		TaintNode tn = new InNode(
				IRNode.getRef(node),
				function,
				null,
				node.getAltNameOrSimpleName(),
				context,
				rule, pl,
				node.getSourceInfo(),
				node.getAuxiliarySourceInfo(),
				TaintFlagTransformer.NULL_TRANSFORMER,
				TaintNode.getThisTypeMeta(node),
				inDescription
		);
		SemanticVulnerability vuln = SemanticVulnerability.makeSemanticVulnerability(rule, tn);
		if (vuln != null)
		{
			vuln.setConfidenceFactor(confidence);
		}
		return vuln;
	}

	public void addIssue(FunMeta function, IRFunCall node, @Nullable ParameterLocation pl, FunMeta context, VulnerabilityRule rule)
	{
		// Uses full confidence, 1.0.
		addIssue(function, node, pl, context, rule, 1.0f);
	}

	public void addIssue(FunMeta function, IRFunCall node, @Nullable ParameterLocation pl, FunMeta context, VulnerabilityRule rule, float confidence)
	{

		addIssue(createIssue(function, node, pl, context, rule, confidence));
	}

	public void addIssue(@Nullable Vulnerability vuln)
	{
		// Null results from createIssue are ignored here.
		if (vuln != null)
			vulns.add(vuln);
	}

	@Override
	protected void complete()
	{
		// Non-semantic issues pass through unchanged; semantic ones are grouped by rule ID and by
		// site compared without its context.
		ArrayList<Vulnerability> result = new ArrayList<Vulnerability>(vulns.size());

		// de-dupe them, ignoring the context
		Map<KeyNoContext, SemanticVulnerability> deduper = new HashMap<KeyNoContext, SemanticVulnerability>();
		for (Vulnerability vuln : vulns)
		{
			if (!(vuln instanceof SemanticVulnerability))
			{
				result.add(vuln);
				continue;
			}

			SemanticVulnerability sv = (SemanticVulnerability) vuln;
			KeyNoContext key = new KeyNoContext(sv);
			SemanticVulnerability existing = deduper.putIfAbsent(key, sv);

			// if we have the same vulnerability with different context, keep the lower-ordered one
			if (existing != null)
				if (compare(sv, existing) < 0)
					deduper.put(key, sv);
		}

		// Non-semantic issues come first, in list order, followed by the de-duplicated ones in
		// HashMap order.
		result.addAll(deduper.values());
		// Cleared so that a later complete does not publish these issues again.
		vulns.clear();

		backend.getResults().addAll(result);
		Timer.changeCounter(ISSUE_COUNTER, result.size());
	}

	/**
	 * Orders by the vulnerabilities' natural order and uses Util.compare on their sites only to
	 * break a tie.
	 */
	private static int compare(SemanticVulnerability left, SemanticVulnerability right)
	{
		int cmp = left.compareTo(right);
		if (cmp != 0)
			return cmp;

		return Util.compare(left.getSite(), right.getSite(), 1);
	}

	/**
	 * Map key that makes two semantic issues equal when their rule IDs match and their sites are
	 * equal ignoring context. hashCode XORs hashes of the same two parts, so it stays consistent
	 * with equals.
	 */
	private static class KeyNoContext
	{
		private final SemanticVulnerability vuln;

		private KeyNoContext(@NotNull SemanticVulnerability vuln)
		{
			this.vuln = vuln;
		}

		@Override
		public int hashCode()
		{
			return vuln.getRule().getRuleID().hashCode()
					^ vuln.getSite().hashCodeNoContext();
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;

			if (!(o instanceof KeyNoContext))
				return false;

			KeyNoContext other = (KeyNoContext) o;

			if (!vuln.getRule().getRuleID().equals(other.vuln.getRule().getRuleID())
					|| !vuln.getSite().equalsNoContext(other.vuln.getSite()))
				return false;

			return true;
		}
	}
}
