/*
 * Checks the C# tree path on the csharp resources in two steps. First, parseCSharper writes an .ir
 * text file under the cache path, and the test inspects that text. Then IRReader reads the file
 * back into a unit whose class, field and method Add are compared item by item. A second test
 * parses JSON straight into bean classes, and the setup and closing in finally follow the same
 * order as FrontEndStandInTest.
 */
package cn.com.solbevel.csharp.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.ScanFixture;
import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.bean.decl.FieldDeclBean;
import cn.com.solbevel.java.bean.statement.BlockBean;
import cn.com.solbevel.java.bean.statement.ReturnStmtBean;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.reader.IRReader;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.util.IRFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A C# unit given as the front end's JSON tree goes through MyCompilationUnitBean, IRTxtWriter and
 * the AST cache to IRReader, as SkyCSharp.parseCSharper and the back end join them.
 */
public class MyCompilationUnitBeanTest {

    @TempDir
    Path temp;

    @Test
    public void treeIsReadBackIntoTheSameUnit() throws Exception {
        File source = temp.resolve("src").toFile();
        FileUtils.copyDirectory(new File("src/test/resources/csharp"), source);
        SkyCSharpConfig.setHomePath(temp.resolve("home").toString());
        SkyCSharpProject project = new SkyCSharpProject(source.getPath());
        project.setBuildId("tree");
        SkyCSharp skyCSharp = ScanFixture.behindLicence("tree", project);
        project.build();
        CacheManagerService.getCacheManager();
        try {
            List<IRFile> irFiles = skyCSharp.parseCSharper(source.getPath());
            assertEquals(1, irFiles.size());

            // The IR text is found under the cache path by the source's relative path with .ir
            // appended.
            String irText = FileUtils.readFileToString(new File(SkyCSharpConfig.getCachePath(), "Demo/Hello.cs.ir"),
                    StandardCharsets.UTF_8);
            assertTrue(irText.contains(":class: Demo.Hello"), irText);
            // Add's unique name lists the class itself as the first parameter type, then
            // System.Int32.
            assertTrue(irText.contains("Demo~Hello~~Add~Demo~Hello^System~Int32^"), irText);

            NameTable.initBackend();
            IRCompilationUnit unit = new IRReader(irFiles.get(0)).parse();
            IRClassDecl classDecl = (IRClassDecl) unit.getChildrenCandidates().get(0);
            assertEquals("Demo.Hello", classDecl.getName());
            IRFieldDecl field = (IRFieldDecl) children(classDecl, IRFieldDecl.class).get(0);
            assertEquals("count", field.getName());
            // The field count keeps its constant initializer, 1.
            assertEquals(1, field.getConstantValue().getIntValue());

            IRFunDecl add = (IRFunDecl) children(classDecl, IRFunDecl.class).get(0);
            assertEquals("Demo~Hello~~Add~Demo~Hello^System~Int32^", add.getUniqueName());
            assertEquals("Demo", add.getNamespace());
            // Index 1, since index 0 of the parameter list is the class itself, as the unique name
            // shows.
            assertEquals("a", add.getParamList().get(1).getName());
            List<IRStatement> body = add.getBody().getStatements();
            // Add's body reads as four statements: a declaration, an assignment of a binary
            // expression, an if-else and a final return.
            assertEquals(4, body.size());
            assertTrue(body.get(0) instanceof IRDeclStatement);
            assertTrue(((IRAssignmentStmt) body.get(1)).getRhs() instanceof IRBinaryOpExp);
            IRIfThenElse ifElse = (IRIfThenElse) body.get(2);
            List<IRStatement> ifBody = ifElse.getIfBody().getStatements();
            // the string argument is first put into a temporary
            assertEquals("System~Console~~WriteLine~S~System~String^",
                    ((IRCallStmt) ifBody.get(ifBody.size() - 1)).getCall().getUniqueName());
            assertTrue(ifElse.getElseBody().getStatement(0) instanceof IRValueReturn);
            assertTrue(body.get(3) instanceof IRValueReturn);
        } finally {
            CacheManagerService.closeASTCache();
            CacheManagerService.close();
        }
    }

    @Test
    public void nullSubtreesAreReadAsAbsent() {
        // The statement object carries a returnStmtBean key, and the test expects it to come back
        // as a ReturnStmtBean whose null expr stays null.
        BlockBean block = JSON.parseObject("{\"statements\":[{\"returnStmtBean\":\"returnStmtBean\",\"expr\":null}]}",
                BlockBean.class);
        assertNull(((ReturnStmtBean) block.getStatements().get(0)).getExpr());
        // Explicit nulls for constantValue and annotations must leave both fields null.
        FieldDeclBean field = JSON.parseObject("{\"constantValue\":null,\"annotations\":null}", FieldDeclBean.class);
        assertNull(field.getConstantValue());
        assertNull(field.getAnnotations());
    }

    private static List<IRNode> children(IRNode parent, Class<?> type) {
        // Only direct children of parent are checked, in order; the list is empty when none match.
        List<IRNode> children = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChild(i))) {
                children.add(parent.getChild(i));
            }
        }
        return children;
    }
}
