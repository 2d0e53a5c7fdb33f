/*
 * Checks IRFile's secondary sources: the primary translation source is never added as one, a bare
 * path becomes a secondary C# SourceFile, and each set handed out by
 * getSecondaryTranslationSources keeps its contents after later adds and removes.
 */
package cn.com.solbevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IRFileTest {

    @Test
    public void secondarySourcesSkipThePrimaryAndLeaveEarlierSetsUnchanged(@TempDir File tmp) throws IOException {
        File dir = tmp.getCanonicalFile();
        FilePath a = FilePath.mk(new File(dir, "A.cs"));
        SourceFile b = new SourceFile(FilePath.mk(new File(dir, "B.cs")), FileType.CSHARP);
        SourceFile c = new SourceFile(FilePath.mk(new File(dir, "C.cs")), FileType.CSHARP);
        IRFile ir = new IRFile(new File(dir, "A.ir").getPath(), false);
        ir.setTranslationSource(new SourceFile(a, FileType.CSHARP));

        // A is the primary source, so adding its path leaves the secondary set empty.
        ir.addSecondaryTranslationSource(a);
        assertTrue(ir.getSecondaryTranslationSources().isEmpty());

        ir.addSecondaryTranslationSource(b.getFilePath());
        FSet<SourceFile> onlyB = ir.getSecondaryTranslationSources();
        // onlyB holds one element, which must equal b and be marked secondary.
        SourceFile added = onlyB.arb();
        assertEquals(b, added);
        assertTrue(added.isSecondary());
        assertEquals(FileType.CSHARP, added.getType());

        ir.addSecondaryTranslationSource(c);
        ir.removeSecondaryTranslationSource(b);
        assertEquals(new FHashSet<>(c), ir.getSecondaryTranslationSources());
        // the set handed out before stays as it was
        assertEquals(new FHashSet<>(b), onlyB);

        // Adding the earlier set back puts b beside c.
        ir.addSecondaryTranslationSources(onlyB);
        assertEquals(new FHashSet<>(b, c), ir.getSecondaryTranslationSources());
    }
}
