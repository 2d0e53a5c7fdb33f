/*
 * Holds a path as a list of string components that are split on separators and normalized so
 * empty, "." and ".." parts are folded away, without touching the file system. The mk factories
 * build a FilePath and pass it through a shared Canonicalizer. Equality, hashing and ordering all
 * work on the component list, so two paths match exactly when their components do. A leading empty
 * component marks an absolute path and becomes a leading '/' when the components are joined into a
 * string.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.scan.util.Canonicalizer;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

/**
 * Represents an abstract path in a relative, platform neutral way. It does not
 * represent actual files on the file system, but instead represents file paths.
 * <p>
 * The default string representation ("/com/foo/bar/Bar.java") is
 * case-sensitive, even on windows.
 */
public class FilePath implements Comparable<FilePath>, Serializable {

    /**
     * Leaves the component list null until setPathComponents is called; every other method reads
     * that list.
     */
    public FilePath() {
    }

    /**
     * Stores the list as given, without splitting or normalizing it.
     */
    public void setPathComponents(List<String> pathComponents) {
        this.pathComponents = pathComponents;
    }

    public static FilePath mk(String filename) {
        return filename == null ? null : canonicalizer.get(new FilePath(filename));
    }

    public static FilePath mk(File file) {
        return file == null ? null : mk(file.getPath());
    }

    public FilePath(String filename) {
        assert filename != null : "filename was null";
        List<String> components;
        // A drive prefix such as "C:/" or "C:\" makes both slash kinds separators on any OS.
        // Otherwise PATH_COMP_SEP decides, and it splits on backslash only on Windows. "/a/b"
        // splits to "", "a", "b".
        if (DRIVE_LETTER.matcher(filename).find()) {
            components = Arrays.asList(WINDOWS_COMP_SEP.split(filename));
        } else {
            components = Arrays.asList(PATH_COMP_SEP.split(filename));
        }
        this.pathComponents = canonicalize(components);
    }

    /**
     * Splits like the constructor but returns the raw pieces, with no normalizing and no null
     * check.
     */
    public static List<String> getComponents(String filename) {
        List<String> components;
        if (DRIVE_LETTER.matcher(filename).find()) {
            components = Arrays.asList(WINDOWS_COMP_SEP.split(filename));
        } else {
            components = Arrays.asList(PATH_COMP_SEP.split(filename));
        }
        return components;
    }

    public static FilePath mk(FilePath parent, String child) {
        return canonicalizer.get(new FilePath(parent, child));
    }

    private FilePath(FilePath parent, String child) {
        List<String> components = new ArrayList<String>(parent.pathComponents);
        List<String> childComponents;
        if (DRIVE_LETTER.matcher(child).find()) {
            childComponents = Arrays.asList(WINDOWS_COMP_SEP.split(child));
        } else {
            childComponents = Arrays.asList(PATH_COMP_SEP.split(child));
        }
        // The child is appended before normalizing, so ".." in it can climb into the parent and a
        // leading slash in it is dropped: parent /a/b with "../c" gives /a/c, and with "/x" gives
        // /a/b/x.
        components.addAll(childComponents);
        this.pathComponents = canonicalize(components);
    }

    public static FilePath createFromPossibleRelativePath(String path, String possibleParent) {
        return createFromPossibleRelativePath(path, new FilePath(possibleParent));
    }

    public static FilePath createFromPossibleRelativePath(String path, FilePath possibleParent) {
        // An absolute path is used on its own, since mk(parent, child) would append it under the
        // parent.
        if (isAbsolutePath(path)) {
            return FilePath.mk(path);
        }
        return FilePath.mk(possibleParent, path);
    }

    public FilePath canonicalize() {
        return canonicalizer.get(this);
    }

    private static FilePath mk(List<String> pathComponents) {
        return canonicalizer.get(new FilePath(pathComponents));
    }

    private FilePath(List<String> pathComponents) {
        this.pathComponents = canonicalize(pathComponents);
    }

