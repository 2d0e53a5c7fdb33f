/*
 * Checks that IRUtil.allocAndConstruct gives every declaration it emits a distinct name. It counts
 * the declaration statements and collects their names in a set, then compares the two.
 */
package cn.com.solbevel.scan.ir.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

public class IRUtilTest {

    @Test
    public void allocAndConstructDeclaresEachTempUnderItsOwnName() {
        TypeMeta type = UnknownTypeMeta.getUnknownType();
        Type param = Type.get(type);
        // The constructor takes two parameters, x and y, of the unknown type; with it the call is
        // expected to emit three declarations.
        FunMeta constructor = new FunMeta(type, "Point.ctor", "ctor", Type.VOID, Arrays.asList("x", "y"),
                new Type[] {param, param}, IRModifierSet.EMPTY, false, new SourceInfo(), null);
        Set<String> names = new HashSet<>();
        int declarations = 0;
        for (IRStatement stmt : IRUtil.allocAndConstruct(new SourceInfo(), "p", 1, constructor)) {
            if (stmt instanceof IRDeclStatement) {
                declarations++;
                names.add(((IRDeclStatement) stmt).getDecl().getName());
            }
        }
        assertEquals(3, declarations);
        // A set smaller than the count means two declarations shared a name; for example, three
        // declarations with two names fails here.
        assertEquals(3, names.size());
    }
}
