/*
 * Entry point for a C# static-analysis scan run from the command line. main creates the single
 * instance, checks the home directory environment variable, and parses arguments into a
 * SkyCSharpProject. It then calls run, which builds the runtime configuration, caches and project,
 * loads rules, parses the source tree into IRFile objects and hands them to Sourceanalyzer.
 * checkEnvironment must come before parsCmd, and parsCmd before run, because run and its finally
 * block use the project and logger that parsCmd sets up. The finally block in run releases caches
 * and logs timing whether or not the scan failed.
 */
package cn.com.solbevel;

import cn.com.solbevel.csharp.tree.MyCompilationUnitBean;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.DebugOption;
import cn.com.solbevel.java.common.EngineEdition;
import cn.com.solbevel.java.common.EngineEditionMap;
import cn.com.solbevel.java.common.EngineMode;
import cn.com.solbevel.java.common.EngineModeMap;
import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.common.Sourceanalyzer;
import cn.com.solbevel.java.progress.TimeUtil;
import cn.com.solbevel.java.rules.GetSSLClient;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.util.IRFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SkyCSharp {
    private String test;

    /**
     * Returns null until initLogger has run.
     */
    public static Logger getLogger() {
        return logger;
    }

    public SkyCSharpProject getSkyCSharpProject() {
        return skyCSharpProject;
    }
    private String[] args = null;

    /**
     * Shared by every instance and assigned once, by the first initLogger call.
     */
    private static Logger logger = null;
    /**
     * Assigned only in parsCmd, after the URL and source directory checks pass; run and its
     * finally block dereference it.
     */
    private SkyCSharpProject skyCSharpProject;
    /**
     * Set by main; parsCmd reaches initLogger through this field, so parsCmd works only after main
     * has assigned it.
     */
    private static SkyCSharp skyCSharp;

    public static void Test(SkyCSharp skyCSharp){
        skyCSharp = new SkyCSharp(new String[]{""});
        skyCSharp.test="Hello";
    }
    public static void main(String[] args) {
        skyCSharp =  new SkyCSharp(args);
        // Exits with status 1 before any argument parsing if the home variable is unset or does
        // not name a directory.
        skyCSharp.checkEnvironment();
        skyCSharp.parsCmd();
        LoggerUtil.getLogger().info(("SkyCSharp版本:" + DebugOption.getVersion()));
        LoggerUtil.getLogger().info("SkyCSharp测试版本:Beta1.5.0-rc5");

        LoggerUtil.getLogger().info(("检测开始时间:" + TimeUtil.getCurrentTime()));
        // The start time is taken after parsing, and run's finally block records the matching end
        // time.
        skyCSharp.getSkyCSharpProject().setStartTime(System.currentTimeMillis());
        LoggerUtil.getLogger().info(("检查及配置环境..."));
        skyCSharp.run();

    }


    public void initLogger(String buildId) {
        // Only the first call has effect, so a later call with a different buildId leaves the log
        // file property unchanged.
        if (logger == null) {
            System.setProperty("log.file", SkyCSharpConfig.getLogFilePath(buildId));
            logger = Logger.getRootLogger();
        }
    }

    public static SkyCSharp getSkyCSharp() {
        return skyCSharp;
    }

    /**
     * Private, so instances come only from within this class.
     */
    private SkyCSharp(String[] args) {
        this.args = args;
    }

    private void checkEnvironment() {
        String homePath = System.getenv(DebugOption.getHomeName());
        if (StringUtils.isBlank(homePath)) {
            System.out.println(("请设置环境变量" + DebugOption.getHomeName() + "..."));
            System.exit(1);
        }
        File homeDir = new File(homePath);
        if (!homeDir.exists() || !homeDir.isDirectory()) {
            System.out.println(("环境变量" + DebugOption.getHomeName() + "设置错误..."));
            System.exit(1);
        }
        SkyCSharpConfig.setHomePath(homePath);
        // Copies the validated path into a system property under the same name as the environment
        // variable.
        System.setProperty(DebugOption.getHomeName(), homePath);
    }

    // hides the session token when the command line is logged
    private static String maskToken(String[] args) {
        // Masks a copy so the array handed to the parser is not changed.
        String[] masked = args.clone();
        for (int i = 0; i < masked.length; i++) {
            if (masked[i] == null) {
                continue;
            }
            // Example: [-url, x, -token, abc] becomes "[-url, x, -token, ***]". A trailing -token
            // with no following value is left as is because of the bounds check.
            if ((masked[i].equals("-token") || masked[i].equals("--token")) && i + 1 < masked.length) {
                // The pre-increment also skips the masked value, so it is never tested as a flag
                // itself.
                masked[++i] = "***";
            } else if (masked[i].startsWith("-token=") || masked[i].startsWith("--token=")) {
                // Keeps the prefix up to the equals sign, so "--token=abc" becomes "--token=***".
                masked[i] = masked[i].substring(0, masked[i].indexOf('=') + 1) + "***";
            }
        }
        return Arrays.toString(masked);
    }

    private void parsCmd() {
        CommandLine commandLine = null;
        // sourcePath, buildId, resultPath, url and token are required; if any is missing, parse
        // throws ParseException and control goes to the version/help fallback.
        Options options = new Options();
        Option opt = new Option("sourcePath", true, "源代码文件根目录");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("buildId", true, "扫描id");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("resultPath", true, "结果文件");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("checkModel", true, "扫描模板文件");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("safe", true, "安全函数");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("url", true, "平台地址");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("threadCount", true, "检测线程数量");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("token", true, "会话id");
        opt.setRequired(true);
        options.addOption(opt);
        opt = new Option("rule", true, "自定义规则文件");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("mode", true, "是检测cert合规或缺陷");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("config", true, "引擎的配置项");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("excludeFile", true, "例外文件");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("excludedDir", true, "例外文件夹");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("changeFilesData", true, "简易增量文件变化的数据");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("edition", true, "引擎适配版本");
        opt.setRequired(false);
        options.addOption(opt);

        CommandLineParser parser = new DefaultParser();
        try {
            commandLine = parser.parse(options, args);
            System.out.println("SkyCSharp" + " static code analyzer " + DebugOption.getVersion() + "...");
            System.out.println("处理参数...");
            String sourcePath = commandLine.getOptionValue("sourcePath");
            // sourceVersion, j2ee and android fall back to "4", "Y" and "N" when they are absent.
            String sourceVersion = commandLine.getOptionValue("sourceVersion","4");
            String buildId = commandLine.getOptionValue("buildId");
            String resultPath = commandLine.getOptionValue("resultPath");
            String isJ2ee = commandLine.getOptionValue("j2ee", "Y");
            String isAndroid = commandLine.getOptionValue("android", "N");
            String checkModelPath = commandLine.getOptionValue("checkModel", "default");
            String safePath = commandLine.getOptionValue("safe", "default");
            String url = commandLine.getOptionValue("url");
            String threadCount = commandLine.getOptionValue("threadCount");
            // Only a non-blank value overrides the thread count; run sets it again later from the
            // scan configuration.
            if (StringUtils.isNotBlank(threadCount)) {
                SkyCSharpConfig.setThreadCount(threadCount);
            }
            String token = commandLine.getOptionValue("token");
            // getOptionValues returns null when the option is absent, and that null is stored on
            // the project unchanged.
            String[] userRuleFilePaths = commandLine.getOptionValues("rule");
            String modeText = commandLine.getOptionValue("mode", "bug");
            String configFilePaths[] = commandLine.getOptionValues("config");
            String excludeFile = commandLine.getOptionValue("excludeFile");
            String excludedDir = commandLine.getOptionValue("excludedDir");
            String changeFilesData = commandLine.getOptionValue("changeFilesData");
            String editionText = commandLine.getOptionValue("edition", "old");

            // The logger is keyed by buildId and initialized before the first log line in this
            // method.
            skyCSharp.initLogger(buildId);
            LoggerUtil.getLogger().info(("命令行参数:" + maskToken(args)));

            EngineEdition engineEdition = null;
            // Blank, "default" and unknown names all end as EngineEdition.OLD; only an unknown
            // name is logged. Example: "xyz" gives null from the map, logs an error and then
            // becomes OLD.
            if (StringUtils.isNotBlank(editionText) && !editionText.equals("default")) {
                engineEdition = EngineEditionMap.valueOf(editionText);
                if (engineEdition == null) {
                    LoggerUtil.getLogger().error(("错误的引擎适配版本:" + editionText));
                }
            }
            if (engineEdition == null) {
                engineEdition = EngineEdition.OLD;
            }

            EngineMode engineCheckMode = null;
            // Same fallback as edition: modeText defaults to "bug", and "default", blank or an
            // unknown name ends as EngineMode.BUG.
            if (StringUtils.isNotBlank(modeText) && !modeText.equals("default")) {
                engineCheckMode = EngineModeMap.valueOf(modeText);
                if (engineCheckMode == null) {
                    LoggerUtil.getLogger().error(("错误的检测模式:" + modeText));
                }
            }
            if (engineCheckMode == null) {
                engineCheckMode = EngineMode.BUG;
            }

            // url is a required option but can still be given as a blank value, which exits with
            // status 1; otherwise url and token are passed to GetSSLClient before the source
            // directory is checked.
            if (StringUtils.isBlank(url)) {
                LoggerUtil.getLogger().error("无法获得平台地址...");
                System.exit(1);
            } else {
                GetSSLClient cgt = new GetSSLClient();
                cgt.keyAndiv(url,token);
            }

            File sourceDir = new File(sourcePath);
            // Checked after the logger is set up, so this error goes to the log before the exit.
            if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                LoggerUtil.getLogger().error("源代码目录参数错误...");
                System.exit(1);
            }

            skyCSharpProject = new SkyCSharpProject(sourcePath);
            // A bad model path only logs a warning, and the project keeps whatever check model
            // path it had.
            if (StringUtils.isNotBlank(checkModelPath) && !checkModelPath.equals("default")) {
                File checkModelFile = new File(checkModelPath);
                if (!checkModelFile.exists() || !checkModelFile.isFile()) {
                    LoggerUtil.getLogger().warn("扫描模板文件参数错误...");
                }else {
                    skyCSharpProject.setCheckModelPath(checkModelPath);
                }
            }


            // Same rule as the check model: a missing or non-file safe path only warns and is not
            // stored.
            if (StringUtils.isNotBlank(safePath) && !safePath.equals("default")) {
                File safePathFile = new File(safePath);
                if (!safePathFile.exists() || !safePathFile.isFile()) {
                    LoggerUtil.getLogger().warn("安全函数文件参数错误...");
                }else {
                    skyCSharpProject.setSafePath(safePath);
                }
            }
            skyCSharpProject.setSourceVersion(sourceVersion);
            skyCSharpProject.setJ2ee("Y".equals(isJ2ee));
            skyCSharpProject.setAndroid("Y".equals(isAndroid));
            skyCSharpProject.setBuildId(buildId);
            skyCSharpProject.setResultPath(resultPath);
            skyCSharpProject.setUrl(url);
            skyCSharpProject.setToken(token);
            skyCSharpProject.setUserRuleFilePaths(userRuleFilePaths);
            skyCSharpProject.setEngineMode(engineCheckMode);
            skyCSharpProject.setConfigFilePaths(configFilePaths);
            skyCSharpProject.setEngineEdition(engineEdition);

            // Unlike the model, safe and change-data paths, these two values are stored without
            // any existence check.
            if (StringUtils.isNotBlank(excludeFile) && !excludeFile.equals("default")) {
                skyCSharpProject.setExcludeFile(excludeFile);
            }
            if (StringUtils.isNotBlank(excludedDir) && !excludedDir.equals("default")) {
                skyCSharpProject.setExcludedDir(excludedDir);
            }

            // Must name an existing regular file; otherwise it is only warned about and not
            // stored.
            if (StringUtils.isNotBlank(changeFilesData) && !changeFilesData.equals("default")) {
                File changeFileXML = new File(changeFilesData);
                if (!changeFileXML.exists() || !changeFileXML.isFile()) {
                    LoggerUtil.getLogger().warn("简易增量文件变化的数据参数错误...");
                }else {
                    skyCSharpProject.setChangeFilesData(changeFilesData);
                }
            }

        } catch (ParseException e1) {
            // Fallback after the main parse fails: the arguments are parsed again against only
            // version and help. -version prints the version and exits 0, -help exits 0, and
            // anything else, including unknown options that make this parse throw, prints the
            // arguments and exits 1.
            Options otherOptions = new Options();
            opt = new Option("version", false, "版本信息");
            opt.setRequired(false);
            otherOptions.addOption(opt);
            opt = new Option("help", false, "帮助");
            opt.setRequired(false);
            otherOptions.addOption(opt);
            HelpFormatter hf = new HelpFormatter();
            hf.setWidth(110);
            try {
                commandLine = parser.parse(otherOptions, args);
                if (commandLine.hasOption("version")) {
                    System.out.println(DebugOption.getVersion());
                } else if (!commandLine.hasOption("help")) {
                    System.out.println("参数错误:" + Arrays.toString(args));
                    System.exit(1);
                }
            } catch (ParseException e2) {
                System.out.println("参数错误:" + Arrays.toString(args));
                System.exit(1);
            }
            // Every path through the fallback ends the process, so main never goes on to run with
            // a null project.
            System.exit(0);
        }
    }

    public void run() {
        try {
            // The runtime config is created first because the next line reads ThreadCount from the
            // scan configuration. Its default of "0" replaces any value set from the command line.
            skyCSharpProject.createScanRuntimeConfig();
            SkyCSharpConfig.setThreadCount(ReloadingConfigHolder.getScanConfiguration().getString("ThreadCount", "0"));
            // Old cache contents are cleaned before the cache manager is fetched for this scan.
            CacheManagerService.cleanCache();
            CacheManagerService.getCacheManager();
            LoggerUtil.getLogger().info(("任务解析..."));
            LoggerUtil.getLogger().info(("收集工程信息..."));
            // build runs before parsing, which reads the source path from the project.
            skyCSharpProject.build();
            // 规则解析
            loadRules();
            String path = skyCSharpProject.getSourceFilePath().toString();
            // parseCSharper returns null on failure, and that null is passed on to the analyzer
            // unchanged.
            List<IRFile> result = parseCSharper(path);
            LoggerUtil.getLogger().info(("源码分析..."));
            Sourceanalyzer sourceanalyzer = new Sourceanalyzer();
            sourceanalyzer.runSourceanalyzer(result);
        } catch (Throwable throwable) {
            LoggerUtil.getLogger().error("代码扫描异常:", throwable);
        } finally {
            // Caches are closed and the project is cleared even after a failure, before the end
            // time is recorded and the elapsed time is logged.
            CacheManagerService.closeFunDeclCache();
            CacheManagerService.close();
            skyCSharpProject.clearScanRuntimeConfig();
            skyCSharpProject.clear();

            long endTime  = System.currentTimeMillis();
            skyCSharpProject.setEndTime(endTime);
            LoggerUtil.getLogger().info(("检测耗时:" + skyCSharpProject.getTime() +"s"));
            LoggerUtil.getLogger().info(("检测结束时间:" + TimeUtil.getCurrentTime()));

            // Called last, after every timed part has been started and ended.
            TimeUtil.record();
        }
    }

    /**
     * 加载规则
     */
    public void loadRules() {
        // Brackets the RULE part; end sits after the catch, so timing closes even when loading
        // fails.
        TimeUtil.start(TimeUtil.Part.RULE);
        try {
            Rules.loadRules();
        } catch (Throwable t) {
            LoggerUtil.getLogger().error("加载规则异常:", t);
        }

        TimeUtil.end();
    }

    /**
     * 解析jsp
     */
    public void parseJsp() {
        TimeUtil.start(TimeUtil.Part.JSP);
        LoggerUtil.getLogger().info("处理jsp...");

        TimeUtil.end();
    }

    public List<IRFile> parseJava() {
        TimeUtil.start(TimeUtil.Part.FIRST);
        TimeUtil.end();
        return null;
    }
    /* 解析AST-Csharp
     */
    public List<IRFile> parseCSharper(String path) {
        try {
            // Times the FIRST part; the finally block ends it on both the success and failure
            // paths.
            TimeUtil.start(TimeUtil.Part.FIRST);
            // The AST cache is initialized before compilation units are built from the path.
            CacheManagerService.initASTCache();

            // The shared Instance builds the IRFile list for the given path, using the project
            // settings.
            return MyCompilationUnitBean.Instance.GetCompilationBean(path, skyCSharpProject);

        } catch (Throwable throwable) {
            // On any failure, the error is logged and null is returned instead of a list.
            LoggerUtil.getLogger().error("AST异常:", throwable);
            return null;
        } finally {
            TimeUtil.end();
        }
    }

}
