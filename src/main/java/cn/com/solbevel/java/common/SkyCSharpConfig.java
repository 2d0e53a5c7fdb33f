/*
 * Holds the scan engine's configuration as static state. It covers folder paths built from a home
 * path and the current project's build and scan ids, and scan options read from
 * ReloadingConfigHolder's scan configuration with fixed fallback values. setHomePath has to run
 * before any path getter, because every path here starts from homePath. Most getters compute their
 * value on the first call, store it in a static field and return that field from then on, so each
 * option is read once per process and later configuration changes are not seen. Subfolders of the
 * cache and debug trees are built on top of getCachePath and getDebugPath. Several boolean options
 * come from two bitmask getters that parse binary strings.
 */
package cn.com.solbevel.java.common;

import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * 引擎参数配置类
 *
 */
public class SkyCSharpConfig {

	/**
	 * cache文件夹名称
	 */
	public static final String CACHE_PATH = "cache";
	
	/**
	 * debug文件夹名称
	 */
	public static final String DEBUG_PATH = "debug";
	
	/**
	 * etc文件夹名称
	 */
	public static final String ETC_PATH = "etc";
	
	/**
	 * logs文件夹名称
	 */
	public static final String LOGS_PATH = "logs";
	
	/**
	 * rules文件夹名称
	 */
	public static final String RULES_PATH = "rules";
	
	/**
	 * javaee_lib文件夹名称
	 */
	public static final String JAVAEE_LIB_PATH = "javaee_lib";
	
	/**
	 * jsp_lib文件夹名称
	 */
	public static final String JSP_LIB_PATH = "jsp_lib";
	
	/**
	 * common_lib文件夹名称
	 */
	public static final String COMMON_LIB_PATH = "common_lib";
	
	/**
	 * android_lib文件夹名称
	 */
	public static final String ANDROID_LIB_PATH = "android_lib";
	
	/**
	 * jdk_lib文件夹名称
	 */
	public static final String JDK_LIB_PATH = "jdk_lib";
	
	/**
	 * Folder for Z3 results, built and cached by getZ3Path; it stays null until that method first
	 * runs.
	 */
	private static String z3path = null;
	
	/**
	 * home目录
	 */
	private static String homePath;
	/**
	 * 构建根目录下的cache目录
	 */
	private static String cachePath;
	/**
	 * Message logged by getZ3Path when mkdirs cannot create the Z3 folder.
	 */
	private static final String CONFIGERROR = "创建配置文件失败";
	/**
	 * 构建根目录下的debug目录
	 */
	private static String debugPath;

	/**
	 * JSP 解析临时目录
	 */
	private static String parserJspTempPath;
	/**
	 * JSP 解析临时目录名称
	 */
	public static final String PARSER_JSP_TEMP_PATH = "parserJspTemp";

	/**
	 * VM 解析临时目录
	 */
	private static String parserVmTempPath;
	/**
	 * VM 解析临时目录名称
	 */
	public static final String PARSER_VM_TEMP_PATH = "parserVmTemp";

	/**
	 * 复杂度数据保存目录
	 */
	private static String complexityDataPath;
	/**
	 * Folder name that getComplexityDataPath appends to the cache path.
	 */
	public static final String COMPLEXITY_DATA_PATH = "complexityData";

	/**
	 * CFG图数据保存目录
	 */
	private static String controlFlowGraphData;
	/**
	 * Folder name that getControlFlowGraphDataPath appends to the cache path.
	 */
	public static final String ControlFlowGraph_DATA_PATH = "controlFlowGraphData";

	/**
	 * 函数、变量定义保存目录
	 */
	private static String functionAndVarDeclData;
	/**
	 * Folder name that getFunctionAndVarDeclDataPath appends to the cache path.
	 */
	public static final String FUNCTIONANDVARDECL_DATA_PATH = "functionAndVarDeclData";

	/**
	 * 函数、变量引用保存目录
	 */
	private static String functionAndVarReferData;
	/**
	 * Folder name that getFunctionAndVarReferDataPath appends to the cache path.
	 */
	public static final String FUNCTIONANDVARREFER_DATA_PATH = "functionAndVarReferData";


	/**
	 * 调用图数据保存目录
	 */
	private static String callGraphData;
	/**
	 * Folder name that getCallGraphDataPath appends to the cache path.
	 */
	public static final String CALLGRAPH_DATA_PATH = "callGraphData";


	/**
	 * 语义数据目录
	 */
	private static String semanticDataPath;
	/**
	 * Folder name that getSemanticDataPath appends to the cache path.
	 */
	public static final String SEMANTIC_DATA_PATH = "semanticData";

	/**
	 * content-classes和classes之间的关系目录
	 */
	private static String fileRelationsPath;
	/**
	 * Folder name that getFileRelationsPath appends to the cache path.
	 */
	public static final String File_RELATIONS_PATH = "fileRelations";


	/**
	 * Cached ContainsLib value. Null means it has not been read yet, and isContainsLib fills it on
	 * its first call.
	 */
	private static Boolean containsLib;
	/*
	 * 属性名称：ContainsLib
	 * 如果引擎已经安装到容器，或容器环境已经提供容器所需要的jar包，则将ContainsLib设置为true，
	 * 引擎将不再自动将容器JAR包打包。默认值为false
	 */
	public static final String CONTAINS_LIB = "ContainsLib";
	/**
	 * Value isContainsLib uses when the scan configuration has no ContainsLib key.
	 */
	public static final boolean DEFAULT_CONTAINS_LIB = false;

	/**
	 * AAR包反编译文件路径
	 */
	private static String parserAarTempPath;
	/**
	 * AAR包反编译文件路径名称
	 */
	public static final String PARSER_AAR_TEMP_PATH = "parserAarTemp";

	/**
	 * 污点析构过程数据目录
	 */
	private static String taintDataDebugPath;
	/**
	 * 污点析构过程数据目录名称
	 */
	public static final String TAINT_DATA_PATH = "taintData";

	/**
	 * 变量的值集合数据目录
	 */
	private static String constantsDataDebugPath;
	/**
	 * 变量的值集合目录名称
	 */
	public static final String CONSTANTS_DATA_PATH = "constantsData";

	/**
	 * 控制流数据目录
	 */
	private static String cfgDataDebugPath;
	/**
	 * 控制流图目录名称
	 */
	public static final String CFG_DATA_PATH = "cfgData";

	/**
	 * 路径约束数据目录
	 */
	private static String limitDataDebugPath;
	/**
	 * 路径约束目录名称
	 */
	public static final String LIMIT_DATA_PATH = "limitData";

	/**
	 * 全局信息数据目录
	 */
	private static String globalDataDebugPath;
	/**
	 * 全局信息目录名称
	 */
	public static final String GLOBAL_DATA_PATH = "globalData";

	/**
	 * 中间表达文件数据目录
	 */
	private static String irDataDebugPath;
	/**
	 * 中间表达文件目录名称
	 */
	public static final String IR_DATA_PATH = "irData";

	/**
	 *  序列化数据文件目录
	 */
	private static String serializeDataDebugPath;
	/**
	 * 序列化数据文件目录名称
	 */
	public static final String SERIALIZE_DATA_PATH = "serializeData";
	
	/**
	 * 库文件目录
	 */
	private static String javaeeLibPath;
	/**
	 * Cached jsp_lib folder path, filled by getJspLibPath.
	 */
	private static String jspLibPath;
	/**
	 * Cached common_lib folder path, filled by getCommonLibPath.
	 */
	private static String commonLibPath;
	/**
	 * Cached jdk_lib folder path, including its fixed version subfolder, filled by getJdkLibPath.
	 */
	private static String jdkLibPath;
	/**
	 * Cached android_lib folder path, filled by getAndroidLibPath.
	 */
	private static String androidLibPath;
	/**
	 * 忽略DeadCode
	 */
	private static Boolean skipDeadCode;

	/**
	 * 是否展示ESAPI.decode()/ESAPI.decodeFromURL()后丢失数据准确性的问题
	 */
	private static Boolean showDeprecatedESAPI;

	/**
	 * 是否展示存在过滤情况的XSS
	 */
	private static Boolean showPossibleSafetyXSS;
	
	/*
	 * 如果JAVA文件中和XML(包括properties)文件中的键值相同,可以设置为true
	 */
	private static Boolean uniquePropertiesKey;

	/**
	 * Java代码跳转到jsp或者vm代码
	 */
	private static Boolean javaJumpToTemplateByGlobaltype;
	
	/**
	 * Jsp或者VM文件互相跳转
	 */
	private static Boolean templateJumpToTemplateByGlobaltype;
	
	/**
	 * Jsp或者VM文件跳转JAVA代码
	 */
	private static Boolean templateJumpToJavaByGlobaltype;
	
	/**
	 * 跳转规则标志位
	 */
	private static Integer globalJumpTypeFlag;
	
	/**
	 * 维护性规则标志位
	 */
	private static Integer enableCodeStyleCheckFlag;
	
	/**
	 * 是否启用嵌套for循环深度检测
	 */
	private static Boolean enableNestedForDepthCheck;
	
	/**
	 * 是否启用嵌套if循环深度检测
	 */
	private static Boolean enableNestedIfDepthCheck;
	
	/**
	 * 是否启用常量名规范检测
	 */
	private static Boolean enableConstantNameCheck;
	
	/**
	 * 是否启用函数行数检测
	 */
	private static Boolean enableMethodLengthCheck;
	
	/**
	 * 从request获取参数跳转
	 */
	private static Boolean jumpByRequestGlobalType;

	/**
	 * 从session获取参数跳转
	 */
	private static Boolean jumpBySessionGlobalType;
	
	/**
	 * 从其他方案获取参数跳转
	 */
	private static Boolean jumpByOtherGlobalType;

	/**
	 * 是否在JSP页面中使用系统内置对象
	 */
	private static Boolean useSystemBuiltInObjectsInJsp;

	/**
	 * 是否在JSP页面中使用Struts2源码内置对象
	 */
	private static Boolean useStruts2SourceBuiltInJsp;

