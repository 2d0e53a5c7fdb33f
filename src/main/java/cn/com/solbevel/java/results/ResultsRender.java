/*
 * Packages a scan's findings into a single zip archive. report() builds a uniquely named temporary
 * archive next to the target path. Into it go a result.xml streamed through a dom4j XMLWriter, a
 * copy of the index.xml from the source directory, and every file under that directory's result
 * folder. The temporary archive then replaces the final .zip. result.xml is written section by
 * section: project info and errors, then one BugInstance per final vulnerability taken from
 * BackEnd, then description/advice and per-category count sections built from the BugInfo counts
 * that renderVulnerabilitys returns. Trace rendering dispatches on the vulnerability's concrete
 * type and recurses through taint sub-nodes and stateful subtraces. The project and rule set read
 * in the constructor are shared by all the instance methods.
 */
package cn.com.solbevel.java.results;

import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.common.EngineConfig;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.progress.TimeUtil;
import cn.com.solbevel.java.rules.ConfigRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.stateful.nullptr.NullPtrIssue;
import cn.com.solbevel.scan.analyzer.stateful.report.StorableHistory;
import cn.com.solbevel.scan.analyzer.taint.TaintPropagationIssue;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.analyzer.taint.vector.TxNode;
import cn.com.solbevel.scan.analyzer.vuln.SemanticVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StatefulMetaVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StructuralVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.SourceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Renders results for the project and rule set captured when the instance is constructed; the
 * static copy helpers need no instance.
 */
@SuppressWarnings({ "AccessStaticViaInstance", "StringBufferReplaceableByString", "StringBufferWithoutInitialCapacity" })
public class ResultsRender {

    private SkyCSharpProject skyCSharpProject;
    private RuleSet ruleSet;

    // Batch size for the loop in renderVulnerabilitys: indices that are multiples of 100 trigger
    // the batch step, inside which progress logging is considered.
    private static final int PER_BATCH_NUMBER = 100;

    // Progress and memory are logged at indices that are multiples of 1000. Because 1000 is a
    // multiple of PER_BATCH_NUMBER, these indices always pass the batch check first, which the
    // nesting of the two checks relies on.
    private static final int PER_LOG_NUMBER = 1000;

    // Both values are fetched once here and reused by every render call, so a renderer sees the
    // project and rule set that existed when it was created.
    public ResultsRender() {
        skyCSharpProject = ProjectUtil.getProject();
        ruleSet = Rules.getRuleSet();
    }

