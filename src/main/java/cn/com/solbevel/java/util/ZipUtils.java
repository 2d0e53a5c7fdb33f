/*
 * Extracts a ZIP archive into a new directory under unzipPath named after zipFileName, adding
 * "_1", "_2" and so on until the name is unused, so earlier output stays in place. Entry names are
 * read as UTF-8, and an entry whose canonical target lies outside the new directory is logged and
 * skipped. Errors are logged, not thrown.
 */
package cn.com.solbevel.java.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
  private static final char SUFFIX = '_';
  private static final int BUFF_SIZE = 1024 * 4;

  public static void unzip(String zipFilePath,String zipFileName,String unzipPath) {
    String realUnzipPath = unzipPath + File.separator + zipFileName;
    try {
      int index = 1;
      File zipDir = new File(realUnzipPath);
      // If "lib" and "lib_1" exist, the loop stops at "lib_2" with index left at 3.
      while(zipDir.exists()){
        realUnzipPath = unzipPath + File.separator + zipFileName+SUFFIX+(index++);
        zipDir = new File(realUnzipPath);
      }

      boolean isOk =zipDir.mkdirs();
      if (!isOk) {
        LoggerUtil.getLogger().error("创建ZIP路径:"+zipDir.getCanonicalPath()+"失败");
      }
      // 解压出的条目必须位于该目录之下
      final String destDirPath = zipDir.getCanonicalPath() + File.separator;

      // Entry names are decoded as UTF-8, whatever the archive's own flag says.
      final ZipFile zipFile = new ZipFile(zipFilePath, Charset.forName("utf-8"));
      final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
      while (zipEntries.hasMoreElements()) {
        ZipEntry entry = zipEntries.nextElement();
        if (entry.isDirectory()) {// 创建目录
          File f =new File(realUnzipPath + File.separator + entry.getName());
          // An existing directory is skipped before the bounds check, since creating it again adds
          // nothing.
          if(f.exists()){
            continue;
          }
          // Canonical paths resolve "..", so an entry like "../x" falls outside destDirPath and is
          // refused; the trailing separator keeps a sibling such as "lib_10" from passing as
          // "lib_1".
          if (!f.getCanonicalPath().startsWith(destDirPath)) {
            LoggerUtil.getLogger().error("ZipEntry路径越界:"+entry.getName());
            continue;
          }

          boolean entryIsOk = f.mkdirs();
          if (!entryIsOk) {
            LoggerUtil.getLogger().error("创建ZipEntry路径:"+f.getCanonicalPath()+"失败");
          }
        } else {
          // The entry stream is opened before the bounds check, so the reject branch closes it
          // itself.
          BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
          String outPath = (realUnzipPath + File.separator + entry.getName());
          File outFile = new File(outPath);
          if (!outFile.getCanonicalPath().startsWith(destDirPath)) {
            LoggerUtil.getLogger().error("ZipEntry路径越界:"+entry.getName());
            bis.close();
            continue;
          }

          // Parent folders are made here because a file entry may come before its directory entry,
          // or without one.
          final File dir = outFile.getParentFile();
          if(dir != null && !dir.exists()) {
            boolean parentIsOk = dir.mkdirs();
            if (!parentIsOk) {
              LoggerUtil.getLogger().error("创建ZipEntry父路径:"+dir.getCanonicalPath()+"失败");
            }
          }

          FileOutputStream fos = null;
          BufferedOutputStream bos = null;
          try {
            fos = new FileOutputStream(outFile);
            bos = new BufferedOutputStream(fos);
            int size = 0;
            byte[] data = new byte[BUFF_SIZE];
            // Copies in BUFF_SIZE chunks until read reports end of stream with -1.
            while ((size = bis.read(data, 0, BUFF_SIZE)) != -1) {
              bos.write(data, 0, size);
            }
            bos.flush();
          } catch (IOException e) {
            LoggerUtil.getLogger().error("unzip error! zip file:"+zipFilePath+" unzip to path:"+realUnzipPath,e);
          }finally{
            if (bos != null) {
              try {
                bos.close();
              } catch (IOException e) {
                LoggerUtil.getLogger().error("unzip error! zip file:"+zipFilePath+" unzip to path:"+realUnzipPath,e);
              }
            }
            if (bis != null) {
              try {
                bis.close();
              } catch (IOException e) {
                LoggerUtil.getLogger().error("unzip error! zip file:"+zipFilePath+" unzip to path:"+realUnzipPath,e);
              }
            }
          }
        }
      }
      zipFile.close();
    } catch (Exception e) {
      LoggerUtil.getLogger().error("unzip error! zip file:"+zipFilePath+" unzip to path:"+realUnzipPath,e);
    }
  }
}
