/*
 * Base for taint path steps that pass through a function call. It holds the callee metadata, a
 * display name, the call graph edge, and the parameter locations where taint enters (in) and
 * leaves (out), each of which may be null. The in/out combination chooses the console wording, the
 * path message key and the arrow in toString. Context-free identity uses callee, in and out; the
 * full ordering adds action type and call name; and the hash key pairs the statement node with the
 * callee and the rule.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.CallGraphEdge;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import org.apache.commons.lang3.StringUtils;

public abstract class CallNode extends TaintNode {

	private FunMeta function;

	private CallGraphEdge callGraphEdge;
	private String callName;
	private ParameterLocation in;
	private ParameterLocation out;
	/**
	 * Prepared in/out descriptions, used only by getPathString, whereas renderActionString formats
	 * the parameters itself.
	 */
	private String inDescirption;
	private String outDescirption;

	public String getInDescription() {
		return inDescirption;
	}

	public String getOutDescription() {
		return outDescirption;
	}

	public CallNode(IRRef nstNode,
					FunMeta context,
					SourceLocation source,
					Reason<? extends SKYRule> reason,
					FunMeta call,
					CallGraphEdge callGraphEdge,
					String callName,
					ParameterLocation in,
					ParameterLocation out,
					SourceLocation secondaryLocation,
					TaintFlagTransformer tx,
					TypeMeta thisTypeMeta,
					String inDescription,
					String outDescription) {
		super(nstNode, context, source, secondaryLocation, tx, reason,thisTypeMeta);
		this.function = call;
		this.in = in;
		this.out = out;
		this.callGraphEdge = callGraphEdge;
		this.callName = callName;
		this.inDescirption = inDescription;
		this.outDescirption = outDescription;
	}

	public FunMeta getFunction() { return function; }

	public String getCallName() { return callName; }

	public ParameterLocation getIn() { return in; }

	public CallGraphEdge getCallGraphEdge() { return callGraphEdge; }

	public ParameterLocation getOut() { return out; }

	/**
	 * 分析结果告警展示：涉及的函数调用
	 * @return
	 */
	@Override
	public String renderActionString() {
		// The name is the callee's simple name, then callName, else empty. "()" is added only to a
		// non-blank name, so with neither source the name stays empty.
		String functionName = "";
		if (function != null)
			functionName = function.getSimpleName();
		else if (callName != null) functionName = callName;

		if (StringUtils.isNoneBlank(functionName))
			functionName += "()";

		// With both set, a call named f reads "Tainted value enters call f() from the X, then
		// taints the Y", where X and Y come from FormatUtil. With neither set, only the name is
		// returned, possibly empty.
		if (in != null && out != null)
			return String.format("Tainted value enters call %s from the %s, then taints the %s",
					functionName, FormatUtil.format(in.getParameter()), FormatUtil.format(out.getParameter()));
		else if (in != null)
			return String.format("Tainted value enters call %s from the %s",
					functionName, FormatUtil.format(in.getParameter()));
		else if (out != null)
			return String.format("The %s of call %s is tained",
					FormatUtil.format(out.getParameter()), functionName);
		else
			return functionName;
	}

	/**
	 * HTML报告：PATH结果提示语
	 * @param isSink
	 * @param isSource
	 * @return
	 */
	@Override
	public String getPathString(boolean isSink, boolean isSource) {
		String functionName = "";
		if (function != null)
			functionName = function.getSimpleName();
		else if (callName != null) functionName = callName;

		if (StringUtils.isNoneBlank(functionName))
			functionName += "()";

		// taint_call1 takes both descriptions, taint_call2 only the in one and taint_call3 only
		// the out one; each is passed exactly as the constructor received it.
		if (in != null && out != null)
			return PathDescirptionService.getTaintMessageFormatString("taint_call1",
					getFlagDataDescription(isSource), functionName, this.inDescirption,this.outDescirption);
		else if (in != null)
			return PathDescirptionService.getTaintMessageFormatString("taint_call2",
					getFlagDataDescription(isSource), functionName, this.inDescirption);
		else if (out != null)
			return PathDescirptionService.getTaintMessageFormatString("taint_call3",
					getFlagDataDescription(isSource), functionName, this.outDescirption);
		else
			return functionName;
	}

	@Override
	public boolean equalsNoContext(TaintNode taintNode) {
		if (!(taintNode instanceof CallNode)) return false;
		CallNode callNode = Util.cast(taintNode);

		// callName and callGraphEdge are left out, so nodes that differ only in those are equal
		// without context.
		if (!Util.eq(function, callNode.function)) return false;
		if (!Util.eq(in,       callNode.in))    return false;
		if (!Util.eq(out,      callNode.out))   return false;

		return super.equalsNoContext(taintNode);

	}

	@Override
	public int hashCodeNoContext() {
		int result = super.hashCodeNoContext();
		// Hashes exactly the fields compared in equalsNoContext, counting null as 0, which keeps
		// the two methods consistent.
		result = 29 * result + (function != null ? function.hashCode() : 0);
		result = 29 * result + (in != null ? in.hashCode(): 0);
		result = 29 * result + (out != null ? out.hashCode(): 0);
		return result;
	}

	@Override
	public String toString() {
		// The arrow shows direction: "<->" for in and out, "-->" for in only, and "<--" for out
		// only and also when neither is set.
		StringBuilder result = new StringBuilder(in != null ? (out != null ? "<->" : "-->") : "<--");
		if (function != null) {
			result.append(function.getSimpleName());
		} else if (callName != null) {
			result.append(callName);
		}
		result.append('(');
		if (in != null && out != null)
			result.append(in).append("->").append(out);
		else if (in != null)
			result.append(in);
		else if (out != null)
			result.append(out);

		return result.append(')').append(" @ ").append(getSourceInfo()).toString();
	}

	@Override
	public Vulnerability.HashObj hashKey() {
		return new Vulnerability.HashObj(getNstNode(), function, getRule());
	}

	@Override
	public int compareTo(TaintNode o) {
		if (this == o) return 0;
		int cmp;
		if ((cmp = super.compareTo(o)) != 0)
			return cmp;

		CallNode co = Util.cast(o);

		// Ordinals are small and non-negative, so their difference cannot overflow, and nodes with
		// different action types are separated before any field is compared.
		if ((cmp = getActionType().ordinal() - co.getActionType().ordinal()) != 0)
			return cmp;

		// callName is compared before function, and callGraphEdge takes no part in ordering.
		if ((cmp = Util.compare(callName, co.callName, 1)) != 0)
			return cmp;

		if ((cmp = Util.compare(in, co.in, 1)) != 0)
			return cmp;

		if ((cmp = Util.compare(out, co.out, 1)) != 0)
			return cmp;

		if ((cmp = Util.compare(function, co.function, 1)) != 0)
			return cmp;

		return 0;
	}

	@Override
	public String renderTypeString() {
		// Uses the same name preference as the render methods, but without the "()" suffix.
		if (function != null)
			return function.getSimpleName();
		else if (callName != null)
			return callName;
		else return "";
	}
}
