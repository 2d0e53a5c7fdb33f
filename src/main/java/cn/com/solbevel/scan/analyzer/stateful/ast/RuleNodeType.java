package cn.com.solbevel.scan.analyzer.stateful.ast;

/**
 * Enumerates the possible types of {@link RuleNode}s in the AST that implements
 * the rule NFA/DFA, e.g. assignments, variable accesses, function calls, etc,
 * which can appear in match attempts.
 */
public enum RuleNodeType {
    /**
     * UNKNOWN is what meta nodes report unless they override getType, as RuleParam does not.
     */
    UNKNOWN, ACCESS, ASSIGNMENT, COMPARISON, DECLARATION, DEREFERENCE,
    FUNCTION_CALL, REFERENCE, RETURN, END_SCOPE, END_FUNCTION,CAST,FIELD,OPERATOR
}
