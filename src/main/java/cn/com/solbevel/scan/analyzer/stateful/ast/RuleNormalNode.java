/*
 * Matches normal machine input by walking that input's IR node with a per-rule-node visitor and
 * asking the subclass's matchNode about each visited node. The first node that matches runs the
 * state transition through RunningMatch.executeTraversal. The resulting BindingMap is carried out
 * of the walk by an exception, which matchRule catches and returns. During the walk, each visited
 * function call may also record incoming argument bindings for interprocedural analysis. The
 * nested match classes build the text recorded with a transition.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.ControlflowDebug;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzerThread;
import cn.com.solbevel.scan.analyzer.stateful.metadata.IncomingState;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 描述规则图的节点
 * 每个规则的DFA中包含多个RuleNormalNode
 * Base class for "normal" rule node types which can match against {@link MachineInput.Normal}
 * input by examining properties of their corresponding {@link IRNode}s.
 *
 */
public abstract class RuleNormalNode extends RuleNode {
    /**
     * Checks the nodes of one statement in pre-order: each node is tried before the adapter's
     * default visit of it. Blocks are skipped. For assignments the walk continues only into the
     * left-hand side, and for if-then and while statements only into the predicate, so right-hand
     * sides and bodies are never searched by this walk.
     */
    private static class RuleDescender extends IRVisitorAdapter<RunningMatch,Void> implements Serializable {

        /**
         * The rule node whose matchNode is asked at each visited node.
         */
        private RuleNormalNode rule;

        private RuleDescender(RuleNormalNode node) {
            this.rule = node;
        }

        /**
         * A match ends the whole walk by throwing DoneException with the BindingMap returned by
         * executeTraversal, so code after this call in a visit runs only when the node did not
         * match.
         */
        private void doVisit(IRNode nst, RunningMatch bindings) {
            printDescent(nst, bindings.getAnalyzer());
            NodeMatch match = rule.matchNode(nst, bindings);
            //执行状态转换，队列可能发生变更
            if (match != null)
                throw
                        new DoneException(bindings.executeTraversal(rule, nst, bindings.getInput(), match.getString()));
        }

        /** Prints debug output when descending toward a matching node. */
        private void printDescent(IRNode nst, StatefulAnalyzerThread thread) {
            // Runs only when the PRINT_DESCENT debug flag was on at class load; a conditional is
            // shown by its predicate with a cond( prefix.
            if (printDescent) {
                String str = "";
                if (nst instanceof IRConditional) {
                    nst = ((IRConditional)nst).getPredicate();
                    str = "cond(";
                }
                str = str + nst.treeToString();
                if (nst instanceof IRConditional)
                    str = str + ")";
                pr("Matching " + rule + " against " + str, thread);
            }
        }

