package cn.com.solbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FilePathTest {

    @Test
    public void relativePathKeepsOnlyTheComponentsBelowTheRoot() {
        FilePath root = new FilePath("/work/proj");
        assertEquals("src/Web/Login.cs", root.getRelativePath("/work/proj/src/./Web//Login.cs"));
        // a sibling whose name only starts like the root is not below it
        assertEquals("/work/projX/A.cs", root.getRelativePath("/work/projX/A.cs"));
    }
}
