/*
 * Matches binary operator expressions whose operator is the one given at construction, and binds
 * no rule variables.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import org.jetbrains.annotations.NotNull;

public class RuleOperator extends RuleNormalNode  {

    /**
     * The match text is the operator's pretty string after a fixed label; the operands are not
     * written.
     */
    private static class OperatorMatch extends RuleNormalNode.NodeMatch {

        private IRBinaryOpExp opExp;
        public OperatorMatch(IRBinaryOpExp opExp){
            this.opExp=opExp;
        }
        @Override
        public void writeMatchString(StringBuilder matchText, boolean inlineTemps) {
            IROperators operator=opExp.getOperator();
            matchText.append("运算符 "+operator.prettyString());
        }



    }

    /**
     * Operator to look for; its pretty string is also the whole rule text.
     */
    private final IROperators irOperators;

    public RuleOperator(IROperators irOperators){
        this.irOperators=irOperators;
    }

    @Override
    protected RuleNormalNode.NodeMatch matchNode(IRNode operator, RunningMatch match){
        // Nodes that are not binary operator expressions never match, and neither does any node
        // when no operator was configured. Operators are compared by identity.
        if(!(operator instanceof IRBinaryOpExp)){
            return null;
        }
        IRBinaryOpExp opExp=(IRBinaryOpExp)operator;
        if(irOperators==null){
            return null;
        }
        if(opExp.getOperator()==irOperators){
            return new OperatorMatch(opExp);
        }
        return null;
    }

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.OPERATOR;
    }

    @NotNull
    @Override
    public FSet<RuleVarMeta> getRuleVars() {
        return FHashSet.emptySet();
    }

    @Override
    public String toRuleText() {
        return irOperators.prettyString();
    }

    @Override
    public int compareTo(@NotNull RuleNode o) {
        return 0;
    }

}
