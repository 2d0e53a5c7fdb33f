/*
 * Applies a fixed set of flag additions and removals to a caller's TaintFlagSet; NULL_TRANSFORMER
 * is the shared empty transformation.
 */
package cn.com.solbevel.java.rules.flags;

/**
 * 对一组污点标签进行增减的对象
 */
public interface TaintFlagTransformer {

    /**
     * 不改变任何标签
     */
    TaintFlagTransformer NULL_TRANSFORMER = TaintFlagTransformation.NOOP_SEQUENCE;

    /**
     * 在给定的标签集合上加入正向标签，去掉反向标签
     */
    void transformFlags(TaintFlagSet flags);

    TaintFlagSet getPlusFlags();

    TaintFlagSet getMinusFlags();
}
