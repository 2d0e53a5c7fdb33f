/*
 * Contract for deciding whether a single rule is excluded.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.java.rules.SKYRule;

/**
 * 规则过滤器
 */
public interface RuleFilter extends Filter {
    
    boolean isFiltered(SKYRule rule);

}
