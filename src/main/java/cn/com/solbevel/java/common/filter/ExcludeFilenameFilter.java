/*
 * Decides whether a file path is excluded, using Ant-style patterns built from two comma-separated
 * lists: one of file patterns and one of directories, each directory widened to cover everything
 * beneath it. A true result means excluded; directories themselves are never excluded here, only
 * the files checked one by one.
 */
package cn.com.solbevel.java.common.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

public class ExcludeFilenameFilter implements FilenameFilter {
    private AntPathMatcher antPathMatcher = new AntPathMatcher("/");

    private List<String> excludeFileAnts;

    private List<String> excludeDirAnts;

    public ExcludeFilenameFilter(String excludeFile, String excludedDir) {
        excludeFileAnts = this.getAntPathPatterns(excludeFile, false);
        excludeDirAnts = getAntPathPatterns(excludedDir, true);
    }

    private List<String> getAntPathPatterns(String excludes, boolean isDir) {
        List<String> antPathPatterns = new ArrayList<>();
        if (StringUtils.isBlank(excludes)) {
            return antPathPatterns;
        }
        String[] splits = excludes.split(",");
        for (String split : splits) {
            if (StringUtils.isBlank(split)) {
                continue;
            }
            split = split.replace("\\", "/");
            while (true) {
                if (split.startsWith("/")) {
                    split = split.substring(1);
                } else {
                    break;
                }
            }
            if (isDir) {
                split = split + "/**";
            }
            antPathPatterns.add(split);
        }
        return antPathPatterns;
    }

    @Override
    public boolean filter(String fileName, boolean isDir) {
        // Directory patterns are tried before file patterns, and the first match returns true.
        if (!isDir) {
            for (String excludeDirAnt : excludeDirAnts) {
                boolean ant = this.antPathMatcher.match(excludeDirAnt, fileName);
                if (ant) {
                    return true;
                }
            }
            for (String excludeFileAnt : excludeFileAnts) {
                boolean ant = this.antPathMatcher.match(excludeFileAnt, fileName);
                if (ant) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

}