	/**
	 * jsp翻译后的类是否能够访问到web-info下的其它资源
	 */
	private static Boolean jspTranslationLinkToOtherWebInfo;

	/**
	 * 是否展示从json输入到xss输出的问题
	 */
	private static Boolean showPossibleXSSFromJson;

	/**
	 * 是否展示从文件输入到xss输出的问题
	 */
	private static Boolean showPossibleXSSPassthrourhFile;

	/**
	 * 是否展示mybatis的sql注入
	 */
	private static Boolean showPossibleSQLInjectionOfMybatis;
	
	/**
	 * 是否展示jsp中可能的错误路径
	 */
	private static Boolean showPossibleErrorPathOfJsp;
	
	/**
	 * 是否以低级别展示jsp中可能的错误路径
	 */
	private static Boolean showPossibleErrorPathOfJspInLow;

	/**
	 * 是否展示jsp中不确定的污染路径
	 */
	private static Boolean showUncertaintyPathOfJsp;

	/**
	 * 结构化配置文件key属性是否认定为为密钥存储代码
	 */
	private static Boolean keyIsEncryptionKeyInStructural;

	/**
	 * 是否展示未加密存储password或key的问题
	 */
	private static Boolean showPossibleNotPasswordOrEncryptionKey;

	/**
	 * VM解析器是否允许标识符中出现连字符
	 */
	private static Boolean vmParserAllowHyphenInIdentifiers;

	/**
	 * JDK函数过载是否认为跳行
	 */
	private static Boolean JDKOverridePass;

	/**
	 * 是否在JDK覆盖的基础上启动更多的ArrayList、HashMap等接口对象的替代函数列表
	 */
	private static Boolean moreExtractAllow;

	/**
	 * iterator对象过载是否认为跳行
	 */
	private static Boolean iteratorClassOverride;
	
	/**
	 * List对象过载是否认为跳行
	 */
	private static Boolean listClassOverride;
	
	/**
	 * Map对象过载是否认为跳行
	 */
	private static Boolean mapClassOverride;
	
	/**
	 * lambda表达式过载是否认为跳行
	 */
	private static Boolean lambdaOverride;

	/**
	 * jsp渲染回溯精度
	 */
	private static String templateTraceLevel;
	
	/**
	 * Cached tag set built by getFilterSourceTags. The same set instance is returned on every
	 * call, so any change a caller makes to it is seen by all later callers.
	 */
	private static Set<String> filterSourceTags;

	/**
	 * struts2参数传递方式
	 */
	private static String struts2ValueTransferMode;

	/**
	 * 是否采用object方式传递struts2参数
	 */
	private static Boolean objectStruts2ValueTransferMode;

	/*
	 * 忽略组件的Map操作的级别，
	 * 样例：ignoreMapOperationLevel=classRule
	 */
	private static String ignoreMapOperationLevel;
	
	/**
	 * 匿名内部类过载是否认为跳行
	 */
	private static Boolean anonymousClassOverride;
	
	/**
	 * 代主子返回值不同的函数是否为允许
	 */
	private static Boolean returnTypeOverride;
	
	/**
	 * 单函数最大问题数量，超过该数量只取指定数量的问题推导流程
	 */
	private static Long maxIssueCountInEachMethod;
	
	/**
	 * 注入防护类普通字符串收敛阈值
	 */
	private static Long maxIssueCountInInjectionConstantFilter;

	/**
	 * 是否开启注入防护类普通字符串收敛
	 */
	private static Boolean enableInjectionConstantFilter;

	/**
	 * 结果XML是否替换特殊字符
	 */
	private static Boolean resultXMLSpecialcharacters;

	/**
	 * 结果XML中包含数值的标签值的值的字符串长度限制
	 */
	private static Long resultXMLNumberLimit;
	
	/**
	 * 规则路径
	 */
	private static String ruleBasePath;

	/**
	 * Returns the engine root as set by setHomePath; it is null before that call.
	 */
	public static String getHomePath() {
		return homePath;
	}

	/**
	 * Sets the root under which all home-based paths are built. Paths cached before this call
	 * (cache, debug, lib, log, rule and Z3 paths) keep the old root and are not rebuilt.
	 */
	public static void setHomePath(String homePath) {
		SkyCSharpConfig.homePath = homePath;
	}

	/**
	 * 获取cache文件夹路径
	 * @return cache文件夹路径
	 */
	public static synchronized String getCachePath() {
		// The project supplies buildId and scanId for the folder name. It is looked up on every
		// call, but only a call that reaches the creation branch uses it.
		SkyCSharpProject project = ProjectUtil.getProject();

		// Lazy creation runs under the class lock, so concurrent first callers wait for each
		// other. The path is getCacheParentPath plus a folder named buildId_scanId; buildId 12 and
		// scanId 3 give a last segment 12_3. createDirectories also makes missing parents and does
		// nothing if the folder already exists.
		if (cachePath == null) {
			Path cachePathDir = Paths.get(getCacheParentPath(),
					project.getBuildId() + "_" + project.getScanId());
			try {
				Files.createDirectories(cachePathDir);
				// The field is set only after the folder exists, so a failed creation leaves it
				// null and the next call tries again.
				cachePath=cachePathDir.toString();
			} catch (IOException e) {
				// After a failure the method returns null. Getters that concatenate this result
				// then build a string that starts with the text "null".
				LoggerUtil.getLogger().error("创建配置文件错误", e);
			}
		}
		return cachePath;
	}

	/**
	 * 获取debug文件夹路径
	 * @return debug文件夹路径
	 */
	public static synchronized String getDebugPath() {
		// Supplies buildId and scanId for the debug folder name, in the same way as getCachePath.
		SkyCSharpProject project = ProjectUtil.getProject();
		// Same scheme as the cache folder, under getDebugParentPath: the debug parent plus
		// buildId_scanId, created together with any missing parents.
		if (debugPath == null) {
			Path debugPathDir = Paths.get(getDebugParentPath(),
					project.getBuildId() + "_" + project.getScanId());
			try {
				Files.createDirectories(debugPathDir);
				// Set only once the folder exists. A failure returns null, and the next call
				// retries the creation.
				debugPath=debugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建配置文件失败", e);
			}
		}
		return debugPath;
	}

	/**
	 * 获取Z3文件夹路径
	 * @return Z3 结果保存路径
	 */
	public static String getZ3Path(){
		// Unlike getCachePath and getDebugPath, this method is not synchronized. It takes the scan
		// id from the project held by SkyCSharp.getSkyCSharp() rather than from ProjectUtil, and
		// it places the folder under home/etc without the engine-name segment.
		if(z3path==null){
			z3path=homePath + File.separator +"etc"+File.separator+SkyCSharp.getSkyCSharp().getSkyCSharpProject().getScanId();
		
			File file=new File(z3path);		
			if(!file.exists()){
				// mkdirs creates any missing parents and returns false when it cannot create the
				// folder.
				boolean isOk=file.mkdirs();
				// A failed mkdirs is only logged. z3path stays set, so later calls return the path
				// without trying to create the folder again.
				if(!isOk){
					LoggerUtil.getLogger().error(CONFIGERROR);
				}
			}
		}
		return z3path;
	}

	/**
	 * 获取parserJspTemp文件夹路径
	 * @return parserJspTemp文件夹路径
	 */
	public static String getParserJspTempPath(){
		// Cached on first use together with whatever getCachePath returned at that moment.
		if(parserJspTempPath==null){
			// Only the string is built here; the folder itself is not created. The literal matches
			// PARSER_JSP_TEMP_PATH, so change both together.
			parserJspTempPath=getCachePath() + File.separator + "parserJspTemp";
		}
		return parserJspTempPath;
	}

	/**
	 * 获取parserVmTemp文件夹路径
	 * @return parserVmTemp文件夹路径
	 */
	public static String getParserVmTempPath(){
		if(parserVmTempPath==null){
			// Only the string is built. The literal matches PARSER_VM_TEMP_PATH, so change both
			// together.
			parserVmTempPath=getCachePath() + File.separator + "parserVmTemp";
		}
		return parserVmTempPath;
	}

	/**
	 * 获取复杂度数据文件夹路径
	 * @return 复杂度数据文件夹路径
	 */
	public static String getComplexityDataPath(){
		// Only the string is built here. The complexityData folder is not created, so whoever
		// writes there must create it first.
		if(complexityDataPath==null){
			complexityDataPath=getCachePath() + File.separator + COMPLEXITY_DATA_PATH;
		}
		return complexityDataPath;
	}

	/**
	 * 获取CFG图保存数据文件夹路径
	 * @return CFG图保存数据文件夹路径
	 */
	public static String getControlFlowGraphDataPath(){
		// Only the path string is built; the folder itself is not created.
		if(controlFlowGraphData==null){
			controlFlowGraphData=getCachePath() + File.separator + ControlFlowGraph_DATA_PATH;
		}
		return controlFlowGraphData;
	}

	/**
	 * 获取函数变量定义数据保存文件夹路径
	 * @return 函数变量定义数据保存文件夹路径
	 */
	public static String getFunctionAndVarDeclDataPath(){
		// String only; if getCachePath returned null on this first call, the cached value starts
		// with "null".
		if(functionAndVarDeclData==null){
			functionAndVarDeclData=getCachePath() + File.separator + FUNCTIONANDVARDECL_DATA_PATH;
		}
		return functionAndVarDeclData;
	}

	/**
	 * 获取函数变量引用数据保存文件夹路径
	 * @return 函数变量引用数据保存文件夹路径
	 */
	public static String getFunctionAndVarReferDataPath(){
		// String only, and it is cached for the rest of the process.
		if(functionAndVarReferData==null){
			functionAndVarReferData=getCachePath() + File.separator + FUNCTIONANDVARREFER_DATA_PATH;
		}
		return functionAndVarReferData;
	}

