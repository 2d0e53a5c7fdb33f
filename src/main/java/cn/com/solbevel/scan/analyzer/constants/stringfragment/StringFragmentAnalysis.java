/*
 * Looks up the fragment resolver of the expression's enclosing function and merges its fragments
 * into one StringFragment, complete only if every fragment is.
 */
package cn.com.solbevel.scan.analyzer.constants.stringfragment;

import cn.com.solbevel.scan.ir.nodes.IRExpression;

import java.util.Set;

public class StringFragmentAnalysis {
    public static StringFragment getFlattenedFragments(IRExpression expr) {
        final FragmentResolver resolver = expr.getEnclosingFunDecl().getStringFragmentResolver();
        final Set<StringFragment> fragments = resolver.getFragments(expr);
        return StringFragment.flattenFragments(fragments);
    }
}
