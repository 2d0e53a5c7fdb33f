/*
 * Caches one IR file per source file. On first request it names the file from the source's
 * platform-neutral path plus ".ir" and flags it when the source type is JSP; later calls return
 * that same instance.
 */
package cn.com.solbevel.java.translator;

import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.SourceFile;

import java.util.HashMap;
import java.util.Map;

public class IRFileCreater {
  private static final Map<SourceFile, IRFile> NST_FILES = new HashMap<SourceFile, IRFile>();

  /**
   * create a IR file to translate its tree(ASTRoot),given the src source.
   */
  public static IRFile nstFile(SourceFile srcFile) {

    // Locking the shared map makes the check, the creation and the insert one step, so two threads
    // cannot create two IR files for one source.
    synchronized (NST_FILES) {
      if (!NST_FILES.containsKey(srcFile)) {
        final FilePath filePath = srcFile.getFilePath();
        final IRFile result =
          new IRFile(filePath.getPlatformNeutralString() + ".ir", FileType.JSP == srcFile.getType());
        result.setTranslationSource(srcFile);
        NST_FILES.put(srcFile, result);
      }
      return NST_FILES.get(srcFile);
    }
  }
}