    /**
     * Removes repeated separators, "." components and ".." components together
     * with the component they refer back to.
     */
    private static List<String> canonicalize(final List<String> components) {
        // A LinkedList makes removals during iteration cheap; the result is copied to an ArrayList
        // because callers index into it.
        List<String> result = new LinkedList<String>(components);
        ListIterator<String> iterator = result.listIterator();
        while (iterator.hasNext()) {
            // Taken before next, so it tells whether this component has a predecessor. An empty
            // first component survives as the absolute-path marker, while later empty ones (from
            // "a//b") are dropped.
            boolean hadPrevious = iterator.hasPrevious();
            String component = iterator.next();
            if (component.isEmpty()) {
                if (hadPrevious) {
                    // remove double slash (i.e. "a//b")
                    iterator.remove();
                }
                continue;
            }
            if (component.equals(".")) {
                iterator.remove();
            } else if (component.equals("..")) {
                // Trace for "a", "b", "..", "c": stepping back from ".." finds "b", which is
                // removed along with "..", leaving "a", "c".
                iterator.previous(); //position just before ".."
                if (iterator.hasPrevious()) {
                    String prev = iterator.previous();
                    // Two ".." in a row cannot cancel each other, so both are kept and the scan
                    // moves past them; a leading ".." is kept as well.
                    if (prev.equals("..")) {
                        //move forward past both ".." components
                        iterator.next();
                        iterator.next();
                    } else {
                        //remove previous node
                        iterator.remove();
                        iterator.next();   //step onto ".."
                        iterator.remove(); //and remove it
                    }
                } else {
                    //undo positioning after iterator.previous (now at start of list)
                    iterator.next();
                }
            }
        }
        return new ArrayList<String>(result);
    }

    public static boolean isAbsolutePath(String path) {
        // Looks at the raw string: a leading '/', a leading pair of backslashes, or a drive
        // prefix.
        if (path.startsWith("/") || path.startsWith("\\\\") || DRIVE_LETTER.matcher(path).find()) {
            return true;
        }
        return false;
    }

