/*
 * Rule mapping the parameter locations whose fragments are concatenated, in array order, to the
 * locations that receive the result. The two-argument constructor wraps a single input and a
 * single output into one-element arrays.
 */
package cn.com.solbevel.scan.analyzer.constants.stringfragment;

import cn.com.solbevel.scan.model.ParameterLocation;

class FragmentRule {
    FragmentRule(ParameterLocation in, ParameterLocation out) {
        this(new ParameterLocation[] { in }, new ParameterLocation[] { out });
    }
    FragmentRule(ParameterLocation[] in, ParameterLocation[] out) {
        // The arrays are stored as given, not copied.
        this.in = in;
        this.out = out;
    }

    public final ParameterLocation[] in;

    public final ParameterLocation[] out;
}