    // Builds the whole archive under a temporary name and only moves it onto the final path at the
    // end. A failure anywhere before the move therefore leaves any existing result file untouched,
    // and the temporary file is deleted afterwards.
    public void report() {
        LoggerUtil.getLogger().info("生成结果……");

        String resultPath = skyCSharpProject.getResultPath();
        // A path without the extension gets it appended, for example "out/result" becomes
        // "out/result.zip"; a path already ending in ".zip" is used unchanged.
        if (!(resultPath.endsWith(".zip"))) {
            resultPath += ".zip";
        }
        // 最终要生成的文件
        Path resultFile = Paths.get(resultPath);
        // 将要生成的临时文件
        StringBuilder tempResultPathBuilder = new StringBuilder();
        // The temporary name is the final name plus ".cf", for example "out/result.zip.cf".
        tempResultPathBuilder.append(resultPath).append(".cf");
        String tempResultPath = tempResultPathBuilder.toString();
        Path tempResultFile = Paths.get(tempResultPath);

        try {

            // Another ".cf" is appended while the name is taken, for example
            // "out/result.zip.cf.cf". The name is therefore fresh when createFile runs, which
            // would otherwise throw FileAlreadyExistsException.
            while (Files.exists(tempResultFile)) {
                tempResultPathBuilder.append(".cf");
                tempResultPath = tempResultPathBuilder.toString();
                tempResultFile = Paths.get(tempResultPath);
            }
            // The parent directories are created first, so both the temporary file and the later
            // move target have an existing directory.
            Files.createDirectories(tempResultFile.getParent());
            Files.createFile(tempResultFile);

            // RESULT_FIRST times the two XML entries and is closed before RESULT_SECOND starts for
            // the result folder; the final TimeUtil.end() after the outer try closes the second
            // part.
            TimeUtil.start(TimeUtil.Part.RESULT_FIRST);
            XMLWriter resultWriter = null;
            XMLWriter indexWriter = null;
            // Try-with-resources closes the ZipOutputStream, which writes the zip's central
            // directory, before the archive is moved. Moving it earlier would produce an
            // unreadable archive.
            try (FileOutputStream fos = new FileOutputStream(tempResultPath);
                 ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                 ){
                // 输出xml结果文件并压缩
                try {
                    zos.putNextEntry(new ZipEntry("result.xml"));
                    // The XML is written straight into the open entry; createResultXML flushes the
                    // writer before returning, so all buffered text lands in result.xml before
                    // closeEntry.
                    resultWriter = createResultXML(zos);
                    zos.closeEntry();
                } catch (Exception e) {
                    LoggerUtil.getLogger().error("压缩生成结果文件:result.xml时错误", e);
                }
                // 压缩索引xml文件
                try {
                    // index.xml is copied byte for byte from the project's source path in 1 KB
                    // chunks; read returns -1 at end of file, which ends the loop.
                    zos.putNextEntry(new ZipEntry("index.xml"));// 压缩至zip文件
                    int index = 0;
                    byte[] buf = new byte[1024];
                    try (final FileInputStream in = new FileInputStream(skyCSharpProject.getSourceFilePath().toString() + "/"
                            + "index.xml");
                         BufferedInputStream bufferedIn = new BufferedInputStream(in)) {
                        while((index=bufferedIn.read(buf))!=-1){
                            zos.write(buf,0,index);
                        }
                    }
                    zos.closeEntry();
                } catch (Exception e) {
                    LoggerUtil.getLogger().error("压缩生成结果文件:index.xml时错误", e);
                }
                TimeUtil.end();

                TimeUtil.start(TimeUtil.Part.RESULT_SECOND);
                // 将result目录下的文件压缩到zip中的result文件夹
                {
                    int index = 0;
                    byte[] buf = new byte[1024];
                    try {
                        final String compressedDir = "result/";
                        // An entry whose name ends in "/" is a directory entry in the zip format,
                        // so the archive holds an explicit result folder even when that folder is
                        // empty.
                        zos.putNextEntry(new ZipEntry(compressedDir));
                        zos.closeEntry();
                    } catch (Exception e) {
                        LoggerUtil.getLogger().error("压缩生成结果文件:result文件夹时错误", e);
                    }

                    final String source = skyCSharpProject.getSourceFilePath().toString() +
                            "/" + "result";
                    final File file = new File(source);
                    // list() returns only the names of direct children. If the result folder does
                    // not exist it returns null, the for loop throws, and the outer catch logs it.
                    // The archive is still closed and moved with the entries written so far.
                    String[] filePath = file.list();

                    for (String sourceFile : filePath) {
                        String sourceFilePath = source + "/" + sourceFile;
                        final File srcFile = new File(sourceFilePath);
                        try {
                            // Each file is stored as "result/<name>". A child that is itself a
                            // directory fails in FileInputStream; that failure is logged by the
                            // inner catch and leaves an empty entry.
                            zos.putNextEntry(new ZipEntry("result/" + sourceFile));
                            try (
                                    final FileInputStream in = new FileInputStream(srcFile);
                                    final BufferedInputStream bufferedIn = new BufferedInputStream(in);) {
                                while ((index = bufferedIn.read(buf)) != -1) {
                                    zos.write(buf, 0, index);
                                }
                            } catch (IOException e) {
                                LoggerUtil.getLogger().error("读取生成结果文件:" + sourceFilePath + "时错误", e);
                            }
                            zos.closeEntry();
                        } catch (Exception e) {
                            LoggerUtil.getLogger().error("压缩生成结果文件:" + sourceFilePath + "时错误", e);
                        }
                    }
                }
            } catch (Exception e) {
                LoggerUtil.getLogger().error("压缩生成结果文件时错误", e);
            } finally {
                try {
                    // The result writer is closed only after the zip streams have been closed by
                    // the try-with-resources above; any error from that is logged and does not
                    // stop the move.
                    if (resultWriter != null) {
                        resultWriter.close();
                    }
                } catch (Exception e) {
                    LoggerUtil.getLogger().error("关闭resultWriter错误", e);
                }

                try {
                    if (indexWriter != null) {
                        indexWriter.close();
                    }
                } catch (Exception e) {
                    LoggerUtil.getLogger().error("关闭indexWriter错误", e);
                }
            }
            // REPLACE_EXISTING lets a newer run overwrite an older archive at the same path.
            Files.move(tempResultFile, resultFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LoggerUtil.getLogger().error("生成结果文件时错误", e);
        } finally {
            try {
                // After a successful move the temporary path no longer exists and this does
                // nothing. After an earlier failure it removes the partial archive.
                Files.deleteIfExists(tempResultFile);
            } catch (Exception e) {
                LoggerUtil.getLogger().error("重命名结果文件时错误", e);
            }
        }
        TimeUtil.end();

    }

    /**
     * 复制文件夹
     */
    public static void copyDir(String sourcePath, String newPath) {
        // sourcePath must name an existing directory, since list() returns null otherwise and the
        // loop would throw. Only the direct children are visited.
        File file = new File(sourcePath);
        String[] filePath = file.list();

        // mkdir creates only the last path element, so the parent of newPath has to exist already.
        if (!(new File(newPath)).exists()) {
            (new File(newPath)).mkdir();
        }
        for (int i = 0; i < filePath.length; i++) {
            copyFile((sourcePath + File.separator + filePath[i]), newPath + File.separator + filePath[i]);
        }
    }

    /**
     * 复制文件
     *
     * @param oldPath 原文件路径如：c:/test.txt
     * @param newPath 复制后路径如：f:/test.txt
     */
    public static void copyFile(String oldPath, String newPath) {
        // Files.copy without REPLACE_EXISTING throws if newPath already exists. That exception is
        // an IOException, so it is printed and the existing target is left as it was.
        try {

            File oldFile = new File(oldPath);
            File file = new File(newPath);
            Files.copy(oldFile.toPath(), file.toPath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Pretty-printed UTF-8 output. Errors are logged rather than thrown, and the returned writer
    // is null if the XMLWriter constructor itself failed.
    private XMLWriter createResultXML(OutputStream outputStream) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");

        XMLWriter writer = null;
        try {
            writer = new XMLWriter(outputStream, format);
            createResultXML(writer);
        } catch (IOException e) {
            LoggerUtil.getLogger().error("输出result xml异常", e);
        } catch (SAXException e) {
            LoggerUtil.getLogger().error("输出result xml异常", e);
        } finally {
            if (writer != null) {
                try {
                    // Flushing in finally pushes whatever was generated, even after an exception,
                    // into the stream before the caller closes the zip entry.
                    writer.flush();
                } catch (IOException e) {
                    LoggerUtil.getLogger().error("输出result xml异常", e);
                }
            }
        }
        return writer;
    }

    private XMLWriter createIndexXML(OutputStream outputStream) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");

        XMLWriter writer = null;
        try {
            writer = new XMLWriter(outputStream, format);
            createIndexXML(writer);
        } catch (IOException e) {
            LoggerUtil.getLogger().error("输出index xml异常", e);
        } catch (SAXException e) {
            LoggerUtil.getLogger().error("输出index xml异常", e);
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException e) {
                    LoggerUtil.getLogger().error("输出index xml异常", e);
                }
            }
        }
        return writer;
    }

    private void createIndexXML(XMLWriter output) throws SAXException, IOException {
        sourceFilelist = skyCSharpProject.getAllSourceFileList();

        output.startDocument();
        AttributesImpl filesAttributes = new AttributesImpl();
        output.startElement("", "Files", "Files", filesAttributes);
        int index = 1;
        for (SourceFile sourceFile : sourceFilelist) {

            String relativePath = skyCSharpProject.getRelativePath(sourceFile.getFilePath());

            Element fileElement = DocumentHelper.createElement("File");
            fileElement.addCDATA(relativePath)
                    .addAttribute("index", Integer.toString(index))
                    .addAttribute("type", sourceFile.getType().toString().toLowerCase())
                    .addAttribute("encoding", sourceFile.getEncoding());
            output.write(fileElement);
            index++;
        }
        output.endElement("", "Files", "Files");
        output.endDocument();
    }

