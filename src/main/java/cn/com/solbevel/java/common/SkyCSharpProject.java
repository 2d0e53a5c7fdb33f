/*
 * Holds one scan's command-line options, the files gathered from the source folder, and the flags
 * and errors the analysis reports back. After the constructor and setters, build walks the folder
 * recursively in name order and keeps the files that pass the exclude and change filters. It then
 * sorts them, numbers them from one and loads key/value pairs from the properties files.
 * createScanRuntimeConfig and clearScanRuntimeConfig bracket a scan by starting and cancelling the
 * daemon timer that counts scan time. clear empties the collected files afterwards, while options,
 * engine errors and error lists stay.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.java.common.filter.ExcludeFilenameFilter;
import cn.com.solbevel.java.common.filter.FilenameFilterChain;
import cn.com.solbevel.java.common.filter.IncludeFilenameFilter;
import cn.com.solbevel.java.config.property.PropertiesParser;
import cn.com.solbevel.java.config.property.PropertiesResult;
import cn.com.solbevel.java.rules.SkyCSharpRuleNames;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.Sky_CharacterEnding;
import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.SourceFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * One scan: the options given on the command line, the files collected under the source folder
 * and the state the analysis reports back (end flags, engine errors, times).
 */
public class SkyCSharpProject {

    /**
     * MyCompilationUnitBean stamps this language's ordinal on every unit it reads.
     */
    public static final Language LANGUAGE = Language.CSHARP;

    public static final String SEPARATOR = File.separator;

    /**
     * The scan time task counts one run per period; it compares runs / 4 with "ScanTime", so four
     * runs make one minute.
     */
    private static final long SCAN_TIME_PERIOD = 15 * 1000L;

    @Getter
    private final FilePath sourceFilePath;
    /**
     * Made absolute in the constructor, and collect builds child paths from it, so they share the
     * root of sourceFilePath and getRelativePath can strip it.
     */
    private final File sourceDir;
    /**
     * Names this run's cache and debug folders, beside the build id.
     */
    @Getter
    private final String scanId = UUID.randomUUID().toString().replace("-", "");

    @Getter @Setter
    private String checkModelPath;
    @Getter @Setter
    private String safePath;
    @Setter
    private String sourceVersion;
    @Setter
    private boolean j2ee;
    @Setter
    private boolean android;
    @Getter @Setter
    private String buildId;
    @Getter @Setter
    private String resultPath;
    @Getter @Setter
    private String url;
    @Getter @Setter
    private String token;
    @Getter @Setter
    private String[] userRuleFilePaths;
    @Getter @Setter
    private EngineMode engineMode;
    @Getter @Setter
    private String[] configFilePaths;
    @Getter @Setter
    private EngineEdition engineEdition;
    @Setter
    private String excludeFile;
    @Setter
    private String excludedDir;
    @Setter
    private String changeFilesData;
    @Setter
    private long startTime;
    @Setter
    private long endTime;
    /**
     * volatile, so a write on one thread is visible to readers on another without locking.
     */
    @Getter @Setter
    private volatile boolean analysisEnd;
    @Getter @Setter
    private volatile boolean dataFlowResultEnd;

    @Getter
    private ScanTimeTimerTask scanTimeTimerTask;
    private Timer scanTimer;

    /**
     * Keeps errors in the order first added; a repeated message keeps its place and takes the
     * newer description.
     */
    private final Map<String, String> engineErrors = new LinkedHashMap<>();

    /**
     * Every collected file but the libraries, ordered by path; a file's index in the result is its
     * position here plus one.
     */
    @Getter
    private final List<SourceFile> allSourceFileList = new ArrayList<>();
    /**
     * Maps a file's path to its one-based index. It is filled only by build and is emptied again
     * by clear.
     */
    @Getter
    private final Map<FilePath, Integer> filePathAndIndex = new HashMap<>();
    /**
     * These TreeSets follow SourceFile's natural order and keep only one of any entries that
     * compare equal.
     */
    @Getter
    private final Set<SourceFile> jsps = new TreeSet<>();
    @Getter
    private final Set<SourceFile> vms = new TreeSet<>();
    @Getter
    private final Set<SourceFile> jars = new TreeSet<>();
    @Getter
    private final Set<SourceFile> aars = new TreeSet<>();
    @Getter
    private final Set<SourceFile> allhtmls = new TreeSet<>();
    @Getter
    private final Set<SourceFile> allxmls = new TreeSet<>();
    @Getter
    private final Set<SourceFile> properties = new TreeSet<>();
    /**
     * Merged from all properties files, so a key found in several files keeps the value read last
     * in the sorted order of properties.
     */
    @Getter
    private final HashMap<String, String> propertyPairs = new HashMap<>();

