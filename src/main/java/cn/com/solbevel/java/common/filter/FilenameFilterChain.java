/*
 * Combines filters so that a name is excluded when any added filter excludes it; filters run in
 * the order added and stop at the first true.
 */
package cn.com.solbevel.java.common.filter;

import java.util.ArrayList;
import java.util.List;

public class FilenameFilterChain implements FilenameFilter{

    private List<FilenameFilter> filenameFilters = new ArrayList<>();

    public void addFilter(FilenameFilter filenameFilter){
        filenameFilters.add(filenameFilter);
    }

    @Override
    public boolean filter(String fileName, boolean isDir) {
        for (FilenameFilter filenameFilter : filenameFilters) {
            boolean filter = filenameFilter.filter(fileName, isDir);
            if (filter){
                return true;
            }
        }
        // Reached when the chain is empty or no filter matched, so nothing is excluded.
        return false;
    }

}
