/*
 * Checks that a TypePropogator adds a global field it is asked to look up to the globals class of
 * its own name table. The name table, compilation unit and globals class are rebuilt for each of
 * two field names, so each pass starts from an empty class.
 */
package cn.com.solbevel.parse.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STCompilationUnit;
import cn.com.solbevel.parse.translator.nodes.STFieldAccess;
import cn.com.solbevel.parse.translator.nodes.STType;
import cn.com.solbevel.scan.meta.Language;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class TypePropogatorTest {

    @Test
    public void eachAnalysisAddsGlobalFieldsToItsOwnGlobalClass() {
        for (String field : new String[] { "first", "second" }) {
            // Cleared at the start of each pass so the second analysis does not start from state
            // the first pass left in the cache.
            TypePropogator.clearCache();
            FrontEndNameTable nameTable = new FrontEndNameTable(Language.CSHARP);
            STClassDecl globals = new STClassDecl();
            globals.setName("GBLS");
            STCompilationUnit cu = new STCompilationUnit();
            cu.setSourceLanguage(Language.CSHARP);
            cu.addChild(globals);
            nameTable.addType(new TypeMeta(nameTable, globals));
            TypePropogator propogator = new TypePropogator(nameTable, cu, "ANYTYPE", "GBLS", "string", "caller",
                    new HashMap<>(), new HashMap<>());
            propogator.getFieldDecl(new STType("GBLS"), field, new STFieldAccess(), false);
            // The freshly built globals class has no fields before the lookup, so its first field
            // can only come from this pass's call.
            assertEquals(field, globals.getFieldDecls()[0].getName());
        }
    }
}
