/*
 * Abstract base for taint-dataflow rules built from one rule XML element. The constructor reads an
 * optional Check condition, the function identifier and the Signs flag sets. transformFlags later
 * applies those sets to a caller's TaintFlagSet. Subclasses read their own argument specifiers
 * after super(root) and then call checkRule, which uses checkArg to log badly configured
 * specifiers without rejecting the rule.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.util.ArgumentSpecifier;
import cn.com.solbevel.scan.util.Twin;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class DataflowRule extends AbstractRule implements TaintFlagTransformer,FunctionRule
{
    private static final Logger LOG = Logger.getLogger(DataflowRule.class);
    /**
     * 函数特征，标识一个特定的函数
     */
    protected Identifier functionIdentifier;
    /**
     * 正向标记
     */
    protected TaintFlagSet plusTaintFlags;
    /**
     * 反向标记
     */
    protected TaintFlagSet minusTaintFlags;
    /**
     * 规则生效的额外判断条件
     */
    protected Conditional conditional;

    /**
     * 设置该规则对应的方法特征
     */
    public void setMethodIdentifier(Identifier functionIdentifier)
    {
        this.functionIdentifier = functionIdentifier;
    }

    /**
     * 构造单传参过程数据流规则
     */
    public DataflowRule(Element root)
    {
        super(root);
        // Check
        Element el = RuleReader.getChildElementByTagName(root, "Check");
        if (el != null)
        {
            // The conditional stays null unless a Check element is present here or setConditional
            // is called later.
            this.conditional = Conditional.parser(el, false);
        }
        // Function
        RuleReader.parserFunctionIdentifier(this,root);
        // Signs
        el = RuleReader.getChildElementByTagName(root, "Signs");
        if (el != null)
        {
            // Signs parses into a pair: the left set holds the flags to add and the right set the
            // flags to remove, as transformFlags applies them.
            Twin<TaintFlagSet> flags = TaintFlagSet.parse(el, this.getRuleID());
            this.plusTaintFlags = flags.left;
            this.minusTaintFlags = flags.right;
        }
        else
        {
            // Without Signs, both sets fall back to the shared TaintFlagSet.EMPTY_SET, so neither
            // field is ever null after construction.
            this.plusTaintFlags = TaintFlagSet.EMPTY_SET;
            this.minusTaintFlags = TaintFlagSet.EMPTY_SET;
        }
    }

    /**
     * 判定一个规则是否为数据流规则
     */
    @Override
    public boolean isDataflowRule()
    {
        return true;
    }

    @Override
    public Identifier getMethodIdentifier()
    {
        return functionIdentifier;
    }

    /**
     * 获取其生效条件
     */
    public Conditional getConditional()
    {
        return conditional;
    }

    /**
     * 设置其生效条件
     */
    public void setConditional(Conditional conditional)
    {
        this.conditional = conditional;
    }

    /**
     * 返回正向标记
     */
    public TaintFlagSet getPlusFlags()
    {
        return plusTaintFlags;
    }

    /**
     * 返回反向标记
     */
    public TaintFlagSet getMinusFlags()
    {
        return minusTaintFlags;
    }

    /**
     * 调整一批标记
     */
    @Override
    public void transformFlags(TaintFlagSet flags)
    {
        // Additions run before removals, so a flag in both sets ends up removed. For example, plus
        // {A,B} and minus {B} applied to input {C} gives {A,C}.
        flags.addAll(getPlusFlags());
        flags.removeAll(getMinusFlags());
    }

    /**
     * 检查规则，发现错误，拦截报错
     */
    protected void checkRule()
    {
    }

    /**
     * Logs but never throws. It flags a specifier that matches this when the identifier is an
     * IdentifierImpl with the STATIC modifier, and one that matches return when canReturn is
     * false. A null specifier means the element was absent and is skipped.
     */
    protected void checkArg(ArgumentSpecifier arg, String argName, boolean canReturn)
    {
        if (arg == null)
        {
            return;
        }
        if (functionIdentifier instanceof IdentifierImpl
                && ((IdentifierImpl) functionIdentifier).hasModifiers(IRModifiers.STATIC)
                && arg.matchesThis())
        {
            LOG.error(argName + "错误的匹配this");
        }
        if (!canReturn && arg.matchesReturn())
        {
            LOG.error(argName + "错误的匹配return");
        }
    }
}
