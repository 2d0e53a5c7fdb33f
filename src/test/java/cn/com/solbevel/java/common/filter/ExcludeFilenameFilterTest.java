/*
 * Checks that an exclude filter in a chain leaves out files under listed directories or matching
 * listed patterns, while names that only resemble them pass.
 */
package cn.com.solbevel.java.common.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ExcludeFilenameFilterTest {

    @Test
    public void excludesFilesUnderDirsAndByPatternOnly() {
        FilenameFilterChain chain = new FilenameFilterChain();
        // The pattern list ends in an empty entry, and the directory list mixes a backslash
        // prefix, a slash prefix and a nested path; all of these must be accepted.
        chain.addFilter(new ExcludeFilenameFilter("**/*.Designer.cs, ", "\\obj,/lib/gen"));
        assertTrue(chain.filter("obj/Debug/A.cs", false));
        assertTrue(chain.filter("lib/gen/B.cs", false));
        assertTrue(chain.filter("Forms/Main.Designer.cs", false));
        assertFalse(chain.filter("src/obj.cs", false));
        assertFalse(chain.filter("lib/C.cs", false));
        // directories themselves are walked, only their files are left out
        assertFalse(chain.filter("obj", true));
    }
}
