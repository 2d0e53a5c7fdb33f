/*
 * Holds taint flags as a sorted set that iterates in TaintFlag order, and gives union,
 * intersection and a total order between whole sets. parse reads a Signs element into a pair of
 * added and removed sets. An empty result becomes the shared EMPTY_SET and any other result
 * becomes an immutable set, so callers must copy a parsed set before changing it.
 */
package cn.com.solbevel.java.rules.flags;

import cn.com.solbevel.java.rules.RuleReader;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.util.Twin;

import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 有序的污点标签集合，按标签名排序
 */
public class TaintFlagSet extends TreeSet<TaintFlag> implements Comparable<TaintFlagSet> {

    /**
     * 共享的空集合，不可修改
     */
    public static final TaintFlagSet EMPTY_SET = new ImmutableTaintFlagSet();

    public TaintFlagSet() {
    }

    public TaintFlagSet(TaintFlag flag) {
        add(flag);
    }

    public TaintFlagSet(TaintFlagSet flags) {
        addAll(flags);
    }

    /**
     * 两个集合的并集
     */
    public TaintFlagSet(TaintFlagSet left, TaintFlagSet right) {
        addAll(left);
        addAll(right);
    }

    /**
     * 两个集合的交集，结果为新的可修改集合
     */
    public TaintFlagSet intersection(TaintFlagSet other) {
        // Copying first leaves this set untouched; for example {a,b,c} intersected with {b,d}
        // gives a new set {b}.
        TaintFlagSet result = new TaintFlagSet(this);
        result.retainAll(other);
        return result;
    }

    /**
     * 读取 Signs 节点：每个 Plus 子节点的文本是一个加入的标签，每个 Minus 子节点的文本是一个去掉的标签。
     * 例如 &lt;Signs&gt;&lt;Plus&gt;xss&lt;/Plus&gt;&lt;Minus&gt;number&lt;/Minus&gt;&lt;/Signs&gt;
     */
    public static Twin<TaintFlagSet> parse(Element signsElement, String ruleID) {
        // The pair holds the added flags first and the removed flags second.
        return new Twin<TaintFlagSet>(parseFlags(signsElement, "Plus", ruleID),
                parseFlags(signsElement, "Minus", ruleID));
    }

    private static TaintFlagSet parseFlags(Element signsElement, String tagName, String ruleID) {
        TaintFlagSet flags = new TaintFlagSet();
        for (Element flagElement : RuleReader.getChildElementsByTagName(signsElement, tagName)) {
            String flagName = RuleReader.getTextContentFromElement(flagElement);
            // Blank names are logged with the rule ID and skipped, so a Signs element whose
            // entries are all blank gives an empty set instead of failing.
            if (StringUtils.isBlank(flagName)) {
                LoggerUtil.getLogger().error("规则" + ruleID + ":" + tagName + "标签为空");
            } else {
                flags.add(new TaintFlag(flagName));
            }
        }
        return flags.isEmpty() ? EMPTY_SET : ImmutableTaintFlagSet.getImmutableTaintFlagSet(flags);
    }

    /**
     * 逐个比较有序的标签，前缀相同时较短的集合在前
     */
    @Override
    public int compareTo(TaintFlagSet o) {
        Iterator<TaintFlag> mine = iterator();
        Iterator<TaintFlag> theirs = o.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            int cmp = mine.next().compareTo(theirs.next());
            if (cmp != 0) {
                return cmp;
            }
        }
        // When one side runs out and every compared flag was equal, the smaller set sorts first:
        // {a} against {a,b} compares a with a, then gives Integer.compare(1, 2), a negative
        // number; equal sets give 0.
        return Integer.compare(size(), o.size());
    }
}