	/**
	 * 获取调用图数据保存文件夹路径
	 * @return 调用图数据保存文件夹路径
	 */
	public static String getCallGraphDataPath(){
		// String only; the call graph folder is left for its writer to create.
		if(callGraphData==null){
			callGraphData= getCachePath() + File.separator + CALLGRAPH_DATA_PATH;
		}
		return callGraphData;
	}

	/**
	 * 获取语义数据保存文件夹路径
	 * @return 语义数据保存文件夹路径
	 */
	public static String getSemanticDataPath(){
		// String only; the folder is not created here.
		if(semanticDataPath==null){
			semanticDataPath= getCachePath() + File.separator + SEMANTIC_DATA_PATH;
		}
		return semanticDataPath;
	}

	/**
	 * 获取content-classes和classes之间的关系保存文件夹路径
	 * @return content-classes和classes之间的关系保存文件夹路径
	 */
	public static String getFileRelationsPath(){
		// String only; the folder is not created here.
		if(fileRelationsPath==null){
			fileRelationsPath= getCachePath() + File.separator + File_RELATIONS_PATH;
		}
		return fileRelationsPath;
	}

	/**
	 * 获取ContainsLib属性
	 * @return ContainsLib属性
	 */
	public static Boolean isContainsLib(){
		// Reads ContainsLib once, falling back to false. The Boolean is cached, so a configuration
		// reload after this does not change the result.
		if(containsLib==null){
			containsLib=ReloadingConfigHolder.getScanConfiguration().getBoolean(CONTAINS_LIB, DEFAULT_CONTAINS_LIB);
		}
		return containsLib;
	}

	/**
	 * 获取AAR包反编译文件路径
	 * @return AAR包反编译文件路径
	 */
	public static String getParserAarTempPath(){
		// String only. The folder for AAR output is not created by this method.
		if(parserAarTempPath==null){
			parserAarTempPath= getCachePath() + File.separator + PARSER_AAR_TEMP_PATH;
		}
		return parserAarTempPath;
	}

	/**
	 * 获取污点析构过程数据目录
	 * @return 污点析构过程数据目录
	 */
	public static String getTaintDataDebugPath(){
		// Unlike the cache subfolders, the taint debug folder is created on the first call,
		// together with the debug folder if that is missing. On failure the error is logged, the
		// field stays null and null is returned, so the next call retries.
		if(taintDataDebugPath==null){
			Path taintDataDebugPathDir = Paths.get(getDebugPath()
					+ File.separator + TAINT_DATA_PATH);
			try {
				Files.createDirectories(taintDataDebugPathDir);
				taintDataDebugPath=taintDataDebugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建" + TAINT_DATA_PATH + "文件夹错误", e);
			}
		}
		return taintDataDebugPath;
	}

	/**
	 * 获取变量的值集合数据目录
	 * @return 变量的值集合数据目录
	 */
	public static String getConstantsDataDebugPath(){
		// Same create-then-cache pattern for the constantsData debug folder.
		if(constantsDataDebugPath==null){
			Path constantsDataDebugPathDir = Paths.get(getDebugPath()
					+ File.separator + CONSTANTS_DATA_PATH);
			try {
				Files.createDirectories(constantsDataDebugPathDir);
				constantsDataDebugPath=constantsDataDebugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建" + CONSTANTS_DATA_PATH + "文件夹错误", e);
			}
		}
		return constantsDataDebugPath;
	}

	/**
	 * 获取控制流数据目录
	 * @return 控制流数据目录
	 */
	public static String getCfgDataDebugPath(){
		// Same create-then-cache pattern for the cfgData debug folder.
		if(cfgDataDebugPath==null){
			Path cfgDataDebugPathDir = Paths.get(getDebugPath()
					+ File.separator + CFG_DATA_PATH);
			try {
				Files.createDirectories(cfgDataDebugPathDir);
				cfgDataDebugPath=cfgDataDebugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建" + CFG_DATA_PATH + "文件夹错误", e);
			}
		}
		return cfgDataDebugPath;
	}

	/**
	 * 获取路径约束数据目录
	 * @return 路径约束数据目录
	 */
	public static String getLimitDataDebugPath(){
		// limitData only gets its string built here; its folder is not created, unlike taintData,
		// constantsData, cfgData and irData.
		if(limitDataDebugPath==null){
			limitDataDebugPath= getDebugPath() + File.separator + LIMIT_DATA_PATH;
		}
		return limitDataDebugPath;
	}

	/**
	 * 全局信息数据目录
	 * @return 全局信息数据目录
	 */
	public static String getGlobalDataDebugPath(){
		// globalData is also string only and is not created here.
		if(globalDataDebugPath==null){
			globalDataDebugPath= getDebugPath() + File.separator + GLOBAL_DATA_PATH;
		}
		return globalDataDebugPath;
	}

	/**
	 * 中间表达文件数据目录
	 * @return 中间表达文件数据目录
	 */
	public static String getIRDataDebugPath(){
		// irData is created on first call, and it is cached only after creation succeeds.
		if(irDataDebugPath==null){
			Path irDataDebugPathDir = Paths.get(getDebugPath()
					+ File.separator + IR_DATA_PATH);
			try {
				Files.createDirectories(irDataDebugPathDir);
				irDataDebugPath=irDataDebugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建" + IR_DATA_PATH + "文件夹错误", e);
			}
		}
		return irDataDebugPath;
	}

	/**
	 * 序列化数据文件目录
	 * @return 序列化数据文件目录
	 */
	public static String getSerializeDataDebugPath(){
		if(serializeDataDebugPath==null){
			// serializeData is placed under the cache folder, not the debug folder, and is created
			// on first call.
			Path serializeDataDebugPathDir = Paths.get(getCachePath()+ File.separator + SERIALIZE_DATA_PATH);
			try {
				Files.createDirectories(serializeDataDebugPathDir);
				// Cached only after createDirectories succeeds, so a failure is retried on the
				// next call.
				serializeDataDebugPath=serializeDataDebugPathDir.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建" + IR_DATA_PATH + "文件夹错误", e);
			}
		}
		return serializeDataDebugPath;
	}
	
	/**
	 * cache父级文件目录
	 * @return cache父级文件目录
	 */
	public static String getCacheParentPath(){
		// Not cached; it is rebuilt on each call from home, cache and the engine name, joined with
		// SkyCSharpProject.SEPARATOR. A null homePath becomes the text "null" in the first
		// segment.
		return homePath +  SkyCSharpProject.SEPARATOR + CACHE_PATH + SkyCSharpProject.SEPARATOR
				+ DebugOption.getEngineName();
	}
	
	/**
	 * debug父级文件目录
	 * @return debug父级文件目录
	 */
	public static String getDebugParentPath(){
		// Same layout as getCacheParentPath, with debug in place of cache.
		return homePath +  SkyCSharpProject.SEPARATOR + DEBUG_PATH + SkyCSharpProject.SEPARATOR
				+ DebugOption.getEngineName();
	}
	
	/**
	 * javaee库文件目录
	 * @return javaee库文件目录
	 */
	public static String getJavaeeLibPath(){
		// All lib folders follow home, etc, engine name, lib folder name. Each is cached on its
		// first call and none of them is created.
		if(javaeeLibPath==null){
			javaeeLibPath = homePath +  SkyCSharpProject.SEPARATOR + ETC_PATH
					+ SkyCSharpProject.SEPARATOR + DebugOption.getEngineName() + SkyCSharpProject.SEPARATOR
					+ JAVAEE_LIB_PATH;
		}
		return javaeeLibPath;
	}

	/**
	 * Jsp库文件目录
	 * @return Jsp库文件目录
	 */
	public static String getJspLibPath(){
		if(jspLibPath==null){
			jspLibPath = homePath +  SkyCSharpProject.SEPARATOR + ETC_PATH
					+ SkyCSharpProject.SEPARATOR + DebugOption.getEngineName() + SkyCSharpProject.SEPARATOR
					+ JSP_LIB_PATH;
		}
		return jspLibPath;
	}

	/**
	 * 常用库文件目录
	 * @return 常用库文件目录
	 */
	public static String getCommonLibPath(){
		if(commonLibPath==null){
			commonLibPath = homePath +  SkyCSharpProject.SEPARATOR + ETC_PATH
					+ SkyCSharpProject.SEPARATOR + DebugOption.getEngineName() + SkyCSharpProject.SEPARATOR
					+ COMMON_LIB_PATH;
		}
		return commonLibPath;
	}

	/**
	 * jdk标准库文件目录
	 * @return jdk标准库文件目录
	 */
	public static String getJdkLibPath(){
		if(jdkLibPath==null){
			// The JDK lib path adds a fixed 1.8 subfolder after jdk_lib.
			jdkLibPath = homePath +  SkyCSharpProject.SEPARATOR + ETC_PATH
					+ SkyCSharpProject.SEPARATOR + DebugOption.getEngineName() + SkyCSharpProject.SEPARATOR
					+ JDK_LIB_PATH + SkyCSharpProject.SEPARATOR + "1.8";
		}
		return jdkLibPath;
	}
	
	/**
	 * Android库文件目录
	 * @return Android库文件目录
	 */
	public static String getAndroidLibPath(){
		if(androidLibPath==null){
			// Same etc/engine-name layout, ending in android_lib.
			androidLibPath = homePath +  SkyCSharpProject.SEPARATOR + ETC_PATH
					+ SkyCSharpProject.SEPARATOR + DebugOption.getEngineName() + SkyCSharpProject.SEPARATOR
					+ ANDROID_LIB_PATH;
		}
		return androidLibPath;
	}
	
	/**
	 * 是否忽略DeadCode
	 * @return 是否忽略DeadCode
	 */
	public static Boolean isSkipDeadCode(){
		if(skipDeadCode==null){
			// Reads SkipDeadCode once, falling back to true when the key is absent.
			skipDeadCode=ReloadingConfigHolder.getScanConfiguration().getBoolean(SKIP_DEAD_CODE, DEFAULT_SKIP_DEAD_CODE);
		}
		return skipDeadCode;
	}

