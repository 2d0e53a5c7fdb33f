/*
 * Shared label prefixes and helper names for the translator, which marks synthesized blocks, jumps
 * and calls by building labels from them. STBlock matches labels against the same literal texts,
 * such as "__try__" and "__jump_table__", so a value changed here must be matched there. Interface
 * fields are implicitly public, static and final, with or without the modifiers written.
 */
package cn.com.solbevel.parse.translator;

public interface Constants
{
    static final String SC_SUCCESS_LABEL_PREFIX = "S~~";
    static final String SC_FAILURE_LABEL_PREFIX = "F~~";
    static final String THROW_PREFIX = "__throw__";
    static final String CATCH_PREFIX = "__catch__";
    static final String TRY_PREFIX = "__try__";
    static final String FINALLY_PREFIX = "__finally__";
    static final String LABEL_PREFIX = "__L__";
    static final String AFTER_SWITCH_PREFIX = "__instanceof";
    static final String INLINE_PREFIX = "__inline__";
    static final String SWITCH_PREFIX = "__switch__";
    static final String JUMP_TABLE_PREFIX = "__jump_table__";
    static final String DEFAULT_PREFIX = "__default__";
    static final String CHECK_PREFIX = "__check__";
    static final String CONDITIONAL_ACCESS_PREFIX = "__ConditionalAccess__";
    /**
     * Starts with DEFAULT_PREFIX, so a plain prefix test for the default also matches this one;
     * STBlock.makeCases excludes it explicitly.
     */
    static final String DEFAULT_EMPTY_PREFIX = "__default__empty_";
    static final String CASE_PREFIX = "__case__";
    static final String CONTINUE_PREFIX = "__continue__";
    static final String BREAK_PREFIX = "__break__";
 
    public static final String INSTANCE_INITS = "__SSY__instance_inits";

    public static final String INSTANCEOF = "__instanceof";

    static final String SYNCHRONIZE = "__synchronize";
    static final String SYNCHRONIZE_PREFIX = "__synchronized__";

    static final String ConditionalAccess_PREFIX="__ConditionalAccess__";
}
