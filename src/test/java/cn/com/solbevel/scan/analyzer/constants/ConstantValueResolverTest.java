/*
 * Builds the IR of a small C# function f by hand and asks its ConstantValueResolver which
 * constants a use or an expression can have. The first test joins two definitions of a local at an
 * if/else and checks that the parameter in the predicate stays unresolved; the second copies and
 * overwrites locals and checks the folded sum. The scan configuration is loaded once for the
 * class, before any function is built, and cleared after the last test.
 */
package cn.com.solbevel.scan.analyzer.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.Type;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resolves uses to their definitions over the SSA form the back end builds for one function:
 * basic blocks, SSI, definition chains and constant folding.
 */
public class ConstantValueResolverTest {

    /**
     * Every node shares this one position, so the tests keep references to the node objects they
     * later query.
     */
    private static final SourceInfo SI = new SourceInfo(1, 1, 0, 0, new File("T.cs"));

    @TempDir
    static Path config;

    /** The propagator reads its limits from the scan configuration; an empty one gives the defaults. */
    @BeforeAll
    public static void loadScanConfiguration() throws IOException {
        ReloadingConfigHolder.initScanConfig(Files.createFile(config.resolve("scan.properties")).toString());
    }

    @AfterAll
    public static void clearScanConfiguration() {
        ReloadingConfigHolder.clearScanConfig();
    }

    /**
     * Appends the declaration to body at the moment of the call, so a local must be declared
     * before the statements that assign it are added.
     */
    private static IRVarDecl local(IRBlock body, String name) {
        IRVarDecl decl = new IRVarDecl(SI, name, new IRType(SI, Type.INT));
        body.addChild(new IRDeclStatement(SI, decl));
        return decl;
    }

    private static IRAssignmentStmt assign(IRVarDecl lhs, IRExpression rhs) {
        return new IRAssignmentStmt(SI, new IRVarAccess(lhs, SI), rhs);
    }

    private static IRBlock block(IRAssignmentStmt stmt) {
        IRBlock block = new IRBlock(SI);
        block.addChild(stmt);
        return block;
    }

    /**
     * Appends the return of returned after whatever body already holds, so it must be called last;
     * the parameters are added to the function ahead of the body.
     */
    private static IRFunDecl function(IRBlock body, IRExpression returned, IRVarDecl... params) {
        IRValueReturn ret = new IRValueReturn(SI);
        ret.setExpression(returned);
        body.addChild(ret);
        IRFunDecl func = new IRFunDecl(SI, Language.CSHARP);
        func.setName("f");
        for (IRVarDecl param : params) {
            func.addChild(param);
        }
        func.addChild(body);
        return func;
    }

    @Test
    public void useAfterBranchReachesTheDefinitionOfEachSide() {
        IRVarDecl p = new IRVarDecl(SI, "p", new IRType(SI, Type.BOOLEAN));
        IRBlock body = new IRBlock(SI);
        IRVarDecl x = local(body, "x");
        IRIfThenElse branch = new IRIfThenElse(SI);
        branch.setPredicate(new IRVarAccess(p, SI));
        branch.setIfBody(block(assign(x, IRLiteralExp.create(SI, 1))));
        branch.setElseBody(block(assign(x, IRLiteralExp.create(SI, 2))));
        body.addChild(branch);
        IRVarAccess use = new IRVarAccess(x, SI);
        IRFunDecl func = function(body, use, p);

        // x is 1 on one branch and 2 on the other, and the use after the join can see either, so
        // the resolver gives both.
        assertEquals(new HashSet<ConstantValue>(Arrays.asList(new IntegerConstant(1), new IntegerConstant(2))),
                func.getConstantValueResolver().getAllConstantValues(use));
        // the parameter has no definition in the function, so the predicate stays unknown
        assertEquals(null, ConstantValueResolver.getSingleValue(branch.getPredicate()));
    }

    @Test
    public void constantFlowsThroughAssignmentsAndIsFolded() {
        IRBlock body = new IRBlock(SI);
        IRVarDecl a = local(body, "a");
        IRVarDecl b = local(body, "b");
        // Trace: a = 3, then b = a takes 3, then a = 5 changes a alone; b + 1 folds to 3 + 1 = 4.
        body.addChild(assign(a, IRLiteralExp.create(SI, 3)));
        body.addChild(assign(b, new IRVarAccess(a, SI)));
        body.addChild(assign(a, IRLiteralExp.create(SI, 5)));
        IRBinaryOpExp sum = new IRBinaryOpExp(SI, IROperators.ADD);
        sum.setLhs(new IRVarAccess(b, SI));
        sum.setRhs(IRLiteralExp.create(SI, 1));
        // The IRFunDecl is not kept: function places sum in f's return, and getSingleValue is then
        // handed only the expression.
        function(body, sum);

        // b keeps the value a had when it was copied, not a's later one
        assertEquals(new IntegerConstant(4), ConstantValueResolver.getSingleValue(sum));
    }
}
