package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.analyzer.util.DefLocation;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

import java.util.Iterator;

/**
 * Data structure to represent a location in terms of the parameter of a
 * function and an access path starting from that parameter.
 *
 * @see AccessPath
 * @see Parameter
 */
public final class ParameterLocation
        implements Comparable<ParameterLocation>, BackEndSerializable, DefLocation {

    public Parameter getParameter(){
        return this.parameter;
    }

    public AccessPath getAccessPath(){
        return this.accessPath;
    }

    public ParameterLocation(final Parameter parameter, final AccessPath accessPath) {
        this.parameter = parameter;
        this.accessPath = accessPath;
    }

    /**
     * Whether both parameter and path are set and, for globals, the path
     * contains a field access, map key or global selector.
     */
    public boolean isWellFormed() {
        // A location without a parameter or without a path is never well-formed.
        if (this.parameter == null || this.accessPath == null)
            return false;
        // Only globals need their path checked; every other parameter is well-formed once both
        // fields are set.
        if (this.parameter != Parameter.GLOBALS)
            return true;
        
        /*
         * If it's a list of element accesses or dereferences, then it's not
         * well-formed, i.e. not a real global or field access at the end.
         */
        for (AccessPath.Selector sel : this.accessPath)
            if (sel instanceof AccessPath.FieldAccess
                    || sel instanceof AccessPath.MapKey
                    || sel instanceof AccessPath.Global)
                return true;
        // The path has no field access, map key or global selector, for example only dereferences
        // or element selectors.
        return false;
    }

    @Override
    public AccessPath getPath() {
        return this.accessPath;
    }
    @Override
    public Location getLoc() {
        // A parameter location has no source position, so callers always get null here and from
        // getSpellingLoc.
        return null;
    }

    @Override
    public Location getSpellingLoc() {
        return null;
    }

    /**
     * Checks if this definition is an alias definition
     */
    @Override
    public boolean isAlias() {
        return false;
    }

    public String render(final Language lang) {
        // A global is shown as its first visible name in braces, followed by whatever is left of
        // the path. A leading dereference, then references, dereferences, element selectors and
        // hidden names, are skipped to find that name.
        if (this.parameter == Parameter.GLOBALS) {
            AccessPath ap = this.accessPath;
            if (ap.getHead() == AccessPath.DEREFERENCE)
                ap = AccessPath.chopHead(ap);
            String gText;
            for (;;) {
                final AccessPath.Selector g = ap.getHead();
                if (g == null) {
                    // The path ran out before a visible name, so the language's unnamed-global
                    // text is used and nothing is left to render.
                    gText = lang.getUnnamedGlobalName();
                    ap = AccessPath.IDENTITY;
                    break;
                } else if (g == AccessPath.DEREFERENCE
                        || g == AccessPath.REFERENCE
                        || g instanceof AccessPath.ElementSelector)
                    ap = AccessPath.chopHead(ap);
                else {
                    gText = g.toString();
                    ap = AccessPath.chopHead(ap);
                    // A hidden name is consumed like the skipped selectors, and the search goes on
                    // after it.
                    if (!Tools.isHiddenName(gText))
                        break;
                }
            }
            final StringBuilder result = new StringBuilder();
            result.append('{').append(gText).append('}');
            ap.renderTo(result, lang);
            return result.toString();
        }
        // Else we don't have a global
        final StringBuilder result = new StringBuilder(this.parameter.getName(lang));
        this.accessPath.renderTo(result, lang);
        return result.toString();

    }

    public boolean isReturn() {
        if(this.parameter == Parameter.RETURN) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // With an identity path only the parameter is printed; otherwise the form is
        // parameter.path.
        return this.accessPath.equals(AccessPath.IDENTITY)
                ? this.parameter.toString()
                : this.parameter + "." + this.accessPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;
        final ParameterLocation that = (ParameterLocation) o;
        // Equality uses the same two fields as hashCode, so equal locations hash alike.
        return this.accessPath.equals(that.accessPath)
                && this.parameter.equals(that.parameter);
    }

    @Override
    public int hashCode() {
        int result = this.parameter.hashCode();
        result = 31 * result + this.accessPath.hashCode();
        return result;
    }

    @Override
    public int compareTo(final ParameterLocation o) {
        // Locations sort by parameter first and by path only between locations on the same
        // parameter.
        final int result = this.parameter.compareTo(o.parameter);
        if (result != 0)
            return result;
        return this.accessPath.compareTo(o.accessPath);
    }

    /** The parameter we're talking about */
    public final Parameter parameter;

    /** The path starting at the parameter */
    public final AccessPath accessPath;

}