	/**
	 * 是否展示ESAPI.decode()/ESAPI.decodeFromURL()后丢失数据准确性的问题
	 * @return 是否展示ESAPI.decode()/ESAPI.decodeFromURL()后丢失数据准确性的问题
	 */
	public static Boolean isShowDeprecatedESAPI(){
		if(showDeprecatedESAPI==null){
			// Reads ShowDeprecatedESAPI once, falling back to false.
			showDeprecatedESAPI=ReloadingConfigHolder.getScanConfiguration().getBoolean(SHOW_DEPRECATED_ESAPI, DEFAULT_SHOW_DEPRECATED_ESAPI);
		}
		return showDeprecatedESAPI;
	}

	/**
	 * 是否展示过滤情况的XSS
	 * @return 是否展示过滤情况的XSS
	 */
	public static Boolean isShowPossibleSafetyXSS(){
		if(showPossibleSafetyXSS==null){
			// Reads ShowPossibleSafetyXSS once, falling back to false.
			showPossibleSafetyXSS=ReloadingConfigHolder.getScanConfiguration().getBoolean(SHOW_POSSIBLE_SAFETY_XSS, DEFAULT_SHOW_POSSIBLE_SAFETY_XSS);
		}

		return showPossibleSafetyXSS;
	}
	/**
	 * UniquePropertiesKey属性
	 * @return UniquePropertiesKey属性
	 */
	public static Boolean isUniquePropertiesKey(){
		if(uniquePropertiesKey==null){
			// Reads UniquePropertiesKey once, falling back to false.
			uniquePropertiesKey=ReloadingConfigHolder.getScanConfiguration().getBoolean(UNIQUE_PROPERTIES_KEY, DEFAULT_UNIQUE_PROPERTIES_KEY);
		}
		return uniquePropertiesKey;
	}

	/**
	 * globaltype.jump.javatotemplate属性
	 * @return globaltype.jump.javatotemplate属性
	 */
	public static Boolean isJavaJumpToTemplateByGlobaltype() {
		if (javaJumpToTemplateByGlobaltype == null) {
			// Falls back to true; the other two globaltype.jump switches fall back to false.
			javaJumpToTemplateByGlobaltype = ReloadingConfigHolder.getScanConfiguration()
					.getBoolean(JAVA_JUMP_TO_TEMPLATE_BY_GLOBALTYPE, DEFAULT_JAVA_JUMP_TO_TEMPLATE_BY_GLOBALTYPE);
		}
		return javaJumpToTemplateByGlobaltype;
	}

	/**
	 * globaltype.jump.templatetotemplate属性
	 * @return globaltype.jump.templatetotemplate属性
	 */
	public static Boolean isTemplateJumpToTemplateByGlobaltype() {
		if (templateJumpToTemplateByGlobaltype == null) {
			// Falls back to false when the key is absent.
			templateJumpToTemplateByGlobaltype = ReloadingConfigHolder.getScanConfiguration()
					.getBoolean(TEMPLATE_JUMP_TO_TEMPLATE_BY_GLOBALTYPE, DEFAULT_TEMPLATE_JUMP_TO_TEMPLATE_BY_GLOBALTYPE);
		}
		return templateJumpToTemplateByGlobaltype;
	}

	/**
	 * globaltype.jump.templatetojava属性
	 * @return globaltype.jump.templatetojava属性
	 */
	public static Boolean isTemplateJumpToJavaByGlobaltype() {
		if (templateJumpToJavaByGlobaltype == null) {
			// Falls back to false when the key is absent.
			templateJumpToJavaByGlobaltype = ReloadingConfigHolder.getScanConfiguration()
					.getBoolean(TEMPLATE_JUMP_TO_JAVA_BY_GLOBALTYPE, DEFAULT_TEMPLATE_JUMP_TO_JAVA_BY_GLOBALTYPE);
		}
		return templateJumpToJavaByGlobaltype;
	}
	
	/**
	 * globaltype.jumptype属性，按二进制字符串解析
	 * @return globaltype.jumptype属性
	 */
	public static Integer getGlobalJumpTypeFlag() {
		// The option is read as a string of binary digits. The request, session and other getters
		// each test one bit of the parsed value. With the default "110" the value is 6, so session
		// (bit 2) and other (bit 4) are on and request (bit 1) is off.
		if (globalJumpTypeFlag == null) {
			String globalJumpType = ReloadingConfigHolder.getScanConfiguration()
					.getString(GLOBAL_JUMP_TYPE, DEFAULT_GLOBAL_JUMP_TYPE_FLAG);
			
			try {
				// Parsing in radix 2 throws NumberFormatException for digits other than 0 and 1,
				// for an empty string, or for a value too large for int. A leading minus sign is
				// accepted, so "-1" parses to -1 and sets every bit.
				globalJumpTypeFlag = Integer.valueOf(globalJumpType,2);
			} catch (NumberFormatException e) {
				// Any parse failure falls back to the default string, which gives 6.
				globalJumpTypeFlag = Integer.valueOf(DEFAULT_GLOBAL_JUMP_TYPE_FLAG,2);
			}
		}
		return globalJumpTypeFlag;
	}
	
	/**
	 * EnableCodeStyleCheck维护性规则标志位属性
	 * @return EnableCodeStyleCheck维护性规则标志位属性
	 */
	public static Integer getEnableCodeStyleCheckFlag() {
		// Same binary-string parsing as getGlobalJumpTypeFlag. The default "0000" parses to 0, so
		// all four code-style checks are off.
		if (enableCodeStyleCheckFlag == null) {
			String globalJumpType = ReloadingConfigHolder.getScanConfiguration()
					.getString(ENABLE_CODE_STYLE_CHECK, DEFAULT_ENABLE_CODE_STYLE_CHECK);
			
			try {
				// The local named globalJumpType holds the EnableCodeStyleCheck string here.
				enableCodeStyleCheckFlag = Integer.valueOf(globalJumpType,2);
			} catch (NumberFormatException e) {
				enableCodeStyleCheckFlag = Integer.valueOf(DEFAULT_ENABLE_CODE_STYLE_CHECK,2);
			}
		}
		return enableCodeStyleCheckFlag;
	}
	
	/**
	 * 是否启用嵌套for循环深度
	 * @return 是否启用嵌套for循环深度
	 */
	public static Boolean isEnableNestedForDepthCheck() {
		if (enableNestedForDepthCheck == null) {
			Integer enableCodeStyleCheckFlag = getEnableCodeStyleCheckFlag();
			
			// Bit 8 is the leftmost of four digits. For example, "1010" is 10, which turns on this
			// nested-for check and the constant-name check and leaves nested-if and method-length
			// off.
			enableNestedForDepthCheck = ((enableCodeStyleCheckFlag & 8) == 8);
		}
		return enableNestedForDepthCheck;
	}
	
	/**
	 * 是否启用嵌套if循环深度
	 * @return 是否启用嵌套if循环深度检测
	 */
	public static Boolean isEnableNestedIfDepthCheck() {
		if (enableNestedIfDepthCheck == null) {
			Integer enableCodeStyleCheckFlag = getEnableCodeStyleCheckFlag();
			
			// Bit 4 is the second of four digits; "0100" turns on only this check.
			enableNestedIfDepthCheck = ((enableCodeStyleCheckFlag & 4) == 4);
		}
		return enableNestedIfDepthCheck;
	}
	
	/**
	 * 是否启用常量名检测
	 * @return 是否启用常量名检测
	 */
	public static Boolean isEnableConstantNameCheck() {
		if (enableConstantNameCheck == null) {
			Integer enableCodeStyleCheckFlag = getEnableCodeStyleCheckFlag();
			
			// Bit 2 is the third of four digits.
			enableConstantNameCheck = ((enableCodeStyleCheckFlag & 2) == 2);
		}
		return enableConstantNameCheck;
	}
	
	/**
	 * 是否启用函数行数检测
	 * @return 是否启用函数行数检测
	 */
	public static Boolean isEnableMethodLengthCheck() {
		if (enableMethodLengthCheck == null) {
			Integer enableCodeStyleCheckFlag = getEnableCodeStyleCheckFlag();
			
			// Bit 1 is the rightmost digit; "0001" turns on only the method-length check.
			enableMethodLengthCheck = ((enableCodeStyleCheckFlag & 1) == 1);
		}
		return enableMethodLengthCheck;
	}
	
	/**
	 * 从request获取参数跳转
	 * @return 从request获取参数跳转属性
	 */
	public static Boolean isJumpByRequestGlobalType() {
		if (jumpByRequestGlobalType == null) {
			Integer globalJumpTypeFlag = getGlobalJumpTypeFlag();
			// Bit 1 is the rightmost digit; with the default "110" this is false.
			jumpByRequestGlobalType = ((globalJumpTypeFlag & 1) == 1);
		}
		return jumpByRequestGlobalType;
	}
	
	/**
	 * 从session获取参数跳转
	 * @return 从session获取参数跳转属性
	 */
	public static Boolean isJumpBySessionGlobalType() {
		if (jumpBySessionGlobalType == null) {
			Integer globalJumpTypeFlag = getGlobalJumpTypeFlag();
			// Bit 2 is the middle digit of "110"; with the default it is true.
			jumpBySessionGlobalType = ((globalJumpTypeFlag & 2) == 2);
		}
		return jumpBySessionGlobalType;
	}

	/**
	 * 从其他方案获取参数跳转
	 * @return 从其他方案获取参数跳转属性
	 */
	public static Boolean isJumpByOtherGlobalType() {
		if (jumpByOtherGlobalType == null) {
			Integer globalJumpTypeFlag = getGlobalJumpTypeFlag();
			// Bit 4 is the leftmost digit of "110"; with the default it is true.
			jumpByOtherGlobalType = ((globalJumpTypeFlag & 4) == 4);
		}
		return jumpByOtherGlobalType;
	}