    // Removes every occurrence of "<inline expression>", for example "x = <inline expression>"
    // becomes "x = ". A string without the marker comes back unchanged.
    private String getLhsFromAssign(String actionString) {
        try {
            String reMoveActionString = actionString.replace("<inline expression>", "");
            return reMoveActionString;

        } catch (Exception e) {

        }
        return actionString;
    }

    // The SSAP root is opened and closed with SAX-style calls, while each section is built as a
    // dom4j Element and written whole. Only one section is held in memory at a time, and bug
    // instances are streamed one by one. The sections appear in this order: ScanEngine, CreatedTS,
    // ProjectInfo, Errors, BugInstances, DescriptionAdvices, BugSumByType.
    private void createResultXML(XMLWriter output) throws SAXException, IOException {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long max = Runtime.getRuntime().maxMemory();
        LoggerUtil.getLogger().info("目前总的内存量:  [" + total + "]，" + "空闲的内存量 : [" + free + "]，" + "最大的内存量 : [" + max + "]");
        output.startDocument();
        AttributesImpl ssapAttributes = new AttributesImpl();
        ssapAttributes.addAttribute("", "version", "version", "", "0.2");
        output.startElement("", "SSAP", "SSAP", ssapAttributes);
        Element elmScanEngine = DocumentHelper.createElement("ScanEngine");
        elmScanEngine.setText("Vulnerability");
        output.write(elmScanEngine);
        Element elmCreatedTS = DocumentHelper.createElement("CreatedTS");

        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1. The fields are concatenated as plain numbers
        // with no separator; the time string is built the same way from hour, minute and second.
        String yearDay = new StringBuilder().append(calendar.get(Calendar.YEAR)).append(calendar.get(Calendar.MONTH) + 1)
                .append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
        String hourAndSnd = new StringBuilder().append(calendar.get(Calendar.HOUR_OF_DAY))
                .append(calendar.get(Calendar.MINUTE)).append(calendar.get(Calendar.SECOND)).toString();
        elmCreatedTS.addAttribute("date", yearDay).addAttribute("time", hourAndSnd);
        output.write(elmCreatedTS);

        Element projectInfo = DocumentHelper.createElement("ProjectInfo");
        // ProjectName carries the project's build id.
        Element pjnameElm = projectInfo.addElement("ProjectName");
        pjnameElm.setText(skyCSharpProject.getBuildId());

        Element srcpathElm = projectInfo.addElement("SourceFilesPath");
        srcpathElm.addCDATA(skyCSharpProject.getSourceFilePath().getPlatformNeutralString()
                + "/");
        Element sourceFilesInfo = projectInfo.addElement("SourceFilesInfo");
        Element language = sourceFilesInfo.addElement("Language");
        language.setText("csharp");
        /**
         * 增加依赖库
         */
        Element elmDependenceLibs = projectInfo.addElement("DependenceLibs");

        // Jar and aar dependencies are both emitted as Lib elements with project-relative paths;
        // only the aar paths are also logged.
        Set<SourceFile> jarFileSet = skyCSharpProject.getJars();
        for (SourceFile jarFile : jarFileSet) {
            String relativePath = skyCSharpProject.getRelativePath(jarFile.getFilePath());

            Element elmLib = elmDependenceLibs.addElement("Lib");
            elmLib.addCDATA(relativePath);
        }
        Set<SourceFile> aarFileSet = skyCSharpProject.getAars();
        for (SourceFile aarFile : aarFileSet) {
            String relativePath = skyCSharpProject.getRelativePath(aarFile.getFilePath());

            Element elmLib = elmDependenceLibs.addElement("Lib");
            LoggerUtil.getLogger().info("依赖库：" + relativePath);
            elmLib.addCDATA(relativePath);
        }

        output.write(projectInfo);

        LoggerUtil.getLogger().info("结束输出依赖库");
        // 输出错误
        LoggerUtil.getLogger().info("输出Errors……");
        /**
         * 添加错误
         */
        total = Runtime.getRuntime().totalMemory();
        free = Runtime.getRuntime().freeMemory();
        max = Runtime.getRuntime().maxMemory();
        LoggerUtil.getLogger().info("目前总的内存量:  [" + total + "]，" + "空闲的内存量 : [" + free + "]，" + "最大的内存量 : [" + max + "]");
        // Errors is attached to projectInfo only after projectInfo has already been serialised. In
        // the output it therefore appears as its own element after ProjectInfo, written once all
        // errors are collected.
        Element elmErrors = projectInfo.addElement("Errors");
        // A single timeout Error is added when either the analysis or the data-flow result stage
        // is flagged as ended.
        if (skyCSharpProject.isAnalysisEnd() || skyCSharpProject.isDataFlowResultEnd()) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "Dataflow TimeOut");
            elmError.addCDATA("检测超时");
        }
        // Each error source contributes one Error per file, with the message attribute and the
        // relative path as CDATA. The map-of-sets sources below emit one Error per message, so a
        // file with two messages gives two Error elements with the same path.
        Map<SourceFile, String> compilerErrorJar = skyCSharpProject.getCompilerErrorJar();
        for (Map.Entry<SourceFile, String> entry : compilerErrorJar.entrySet()) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", entry.getValue());

            String relativePath = skyCSharpProject.getRelativePath(entry.getKey().getFilePath());
            elmError.addCDATA(relativePath);
        }
        List<SourceFile> loaderErrorJava = skyCSharpProject.getLoaderErrorJava();
        for (SourceFile javaSourceFile : loaderErrorJava) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "未处理");

            String relativePath = skyCSharpProject.getRelativePath(javaSourceFile.getFilePath());

            elmError.addCDATA(relativePath);
        }
        List<SourceFile> loaderErrorJsp = skyCSharpProject.getLoaderErrorJsp();
        for (SourceFile jspSourceFile : loaderErrorJsp) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "未处理");

            String relativePath = skyCSharpProject.getRelativePath(jspSourceFile.getFilePath());

            elmError.addCDATA(relativePath);
        }
        List<SourceFile> compilerErrorJava = skyCSharpProject.getCompilerErrorJava();
        for (SourceFile javaSourceFile : compilerErrorJava) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "编译失败");

            String relativePath = skyCSharpProject.getRelativePath(javaSourceFile.getFilePath());

            elmError.addCDATA(relativePath);
        }
        List<SourceFile> compilerErrorJsp = skyCSharpProject.getCompilerErrorJsp();
        for (SourceFile jspSourceFile : compilerErrorJsp) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "编译失败");

            String relativePath = skyCSharpProject.getRelativePath(jspSourceFile.getFilePath());

            elmError.addCDATA(relativePath);
        }
        List<SourceFile> conversionErrorJsp = skyCSharpProject.getConversionErrorJsp();
        for (SourceFile jspSourceFile : conversionErrorJsp) {
            Element elmError = elmErrors.addElement("Error");
            elmError.addAttribute("message", "转换失败");

            String relativePath = skyCSharpProject.getRelativePath(jspSourceFile.getFilePath());

            elmError.addCDATA(relativePath);
        }
        Map<SourceFile, Set<String>> javaCompilerError = skyCSharpProject.getJavaCompilerError();
        for (Map.Entry<SourceFile, Set<String>> entry : javaCompilerError.entrySet()) {

            String relativePath = skyCSharpProject.getRelativePath(entry.getKey().getFilePath());
            for (String errorMessage : entry.getValue()) {
                Element elmError = elmErrors.addElement("Error");
                elmError.addAttribute("message", errorMessage);

                elmError.addCDATA(relativePath);
            }
        }

        Map<SourceFile, Set<String>> jspCompilerError = skyCSharpProject.getJspCompilerError();
        for (Map.Entry<SourceFile, Set<String>> entry : jspCompilerError.entrySet()) {

            String relativePath = skyCSharpProject.getRelativePath(entry.getKey().getFilePath());
            for (String errorMessage : entry.getValue()) {
                Element elmError = elmErrors.addElement("Error");
                elmError.addAttribute("message", errorMessage);

                elmError.addCDATA(relativePath);
            }
        }
        Map<SourceFile, Set<String>> jspConversionError = skyCSharpProject.getJspConversionError();
        for (Map.Entry<SourceFile, Set<String>> entry : jspConversionError.entrySet()) {

            String relativePath = skyCSharpProject.getRelativePath(entry.getKey().getFilePath());
            for (String errorMessage : entry.getValue()) {
                Element elmError = elmErrors.addElement("Error");
                elmError.addAttribute("message", errorMessage);

                elmError.addCDATA(relativePath);
            }
        }
        output.write(elmErrors);

        BackEnd backEnd = BackEnd.getInstance();
        List<Vulnerability> vulnerabilitys = backEnd.getFinalResults();
        Map<Vulnerability, String> changeCategoryIdMap = backEnd.getChangeCategoryIdMap();

        // The returned map holds only categories that received at least one written BugInstance.
        // It drives both sections below, so categories with no written instance get neither a
        // description nor a count.
        Map<BugInfo, Integer> currentSkyBUgInfoAndCounts = renderVulnerabilitys(output, vulnerabilitys,
                changeCategoryIdMap);

        LoggerUtil.getLogger().info("开始输出缺陷描述信息节点...");
        total = Runtime.getRuntime().totalMemory();
        free = Runtime.getRuntime().freeMemory();
        max = Runtime.getRuntime().maxMemory();
        LoggerUtil.getLogger().info("目前总的内存量:  [" + total + "]，" + "空闲的内存量 : [" + free + "]，" + "最大的内存量 : [" + max + "]");
        /**
         * 添加描述节点
         */
        Element descriptionAdvices = DocumentHelper.createElement("DescriptionAdvices");

        // The map is a HashMap and is not modified between the two loops, so DescriptionAdvices
        // and BugSumByType list categories in the same order, though that order is not sorted.
        for (BugInfo buginfo : currentSkyBUgInfoAndCounts.keySet()) {
            Element descriptionAdvice = descriptionAdvices.addElement("DescriptionAdvice");
            {
                Element sSAPBugTypeID = descriptionAdvice.addElement("SSAPBugTypeID");
                sSAPBugTypeID.setText(buginfo.getId());
            }
            {
                Element serverity = descriptionAdvice.addElement("Serverity");
                // Severity is written here as a float, whereas BugInstance truncates it to an int.
                // For example, 2.7 appears as "2.7" here and "2" per instance.
                serverity.setText(Float.toString(buginfo.getBugServerity()));
            }
            {
                Element description = descriptionAdvice.addElement("Description");
                description.addCDATA(buginfo.getDescription());
            }
            {
                Element advice = descriptionAdvice.addElement("Advice");
                advice.addCDATA(buginfo.getAdvice());
            }
            {
                Element references = descriptionAdvice.addElement("References");

                List<String> cweIds = buginfo.getCweIds();
                List<String> certStandardSpecifications = buginfo.getCertStandardSpecifications();
                List<String> owaspTop10s = buginfo.getOwaspTop10s();
                List<String> owaspMobiles = buginfo.getOwaspMobiles();
                List<String> cweSansTop25s = buginfo.getCweSansTop25s();
                List<String> isoIecTr24772s = buginfo.getIsoIecTr24772s();
                List<String> misraIds = buginfo.getMisraIds();
                List<String> gbt349462017s = buginfo.getGbt349462017s();
                List<String> sjt116832017s = buginfo.getSjt116832017s();
                List<String> pciDssList = buginfo.getPciDsses();

                // Each reference list becomes Reference elements whose type attribute names the
                // standard; the lists are emitted in this fixed order, and an empty list adds
                // nothing.
                for (String cweId : cweIds) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "CWE");
                    reference.setText(cweId);
                }
                for (String certStandardSpecification : certStandardSpecifications) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "CERT");
                    reference.setText(certStandardSpecification);
                }
                for (String owaspTop10 : owaspTop10s) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "OWASP TOP 10");
                    reference.setText(owaspTop10);
                }
                for (String owaspMobile : owaspMobiles) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "OWASP MOBILE TOP 10");
                    reference.setText(owaspMobile);
                }
                for (String cweSansTop25 : cweSansTop25s) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "CWE/SANS TOP 25");
                    reference.setText(cweSansTop25);
                }
                for (String isoIecTr24772 : isoIecTr24772s) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "ISO/IEC TR 24772");
                    reference.setText(isoIecTr24772);
                }
                for (String misraId : misraIds) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "MISRA");
                    reference.setText(misraId);
                }
                for (String gbt349442017 : gbt349462017s) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "GB/T 34946-2017 CSHARP");
                    reference.setText(gbt349442017);
                }
                for (String sjt116832017 : sjt116832017s) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "SJ/T 11683-2017");
                    reference.setText(sjt116832017);
                }
                for (String pciDss : pciDssList) {
                    Element reference = references.addElement("Reference");
                    reference.addAttribute("type", "PCI DSS");
                    reference.setText(pciDss);
                }
            }
        }

        output.write(descriptionAdvices);

        Element bugsumElm = DocumentHelper.createElement("BugSumByType");

        for (Map.Entry<BugInfo, Integer> entry : currentSkyBUgInfoAndCounts.entrySet()) {
            BugInfo bugInfo = entry.getKey();
            Integer count = entry.getValue();

            LoggerUtil.getLogger().info(bugInfo.getSubClassChin() + ":" + bugInfo.getDetailClassChin()
                    + " 检测出的缺陷数目为：" + count.toString());

            // The className joins sub and detail class names with ":", matching the log line
            // above, even when the detail name is blank.
            bugsumElm.addElement("SubType")
                    .addAttribute("classID", bugInfo.getId())
                    .addAttribute("className", bugInfo.getSubClassChin() + ":" + bugInfo.getDetailClassChin())
                    .addAttribute("bugsSum", count.toString());
        }
        output.write(bugsumElm);

        LoggerUtil.getLogger().info("结束输出分类及其缺陷个数");

        output.endElement("", "SSAP", "SSAP");
        output.endDocument();

    }

    private Map<BugInfo, Integer> renderVulnerabilitys(XMLWriter output, List<Vulnerability> vulnerabilitys,
            Map<Vulnerability, String> changeCategoryIdMap) throws SAXException {
        AttributesImpl bugInstancesAttributes = new AttributesImpl();
        // numSum is the size of the whole input list, counted before the result limit, missing
        // categories, duplicates or rendering errors remove any entries.
        bugInstancesAttributes.addAttribute("", "numSum", "numSum", "", Integer.toString(vulnerabilitys.size()));
        output.startElement("", "BugInstances", "BugInstances", bugInstancesAttributes);

        Map<BugInfo, Integer> currentSkyBUgInfoAndCounts = new HashMap<>();

        {
            // Instance ids already written or attempted in this call; used to drop later
            // vulnerabilities that repeat an id.
            Set<String> instanceIDs =new HashSet<String>();

            LoggerUtil.getLogger().info("开始输出缺陷节点...");
            List<Element> bugInstances = new ArrayList<>(PER_BATCH_NUMBER);

            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            long max = Runtime.getRuntime().maxMemory();
            LoggerUtil.getLogger().info("目前总的内存量:  [" + total + "]，" + "空闲的内存量 : [" + free + "]，" + "最大的内存量 : [" + max + "]");
            LoggerUtil.getLogger().info("更改分类缺陷的数量:  " + changeCategoryIdMap.size());
            int size = vulnerabilitys.size();
            // The index is bounded by both the list size and the configured limit, which is read
            // again on every iteration. For example, with 5000 results and a limit of 2000 only
            // indices 0 to 1999 are considered.
            for (int i = 0; i < size && i < SkyCSharpConfig.getResultXMLNumberLimit(); i++) {
                if (i % PER_BATCH_NUMBER == 0) {
                    outBugInstances(i, output, bugInstances);

                    if (i % PER_LOG_NUMBER == 0) {
                        // The printed position is 1-based, so at index 1000 the log reads 1001 out
                        // of the total.
                        LoggerUtil.getLogger().info(
                                new StringBuilder().append("开始第").append(i + 1).append("/").append(vulnerabilitys.size())
                                        .append("个输出缺陷节点").toString());
                        total = Runtime.getRuntime().totalMemory();
                        free = Runtime.getRuntime().freeMemory();
                        max = Runtime.getRuntime().maxMemory();
                        LoggerUtil.getLogger()
                                .info("目前总的内存量:  [" + total + "]，" + "空闲的内存量 : [" + free + "]，" + "最大的内存量 : [" + max + "]");
                    }

                }

                Vulnerability vulnerability = vulnerabilitys.get(i);

                VulnerabilityRule vulnerabilityRule = vulnerability.getRule();
                // A vulnerability without a rule produces no element and is not counted.
                if (vulnerabilityRule != null) {
                    // 获取分类规则的ruleset名称
                    String ruleSetName = vulnerabilityRule.getRuleSetName();

                    // An entry in changeCategoryIdMap for this exact vulnerability overrides its
                    // rule's ruleset name before the BugInfo lookup.
                    String changeRuleSetName = changeCategoryIdMap.get(vulnerability);
                    if (changeRuleSetName != null) {
                        ruleSetName = changeRuleSetName;
                    }

                    // 通过ruleset名称查询到分类规则
                    BugInfo bugInfo = ruleSet.getBugInfoByRuleSetName(ruleSetName);
                    // 按ruleset名称查不到时，改用第一个分类id查询
                    if (bugInfo == null) {
                        // The fallback uses only the first category id of the rule. If neither
                        // lookup finds a BugInfo, the vulnerability is skipped without reserving
                        // its instance id.
                        String categoryId = vulnerabilityRule.getCategoryIds().get(0);
                        bugInfo = ruleSet.getBugInfoByCategoryId(categoryId);
                        if (bugInfo == null) {
                            continue;
                        }
                    }

                    String instanceID = vulnerability.getInstanceID();
                    // Set.add returns false when the id is already present, so the first
                    // vulnerability with a given id is kept and every later one is logged and
                    // dropped.
                    if (!instanceIDs.add(instanceID)) {
                        LoggerUtil.getLogger().error("重复的缺陷id:" + instanceID);
                        continue;
                    }
                    //产生缺陷节点
                    Element bugInstance = DocumentHelper.createElement("BugInstance");
                    try {

                        Element instanceIDElement = bugInstance.addElement("InstanceID");
                        instanceIDElement.setText(instanceID);

                        Element instanceSeverity = bugInstance.addElement("InstanceSeverity");

                        // Severity is cast to int, which truncates toward zero.
                        instanceSeverity.setText(Integer.toString((int) bugInfo.getBugServerity()));

                        Element categories = bugInstance.addElement("Categories");
                        categories.addAttribute("id", bugInfo.getId());

                        Element firstCategories = categories.addElement("FirstCategory");
                        firstCategories.setText(bugInfo.getClassChin());
                        Element secondCategories = categories.addElement("SecondCategory");
                        secondCategories.setText(bugInfo.getSubClassChin());

                        String detailClassChin = bugInfo.getDetailClassChin();
                        // ThirdCategory is omitted when the detail class name is null, empty or
                        // only whitespace.
                        if (StringUtils.isNotBlank(detailClassChin)) {
                            Element thirdCategories = categories.addElement("ThirdCategory");
                            thirdCategories.setText(detailClassChin);
                        }

                        Element engine = bugInstance.addElement("Engine");

                        String engineName = "";
                        // The engine label follows the concrete type. Structural and AST-node
                        // findings share "structural", and stateful and null-pointer findings
                        // share "controlflow". Any other type logs an error here and is then
                        // dropped by the final branch of the trace dispatch.
                        if (vulnerability instanceof TaintPropagationIssue) {
                            engineName = "dataflow";
                            TaintPropagationIssue taintPropagationIssue = (TaintPropagationIssue) vulnerability;
                            TaintNode sourceNode = taintPropagationIssue.getDataflow().getSource();
                            SKYRule sourceRule = sourceNode.getRule();

                            if (sourceRule instanceof TaintFlagTransformer) {
                                TaintFlagTransformer dataflowRule = (TaintFlagTransformer) sourceRule;

                                TaintFlagSet plusFlags = dataflowRule.getPlusFlags();

                                // SourceTags lists only those flags the source rule adds that are
                                // also in the configured filter tag set, joined with commas such
                                // as "a,b". The element is left out when the intersection is empty
                                // or the source rule is not a TaintFlagTransformer.
                                TaintFlagSet filterFlags = plusFlags.intersection(EngineConfig.getFilterTagSet());// 过滤减
                                if (!filterFlags.isEmpty()) {
                                    StringJoiner stringJoiner = new StringJoiner(",");

                                    for (TaintFlag filterFlag : filterFlags) {
                                        stringJoiner.add(filterFlag.getName());
                                    }

                                    Element sourceTagsElement = bugInstance.addElement("SourceTags");
                                    sourceTagsElement.setText(stringJoiner.toString());
                                }
                            }

                        } else if (vulnerability instanceof SemanticVulnerability) {
                            engineName = "semantic";
                        } else if (vulnerability instanceof StructuralVulnerability
                                || vulnerability instanceof ASTNodeVulnerability) {
                            engineName = "structural";
                        } else if (vulnerability instanceof StatefulMetaVulnerability) {
                            engineName = "controlflow";
                        } else if (vulnerability instanceof NullPtrIssue) {
                            engineName = "controlflow";
                        } else {
                            LoggerUtil.getLogger().error("错误的缺陷类型");
                        }
                        engine.setText(engineName);

                        Element bugDetailsInfo = bugInstance.addElement("BugDetailsInfo");
                        renderBugDetailsInfo(vulnerability, bugDetailsInfo);

                        // This element is created before dispatch. For taint issues it serves only
                        // the first path, and every later path creates a fresh InstanceTraceInfo
                        // sibling. Three paths therefore give three InstanceTraceInfo elements,
                        // while a data flow with no paths leaves one empty element.
                        Element instanceTraceInfo = bugDetailsInfo.addElement("InstanceTraceInfo");
                        if (vulnerability instanceof TaintPropagationIssue) {

                            TaintPropagationIssue taintPropagationIssue = (TaintPropagationIssue) vulnerability;

                            TaintVector dataflow = taintPropagationIssue.getDataflow();
                            TaintNode source = dataflow.getSource();
                            TaintNode sink = dataflow.getSink();

                            for (final TaintVector.Path path : dataflow) {

                                if (instanceTraceInfo == null) {
                                    instanceTraceInfo = bugDetailsInfo.addElement("InstanceTraceInfo");
                                }

                                // Every path is rendered as source, then the path's own nodes,
                                // then the sink. Only the sink call also appends the
                                // vulnerability's additional nodes.
                                renderTraceInfo(source, instanceTraceInfo.addElement("TraceInfo"), false, true);
                                for (final TaintNode taintNode : path) {
                                    renderTraceInfo(taintNode, instanceTraceInfo.addElement("TraceInfo"), false, false);
                                }

                                renderTraceInfo(vulnerability, sink, instanceTraceInfo.addElement("TraceInfo"));
                                // Clearing the reference forces the next path to add a new
                                // InstanceTraceInfo instead of appending to this one.
                                instanceTraceInfo = null;
                            }
                        } else if (vulnerability instanceof SemanticVulnerability) {
                            SemanticVulnerability semanticVulnerability = (SemanticVulnerability) vulnerability;

                            TaintNode site = semanticVulnerability.getSite();
                            // A semantic finding has a single site, rendered with the sink flag
                            // set.
                            renderTraceInfo(site, instanceTraceInfo.addElement("TraceInfo"), true, false);
                        } else if (vulnerability instanceof StructuralVulnerability) {
                            StructuralVulnerability structuralVulnerability = (StructuralVulnerability) vulnerability;

                            SourceLocation primarySourceLocation = structuralVulnerability.getPrimarySourceLocation();
                            Element traceInfo = instanceTraceInfo.addElement("TraceInfo");
                            renderSourceLocation(primarySourceLocation, traceInfo);

                            String actionString = structuralVulnerability.getActionString();

                            // For structural findings the action string serves as both keyName and
                            // type, because getTraceInfoType returns its description argument.
                            traceInfo.addAttribute("keyName", actionString);
                            traceInfo.addAttribute("type", getTraceInfoType(true, false, actionString));
                        } else if (vulnerability instanceof ASTNodeVulnerability) {
                            ASTNodeVulnerability astNodeVulnerability = (ASTNodeVulnerability) vulnerability;

                            String matchString = astNodeVulnerability.getMatchString();
                            VulnerabilityRule rule = astNodeVulnerability.getRule();

                            // A ConfigRule with a comment shows that comment in place of the
                            // matched text.
                            if (rule instanceof ConfigRule) {
                                ConfigRule configRule = (ConfigRule) rule;
                                if (configRule.hasComment()) {
                                    matchString = configRule.getComment();
                                }
                            }
                            renderTraceInfo(astNodeVulnerability.getPrimarySourceLocation(), matchString,
                                    instanceTraceInfo.addElement("TraceInfo"));

                        } else if (vulnerability instanceof StatefulMetaVulnerability) {
                            StatefulMetaVulnerability statefulMetaVulnerability = (StatefulMetaVulnerability) vulnerability;

                            // Only the first sub-vulnerability is rendered.
                            StatefulVulnerability statefulVulnerability = statefulMetaVulnerability
                                    .getSubvulns().get(0);// 只取第一个

                            // The primary index from the sub-vulnerability marks which history
                            // node is rendered as the sink.
                            renderStatefulPath(instanceTraceInfo, statefulVulnerability.getHistory(),
                                    statefulVulnerability.getPrimaryIndex());

                        } else if (vulnerability instanceof NullPtrIssue) {
                            NullPtrIssue nullPtrIssue = (NullPtrIssue) vulnerability;

                            SourceLocation primarySourceLocation = nullPtrIssue.getPrimarySourceLocation();
                            Element traceInfo = instanceTraceInfo.addElement("TraceInfo");
                            renderSourceLocation(primarySourceLocation, traceInfo);

                            // keyName defaults to the simple name of the enclosing symbol and is
                            // replaced by the primary variable's name when one is recorded.
                            String actionString = nullPtrIssue.getContextSymbol().getSimpleName();

                            Symbol primaryVariable = nullPtrIssue.getPrimaryVariable();
                            if (primaryVariable != null) {
                                actionString = primaryVariable.getSimpleName();
                            }

                            traceInfo.addAttribute("keyName", actionString);
                            traceInfo.addAttribute("type", getTraceInfoType(true, false, actionString));
                        } else {
                            LoggerUtil.getLogger().error("错误的缺陷类型");
                            continue;
                        }

                        output.write(bugInstance);
                    } catch (Throwable t) {
                        LoggerUtil.getLogger().error("输出缺陷实例错误:" + instanceID, t);
                        continue;
                    }

                    // The count is updated after the try block; an instance whose rendering threw
                    // and the unknown-type branch both use continue, so they are neither written
                    // nor counted.
                    Integer currentCount = currentSkyBUgInfoAndCounts.get(bugInfo);
                    if (currentCount == null) {
                        currentSkyBUgInfoAndCounts.put(bugInfo, 1);
                    } else {
                        currentSkyBUgInfoAndCounts.put(bugInfo, currentCount + 1);
                    }
                }
            }
            output.endElement("", "BugInstances", "BugInstances");
        }
        return currentSkyBUgInfoAndCounts;
    }

    private void outBugInstances(int index, XMLWriter output, List<Element> bugInstances) {
        try {
            if (bugInstances.isEmpty()) {
                return;
            }
            int size = bugInstances.size();
            LoggerUtil.getLogger().info(new StringBuilder().append("开始输出").append(index - size + 1).append("个缺陷节点").toString());
            for (Element bugInstance : bugInstances) {
                output.write(bugInstance);
            }
            LoggerUtil.getLogger().info(new StringBuilder().append("结束输出").append(index).append("个输出缺陷节点").toString());
            bugInstances.clear();
        } catch (Throwable t) {
            LoggerUtil.getLogger().error("输出缺陷实例错误", t);
        }
    }

    // A node is skipped only when its transition string is empty and it has no subtrace; an empty
    // string with a subtrace is still rendered so its nested steps appear.
    private boolean isInterestingNode(StorableHistory.Node hist) {
        if (hist.getTransitionString().isEmpty() && hist.getSubtrace() == null) {
            return false;
        }

        return true;

    }

    // Renders one history node and then recursively nests the interesting nodes of its subtrace as
    // child TraceInfo elements, so the XML depth follows the subtrace depth. Nested nodes are
    // never flagged as sink or source.
    private void renderTraceInfo(StorableHistory.Node node, Element traceInfo, boolean isSink, boolean isSource) {
        SourceLocation sourceLocation = node.getSourceInfo();
        String actionString = node.getTransitionString();
        actionString = getLhsFromAssign(actionString);

        traceInfo.addAttribute("keyName", actionString);
        traceInfo.addAttribute("type", getTraceInfoType(isSink, isSource, actionString));

        renderSourceLocation(sourceLocation, traceInfo);

        StorableHistory subtrace = node.getSubtrace();
        if (subtrace != null) {
            List<StorableHistory.Node> subNodeList = subtrace.getNodeList();
            for (StorableHistory.Node subNode : subNodeList) {

                if (!isInterestingNode(subNode)) {
                    continue;
                }

                renderTraceInfo(subNode, traceInfo.addElement("TraceInfo"), false, false);

            }
        }

    }

    // idx counts every node, including skipped ones, so it stays aligned with primaryIndex, which
    // indexes the full node list. For example, with nodes [A uninteresting, B, C] and primaryIndex
    // 2, C is flagged as sink; counting only rendered nodes would give C index 1. If the primary
    // node itself is uninteresting, no node is flagged.
    private void renderStatefulPath(Element instanceTraceInfo, StorableHistory hist, int primaryIndex) {
        List<StorableHistory.Node> nodeList = hist.getNodeList();
        int idx = -1;
        for (StorableHistory.Node node : nodeList) {

            idx++;

            if (!isInterestingNode(node)) {
                continue;
            }

            Element traceInfo = instanceTraceInfo.addElement("TraceInfo");

            renderTraceInfo(node, traceInfo, idx == primaryIndex, false);
        }
    }

    private void renderStatefulPath(Element instanceTraceInfo, StorableHistory.Node primaryNode) {
        List<StorableHistory.Node> nodes = new LinkedList<>();
        StorableHistory.Node currentNode = primaryNode;
        nodes.add(0, currentNode);

        while (currentNode.getSubtrace() != null) {
            List<StorableHistory.Node> nodeList = currentNode.getSubtrace().getNodeList();
            int primaryIndex = StatefulVulnerability.findPrimaryIndex(currentNode.getSubtrace());
            if (primaryIndex != -1) {
                currentNode = nodeList.get(primaryIndex);
                nodes.add(0, currentNode);
            } else {
                break;
            }
        }

        for (StorableHistory.Node node : nodes) {
            Element traceInfo = instanceTraceInfo.addElement("TraceInfo");
            renderSourceLocation(node.getSourceInfo(), traceInfo);
            String actionString = node.getTransitionString();
            actionString = getLhsFromAssign(actionString);
            traceInfo.addAttribute("keyName", actionString);
            traceInfo.addAttribute("type", getTraceInfoType(primaryNode == node, false, actionString));
        }
    }

    // Used for AST-node findings, where the matched text is the keyName and the location is the
    // only one in the trace.
    private void renderTraceInfo(SourceLocation sourceLocation, String matchString, Element traceInfo) {

        traceInfo.addAttribute("keyName", matchString);
        traceInfo.addAttribute("type", getTraceInfoType(true, false, matchString));

        renderSourceLocation(sourceLocation, traceInfo);

    }

    // The sink is rendered first, and any additional nodes are then nested under it as child
    // TraceInfo elements, ordered by AdditionalNode's natural ordering.
    private void renderTraceInfo(Vulnerability vulnerability, TaintNode taintNode, Element traceInfo) {
        renderTraceInfo(taintNode, traceInfo, true, false);

        if (vulnerability.hasAdditionalNodes()) {

            List<Vulnerability.AdditionalNode> additionalNodes = vulnerability.getAdditionalNode();

            Collections.sort(additionalNodes, new Comparator<Vulnerability.AdditionalNode>() {
                @Override
                public int compare(Vulnerability.AdditionalNode o1, Vulnerability.AdditionalNode o2) {
                    return o1.compareTo(o2);
                }
            });

            for (Vulnerability.AdditionalNode additionalNode : additionalNodes) {
                renderTraceInfo(additionalNode, traceInfo.addElement("TraceInfo"));
            }
        }

    }

    // Additional nodes carry their own keyName and type, so they bypass getTraceInfoType; the
    // location attributes match renderSourceLocation but are read from SourceInfo.
    private void renderTraceInfo(Vulnerability.AdditionalNode additionalNode, Element sourceLocationElement) {
        SourceInfo sourceInfo = additionalNode.getSourceInfo();
        String relativePath = skyCSharpProject.getRelativePath(sourceInfo.getFile());

        sourceLocationElement.addAttribute("keyName", additionalNode.getKeyName());
        sourceLocationElement.addAttribute("type", additionalNode.getType());

        sourceLocationElement.addAttribute("path", relativePath);
        sourceLocationElement.addAttribute("lineStart", Integer.toString(sourceInfo.getLineStart()));
        sourceLocationElement.addAttribute("lineEnd", Integer.toString(sourceInfo.getLineEnd()));
        sourceLocationElement.addAttribute("columnStart", Integer.toString(sourceInfo.getColumnStart()));
        sourceLocationElement.addAttribute("columnEnd", Integer.toString(sourceInfo.getColumnEnd()));
    }

    // The caller always passes an element already attached to its parent, which lets the two
    // filters below detach it. A filtered node vanishes from the output together with everything
    // that would have been nested under it.
    private void renderTraceInfo(TaintNode taintNode, Element traceInfo, boolean isSink, boolean isSource) {

        SourceLocation sourceLocation = taintNode.getSourceInfo();

        String actionString = taintNode.renderActionString();
        String typeString = taintNode.renderTypeString();

        //过滤不需要的信息，过滤掉未知信息
        if (sourceLocation.getColumnStart() == -1 && actionString.contains("temp~")) {

            //从父节点中移除当前节点
            traceInfo.getParent().remove(traceInfo);
            return;
        }

        //内部会有特殊的签名，过滤内部生成的
        if (taintNode instanceof TxNode) {
            traceInfo.getParent().remove(traceInfo);
            return;
        }

        // Every "builtin_" occurrence is removed from the action and type strings, for example
        // "builtin_Concat" becomes "Concat". The pattern has no regex metacharacters, so
        // replaceAll acts as a literal replace here.
        actionString = actionString.replaceAll("builtin_", "");
        typeString = typeString.replaceAll("builtin_", "");

        traceInfo.addAttribute("keyName", actionString);
        // Unlike the history-node renderer, the type attribute here carries the node's rendered
        // type string rather than its action string.
        traceInfo.addAttribute("type", getTraceInfoType(isSink, isSource, typeString));

        renderSourceLocation(sourceLocation, traceInfo);

        if (taintNode.hasSubNodes()) {
            List<TaintNode> subNodeList = taintNode.getSubNodeList();
            // Sub-nodes are rendered recursively as children, and each one may remove itself
            // through the same filters.
            for (TaintNode subNode : subNodeList) {
                renderTraceInfo(subNode, traceInfo.addElement("TraceInfo"), false, false);
            }
        }
    }

    private void renderBugDetailsInfo(Vulnerability vulnerability, Element bugDetailsInfo) {
        // The primary location goes onto BugDetailsInfo itself, not onto a child element.
        renderSourceLocation(vulnerability.getPrimarySourceLocation(), bugDetailsInfo);

        Symbol contextSymbol = vulnerability.getContextSymbol();
        // The context symbol is checked before the vulnerability type, so an AST-node finding
        // whose context is a function or type still reports that symbol's name. The match context
        // is used only when the symbol is neither, and an empty string is used otherwise.
        if (contextSymbol instanceof FunMeta) {
            FunMeta funMeta = (FunMeta) contextSymbol;
            bugDetailsInfo.addAttribute("function", funMeta.getSimpleName());
        } else if (contextSymbol instanceof TypeMeta) {
            TypeMeta typeMeta = (TypeMeta) contextSymbol;
            bugDetailsInfo.addAttribute("function", typeMeta.getSimpleName());
        } else if (vulnerability instanceof ASTNodeVulnerability) {
            ASTNodeVulnerability astNodeVulnerability = (ASTNodeVulnerability) vulnerability;

            String matchContext = astNodeVulnerability.getMatchContext();
            bugDetailsInfo.addAttribute("function", matchContext);
        } else {
            bugDetailsInfo.addAttribute("function", "");
        }
    }

    private void renderSourceLocation(SourceLocation sourceLocation, Element sourceLocationElement) {
        // The path is made relative to the project; lines and columns are written as given, so an
        // unknown column of -1 appears as "-1".
        String relativePath = skyCSharpProject.getRelativePath(sourceLocation.getFile());

        sourceLocationElement.addAttribute("path", relativePath);
        sourceLocationElement.addAttribute("lineStart", Integer.toString(sourceLocation.getLineStart()));
        sourceLocationElement.addAttribute("lineEnd", Integer.toString(sourceLocation.getLineEnd()));
        sourceLocationElement.addAttribute("columnStart", Integer.toString(sourceLocation.getColumnStart()));
        sourceLocationElement.addAttribute("columnEnd", Integer.toString(sourceLocation.getColumnEnd()));
    }

    private List<SourceFile> sourceFilelist = new ArrayList<>();

    public String getTraceInfoType(final boolean isSink, final boolean isSource, final String traceInfoDescription) {
        return traceInfoDescription;
    }
}