        @Override public Void visit(IRDeclStatement nst, RunningMatch bindings) {
            doVisit(nst,bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRAssignmentStmt nst, RunningMatch bindings) {
            doVisit(nst,bindings);
            // After the statement itself, only the left-hand side is searched; the right-hand side
            // is not visited here.
            return nst.getLhs().accept(this,bindings);
        }

        @Override public Void visit(IRReturnStmt nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        /**
         * A call skips doVisit because the call target's incoming state must be recorded before
         * the match exception is thrown; on a match that state uses the post-transition bindings,
         * otherwise the current ones.
         */
        @Override public Void visit(IRFunCall call, RunningMatch bindings) {
            printDescent(call, bindings.getAnalyzer());
            NodeMatch match = rule.matchNode(call, bindings);
            BindingMap toUpdate;
            //执行状态转换，队列可能发生变更
            if (match != null) {
                toUpdate = bindings.executeTraversal(rule, call, bindings.getInput(), match.getString());
            } else {
                toUpdate = bindings.getBindingMap();
            }
            updateCallTargetIncomingState(call, toUpdate);
            //已找到匹配的调用，通过异常返回结果
            if (match != null) throw new DoneException(toUpdate);
            // No match: continue with the adapter's default visit of the call.
            return super.visit(call, bindings);
        }

        @Override public Void visit(IRIndexedAccess nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRMapAccess nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRDereference nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRFieldAccess nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRVarAccess nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRLiteralExp nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override
        public Void visit(IROpExp nst,RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        @Override public Void visit(IRAllocation nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            return super.visit(nst, bindings);
        }

        /**
         * Blocks are not entered, so statements inside a block are never tried by this walk.
         */
        @Override public Void visit(IRBlock nst, RunningMatch bindings) {
            return null;
        }

        /**
         * Only the statement and its predicate are tried; the branches are not visited.
         */
        @Override public Void visit(IRIfThen nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            nst.getPredicate().accept(this, bindings); // ensure descent into predicate
            return null;
        }

        /**
         * Only the statement and its predicate are tried; the loop body is not visited.
         */
        @Override public Void visit(IRWhileStmt nst, RunningMatch bindings) {
            doVisit(nst, bindings);
            nst.getPredicate().accept(this, bindings); // ensure descent into predicate
            return null;
        }

        /**
         * Applies only when the analysis is interprocedural, the rule is not local-only and the
         * call resolves to a function. For each argument position, every rule variable bound to
         * that argument is recorded. For example, for f(a, b) with rule variable v bound to b, the
         * IncomingState gets argument 1 bound to v. The state is created on the first bound
         * variable and handed to the analyzer only if it holds bindings.
         */
        private void updateCallTargetIncomingState(IRFunCall nst, BindingMap bindings) {
            StatefulAnalyzerThread analyzer = bindings.getAnalyzer();
            StatefulRule rule = bindings.getMachine().getRule();
            if (!analyzer.isInterprocedural() || rule.isLocalOnly()) return;
            FunMeta callMeta = nst.getPrimaryFunResolution();
            if (callMeta == null) return; // ignore unresolved calls
            List<IRLocation> args = nst.getArglist();
            IncomingState ss = null;
            for (int index = 0; index < args.size(); index++) {
                IRExpression arg = args.get(index);
                List<RuleVarMeta> vars = bindings.getVariablesForNode(arg);
                for (RuleVarMeta var : vars) {

                    assert bindings.contains(var, arg) : "False mapping " + var + "->" + arg.treeToStringWithoutCasts() + " in " + this;

                    if (ss == null) ss = new IncomingState(callMeta, bindings);
                    ss.addArgumentBinding(index, var);
                }
            }
            if (ss != null && ss.hasBindings()) {
                analyzer.addIncomingState(rule, ss);
            }
        }
    }

    protected RuleNormalNode() { }

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    public void setLeadingEllipsis(boolean val) { this.leadingEllipsis = val; }
    public boolean getLeadingEllipsis() { return leadingEllipsis; }

    @Override
    @Nullable public BindingMap matchRule(MachineInput mi, RunningMatch bindings) {
        // Meta inputs never match here. When the walk finishes without a DoneException, no visited
        // node matched and the result is null.
        if (!(mi instanceof MachineInput.Normal)) return null;
        MachineInput.Normal input = (MachineInput.Normal)mi;
        assert input.nst() != null;
        try {
            input.nst().accept(descender, bindings);
        } catch (DoneException d) {
            // Successful rule match found - return the description of the match.
            pr("Matched", bindings.getAnalyzer());
            return d.getResult();
        }
        // no match
        return null;
    }

    /**
     * Returns the match for this single node, or null; wrapping nodes such as RuleRefOperator call
     * a subnode's matchNode directly on a child node.
     */
    protected abstract NodeMatch matchNode(IRNode nst, RunningMatch bindings);

    protected static void pr(String text, StatefulAnalyzerThread thread) {
        thread.debugLog(ControlflowDebug.PRINT_DESCENT, text);
    }

    /**
     * Produces the text recorded with a transition; getString always formats with temporaries
     * inlined.
     */
    protected abstract static class NodeMatch implements Serializable {
        /** Formats information about the match (including all relevant subnodes) to the given string builder. */
        public abstract void writeMatchString(StringBuilder matchText, boolean inlineTemps);
        public final String getString(){
            StringBuilder sb=new StringBuilder();
            this.writeMatchString(sb,true);
            return sb.toString();
        }
    }

    /**
     * Base for matches that decorate the text of an inner match.
     */
    protected abstract static class WrappedMatch extends NodeMatch {
        public final NodeMatch wrapped;
        protected WrappedMatch(NodeMatch wrapped) { this.wrapped = wrapped; }
    }

    /**
     * Match whose text is a fixed string, independent of any node.
     */
    protected static class ConstantTextMatch extends NodeMatch {

        private final String text;
        public ConstantTextMatch(String text) { this.text = text; }

        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
            matchText.append(text);
        }
    }

    /** Formats any prefix-operator expression (e.g. a reference/dereference) as per {@link #writeMatchString(StringBuilder, boolean)}. */
    protected static class ParenPrefixMatch extends WrappedMatch {

        private final String prefix;

        protected ParenPrefixMatch(NodeMatch wrapped, String prefix) {
            super(wrapped);
            this.prefix = prefix;
        }

        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
            // For example, prefix & with inner text x writes &(x).
            matchText.append(prefix).append("(");
            wrapped.writeMatchString(matchText, inlineTemps);
            matchText.append(")");
        }
    }

    /**
     * Formats a node match that involves only a single node in the NST, and is returned
     * by most of the simpler rule nodes.
     */
    protected static class SingleNSTNodeMatch extends NodeMatch {

        /** The matched node, or a reference to it that is used to format the match. */
        private final IRRef<? extends IRNode> ref;

        /**
         * Keeps the node's IRRef rather than the node, and the node is looked up through it again
         * when the text is formatted.
         */
        protected SingleNSTNodeMatch(IRNode node) {
            this.ref = node.getRef();
        }

        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
            // Declarations, and variable accesses with a resolved declaration, are written by
            // variable name. With inlineTemps the name comes from Tools.getStringForVar; otherwise
            // the canonical name is used, or TEMP_NAME when there is none. Any other non-null node
            // goes through HumanReadableWriter, and a null node appends nothing.
            IRNode node = ref.getNode();
            IRVarDecl vd = null;
            if (node instanceof IRVarDecl) {
                vd = (IRVarDecl) node;
            }
            else if (node instanceof IRVarAccess) {
                vd = ((IRVarAccess) node).getResolvedDecl();
            }
            String forVar = null;
            if (vd != null) {
                if (inlineTemps) {//内联临时变量
                    forVar = Tools.getStringForVar(vd);
                } else {
                    forVar = Tools.getCanonicalVariableName(vd, true);
                    if (forVar == null) forVar = StatefulVulnerability.TEMP_NAME;
                }
            }
            if (forVar != null) {
                matchText.append(forVar);
            } else if (node != null) {
                matchText.append(new HumanReadableWriter(node).getString());
            }
        }
    }

    /**
     * Carries the BindingMap of a successful match out of the recursive visitor walk back to
     * matchRule.
     */
    private static class DoneException extends RuntimeException {//已找到匹配的调用
        private final BindingMap result;

        private DoneException(BindingMap result) {
            this.result = result;
        }

        public BindingMap getResult() { return result; }

        // don't compute stack trace
        @Override public synchronized Throwable fillInStackTrace() { return this; }
    }

    /**
     * One visitor per rule node, bound to this node.
     */
    private final RuleDescender descender = new RuleDescender(this);
    private boolean leadingEllipsis;

    /**
     * Read once when the class loads, so later changes to the flag have no effect here.
     */
    private static boolean printDescent = ControlflowDebug.PRINT_DESCENT.enabled();


}
