/*
 * Builds a file name for a method's debug output from four parts: its source file's path relative
 * to the project source root, its simple name, its start line and an optional counter. The
 * two-argument form passes count 0, which leaves the counter out.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.FilePath;

public class DebugUtil {
    private static final String FIX = "_";
    public static String getMethodFileName(FunMeta funMeta, String postfix){
       return getMethodFileName(funMeta,postfix,0);
   }
   public static String getMethodFileName(FunMeta funMeta,String postfix,int count){
        FilePath sourceFilePath = SkyCSharp.getSkyCSharp().getSkyCSharpProject().getSourceFilePath();
        TypeMeta enclosingType = funMeta.getEnclosingType();
        FilePath filePath =null;
        if(enclosingType!=null){
            filePath = enclosingType.getSourceLocation().getFile();
        }else {
            filePath = funMeta.getSourceLocation().getFile();
        }
        String relativePath = sourceFilePath.getRelativePath(filePath);
        StringBuilder sb = new StringBuilder();
        sb.append(relativePath.replace("/",FIX)).append(FIX).append(funMeta.getSimpleName()).append(FIX);

        SourceInfo sourceInfo = funMeta.getSourceLocation();
        if(sourceInfo!=null){
            sb.append(FIX).append(sourceInfo.getLineStart());
        }
       if(count!=0) {
           sb.append(FIX).append(count);
       }
        sb.append(".").append(postfix);
        String fileName = sb.toString();
        // strip whitespace and characters not allowed in file names
        fileName= fileName.replaceAll("[\\s\\\\/:\\*\\?\\\"<>\\|]","");
        // Keeps the last 150 characters, so the line, counter and extension survive truncation.
        if(fileName.length()>150){
            fileName = fileName.substring(fileName.length()-150);
        }
        return fileName;
   }
}
