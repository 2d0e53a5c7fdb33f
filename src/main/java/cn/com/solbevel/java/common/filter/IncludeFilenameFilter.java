/*
 * Excludes each file whose name is absent from the given set, matching exactly; directories are
 * never excluded, and an empty set excludes every file.
 */
package cn.com.solbevel.java.common.filter;

import java.util.Set;

public class IncludeFilenameFilter implements FilenameFilter{

    private Set<String> includeFilenames;

    public IncludeFilenameFilter(Set<String> includeFilenames){
        this.includeFilenames = includeFilenames;
    }

    @Override
    public boolean filter(String fileName, boolean isDir) {
        if (isDir){
            return false;
        }
        return !includeFilenames.contains(fileName);
    }

}
