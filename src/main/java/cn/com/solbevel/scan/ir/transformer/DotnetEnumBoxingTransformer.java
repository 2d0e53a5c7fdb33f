/*
 * Rewrites enum-typed literals into boxing calls. Each literal whose cast type's meta isA
 * System.Enum is replaced by an IRFunCall with unique name BOX_ENUM. The call's only argument is a
 * temp, set before the enclosing statement, that holds a cast-free clone of the literal, and the
 * call takes over a copy of the cast. The anonymous visitor walks the whole function and records
 * in its transformed flag whether any literal was rewritten. The System.Enum lookup and the temp
 * counter are static, so they are shared by all functions and instances.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

import org.jetbrains.annotations.NotNull;

public class DotnetEnumBoxingTransformer implements IRTransformer {

    @Override
    public boolean willVisit(final IRFunDecl function) {
        // Functions without a body are skipped.
        return function.getBody() != null;
    }

    @NotNull
    @Override
    public String getName() {
        return "DotnetEnumBoxing";
    }

    @Override
    public boolean transformFunction(final IRFunDecl function) {
        return new IRVisitorAdapter<Object, Boolean>() {
            boolean transformed = false;

            @Override
            public Boolean visit(final IRFunDecl fun, final Object data) {
                // Visits all children and ignores data; the literal visits report through the
                // transformed field rather than through their return values.
                this.defaultVisit(fun, null);
                return this.transformed;
            }

            @Override
            public Boolean visit(final IRLiteralExp expr, final Object data) {
                // The lookup happens once. A failed lookup caches the unknown-type sentinel, so
                // later literals return at once without retrying.
                if (dotnetEnumType == null) {
                    dotnetEnumType = NameTable.getBACKEND().getType("System.Enum", Language.CSHARP);
                    if (dotnetEnumType == null) {
                        dotnetEnumType = UnknownTypeMeta.getUnknownType();
                    }
                }
                if (dotnetEnumType == UnknownTypeMeta.getUnknownType()) {
                    return null;
                }
                final IRType typeCast = expr.getTypeCast();
                if (typeCast != null) {
                    final Type t = typeCast.getType();
                    final TypeMeta tm = t.getTypeMeta();
                    if (tm != null && tm.isA(dotnetEnumType)) {
                        MessageManager.log("Transforming expr: " + expr + " to boxed enum.");
                        final IRFunCall box = new IRFunCall(expr.getSourceInfo());
                        box.setUniqueName(BOX_ENUM);

                        // Captured before replaceChild swaps expr out of its parent.
                        final IRStatement stmt = expr.getEnclosingStatement();
                        expr.getParent().replaceChild(expr, box);
                        final IRLocation[] locations = new IRLocation[1];
                        final IRLiteralExp exp = expr.clone();
                        // The cast stays only on the box call, so the temp holds the bare literal.
                        exp.removeTypeCast();
                        locations[0] = IRUtil.introduceTemp(stmt, exp, "~t~DOTNET~ENUM~", tmpCounter++);
                        box.setArgs(locations);
                        final IRType typecast = expr.getTypeCast();
                        if (typecast != null) {
                            box.setTypeCast(typecast.clone());
                        }
                        this.transformed = true;
                        expr.removeTypeCast();
                    }
                }
                return null;
            }
        }.visit(function, null);
    }

    private static TypeMeta dotnetEnumType = null;

    /**
     * Incremented on each rewrite so that each temp gets a distinct index.
     */
    private static int tmpCounter = 0;

    public static final String BOX_ENUM = "~ftfy~box~enum";
}