	/**
	 * 是否在JSP页面中使用系统内置对象属性
	 * @return 是否在JSP页面中使用系统内置对象属性
	 */
	public static Boolean isUseSystemBuiltInObjectsInJsp(){
		if(useSystemBuiltInObjectsInJsp==null){
			// Reads UseSystemBuiltInObjectsInJsp once, falling back to false.
			useSystemBuiltInObjectsInJsp=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(USE_SYSTEM_BUILTIN_OBJECTS_IN_JSP, DEFAULT_USE_SYSTEM_BUILTIN_OBJECTS_IN_JSP);
		}
		return useSystemBuiltInObjectsInJsp;
	}

	/**
	 * 是否在JSP页面中使用Struts2源码内置对象属性
	 * @return 是否在JSP页面中使用Struts2源码内置对象属性
	 */
	public static Boolean isUseStruts2SourceBuiltInJsp(){
		if(useStruts2SourceBuiltInJsp==null){
			// Reads UseStruts2SourceBuiltInJsp once, falling back to false.
			useStruts2SourceBuiltInJsp=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(USE_STRUTS2SOURCE_BUILTIN_IN_JSP, DEFAULT_USE_STRUTS2SOURCE_BUILTIN_IN_JSP);
		}
		return useStruts2SourceBuiltInJsp;
	}

	/**
	 * jsp翻译结果类是否可以访问到webinfo下的其它资源的属性
	 * @return jsp翻译结果类是否可以访问到webinfo下的其它资源的属性
	 */
	public static Boolean isJspTranslationLinkToOtherWebInfo(){
		if(jspTranslationLinkToOtherWebInfo==null){
			// Reads JSPTranslationLinkToOtherWebInfo once, falling back to true.
			jspTranslationLinkToOtherWebInfo=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(JSP_TRANSLATION_LINK_TO_OTHER_WEBINFO, DEFAULT_JSP_TRANSLATION_LINK_TO_OTHER_WEBINFO);
		}
		return jspTranslationLinkToOtherWebInfo;
	}

