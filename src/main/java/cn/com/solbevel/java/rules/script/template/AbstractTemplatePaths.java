/*
 * Holds two sets for one template system that fill independently: whole template paths, and
 * fragment groups, where each group is a set of strings that a matching template must all contain.
 * The bulk adders only loop over the single adders, so any filtering or extra work a subclass adds
 * to add or addFragments also applies to addAll and addAllFragments. Both getters return the live
 * sets held in the fields rather than copies.
 */
package cn.com.solbevel.java.rules.script.template;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTemplatePaths implements TemplatePaths {
    private Set<String> paths = new HashSet<String>();

    private Set<Set<String>> pathFragmentses = new HashSet<Set<String>>();

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#addAll(java.util.Set)
     */
    @Override
    public void addAll(Set<String> paths) {
        for (String path : paths) {
            add(path);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#add(java.lang.String)
     */
    @Override
    public void add(String path) {
        // Null, empty and whitespace-only paths are dropped, so "" or " " inside a set given to
        // addAll adds nothing.
        if (StringUtils.isBlank(path)) {
            return;
        }

        paths.add(path);
    }

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#addAllFragments(java.util.Set)
     */
    @Override
    public void addAllFragments(Set<Set<String>> pathFragmentses) {
        for (Set<String> pathFragments : pathFragmentses) {
            addFragments(pathFragments);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#addFragments(java.util.Set)
     */
    @Override
    public void addFragments(Set<String> pathFragments) {
        // An empty fragment group is skipped, because a group with no fragments would be satisfied
        // by every template in the collectors' all-fragments check.
        if (pathFragments.isEmpty()) {
            return;
        }

        pathFragmentses.add(pathFragments);
    }

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#getPaths()
     */
    @Override
    public Set<String> getPaths() {
        return paths;
    }

    /*
     * (non-Javadoc)
     * 
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#getPathFragmentses()
     */
    @Override
    public Set<Set<String>> getPathFragmentses() {
        return pathFragmentses;
    }

}