    public boolean isAbsolutePath() {
        // An empty list, or one whose first component is empty, counts as absolute.
        if (!pathComponents.isEmpty() && !pathComponents.get(0).equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Narrows a running prefix of components with each path in turn. /a/b/c and /a/b/d give /a/b,
     * and an empty collection gives a path with no components.
     */
    public static FilePath getCommonRoot(Collection<FilePath> paths) {
        List<String> resultComponents = null;
        for (FilePath path : paths) {
            List<String> components = path.pathComponents;
            if (resultComponents == null) {
                resultComponents = new ArrayList<String>(components);
            } else {
                int commonLength = Math.min(resultComponents.size(), components.size());
                // Cuts to the shorter length first so the index loop below stays within both
                // lists.
                if (commonLength < resultComponents.size()) {
                    resultComponents = resultComponents.subList(0, commonLength);
                }
                for (int i = 0; i < commonLength; i++) {
                    if (!resultComponents.get(i).equals(components.get(i))) {
                        resultComponents = resultComponents.subList(0, i);
                        break;
                    }
                }
            }
        }
        if (resultComponents == null) {
            resultComponents = Collections.emptyList();
        }
        return FilePath.mk(resultComponents);
    }

    /**
     * Returns the path of 'child' relative to the current object if 'child' lies below it.
     * Otherwise returns the platform neutral string of 'child'.
     */
    public String getRelativePath(FilePath child) {
        // isChildOf needs a strictly longer path, so asking for a path relative to itself also
        // returns the full string.
        if (!child.isChildOf(this)) {
        	return child.getPlatformNeutralString();
        }
        // Drops this path's components from the front of the child's, so /a/b/c relative to /a
        // gives "b/c".
        return StringUtil.join(child.pathComponents.subList(this.pathComponents.size(),
                child.pathComponents.size()), "/");
    }

    public String getRelativePath(String child) {
        return getRelativePath(new FilePath(child));
    }

    public boolean isChildOf(FilePath root) {
        int prefixLen = root.pathComponents.size();
        // Components must match one for one, not as text, so /a/bc is not a child of /a/b.
        if (!(prefixLen < this.pathComponents.size() && this.pathComponents.subList(0, prefixLen).equals(root.pathComponents))) {
            return false;
        }
        return true;
    }

    public boolean endsWith(String suffix) {
        // The suffix is split but not normalized, then compared from the last component backwards:
        // /a/b/c ends with "b/c" but not with "a/c".
        String[] parts = PATH_COMP_SEP.split(suffix);
        if (parts.length > pathComponents.size()) {
            return false;
        }
        ListIterator<String> li = pathComponents.listIterator(pathComponents.size());
        for (int i = parts.length - 1; i >= 0 && li.hasPrevious(); i--) {
            if (!parts[i].equals(li.previous())) {
                return false;
            }
        }
        return true;
    }

    public FilePath getParent() {
        // Returns null only for a path with no components; the parent of /a is the root path with
        // a single empty component.
        if (pathComponents.isEmpty()) {
            return null;
        }
        return mk(pathComponents.subList(0, pathComponents.size() - 1));
    }

    public List<String> getPathComponents() {
        return pathComponents;
    }

    public String getLastComponent() {
        // A path with no components throws here instead of returning null.
        return pathComponents.get(pathComponents.size() - 1);
    }

    public int pathLength() {
        return pathComponents.size();
    }

    /**
     * Return a newly constructed File
     */
    public File toJavaFileObject() {
        return new File(getPlatformNeutralString());
    }

    /**
     * Return a String that uses '/' as the delimiter between path components
     *
     * @return a platform-neutral path
     */
    public String getPlatformNeutralString() {
        // Joins once and keeps the string behind a weak reference, so it is rebuilt only after the
        // collector clears it; the cache field is transient and is not serialized.
        String pns = platformNeutralStringCache != null ? platformNeutralStringCache.get() : null;
        if (pns == null) {
            pns = StringUtil.join(pathComponents, "/");
            platformNeutralStringCache = new WeakReference<String>(pns);
        }
        return pns;
    }

    /**
     * Return a String that uses the OS representation for delimiting path
     * components: '\' on Windows, '/' otherwise.
     *
     * @return a platform specific representation of the path
     */
    public String getPlatformSpecificString() {
        String delim = SystemUtil.isWindows() ? "\\" : "/";
        return StringUtil.join(pathComponents, delim);
    }

    /**
     * Return a String that delimits path components with an escaped backslash
     * ("\\") on Windows and '/' otherwise, so the path survives being read back
     * as an escaped string literal.
     *
     * @return the path with escaped delimiters
     */
    public String getPlatformSpecificInterpreterableString() {
        String delim = SystemUtil.isWindows() ? "\\\\" : "/";
        return StringUtil.join(pathComponents, delim);
    }

    @Override
    public int compareTo(FilePath that) {
        // Compares component by component in case-sensitive String order. When one path is a
        // prefix of the other, the shorter sorts first, so /a comes before /a/b.
        int max = Math.min(this.pathComponents.size(), that.pathComponents.size());
        for (int i = 0; i < max; i++) {
            String a = this.pathComponents.get(i);
            String b = that.pathComponents.get(i);
            int c = a.compareTo(b);
            if (c != 0) {
                return c;
            }
        }
        if (this.pathComponents.size() != that.pathComponents.size()) {
            return this.pathComponents.size() < that.pathComponents.size() ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // FilePath.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FilePath filePath = (FilePath) o;

        return pathComponents.equals(filePath.pathComponents);
    }

    @Override
    public int hashCode() {
        return pathComponents.hashCode();
    }

    @Override
    public String toString() {
        return getPlatformNeutralString();
    }

    private static final Pattern DRIVE_LETTER = Pattern.compile("^[A-Za-z]:(\\\\|/)");
    private static final Pattern PATH_COMP_SEP = Pattern.compile(SystemUtil.isWindows() ? "[/\\\\]" : "/");
    private static final Pattern WINDOWS_COMP_SEP = Pattern.compile("[/\\\\]");
    /**
     * Declared after the three patterns because the constructor uses them, and static fields are
     * initialized in source order.
     */
    public static final FilePath UNKNOWN = new FilePath("<UNKNOWN>");
    private List<String> pathComponents;
    private static Canonicalizer<FilePath> canonicalizer = new Canonicalizer<FilePath>(true);

    private transient WeakReference<String> platformNeutralStringCache;
}
