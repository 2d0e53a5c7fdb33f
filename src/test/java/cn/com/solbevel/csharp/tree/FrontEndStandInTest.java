/*
 * Runs CSharpFrontEnd on the frontend resources, then reads what it wrote back as IR and checks
 * the result. The setup goes through ScanFixture.behindLicence, then parseCSharper and IRReader
 * turn the trees into a unit. The steps run in this order: home path, project, behindLicence,
 * project.build and the cache manager before parseCSharper, then NameTable.initBackend before
 * IRReader. The AST cache and the cache manager are closed in finally.
 */
package cn.com.solbevel.csharp.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.ScanFixture;
import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.reader.IRReader;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.util.IRFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.frontend.CSharpFrontEnd;

/**
 * The README's two steps: the front-end stand-in on a folder of C# sources, then the engine reads
 * what it wrote through MyCompilationUnitBean into IR.
 */
public class FrontEndStandInTest {

    @TempDir
    Path temp;

    @Test
    public void sourcesBecomeIRThroughTheStandIn() throws Exception {
        File source = temp.resolve("src").toFile();
        FileUtils.copyDirectory(new File("src/test/resources/frontend"), source);
        // Broken.cs does not parse: it is skipped and the other source is still written
        assertEquals(1, new CSharpFrontEnd().run(source.toPath()));
        assertFalse(new File(source, "Shop/Broken.cs.json").exists());
        // index.xml lists each written source by its path relative to the source folder, in a
        // CDATA section.
        assertTrue(FileUtils.readFileToString(new File(source, "index.xml"), StandardCharsets.UTF_8)
                .contains("<![CDATA[Shop/Orders.cs]]>"));

        // The home is set to temp/home, a path this test does not fill.
        SkyCSharpConfig.setHomePath(temp.resolve("home").toString());
        SkyCSharpProject project = new SkyCSharpProject(source.getPath());
        project.setBuildId("frontend");
        SkyCSharp skyCSharp = ScanFixture.behindLicence("frontend", project);
        project.build();
        // Called only to open the cache manager before parseCSharper; the finally block closes the
        // AST cache and then the manager.
        CacheManagerService.getCacheManager();
        try {
            // One IR file comes back for the one source the front end wrote.
            List<IRFile> irFiles = skyCSharp.parseCSharper(source.getPath());
            assertEquals(1, irFiles.size());
            NameTable.initBackend();
            IRCompilationUnit unit = new IRReader(irFiles.get(0)).parse();
            // The first top-level child is the source class; the library classes come after it,
            // which the loop further down reads.
            IRClassDecl classDecl = (IRClassDecl) unit.getChildrenCandidates().get(0);
            assertEquals("Shop.Orders", classDecl.getName());
            assertEquals("connection", ((IRFieldDecl) nodes(classDecl, IRFieldDecl.class).get(0)).getName());

            IRFunDecl count = (IRFunDecl) nodes(classDecl, IRFunDecl.class).get(0);
            // The unique name joins namespace, class and method with ~ and ends each parameter
            // type with ^. The first type listed is Shop.Orders itself, and the parameter list
            // likewise starts with it, so customer sits at index 1.
            assertEquals("Shop~Orders~~Count~Shop~Orders^System~String^System~Int32^", count.getUniqueName());
            assertEquals("customer", count.getParamList().get(1).getName());
            assertEquals(1, nodes(count, IRWhileStmt.class).size());
            assertEquals(1, nodes(count, IRIfThen.class).size());
            List<String> calls = new ArrayList<>();
            // Unique names of every call at any depth inside Count.
            for (IRNode call : nodes(count, IRFunCall.class)) {
                calls.add(((IRFunCall) call).getUniqueName());
            }
            // the framework type is named in full from the file's using directives
            assertTrue(calls.contains("System~Data~SqlClient~SqlCommand~~ExecuteReader~System~Data~SqlClient~SqlCommand^"),
                    calls.toString());
            assertTrue(calls.contains("System~Console~~WriteLine~S~System~String^"), calls.toString());
            // the library classes the file calls follow its own, declared under the calls' names with no source
            List<String> library = new ArrayList<>();
            for (IRNode decl : unit.getChildrenCandidates()) {
                // isSourceInfoReal false marks the declared library classes, which have no source.
                if (decl instanceof IRClassDecl && !decl.isSourceInfoReal()) {
                    nodes(decl, IRFunDecl.class).forEach(f -> library.add(((IRFunDecl) f).getUniqueName()));
                }
            }
            assertTrue(library.contains("System~Data~SqlClient~SqlCommand~~ExecuteReader~System~Data~SqlClient~SqlCommand^"),
                    library.toString());
        } finally {
            CacheManagerService.closeASTCache();
            CacheManagerService.close();
        }
    }

    /** The nodes of the type under node, at any depth. */
    private static List<IRNode> nodes(IRNode node, Class<?> type) {
        // Searches the whole subtree depth first and keeps matches nested inside matches, unlike
        // children in MyCompilationUnitBeanTest, which looks one level down.
        List<IRNode> found = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            IRNode child = node.getChild(i);
            if (type.isInstance(child)) {
                found.add(child);
            }
            found.addAll(nodes(child, type));
        }
        return found;
    }
}
