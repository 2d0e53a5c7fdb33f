/*
 * Decides which files count as rulepacks using three checks: the file must exist, its name must
 * not be on an exclusion list, and it must end in a known extension. The same test lists a
 * directory's rulepacks and backs the file-chooser filters. The String overload delegates to the
 * File overload, and the directory listing calls that test for each entry.
 */
package cn.com.solbevel.util;

import java.io.File;
import java.io.FileFilter;

public class RulepackUtil {

    private static final String[] RULEPACK_EXTENSIONS = { ".bin", ".xml", ".rpr" };
    private static final String[] NON_RULEPACK_FILENAMES = { "projecttemplate.xml", "defaulttemplate.xml" };

    /** Check if the file path is a valid rulepack */
    public static boolean isRulepack(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return isRulepack(file);
    }
    
    /** Check if the file is a valid rulepack */
    public static boolean isRulepack(File file) {
        if (!FileUtil.isExistingFile(file)) {
            return false;
        }

        String filename = file.getName();
        // Exclusions are checked before extensions, so "projecttemplate.xml" is rejected even
        // though ".xml" is a rulepack extension.
        for (String nonRulepackFilename : NON_RULEPACK_FILENAMES) {
            if (nonRulepackFilename.equals(filename)) {
                return false;
            }
        }

        for (String suffix : RULEPACK_EXTENSIONS) {
            // The suffix test is case-sensitive, so "rules.XML" is not accepted.
            if (filename.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }
    
    /** Get rulepacks under folder */
    public static File[] getRulepacks(File rulepackDir) {
        // Null comes back both for a missing directory and when listFiles fails, so callers must
        // check for null, not only for an empty array.
        if (!FileUtil.isExistingDirectory(rulepackDir)) {
            return null;
        }
        
        File[] files = rulepackDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return RulepackUtil.isRulepack(file);
            }
        });
        if (files == null)
            return null;
        return files;
    }

    /** Returns a filter for the rulepack file choosers. */
    public static String[] getRulepackFilter() {
        int numRulepacks = RULEPACK_EXTENSIONS.length;
        String[] filter = new String[numRulepacks];
        for (int i = 0; i < numRulepacks; i++) {
            // Each extension becomes a glob, ".bin" giving "*.bin", in the same order as the
            // extension list.
            filter[i] = "*" + RULEPACK_EXTENSIONS[i];
        }
        return filter;
    }

    /** Return recognized rulepack extensions */
    public static String[] getRulepackExtensions() {
        return RULEPACK_EXTENSIONS;
    }

    /** Return filenames that are not rulepacks */
    public static String[] getNonRulepackFilenames() {
        return NON_RULEPACK_FILENAMES;
    }
}
