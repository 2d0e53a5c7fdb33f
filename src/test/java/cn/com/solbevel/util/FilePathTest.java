/*
 * Checks that getRelativePath strips the root and the . and doubled slash from a path below it,
 * and returns a sibling that only shares the root's prefix as given.
 */
package cn.com.solbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FilePathTest {

    @Test
    public void relativePathKeepsOnlyTheComponentsBelowTheRoot() {
        FilePath root = new FilePath("/srv/app");
        assertEquals("src/Web/Login.cs", root.getRelativePath("/srv/app/src/./Web//Login.cs"));
        // a sibling whose name only starts like the root is not below it
        assertEquals("/srv/appX/A.cs", root.getRelativePath("/srv/appX/A.cs"));
    }
}