    // The Java front end's error lists; a C# scan reports none of these.
    @Getter
    private final Map<SourceFile, String> compilerErrorJar = new HashMap<>();
    @Getter
    private final List<SourceFile> loaderErrorJava = new ArrayList<>();
    @Getter
    private final List<SourceFile> loaderErrorJsp = new ArrayList<>();
    @Getter
    private final List<SourceFile> compilerErrorJava = new ArrayList<>();
    @Getter
    private final List<SourceFile> compilerErrorJsp = new ArrayList<>();
    @Getter
    private final List<SourceFile> conversionErrorJsp = new ArrayList<>();
    @Getter
    private final Map<SourceFile, Set<String>> javaCompilerError = new HashMap<>();
    @Getter
    private final Map<SourceFile, Set<String>> jspCompilerError = new HashMap<>();
    @Getter
    private final Map<SourceFile, Set<String>> jspConversionError = new HashMap<>();

    public SkyCSharpProject(String sourcePath) {
        this.sourceDir = new File(sourcePath).getAbsoluteFile();
        this.sourceFilePath = FilePath.mk(sourceDir.getPath());
    }

    /**
     * Loads the scan configuration and starts the task that ends the analysis when "ScanTime" is
     * used up.
     */
    public void createScanRuntimeConfig() {
        // The task receives buildId as it is now, so buildId must be set before this call.
        ReloadingConfigHolder.initScanConfig(SkyCSharpConfig.getScanConfigPath());
        scanTimeTimerTask = new ScanTimeTimerTask(buildId);
        // A daemon timer, so it never keeps the JVM alive. Its first run comes one period after
        // the start, at 15 s, and then every 15 s.
        scanTimer = new Timer("ScanTime", true);
        scanTimer.schedule(scanTimeTimerTask, SCAN_TIME_PERIOD, SCAN_TIME_PERIOD);
    }

    public void clearScanRuntimeConfig() {
        // Nulling the timer makes a second call skip the cancel, while the scan config is cleared
        // on every call.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        ReloadingConfigHolder.clearScanConfig();
    }

