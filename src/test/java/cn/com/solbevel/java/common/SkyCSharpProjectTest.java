/*
 * Builds projects over a temporary source tree and checks which files the build keeps. Each test
 * writes its files through project, sets the selection options and only then calls build, because
 * the lists are read after it. relativePaths turns the kept files back into root-relative paths in
 * list order, so the assertions check order as well as content.
 */
package cn.com.solbevel.java.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.util.SourceFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SkyCSharpProjectTest {

    @TempDir
    Path temp;

    @Test
    public void buildSelectsByExtensionAndExclusions() throws IOException {
        // Of these six files only A.cs and web.config should stay in the source list: B.cs matches
        // the pattern, G.cs lies in the excluded directory, the jar goes to its own list and the
        // text file is not picked at all.
        SkyCSharpProject project = project("a/A.cs", "a/B.cs", "gen/G.cs", "web.config", "lib/x.jar", "notes.txt");
        project.setExcludeFile("**/B.cs");
        project.setExcludedDir("gen");
        project.build();
        assertEquals(Arrays.asList("a/A.cs", "web.config"), relativePaths(project, project.getAllSourceFileList()));
        assertEquals(Arrays.asList("web.config"), relativePaths(project, project.getAllxmls()));
        assertEquals(Arrays.asList("lib/x.jar"), relativePaths(project, project.getJars()));
        // web.config sits at position 1 of the source list yet maps to 2, so the path-to-index map
        // counts from one.
        assertEquals(Integer.valueOf(2), project.getFilePathAndIndex().get(project.getAllSourceFileList().get(1).getFilePath()));
    }

    @Test
    public void changeFilesDataKeepsOnlyTheChangedFiles() throws IOException {
        SkyCSharpProject project = project("a/A.cs", "a/B.cs", "c/C.cs");
        File changes = temp.resolve("changes.xml").toFile();
        // The change list names C.cs with forward slashes and B.cs with leading backslashes; both
        // forms must resolve to kept files, and A.cs, listed in neither element, must drop out.
        FileUtils.writeStringToFile(changes, "<ChangeFilesData><CreateFiles><File>c/C.cs</File></CreateFiles>"
                + "<UpdateFiles><File>\\a\\B.cs</File></UpdateFiles></ChangeFilesData>", StandardCharsets.UTF_8);
        project.setChangeFilesData(changes.getPath());
        project.build();
        assertEquals(Arrays.asList("a/B.cs", "c/C.cs"), relativePaths(project, project.getAllSourceFileList()));
    }

    private SkyCSharpProject project(String... files) throws IOException {
        File root = temp.resolve("src").toFile();
        for (String file : files) {
            FileUtils.writeStringToFile(new File(root, file), "x", StandardCharsets.UTF_8);
        }
        return new SkyCSharpProject(root.getPath());
    }

    private static List<String> relativePaths(SkyCSharpProject project, Iterable<SourceFile> files) {
        List<String> paths = new ArrayList<>();
        for (SourceFile file : files) {
            paths.add(project.getRelativePath(file.getFilePath()));
        }
        return paths;
    }
}
