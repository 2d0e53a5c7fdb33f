package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.model.AccessPath;

/**
 * The abstraction for the target of a def relationship
 */
public interface DefLocation {
    /**
     * True if the location is an alias expression. False if the location is an non-alias expression.
     */
    public boolean isAlias();

    /**
     * Get the base location of this def location
     */
    public Location getLoc();

    /**
     * The access path of the definition
     */
    public AccessPath getPath();

    /**
     * The location as spelled in the code
     */
    public Location getSpellingLoc();

    /**
     * Redeclared as part of the contract; implementations compare by value, with hashCode agreeing
     * with equals.
     */
    @Override
    public int hashCode();

    @Override
    public boolean equals(Object obj);

    @Override
    public String toString();
}
