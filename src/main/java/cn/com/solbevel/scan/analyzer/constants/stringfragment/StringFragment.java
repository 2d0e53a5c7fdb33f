package cn.com.solbevel.scan.analyzer.constants.stringfragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represent a collection of possible partial strings that may be present at
 * runtime.
 *
 */
public class StringFragment {
    public boolean isComplete() {
        return complete;
    }
    public Set<String> getFragments() {
        return Collections.unmodifiableSet(fragments);
    }

    /**
     * Merges alternatives: the result holds every input string and is complete only if all inputs
     * are. An empty set gives EMPTY_STRING.
     */
    static StringFragment flattenFragments(Set<StringFragment> frags) {
        final Set<String> resultStrings = new HashSet<>();
        boolean resultComplete = true;
        for (StringFragment frag : frags) {
            resultStrings.addAll(frag.getFragments());
            resultComplete &= frag.isComplete();
        }
        return create(resultStrings, resultComplete);
    }

    static StringFragment createComplete(String fragment) {
        return create(Collections.singleton(fragment), true);
    }

    /**
     * Empty sets always map to the shared UNKNOWN or EMPTY_STRING instances, which append's
     * identity check on UNKNOWN relies on.
     */
    private static StringFragment create(Set<String> fragments, boolean complete) {
        if (fragments.isEmpty()) {
            return complete ? EMPTY_STRING : UNKNOWN;
        }
        return new StringFragment(fragments, complete);
    }

    private StringFragment(Set<String> fragments, boolean complete) {
        // unmodifiableSet is a read-only view, so later changes to the passed set would show
        // through.
        this.fragments = Collections.unmodifiableSet(fragments);
        this.complete = complete;
    }

    /**
     * When both sides are complete, builds the cross product: {"a","b"} + {"x"} gives {"ax","bx"}.
     * Otherwise returns the partial union of both sets.
     */
    StringFragment append(StringFragment other) {
        if (this == UNKNOWN && other == UNKNOWN) {
            return UNKNOWN;
        }

        // We do a cross-product of possible values of this and possible values of other
        Set<String> newFrags;
        // Appending a partial value doesn't result in a complete value
        if (complete && other.complete) {
            if (other.fragments.isEmpty()) {
                // appending the empty string leaves this value unchanged
                newFrags = fragments;
            } else if (!fragments.isEmpty()) {
                newFrags = new HashSet<>();
                for (String l : fragments) {
                    // A null or empty left string contributes the right-hand strings unchanged.
                    if (l == null || l.isEmpty()) {
                        // ... the cross-product of left and other is the empty cross product ...
                        newFrags.addAll(other.getFragments());
                    }
                    else {
                        for (String r : other.getFragments()) {
                            newFrags.add(l + r);
                        }
                    }
                }
            //when this.fragments is empty
            }else {
                newFrags = other.getFragments();
            }
        }
        else {
            // Once either side is partial, concatenations cannot be known, so only the union of
            // the pieces is kept.
            newFrags = new HashSet<>(fragments);
            newFrags.addAll(other.fragments);
        }

        return create(newFrags, complete && other.complete);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StringFragment terminal = (StringFragment) o;

        return complete == terminal.complete && fragments.equals(terminal.fragments);
    }

    @Override
    public int hashCode() {
        int result = fragments.hashCode();
        result = 31 * result + (complete ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return (complete ? "Complete" : "Partial") + "Fragments:" + fragments.toString();
    }

    public static final StringFragment UNKNOWN = new StringFragment(Collections.emptySet(), false);
    public static final StringFragment EMPTY_STRING = new StringFragment(Collections.emptySet(), true);

    private final Set<String> fragments;
    /**
     * Whether the corresponding runtime values are complete or partial strings.
     */
    private final boolean complete;

}