    /**
     * Collects the files under the source folder by the extensions of DefaultExtensionNames,
     * leaving out those -excludeFile/-excludedDir name and, for an incremental scan, those
     * -changeFilesData does not list. Paths are matched relative to the source folder, with '/'.
     */
    public void build() {
        FilenameFilterChain filter = new FilenameFilterChain();
        // The exclude filter is always in the chain; the include filter joins only when
        // changeFilesData was set.
        filter.addFilter(new ExcludeFilenameFilter(excludeFile, excludedDir));
        if (changeFilesData != null) {
            // A change file that cannot be read gives an empty set, which is passed on as is.
            filter.addFilter(new IncludeFilenameFilter(readChangeFiles()));
        }
        collect(sourceDir, filter);
        // sort(null) uses SourceFile's natural ordering, so the indexes come from that order
        // rather than from the order of the walk.
        allSourceFileList.sort(null);
        for (int i = 0; i < allSourceFileList.size(); i++) {
            filePathAndIndex.put(allSourceFileList.get(i).getFilePath(), i + 1);
        }
        // properties holds only files that passed the filters, and a file the parser returns null
        // for adds nothing.
        for (SourceFile propertiesFile : properties) {
            PropertiesResult result = PropertiesParser.parse(propertiesFile);
            if (result == null) {
                continue;
            }
            for (PropertiesResult.PropertyEntry entry : result.getPropertyEntries()) {
                propertyPairs.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private void collect(File dir, FilenameFilterChain filter) {
        for (File file : listFiles(dir)) {
            boolean isDir = file.isDirectory();
            // true means leave the entry out, and a left-out directory is not descended into, so
            // nothing beneath it is collected.
            if (filter.filter(getRelativePath(FilePath.mk(file.getPath())), isDir)) {
                continue;
            }
            if (isDir) {
                collect(file, filter);
            } else {
                addFile(file);
            }
        }
    }

    private void addFile(File file) {
        // Lowercased with a fixed locale, so upper-case extensions match the lists the same way on
        // any default locale; a name without a dot has an empty extension.
        String extension = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.ENGLISH);
        // The first constant whose list holds the extension decides the file's type, and the
        // return stops the search; an extension found in no list leaves the file out.
        for (DefaultExtensionNames names : DefaultExtensionNames.values()) {
            if (!names.getExtensionNames().contains(extension)) {
                continue;
            }
            switch (names) {
            case CSHARP_EXTENSION_NAMES:
                addSource(file, FileType.CSHARP);
                break;
            case JSP_EXTENSION_NAMES:
                // A JSP goes into jsps and allhtmls as well as into the source list.
                SourceFile jsp = addSource(file, FileType.JSP);
                jsps.add(jsp);
                allhtmls.add(jsp);
                break;
            case VM_EXTENSION_NAMES:
                // VM files are typed HTML but kept in vms, not in allhtmls.
                vms.add(addSource(file, FileType.HTML));
                break;
            case HTML_EXTENSION_NAMES:
                allhtmls.add(addSource(file, FileType.HTML));
                break;
            case XML_EXTENSION_NAMES:
            case XSI_EXTENSION_NAMES:
                allxmls.add(addSource(file, FileType.XML));
                break;
            case CONFIG_EXTENSION_NAMES:
                allxmls.add(addSource(file, FileType.Config));
                break;
            case SETTINGS_EXTENSION_NAMES:
                allxmls.add(addSource(file, FileType.Settings));
                break;
            case WSDD_EXTENSION_NAMES:
                allxmls.add(addSource(file, FileType.WSDD));
                break;
            case XSD_EXTENSION_NAMES:
                allxmls.add(addSource(file, FileType.XSD));
                break;
            case PROPERTIES_EXTENSION_NAMES:
                properties.add(addSource(file, FileType.PROPERTIES));
                break;
            case JAR_EXTENSION_NAMES:
                // Archives are never added to allSourceFileList, so they get no index and no
                // encoding.
                jars.add(SourceFile.create(file, file.getPath(), FileType.ARCHIVE));
                break;
            case AAR_EXTENSION_NAMES:
                aars.add(SourceFile.create(file, file.getPath(), FileType.ANDROIDARCHIVE));
                break;
            // A constant not handled here still ends the search, so its files are dropped.
            default:
                break;
            }
            return;
        }
    }

    private SourceFile addSource(File file, FileType type) {
        SourceFile sourceFile = SourceFile.create(file, file.getPath(), type);
        sourceFile.setEncoding(Sky_CharacterEnding.getFileEncoding(file, "UTF-8"));
        allSourceFileList.add(sourceFile);
        return sourceFile;
    }

    /**
     * The created and updated files of the -changeFilesData XML: File elements under CreateFiles
     * and UpdateFiles, each a path relative to the source folder.
     */
    private Set<String> readChangeFiles() {
        Set<String> changeFiles = new HashSet<>();
        try {
            Document document = new SAXReader().read(new File(changeFilesData));
            Element root = document.getRootElement();
            for (String group : new String[] { SkyCSharpRuleNames.EL_CREATEFILES, SkyCSharpRuleNames.EL_UPDATEFILES }) {
                for (Element files : root.elements(group)) {
                    for (Element file : files.elements(SkyCSharpRuleNames.EL_FILE)) {
                        // Normalized to match collect's relative paths, e.g. \src\A.cs becomes
                        // src/A.cs.
                        changeFiles.add(file.getTextTrim().replace('\\', '/').replaceFirst("^/+", ""));
                    }
                }
            }
        } catch (DocumentException e) {
            // A file that cannot be read or parsed is logged and gives an empty set.
            LoggerUtil.getLogger().error("读取增量文件变化数据错误", e);
        }
        return changeFiles;
    }

    public String getRelativePath(FilePath filePath) {
        // Used both for filtering in collect and for finding tree files in MyCompilationUnitBean.
        return sourceFilePath.getRelativePath(filePath);
    }

    public void addEngineError(String message, String description) {
        engineErrors.put(message, description);
    }

    /**
     * The scan's duration in seconds.
     */
    public long getTime() {
        // Integer division truncates, e.g. 2999 ms gives 2, and the result is 0 until both times
        // are set.
        return (endTime - startTime) / 1000;
    }

    /**
     * The entries of a folder sorted by name; none for a folder that does not exist.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        // File.listFiles returns null for a missing folder, a plain file or an I/O error.
        if (files == null) {
            return new File[0];
        }
        // File's natural path order makes the walk, and so the collected order, repeatable from
        // run to run.
        Arrays.sort(files);
        return files;
    }

    /**
     * Drops the collected files once the scan is over.
     */
    public void clear() {
        allSourceFileList.clear();
        filePathAndIndex.clear();
        jsps.clear();
        vms.clear();
        jars.clear();
        aars.clear();
        allhtmls.clear();
        allxmls.clear();
        properties.clear();
        propertyPairs.clear();
    }
}