	/**
	 * 是否展示从json输入到xss输出的问题属性
	 * @return 是否展示从json输入到xss输出的问题属性
	 */
	public static Boolean isShowPossibleXSSFromJson(){
		if(showPossibleXSSFromJson==null){
			// Reads ShowPossibleXSSFromJson once, falling back to true.
			showPossibleXSSFromJson=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_XSS_JSON, DEFAULT_SHOW_POSSIBLE_XSS_JSON);
		}
		return showPossibleXSSFromJson;
	}

	/**
	 * 是否展示从文件输入到xss输出的问题属性
	 * @return 是否展示从文件输入到xss输出的问题属性
	 */
	public static Boolean isShowPossibleXSSPassthrourhFile(){
		if(showPossibleXSSPassthrourhFile==null){
			// Reads ShowPossibleXSSPassthroughFile once, falling back to false.
			showPossibleXSSPassthrourhFile=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_XSS_PASSTHROUGH_FILE, DEFAULT_SHOW_POSSIBLE_XSS_PASSTHROUGH_FILE);
		}
		return showPossibleXSSPassthrourhFile;
	}

	/**
	 * 是否展示mybatis的sql注入问题属性
	 * @return 是否展示mybatis的sql注入问题属性
	 */
	public static Boolean isShowPossibleSQLInjectionOfMybatis(){
		if(showPossibleSQLInjectionOfMybatis==null){
			// Reads ShowPossibleSQLInjectionOfMybatis once, falling back to false.
			showPossibleSQLInjectionOfMybatis=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_SQL_INJECTION_MYBATIS, DEFAULT_SHOW_POSSIBLE_SQL_INJECTION_MYBATIS);
		}
		return showPossibleSQLInjectionOfMybatis;
	}
	
	/**
	 * 是否展示jsp中可能的错误路径属性
	 * @return 是否展示jsp中可能的错误路径属性
	 */
	public static Boolean isShowPossibleErrorPathOfJsp(){
		if(showPossibleErrorPathOfJsp==null){
			// Reads ShowPossibleErrorPathOfJsp once, falling back to false.
			showPossibleErrorPathOfJsp=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_ERRORPATHOFJSP, DEFAULT_SHOW_POSSIBLE_ERRORPATHOFJSP);
		}
		return showPossibleErrorPathOfJsp;
	}
	
	/**
	 * 是否以低级别展示jsp中可能的错误路径属性
	 * @return 是否以低级别展示jsp中可能的错误路径属性
	 */
	public static Boolean isShowPossibleErrorPathOfJspInLow(){
		if(showPossibleErrorPathOfJspInLow==null){
			// Reads ShowPossibleErrorPathOfJspInLow once, falling back to false. It is stored in
			// its own field, separate from ShowPossibleErrorPathOfJsp.
			showPossibleErrorPathOfJspInLow=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_ERRORPATHOFJSPINLOW, DEFAULT_SHOW_POSSIBLE_ERRORPATHOFJSPINLOW);
		}
		return showPossibleErrorPathOfJspInLow;
	}

	/**
	 * 是否展示jsp中不确定的污染路径属性
	 * @return 是否展示jsp中不确定的污染路径属性
	 */
	public static Boolean isShowUncertaintyPathOfJsp(){
		if(showUncertaintyPathOfJsp==null){
			// Reads ShowUncertaintyPathOfJsp once, falling back to false.
			showUncertaintyPathOfJsp=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_UNCERTAINTY_PATHOFJSP, DEFAULT_SHOW_UNCERTAINTY_PATHOFJSP);
		}
		return showUncertaintyPathOfJsp;
	}

	/**
	 * 配置文件是否认定key属性为密钥
	 * @return 配置文件是否认定key属性为密钥
	 */
	public static Boolean isKeyIsEncryptionKeyInStructural(){
		if(keyIsEncryptionKeyInStructural==null){
			// Reads KeyIsEncryptionKeyInStructural once, falling back to true.
			keyIsEncryptionKeyInStructural=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(KEY_IS_ENCRYPTION_KEY_IN_STRUCTURAL, DEFAULT_KEY_IS_ENCRYPTION_KEY_IN_STRUCTURAL);
		}
		return keyIsEncryptionKeyInStructural;
	}

	/**
	 * 是否展示未加密存储password或key的问题
	 * @return 是否展示未加密存储password或key的问题
	 */
	public static Boolean isShowPossibleNotPassword(){
		if(showPossibleNotPasswordOrEncryptionKey==null){
			// Reads ShowPossibleNotPasswordOrEncryptionKey, the full key name behind this shorter
			// method name, falling back to true.
			showPossibleNotPasswordOrEncryptionKey=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(SHOW_POSSIBLE_NOT_PASS_WORD_OR_ENCRYPTION_KEY, DEFAULT_SHOW_POSSIBLE_NOT_PASS_WORD_OR_ENCRYPTION_KEY);
		}
		return showPossibleNotPasswordOrEncryptionKey;
	}

	/**
	 * VM解析器是否允许标识符中出现连字符
	 * @return VM解析器是否允许标识符中出现连字符
	 */
	public static Boolean isVmParserAllowHyphenInIdentifiers(){
		if(vmParserAllowHyphenInIdentifiers==null){
			// Reads VmParserAllowHyphenInIdentifiers once, falling back to true.
			vmParserAllowHyphenInIdentifiers=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(VMPARSER_ALLOW_HYPHEN_IN_IDENTIFIERS, DEFAULT_VMPARSER_ALLOW_HYPHEN_IN_IDENTIFIERS);
		}
		return vmParserAllowHyphenInIdentifiers;
	}
	
	/**
	 * jdk函数是否过载是否认为跳行
	 * @return jdk函数是否过载是否认为跳行
	 */
	public static Boolean isJDKOverridePass(){
		if(JDKOverridePass==null){
			// Reads JDKOverridePass once, falling back to true.
			JDKOverridePass=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(JDK_OVERRIDE_PASS, DEFAULT_JDK_OVERRIDE_PASS);
		}
		return JDKOverridePass;
	}
	
	/**
	 * 是否在JDK覆盖的基础上启动更多的ArrayList、HashMap等接口对象的替代函数列表
	 * @return 是否在JDK覆盖的基础上启动更多的ArrayList、HashMap等接口对象的替代函数列表
	 */
	public static Boolean isMoreExtractAllow(){
		if(moreExtractAllow==null){
			// Reads MoreExtractAllow once, falling back to true.
			moreExtractAllow=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(MORE_EXTRACT_ALLOW, DEFAULT_MORE_EXTRACT_ALLOW);
		}
		return moreExtractAllow;
	}
	
	/**
	 * iterator对象过载是否认为跳行
	 * @return iterator对象过载是否认为跳行
	 */
	public static Boolean isIteratorClassOverride(){
		if(iteratorClassOverride==null){
			// Reads IteratorClassOverride once, falling back to true.
			iteratorClassOverride=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(ITERATOR_CLASS_OVERRIDE, DEFAULT_ITERATOR_CLASS_OVERRIDE);
		}
		return iteratorClassOverride;
	}
	
	/**
	 * List对象过载是否认为跳行
	 * @return List对象过载是否认为跳行
	 */
	public static Boolean isListClassOverride(){
		if(listClassOverride==null){
			// Reads ListClassOverride once, falling back to true.
			listClassOverride=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(LIST_CLASS_OVERRIDE, DEFAULT_LIST_CLASS_OVERRIDE);
		}
		return listClassOverride;
	}
	
	/**
	 * Map对象过载是否认为跳行
	 * @return Map对象过载是否认为跳行
	 */
	public static Boolean isMapClassOverride(){
		if(mapClassOverride==null){
			// Reads MapClassOverride once, falling back to true.
			mapClassOverride=ReloadingConfigHolder.getScanConfiguration().
					getBoolean(MAP_CLASS_OVERRIDE, DEFAULT_MAP_CLASS_OVERRIDE);
		}
		return mapClassOverride;
	}
	
	/**
	 * lambda表达式是否调用跳行
	 * @return lambda表达式是否调用跳行
	 */
	public static Boolean getLambdaOverride() {
		if (lambdaOverride == null) {
			// Reads LambdaOverride once, falling back to false, unlike the iterator, List and Map
			// switches.
			lambdaOverride = ReloadingConfigHolder.getScanConfiguration().getBoolean(LAMBDA_OVERRIDE,
					DEFAULT_LAMBDA_OVERRIDE);
		}
		return lambdaOverride;
	}
	
	/**
	 * 获取JSP渲染回溯精度
	 * @return String 回溯精度
	 */
	public static String getTemplateTraceLevel() {
		if (templateTraceLevel == null) {
			// Returned as configured, with "precise" as the fallback. The value is not checked
			// against any fixed set of levels.
			templateTraceLevel = ReloadingConfigHolder.getScanConfiguration().getString(
					TEMPLATE_TRACE_LEVEL, DEFAULT_TEMPLATE_TRACE_LEVEL);

		}
		return templateTraceLevel;
	}
	
	/**
	 * 获取需过滤的污点源标签
	 * @return Set<String> 以逗号分隔配置的污点源标签集合
	 */
	public static Set<String> getFilterSourceTags() {
		if (filterSourceTags == null) {
			// The set is created before the configuration is read, so the method never returns
			// null.
			filterSourceTags = new HashSet<String>();
			String filterSourceTagStrings = ReloadingConfigHolder.getScanConfiguration()
					.getString(FILTER_SOURCE_TAGS, DEFAULT_FILTER_SOURCE_TAGS);
			
			// The exact string "none", which is also the default, leaves the set empty. The
			// comparison is case-sensitive, so "None" becomes a single tag.
			if (!DEFAULT_FILTER_SOURCE_TAGS.equals(filterSourceTagStrings)) {
				// split keeps spaces and inner empty entries but drops trailing ones. For example,
				// "a, b,,c," yields "a", " b", "" and "c".
				String[] sourceTagStrings = filterSourceTagStrings.split(",");
				
				for(String sourceTagString : sourceTagStrings) {
					// Repeated tags collapse, because they are stored in a set.
					filterSourceTags.add(sourceTagString);
				}
			}
		}
		
		return filterSourceTags;
	}
	
	/**
	 * 获取传递至struts2控制层参数的传值方式
	 * @return String 传值模式
	 */
	public static String getStruts2ValueTransferMode() {
		if (struts2ValueTransferMode == null) {
			// Falls back to "type" when the key is absent.
			struts2ValueTransferMode = ReloadingConfigHolder.getScanConfiguration()
					.getString(STRUTS2_VALUE_TRANSFER_MODE, DEFAULT_STRUTS2_VALUE_TRANSFER_MODE);
		}

		return struts2ValueTransferMode;
	}
	
	/**
	 * 获取传递至struts2控制层参数的传值方式是否为object
	 * @return Boolean true: object/false: 其他
	 */
	public static Boolean isObjectStruts2ValueTransferMode() {
		// Makes sure the mode string is loaded before the comparison below.
		if (struts2ValueTransferMode == null) {
			struts2ValueTransferMode = getStruts2ValueTransferMode();
		}

		if (objectStruts2ValueTransferMode == null) {
			// An exact, case-sensitive match on "object". The default "type" gives false. This
			// flag is cached separately, so it keeps the mode that was in effect on its first
			// call.
			objectStruts2ValueTransferMode = ("object".equals(struts2ValueTransferMode));
		}

		return objectStruts2ValueTransferMode;
	}

	/**
	 * 获取jdk函数是否过载认为跳行的范围的配置
	 * @return jdk函数是否过载认为跳行的范围的配置
	 */
	public static String getIgnoreMapOperationLevel(){
		if(ignoreMapOperationLevel==null){
			// Falls back to "classRule" and is returned as is.
			ignoreMapOperationLevel = ReloadingConfigHolder.getScanConfiguration().
					getString(IGNORE_MAP_OPERATION_LEVEL, DEFAULT_IGNORE_MAP_OPERATION_LEVEL);
		}
		return ignoreMapOperationLevel;
	}
	
	/**
	 * 是否过载匿名内部类被认为跳行
	 * @return 是否过载匿名内部类被认为跳行
	 */
	public static Boolean getAnonymousClassOverride() {
		if (anonymousClassOverride == null) {
			// Reads AnonymousClassOverride once, falling back to true.
			anonymousClassOverride = ReloadingConfigHolder.getScanConfiguration().getBoolean(ANONYMOUS_CLASS_OVERRIDE,
					DEFAULT_ANONYMOUS_CLASS_OVERRIDE);
		}
		
		return anonymousClassOverride;
	}
	
	/**
	 * 是否代主子间返回值不同的函数是否为允许
	 * @return 是否代主子间返回值不同的函数是否为允许
	 */
	public static Boolean getReturnTypeOverride() {
		if (returnTypeOverride == null) {
			// Reads ReturnTypeOverride once, falling back to false.
			returnTypeOverride = ReloadingConfigHolder.getScanConfiguration().getBoolean(RETURN_TYPE_OVERRIDE,
					DEFAULT_RETURN_TYPE_OVERRIDE);
		}
		
		return returnTypeOverride;
	}
	
	/**
	 * 最大问题数收敛
	 * @return 单函数最大问题数量
	 */
	public static long getMaxIssueCountInEachMethod() {
		if (maxIssueCountInEachMethod == null) {
			// Read as a long, falling back to 100000. The cached Long is unboxed for the primitive
			// return.
			maxIssueCountInEachMethod = ReloadingConfigHolder.getScanConfiguration().getLong(
					MAX_ISSUE_COUNT_IN_EACH_METHOD, DEFAULT_MAX_ISSUE_COUNT_IN_EACH_METHOD);

		}
		return maxIssueCountInEachMethod;
	}
	
	/**
	 * 注入防护类普通字符串收敛阈值
	 * 
	 * @return 注入防护类普通字符串收敛阈值
	 */
	public static long getMaxIssueCountInInjectionConstantFilter() {
		if (maxIssueCountInInjectionConstantFilter == null) {
			// Read as a long, falling back to 50000. It is paired with the enable switch read by
			// getEnableInjectionConstantFilter.
			maxIssueCountInInjectionConstantFilter = ReloadingConfigHolder.getScanConfiguration().getLong(
					INJECTION_CONSTANT_FILTER_MAX_ISSUE_COUNT, DEFAULT_INJECTION_CONSTANT_FILTER_MAX_ISSUE_COUNT);

		}
		return maxIssueCountInInjectionConstantFilter;
	}

	/**
	 * 是否开启注入防护类普通字符串收敛
	 *
	 * @return 是否开启注入防护类普通字符串收敛
	 */
	public static Boolean getEnableInjectionConstantFilter() {
		if (enableInjectionConstantFilter == null) {
			// Reads filter.injectionconstant.enabled once, falling back to true.
			enableInjectionConstantFilter = ReloadingConfigHolder.getScanConfiguration()
					.getBoolean(INJECTION_CONSTANT_FILTER_ENABLED, DEFAULT_INJECTION_CONSTANT_FILTER_ENABLED);

		}
		return enableInjectionConstantFilter;
	}

	/**
	 * 此结果xml是否替换特殊字符
	 *
	 * @return 此结果xml是否替换特殊字符
	 */
	public static Boolean getResultXMLSpecialcharacters() {
		if (resultXMLSpecialcharacters == null) {
			// Reads result.xml.specialcharacters once, falling back to true.
			resultXMLSpecialcharacters = ReloadingConfigHolder.getScanConfiguration().getBoolean(
					RESULT_XML_SPECIALCHARACTERS, DEFAULT_RESULT_XML_SPECIALCHARACTERS);

		}
		return resultXMLSpecialcharacters;
	}

	/**
	 * 结果xml中包含数值的标签，值限制字符长度
	 *
	 * @return 结果xml中包含数值的标签，值限制字符长度
	 */
	public static long getResultXMLNumberLimit() {
		if (resultXMLNumberLimit == null) {
			// Read as a long, falling back to 1000000, and unboxed on return.
			resultXMLNumberLimit = ReloadingConfigHolder.getScanConfiguration().getLong(
					RESULT_XML_NUMBERLIMIT, DEFAULT_RESULT_XML_NUMBERLIMIT);

		}
		return resultXMLNumberLimit;
	}

	/**
	 * 获取规则根路径
	 *
	 * @return 规则根路径
	 */
	public static String getRuleBasePath() {
		if (ruleBasePath == null) {
			// Ends with a separator so callers can append a rule file name directly. It joins with
			// File.separator, while most other home-based paths use SkyCSharpProject.SEPARATOR.
			ruleBasePath = SkyCSharpConfig.getHomePath() + File.separator + RULES_PATH + File.separator;
		}
		return ruleBasePath;
	}
	
	/**
	 * 线程数量
	 */
	private static int threadCount = 0;
	
	/**
	 * 获取引擎使用的线程数量，未设置时按可用处理器数计算，最少为4
	 * @return 线程数量
	 */
	public static int getThreadCount() {
		// Zero means the count is unset. setThreadCount can only replace it while it is still 0,
		// so once this branch has computed a count, later setThreadCount calls have no effect.
		if (threadCount == 0) {
			int avaProcessors = Runtime.getRuntime().availableProcessors();
			LoggerUtil.getLogger().info("引擎可用的线程数量:" + avaProcessors);
			// A quarter of the processors minus one, with integer division. For example, 32
			// processors give 7, 64 give 15 and 30 give 6. Eight processors give 1, which is
			// raised to 4 by the floor below.
			threadCount = avaProcessors / 4 - 1;
			if (threadCount < 4) {
				threadCount = 4;
			}
			LoggerUtil.getLogger().info("引擎使用的线程数量:" + threadCount);
		}
		return threadCount;
	}

	/**
	 * 按字符串设置线程数量
	 * @param threadCount 线程数量
	 */
	public static void setThreadCount(String threadCount) {
		try {
			// Text that parseInt cannot parse, including null, throws, is logged at info level and
			// leaves the count unchanged.
			setThreadCount(Integer.parseInt(threadCount));
		} catch (Exception e) {
			LoggerUtil.getLogger().info("线程数量设置错误,设置的值为:" + threadCount);
		}
	}

	/**
	 * 设置线程数量，仅在尚未设置时生效
	 * @param threadCount 线程数量
	 */
	public static void setThreadCount(int threadCount) {
		// Zero and negative values are ignored. Only the first positive value is kept, and nothing
		// changes once getThreadCount has already computed its own value.
		if (threadCount > 0 && SkyCSharpConfig.threadCount == 0) {
			SkyCSharpConfig.threadCount = threadCount;
		}
	}
	
	/***
	 * 配置文件目录
	 */
	public static final String CONFIG_PATH = "config";
	
	/**
	 * 扫描配置文件名
	 */
	public static final String SCAN_CONFIG = DebugOption.getEngineName() + "_Config";
	
	/**
	 * 扫描时间
	 */
	public static final String SCAN_TIME = "ScanTime";
	
	/**
	 * 扫描线程数量
	 */
	public static final String THREAD_COUNT = "ThreadCount";
	
	/**
	 * 扫描线程数量默认值
	 */
	public static final String DEFAULT_THREAD_COUNT = "0";
	
	/**
	 * 支持解析重复类
	 */
	public static final String PARSE_DUPLICATE_TYPES = "ParseDuplicateTypes";
	
	/**
	 * 是否支持解析重复类默认值
	 */
	public static final boolean DEFAULT_PARSE_DUPLICATE_TYPES = true;
	
	/**
	 * 重复类的数量
	 */
	public static final String DUPLICATE_TYPES_TIMES = "DuplicateTypesTimes";
	
	/**
	 * 重复类的默认数量
	 */
	public static final long DEFAULT_DUPLICATE_TYPES_TIMES = 10;
	
	/**
	 * 是否启用HTLM扫描规则
	 */
	public static final String LOAD_SCAN_HTML_RULES = "LoadScanHtmlRules";
	
	/**
	 * 是否启用HTLM扫描规则默认值
	 */
	public static final boolean DEFAULT_LOAD_HTML_SCAN_RULES = false;

	/**
	 * 使用JSP系统内置对象属性
	 */
	public static final String USE_SYSTEM_BUILTIN_OBJECTS_IN_JSP = "UseSystemBuiltInObjectsInJsp";

	/**
	 * 使用JSP系统内置对象默认值
	 */
	public static final boolean DEFAULT_USE_SYSTEM_BUILTIN_OBJECTS_IN_JSP = false;

	/**
	 * 使用JSP中Struts2源码内置对象属性
	 */
	public static final String USE_STRUTS2SOURCE_BUILTIN_IN_JSP = "UseStruts2SourceBuiltInJsp";

	/**
	 * 使用JSP中Struts2源码内置对象默认值
	 */
	public static final boolean DEFAULT_USE_STRUTS2SOURCE_BUILTIN_IN_JSP = false;

	/**
	 * jsp翻译结果类是否可以访问到webinfo下的其它资源属性
	 */
	public static final String JSP_TRANSLATION_LINK_TO_OTHER_WEBINFO= "JSPTranslationLinkToOtherWebInfo";
	/**
	 * Value isJspTranslationLinkToOtherWebInfo uses when the key is absent.
	 */
	public static final boolean DEFAULT_JSP_TRANSLATION_LINK_TO_OTHER_WEBINFO = true;
	
	/**
	 * 分析跳过信号
	 */
	public static final String ANALYSIS_SKIP = "AnalysisSkip";
	
	/**
	 * 数据流结果跳过信号
	 */
	public static final String DATA_FLOW_RESULT_SKIP = "DataFlowResultSkip";
	
	/**
	 * 分析结束信号
	 */
	public static final String ANALYSIS_END = "AnalysisEnd";
	
	/**
	 * 分析强制结束信号
	 */
	public static final String ANALYSIS_END_FORCE = "AnalysisEndForce";
	
	/**
	 * 数据流结果结束信号
	 */
	public static final String DATA_FLOW_RESULT_END = "DataFlowResultEnd";
	
	/**
	 * 数据流结果强制结束信号
	 */
	public static final String DATA_FLOW_RESULT_END_FORCE = "DataFlowResultEndForce";
	
	/**
	 * 默认扫描时间
	 */
	public static final long DEFAULT_SCAN_TIME = 361;
	
	/**
	 * 默认收集扫描结果的时间
	 */
	public static final long DEFAULT_RESULT_TIME = 120;
	
	/**
	 * 刷新扫描结果时间
	 */
	public static final long REFRESH_TIME = 15;
	
	/**
	 * VmParserAllowHyphenInIdentifiers
	 */
	public static final String VMPARSER_ALLOW_HYPHEN_IN_IDENTIFIERS = "VmParserAllowHyphenInIdentifiers";
	/**
	 * Value isVmParserAllowHyphenInIdentifiers uses when the key is absent.
	 */
	public static final boolean DEFAULT_VMPARSER_ALLOW_HYPHEN_IN_IDENTIFIERS = true;
			
	/**
	 * SkipDeadCode
	 */
	public static final String SKIP_DEAD_CODE = "SkipDeadCode";
	/**
	 * Value isSkipDeadCode uses when the key is absent.
	 */
	public static final boolean DEFAULT_SKIP_DEAD_CODE = true;

	/**
	 * ESAPI.decode()/ESAPI.decodeFromURL()后丢失数据准确性的问题
	 */
	public static final String SHOW_DEPRECATED_ESAPI = "ShowDeprecatedESAPI";
	public static final boolean DEFAULT_SHOW_DEPRECATED_ESAPI = false;
	/**
	 * ShowPossibleSafetyXSS
	 */
	public static final String SHOW_POSSIBLE_SAFETY_XSS = "ShowPossibleSafetyXSS";
	public static final boolean DEFAULT_SHOW_POSSIBLE_SAFETY_XSS = false;
	
	/**
	 * ShowPossibleXSSFromJson
	 */
	public static final String SHOW_POSSIBLE_XSS_JSON = "ShowPossibleXSSFromJson";
	/**
	 * Value isShowPossibleXSSFromJson uses when the key is absent; unlike most show switches, it
	 * is on.
	 */
	public static final boolean DEFAULT_SHOW_POSSIBLE_XSS_JSON = true;
	
	/**
	 * ShowPossibleXSSPassthroughFile
	 */
	public static final String SHOW_POSSIBLE_XSS_PASSTHROUGH_FILE = "ShowPossibleXSSPassthroughFile";
	public static final boolean DEFAULT_SHOW_POSSIBLE_XSS_PASSTHROUGH_FILE = false;
	
	/**
	 * SHOW_POSSIBLE_SQL_INJECTION_MYBATIS
	 */
	public static final String SHOW_POSSIBLE_SQL_INJECTION_MYBATIS = "ShowPossibleSQLInjectionOfMybatis";
	public static final boolean DEFAULT_SHOW_POSSIBLE_SQL_INJECTION_MYBATIS = false;

	/**
	 * SHOW_POSSIBLE_ERRORPATHOFJSP
	 */
	public static final String SHOW_POSSIBLE_ERRORPATHOFJSP = "ShowPossibleErrorPathOfJsp";
	public static final boolean DEFAULT_SHOW_POSSIBLE_ERRORPATHOFJSP = false;

	/**
	 * SHOW_POSSIBLE_ERRORPATHOFJSPINLOW
	 */
	public static final String SHOW_POSSIBLE_ERRORPATHOFJSPINLOW = "ShowPossibleErrorPathOfJspInLow";
	public static final boolean DEFAULT_SHOW_POSSIBLE_ERRORPATHOFJSPINLOW = false;

	/**
	 * SHOW_UNCERTAINTY_PATHOFJSP
	 */
	public static final String SHOW_UNCERTAINTY_PATHOFJSP = "ShowUncertaintyPathOfJsp";
	public static final boolean DEFAULT_SHOW_UNCERTAINTY_PATHOFJSP = false;

	/**
	 * KEY_IS_ENCRYPTION_KEY_IN_STRUCTURAL
	 */
	public static final String KEY_IS_ENCRYPTION_KEY_IN_STRUCTURAL = "KeyIsEncryptionKeyInStructural";
	/**
	 * Value isKeyIsEncryptionKeyInStructural uses when the key is absent.
	 */
	public static final boolean DEFAULT_KEY_IS_ENCRYPTION_KEY_IN_STRUCTURAL = true;

	/**
	 * SHOW_POSSIBLE_NOT_PASS_WORD_OR_ENCRYPTION_KEY
	 */
	public static final String SHOW_POSSIBLE_NOT_PASS_WORD_OR_ENCRYPTION_KEY = "ShowPossibleNotPasswordOrEncryptionKey";
	public static final boolean DEFAULT_SHOW_POSSIBLE_NOT_PASS_WORD_OR_ENCRYPTION_KEY = true;

	/**
	 * JDK函数过载是否认为跳行
	 */
	public static final String JDK_OVERRIDE_PASS = "JDKOverridePass";
	public static final boolean DEFAULT_JDK_OVERRIDE_PASS = true;
	
	/**
	 * JDK覆盖的基础上启动更多的ArrayList、HashMap等接口对象的替代函数列表
	 */
	public static final String MORE_EXTRACT_ALLOW = "MoreExtractAllow";
	public static final boolean DEFAULT_MORE_EXTRACT_ALLOW = true;
	
	/**
	 * lambda表达式对象过载是否为跳行
	 */
	public static final String LAMBDA_OVERRIDE = "LambdaOverride";
	public static final boolean DEFAULT_LAMBDA_OVERRIDE = false;
	
	/**
	 * Map对象过载是否为跳行
	 */
	public static final String MAP_CLASS_OVERRIDE = "MapClassOverride";
	public static final boolean DEFAULT_MAP_CLASS_OVERRIDE = true;
	
	/**
	 * List对象过载是否为跳行
	 */
	public static final String LIST_CLASS_OVERRIDE = "ListClassOverride";
	public static final boolean DEFAULT_LIST_CLASS_OVERRIDE = true;
	
	/**
	 * iterator对象过载是否为跳行
	 */
	public static final String ITERATOR_CLASS_OVERRIDE = "IteratorClassOverride";
	public static final boolean DEFAULT_ITERATOR_CLASS_OVERRIDE = true;

	/**
	 * 忽略jdk函数是否为跳行的范围的配置
	 */
	public static final String IGNORE_MAP_OPERATION_LEVEL = "IgnoreMapOperationLevel";
	/**
	 * Value getIgnoreMapOperationLevel returns when the key is absent.
	 */
	public static final String DEFAULT_IGNORE_MAP_OPERATION_LEVEL = "classRule";
	
	/**
	 * jsp渲染回溯精度
	 */
	public static final String TEMPLATE_TRACE_LEVEL= "TemplateTraceLevel";
	public static final String DEFAULT_TEMPLATE_TRACE_LEVEL= "precise";
	
	/**
	 * 需过滤的污点源标签
	 */
	public static final String FILTER_SOURCE_TAGS = "filter.source.tags";
	/**
	 * Sentinel that getFilterSourceTags compares against, by exact string, to leave its set empty.
	 */
	public static final String DEFAULT_FILTER_SOURCE_TAGS = "none";
	
	/**
	 * struts2参数传递方式
	 */
	public static final String STRUTS2_VALUE_TRANSFER_MODE = "Struts2ValueTransferMode";
	/**
	 * Only the value "object" makes isObjectStruts2ValueTransferMode true, so this default gives
	 * false.
	 */
	public static final String DEFAULT_STRUTS2_VALUE_TRANSFER_MODE = "type";
	
	/**
	 * 匿名内部类过载是否为跳行
	 */
	public static final String ANONYMOUS_CLASS_OVERRIDE = "AnonymousClassOverride";
	public static final boolean DEFAULT_ANONYMOUS_CLASS_OVERRIDE = true;
	
	/**
	 * 代主子间返回值不同的函数是否为允许
	 */
	public static final String RETURN_TYPE_OVERRIDE = "ReturnTypeOverride";
	public static final boolean DEFAULT_RETURN_TYPE_OVERRIDE = false;

	/**
	 * 单函数最大问题数收敛
	 */
	public static final String MAX_ISSUE_COUNT_IN_EACH_METHOD = "MaxIssueCountInEachMethod";
	/**
	 * Value getMaxIssueCountInEachMethod uses when the key is absent.
	 */
	public static final long DEFAULT_MAX_ISSUE_COUNT_IN_EACH_METHOD = 100000;

	/**
	 * 引擎提取枚举中的常量个数的最大值
	 */
	public static final String MAX_ENUM_CONSTANT_lIMIT = "MaxEnumConstantLimit";
	/**
	 * Value getMaxEnumConstantLimit uses when the key is absent.
	 */
	public static final int DEFAULT_MAX_ENUM_CONSTANT_lIMIT = 512;

	/**
	 * 引擎提取常量个数的最大值
	 */
	public static final String MAX_CONSTANT_lIMIT = "MaxConstantLimit";
	/**
	 * Value getMaxConstantLimit uses when the key is absent.
	 */
	public static final int DEFAULT_MAX_CONSTANT_lIMIT = 5;

	/**
	 * 注入防护类普通字符串收敛阈值
	 */
	public static final String INJECTION_CONSTANT_FILTER_MAX_ISSUE_COUNT = "filter.injectionconstant.maxissuecount";
	public static final long DEFAULT_INJECTION_CONSTANT_FILTER_MAX_ISSUE_COUNT = 50000;

	/**
	 * 是否开启注入防护类普通字符串收敛
	 */
	public static final String INJECTION_CONSTANT_FILTER_ENABLED = "filter.injectionconstant.enabled";
	public static final boolean DEFAULT_INJECTION_CONSTANT_FILTER_ENABLED = true;

	/**
	 *结果XML是否替换特殊字符
	 */
	public static final String RESULT_XML_SPECIALCHARACTERS = "result.xml.specialcharacters";
	public static final boolean DEFAULT_RESULT_XML_SPECIALCHARACTERS = true;

	/**
	 *结果xml中包含数值的标签，值限制字符长度
	 */
	public static final String RESULT_XML_NUMBERLIMIT = "result.xml.numberLimit";
	public static final long DEFAULT_RESULT_XML_NUMBERLIMIT = 1000000;
	
	/**
	 * properties键值是否唯一
	 */
	public static final String UNIQUE_PROPERTIES_KEY = "UniquePropertiesKey";
	public static final boolean DEFAULT_UNIQUE_PROPERTIES_KEY = false;

	/**
	 * 全局跳转
	 */
	public static final String GLOBAL_JUMP_TYPE = "globaltype.jumptype";
	/**
	 * A binary string parsed in radix 2 to 6, so bits 2 and 4 are set and bit 1 is clear. It is
	 * also the fallback when the configured text fails to parse.
	 */
	public static final String DEFAULT_GLOBAL_JUMP_TYPE_FLAG = "110";

	/**
	 * 维护性规则
	 */
	public static final String ENABLE_CODE_STYLE_CHECK = "EnableCodeStyleCheck";
	/**
	 * Four binary digits, one per code-style check, from bit 8 on the left to bit 1 on the right;
	 * all are clear by default.
	 */
	public static final String DEFAULT_ENABLE_CODE_STYLE_CHECK = "0000";

	/**
	 * Java代码跳转到template代码
	 */
	public static final String JAVA_JUMP_TO_TEMPLATE_BY_GLOBALTYPE = "globaltype.jump.javatotemplate";
	public static final boolean DEFAULT_JAVA_JUMP_TO_TEMPLATE_BY_GLOBALTYPE = true;
	
	/**
	 * template文件互相跳转
	 */
	public static final String TEMPLATE_JUMP_TO_TEMPLATE_BY_GLOBALTYPE = "globaltype.jump.templatetotemplate";
	public static final boolean DEFAULT_TEMPLATE_JUMP_TO_TEMPLATE_BY_GLOBALTYPE = false;

	/**
	 * template文件跳转到Java代码
	 */
	public static final String TEMPLATE_JUMP_TO_JAVA_BY_GLOBALTYPE = "globaltype.jump.templatetojava";
	public static final boolean DEFAULT_TEMPLATE_JUMP_TO_JAVA_BY_GLOBALTYPE = false;
	
	/**
	 * 引擎刷盘配置项
	 */
	public static final String FLUSHTODISK = "FlushToDisk";
	
	/**
	 * 引擎解析内存不足重试次数配置项
	 */
	public static final String MEMORYERRORLIMIT = "MemoryErrorLimit";
	
	/*
	 * 扫描配置文件路径
	 */
	private static String scanConfigPath;
	
	/**
	 * Cached by the first getLogFilePath call and reused afterwards.
	 */
	private static String logFilePath;
	
	/**
	 * 引擎提取枚举中的常量个数的最大值
	 */
	private static Integer maxEnumConstantLimit;

	/**
	 * 引擎提取常量个数的最大值
	 */
	private static Integer maxConstantLimit;
	/**
	 * 获取扫描配置文件路径
	 * @return 扫描配置文件路径
	 */
	public static String getScanConfigPath() {
		// Creates the config folder under home and, if it is missing, an empty properties file
		// named after SCAN_CONFIG. An existing file is left untouched.
		if (scanConfigPath == null) {
			// Paths.get throws NullPointerException while homePath is still null, so setHomePath
			// has to come first.
			Path configDirPath = Paths.get(homePath, CONFIG_PATH);
			
			try {
				Files.createDirectories(configDirPath);
				
				Path scanConfigFile = configDirPath.resolve(SCAN_CONFIG + ".properties");
				
				// If that name already exists as a directory, createFile throws
				// FileAlreadyExistsException. That exception is caught below, and the path stays
				// null.
				if (!Files.exists(scanConfigFile) || Files.isDirectory(scanConfigFile)) {
					Files.createFile(scanConfigFile);
				}
				
				// Cached only after the file exists, so a failure is retried on the next call.
				scanConfigPath = scanConfigFile.toString();
			} catch (IOException e) {
				LoggerUtil.getLogger().error("创建配置文件失败", e);
			}
		}
		
		return scanConfigPath;
	}
	
	public static String getLogFilePath(String buildId) {
		// The name is home/logs/ followed by the engine name, a hyphen, buildId and .log, so
		// buildId 12 ends in -12.log. buildId is used only on the first call; later calls return
		// that first path whatever buildId they pass.
		if (logFilePath == null) {
			logFilePath = homePath + SkyCSharpProject.SEPARATOR + LOGS_PATH + SkyCSharpProject.SEPARATOR
					+ DebugOption.getEngineName() + "-" + buildId + ".log";
		}
		
		return logFilePath;
	}

	/**
	 * 引擎提取枚举中的常量个数的最大值
	 * @return 引擎提取枚举中的常量个数的最大值
	 */
	public static Integer getMaxEnumConstantLimit(){
		if(maxEnumConstantLimit==null){
			// Read as an Integer, falling back to 512.
			maxEnumConstantLimit=ReloadingConfigHolder.getScanConfiguration().
					getInteger(MAX_ENUM_CONSTANT_lIMIT, DEFAULT_MAX_ENUM_CONSTANT_lIMIT);
		}
		return maxEnumConstantLimit;
	}

	/**
	 * 引擎提取常量个数的最大值
	 * @return 引擎提取常量个数的最大值
	 */
	public static Integer getMaxConstantLimit(){
		if(maxConstantLimit==null){
			// Read as an Integer, falling back to 5.
			maxConstantLimit=ReloadingConfigHolder.getScanConfiguration().
					getInteger(MAX_CONSTANT_lIMIT, DEFAULT_MAX_CONSTANT_lIMIT);
		}
		return maxConstantLimit;
	}
}
