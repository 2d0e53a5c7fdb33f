/*
 * Loads the scan rules once, filters them and wires each kept rule to its matcher, holding the
 * result in static state for later lookups. loadRules builds one RuleReader over the shared
 * ruleSet and declaredFlags, and feeds it engine configs, disabled tags, the check model, built-in
 * rules, user rules and safe functions, in that order. clearRule then builds the rule set's lookup
 * maps and decides per rule whether to keep it, by version, HTML-scan setting, rule set or
 * category mapping and disabled tags. It attaches a structural, control-flow or taint match to
 * each kept rule and adds the rule back to ruleSet. Matches that carry dynamic data are gathered
 * into dynamicDataSets, and getFlagType and getRuleById answer queries against the loaded state.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.CSharpVersionConfig;
import cn.com.solbevel.java.common.EngineConfig;
import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.java.rules.structural.CleanseFunctionRule;
import cn.com.solbevel.java.rules.structural.CleanseStructuralRule;
import cn.com.solbevel.java.rules.structural.EntrypointStructuralRule;
import cn.com.solbevel.java.rules.structural.LambdaCallStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SinkStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.SourceStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferFunctionStructuralRule;
import cn.com.solbevel.java.rules.structural.TransferStructuralRule;
import cn.com.solbevel.java.rules.structural.WriteStructuralRule;
import cn.com.solbevel.java.stateful.ControlflowRuleBuilder;
import cn.com.solbevel.java.stateful.ControlflowRuleManager;
import cn.com.solbevel.java.structural.DynamicDataSet;
import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.java.structural.StructuralRuleManager;
import cn.com.solbevel.java.taint.CleanseFunctionMatch;
import cn.com.solbevel.java.taint.CleanseStructuralMatch;
import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.java.taint.SinkFunctionMatch;
import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.java.taint.SourceFunctionMatch;
import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.java.taint.TaintStructuralMatch;
import cn.com.solbevel.java.taint.TaintStructuralRuleManager;
import cn.com.solbevel.java.taint.TransferFunctionMatch;
import cn.com.solbevel.java.taint.TransferStructuralMatch;
import cn.com.solbevel.java.taint.WriteStructuralMatch;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * All members are static, so the loaded rules, the flag declarations and the dynamic data sets are
 * process-wide and filled by a single loadRules call.
 */
public class Rules {

    /**
     * Kind of a taint flag as reported by getFlagType; any flag name not declared in declaredFlags
     * counts as GENERAL.
     */
    public static enum FlagType {
        // 普通的污点 flag
        GENERAL,
        // 来源于某个特殊条件（分支语句）的条件标识
        NEUTRAL,
        // 特定条件标识
        SPECIFIC
    }

    /**
     * 内置规则版本
     */
    public static final String BUILTIN_RULE_VERSION = "1.2";
    /**
     * 规则是否加载过。规则的加载只能执行一次，不能重复执行
     */
    private static boolean rulesLoaded = false;
    /**
     * Read once in loadRules from the scan configuration key "LoadScanHtmlRules" (default false);
     * when false, clearRule drops rules whose IDs appear in the HTML scan rule ID list.
     */
    private static boolean loadScanHtmlRules;

    /**
     * Must be called once before any lookup; a second call throws IllegalStateException.
     */
    public static void loadRules() {
        if (rulesLoaded) {
            throw new IllegalStateException();
        }
        // Read before loading so that clearRule, called at the end of this method, sees the
        // current setting.
        loadScanHtmlRules = ReloadingConfigHolder.getScanConfiguration().getBoolean("LoadScanHtmlRules",false);
        LOG.info("开始加载规则");
        // The flag is set before any file is read, so a failure partway through still blocks a
        // later retry.
        rulesLoaded = true;
        // The reader writes into the shared ruleSet and gets the same declaredFlags map used by
        // getFlagType.
        RuleReader reader = new RuleReader(ruleSet, declaredFlags);
        // 加载引擎的配置文件
        String[] engineConfigs = ProjectUtil.getProject().getConfigFilePaths();
        // A null list skips engine configs entirely. Each path is handled in its own try, so a
        // missing path is skipped silently and an error in one file is logged without stopping the
        // rest.
        if(engineConfigs != null ) {
            LoggerUtil.getLogger().info("加载引擎的配置文件");
            for(String engineConfig : engineConfigs) {
                try {
                    // 是调用loadConfig加载函数
                    File file = new File(engineConfig);
                    if(file.exists()) {
                        if(file.isDirectory()) {
                            readconfig(engineConfig, reader);
                        } else {
                            reader.loadConfig(engineConfig);
                        }
                    }
                } catch (Throwable t) {
                    LoggerUtil.getLogger().error("遍历引擎的配置文件时异常", t);
                }
            }
        }
        // 读取可信数据源配置文件
        try {
            // An XPath error here is only logged; loading goes on without the disabled tags from
            // this source.
            reader.readDisableTags();
        } catch (XPathExpressionException e) {
            LoggerUtil.getLogger().error("解析可信数据源文件异常：", e);
        }

        reader.loadCheckModel();
        // 加载内置规则文件
        String builtInRuleDir = SkyCSharpConfig.getRuleBasePath();
        // Built-in rules are read before user rules; unlike engine configs and user rules, only
        // this directory's name filter in readRule applies.
        readRule(builtInRuleDir, reader);

        // 加载自定义规则文件
        String[] userRules = ProjectUtil.getProject().getUserRuleFilePaths();
        if(userRules != null) {
            LoggerUtil.getLogger().info("加载自定义规则文件");
            for(String userRule : userRules) {
                try {
                    File file = new File(userRule);
                    if(file.exists()) {
                        if(file.isDirectory()) {
                            readRule(userRule, reader);
                        } else {
                            // A single user file is passed straight to the reader, so it skips the
                            // dotnet_/csharp_ name filter that readRule applies to files inside a
                            // directory.
                            reader.readRule(userRule);
                        }
                    }
                } catch (Throwable t) {
                    LoggerUtil.getLogger().error("遍历加载自定义规则时异常", t);
                }
            }
        } else {
            LoggerUtil.getLogger().info("没有设置自定义规则文件");
        }
        // Safe functions are loaded last, after every rule file, and clearRule runs only once all
        // inputs are read.
        reader.loadSafeFunction();
        clearRule();
        LOG.info("加载规则完成");
    }

    /**
     * 对比版本大小
     */
    public static int versionCompare (SKYRule beforeRule,SKYRule newRule){
        String beforeVersion = beforeRule.getVersion();
        String newVersion = newRule.getVersion();
        if (StringUtils.isBlank(newVersion)){
            return -1;
        }else if (StringUtils.isBlank(beforeVersion)){
            return 1;
        }
        return versionCompare(beforeVersion,newVersion);
    }

    /**
     * 对比版本字符串大小
     */
    public static int versionCompare (String beforeVersion,String newVersion){
        // Compares dot-separated numeric parts left to right and returns 1, 0 or -1. Examples:
        // "1.3" vs "1.2" gives 1; "1.10" vs "1.9" gives 1 because parts are compared as numbers;
        // "1.2.1" vs "1.2" gives 1 from the length check in the loop; "1.2" vs "1.2.0" gives -1
        // after the loop. A part that is not a number makes Long.parseLong throw
        // NumberFormatException.
        String[] beforeVersionTexts = beforeVersion.split("\\.");
        String[] newVersionTexts = newVersion.split("\\.");
        for (int i = 0;i<beforeVersionTexts.length;++i){
            // The old version has more parts than the new one and all earlier parts were equal.
            if(i > newVersionTexts.length-1){
                return 1;
            }
            String beforeVersionText =  beforeVersionTexts[i];
            String newVersionText = newVersionTexts[i];
            Long beforeVersionValue = Long.parseLong(beforeVersionText);
            Long newVersionValue = Long.parseLong(newVersionText);
            Long compareValue = beforeVersionValue-newVersionValue;
            if(compareValue>0){
                return 1;
            }else if(compareValue<0){
                return -1;
            }
        }
        // Reached only when every compared part matched; equal lengths mean equal versions,
        // otherwise the new version has extra parts.
        if(beforeVersionTexts.length == newVersionTexts.length){
            return 0;
        }else{
            return -1;
        }
    }

    /**
     * Reads rule files in the given directory, as returned by SkyCSharpProject.listFiles.
     * Subdirectory entries are skipped here, and each file's errors are caught and logged so one
     * bad file does not stop the rest.
     */
    public static void readRule(String dir, RuleReader reader){
        File[] fileArray = SkyCSharpProject.listFiles(new File(dir));
        for (File file : fileArray) {
            if (file.isFile()) {
                try {
                    String filepath = file.getCanonicalPath();
                    String name = file.getName();
                    // Lower-casing with a fixed locale makes the prefix and suffix checks
                    // case-insensitive. For example "CSharp_Web.XML" becomes "csharp_web.xml" and
                    // passes the check.
                    name=name.toLowerCase(Locale.ENGLISH);
                    if( (name.startsWith("dotnet_") && name.endsWith(".cf")) || (name.startsWith("csharp_") && name.endsWith(".xml") ) ){
                        reader.readRule(filepath);
                    }
                } catch (IOException e) {
                    LoggerUtil.getLogger().error("遍历加载规则时异常", e);
                } catch (Throwable t) {
                    LoggerUtil.getLogger().error("遍历加载规则时异常", t);
                }
            }
        }
    }

    //读取配置文件
    public static void readconfig(String path, RuleReader reader){
        // Unlike readRule, every regular file in the directory is passed to loadConfig with no
        // name filter.
        for (File file : SkyCSharpProject.listFiles(new File(path))) {
            if (file.isFile()) {
                try {
                    String filepath = file.getCanonicalPath();
                    reader.loadConfig(filepath);
                } catch (IOException e) {
                    LoggerUtil.getLogger().error("遍历加载配置文件时异常", e);
                } catch (Throwable t) {
                    LoggerUtil.getLogger().error("遍历加载配置文件时异常", t);
                }
            }
        }
    }

    /**
     * Filled by RuleReader during loadRules; clearRule then builds its maps and adds back each
     * rule that passes the filters.
     */
    private static RuleSet ruleSet = new RuleSet();

    /**
     * Runs after all files are read. It builds the rule set's name and category maps, fetches the
     * structural, control-flow and taint match maps once, and then keeps, rewrites or drops each
     * rule read so far.
     */
    public static void clearRule(){
        ruleSet.buildRuleSetMap();
        ruleSet.buildRuleSetNameAndSafeFunctionIdentifierListMap();
        Map<String,List<String>> ruleSetNameAndCategoryIdsMap = ruleSet.getRuleSetNameAndCategoryIdsMap();
        Map<String,List<String>> ruleSetCategoryIdAndNameMap = ruleSet.getRuleSetCategoryIdAndNameMap();

        Map<String, StructuralMatch> structuralMatchMap = StructuralRuleManager.structuralMatchMap();
        Map<String,ControlflowRuleBuilder> controlflowRuleBuilderMap = ControlflowRuleManager.load();
        Map<String, TaintStructuralMatch> idAndStructuralMatchMaps = TaintStructuralRuleManager.load();
        Map<String,SKYRule> idAndrRuleMap = ruleSet.getIdAndrRuleMap();
        //清理不适配的规则
        for(Map.Entry<String,SKYRule> entrySet:idAndrRuleMap.entrySet()){
            String ruleID = entrySet.getKey();
            SKYRule rule = entrySet.getValue();
            String version = rule.getVersion();
            // 1. 规则版本不低于内置规则版本时跳过该规则
            if(StringUtils.isNotBlank(version) && versionCompare(version,BUILTIN_RULE_VERSION) >= 0){
                continue;
            }else{
                // Empty branch means keep going: a rule passes if HTML rules are enabled or its ID
                // is not an HTML scan rule.
                if(loadScanHtmlRules || !CSharpVersionConfig.getHtmlScanRuleIdList().contains(ruleID)){
                    // 继续处理该规则
                }else{
                    // 未开启html扫描规则加载时跳过html扫描规则
                    continue;
                }
            }
            // 2. 选择了规则集和合规类树
            // 2.1 若都选择了以规则集为准 2.2 若只选择了规则集，以规则集为准 2.3 若只选择了合规类树，根据规则映射到的规则集）
            if(rule instanceof VulnerabilityRule){
                VulnerabilityRule vulnerabilityRule = (VulnerabilityRule)rule;
                String ruleSetName = vulnerabilityRule.getRuleSetName();
                List<String> categoryIds = vulnerabilityRule.getCategoryIds();
                // An empty but non-null category list passes this check but is dropped later,
                // because the loop below finds no rule set.
                if(StringUtils.isBlank(ruleSetName) && categoryIds == null){
                    // 没有选择规则集和合规类树，跳过该规则
                    continue;
                }else{
                    // A named rule set is kept only if the rule set's map has category IDs for it;
                    // the rule's own category IDs are then ignored.
                    if(StringUtils.isNotBlank(ruleSetName)){
                        // 选择了规则集
                        List<String> currentCategoryList = ruleSetNameAndCategoryIdsMap.get(ruleSetName);
                        if(currentCategoryList == null){
                            // 找不到对应的规则集或者没有分类信息，不启用该规则
                            continue;
                        }else{
                            if(currentCategoryList.size()>1){
                            }
                        }
                    }else{
                        List<String> mapRuleSetNames = null;
                        // Categories with no mapped rule set are ignored. The first mapped list
                        // becomes the reference, and each later list must add no new names. For
                        // example, A maps to [S1] and B to [S1], so the rule is kept. If B maps to
                        // [S1, S2], S2 is left over and the rule is dropped.
                        for(String categoryId:categoryIds){
                            List<String> currentRuleSetNames = ruleSetCategoryIdAndNameMap.get(categoryId);
                            if(currentRuleSetNames == null){
                                // 找不到说明该合规类树映射的规则集没有加载，直接判断下一个类树
                                continue;
                            }else{
                                if(mapRuleSetNames == null){
                                    mapRuleSetNames = currentRuleSetNames;
                                    continue;
                                }else{
                                    // 若两个不同的类id 映射为不同的规则集则规则无效
                                    currentRuleSetNames = new ArrayList<String>(currentRuleSetNames);
                                    currentRuleSetNames.removeAll(mapRuleSetNames);
                                    if(CollectionUtils.isNotEmpty(currentRuleSetNames)){
                                        // 当前的分类id与前面的分类id映射的规则集不是同一个，该规则无效
                                        mapRuleSetNames = null;
                                        LoggerUtil.getLogger().info("规则"+ruleID+":存在多个分类id,同时对应的规则集不一致");
                                        break;
                                    }
                                }
                            }
                        }
                        if(CollectionUtils.isEmpty(mapRuleSetNames)){
                            // 没有对应规则集，不启用该规则
                            continue;
                        }
                        // When several names agree, the first one in the reference list is chosen
                        // as the rule's rule set.
                        String mapRuleSetName = mapRuleSetNames.get(0);
                        List<String> mapCategoryIds = ruleSetNameAndCategoryIdsMap.get(mapRuleSetName);
                        if(mapCategoryIds == null){
                            // 找不到对应的规则集或者没有分类信息，不启用该规则
                            continue;
                        }else{
                            // 一个相同规则集对应的分类可以有多个
                            if(mapCategoryIds.size()>1){
                                LoggerUtil.getLogger().info("规则"+ruleID+":对应多个分类id");
                            }
                        }
                        // Rewrites the rule so that it is bound to a rule set only, the same as
                        // the explicit rule-set path above.
                        vulnerabilityRule.setRuleSetName(mapRuleSetName);
                        // 设置上规则集后清空规则集映射的合规类树，保证规则运作逻辑唯一
                        vulnerabilityRule.setCategoryIds(null);
                    }
                }
            }
            // 3. 规则引入的标签被禁用时跳过该规则
            if(rule instanceof DataflowSourceRule || rule instanceof SourceStructuralRule|| rule instanceof SourceFunctionStructuralRule|| rule instanceof DataflowEntryPointRule|| rule instanceof EntrypointStructuralRule) {
                TaintFlagTransformer taintFlagTransformer = (TaintFlagTransformer) rule;
                TaintFlagSet plusFlags = taintFlagTransformer.getPlusFlags();
                TaintFlagSet disableFlags = plusFlags.intersection(EngineConfig.getDisableTagSet());
                if(!disableFlags.isEmpty()){
                    // 当前规则被禁用
                    continue;
                }
            }
            // 4. 为规则关联结构化匹配
            if(rule instanceof StructuralRule){
                StructuralRule structuralRule = (StructuralRule)rule;
                StructuralMatch structuralMatch = structuralMatchMap.get(structuralRule.getRuleID());
                if(structuralMatch != null){
                    // Registers the match's dynamic data before the rule takes the match, so every
                    // attached match that carries dynamic data is gathered.
                    collectDynamicDataStructural(structuralMatch);
                    structuralRule.setStructuralMatch(structuralMatch);
                }
            } else if(rule instanceof StatefulRule){
                StatefulRule statefulRule = (StatefulRule)rule;
                ControlflowRuleBuilder controlflowRuleBuilder = controlflowRuleBuilderMap.get(statefulRule.getRuleID());
                if(controlflowRuleBuilder != null){
                    // The builder needs the rule before createMachine builds its machine; a
                    // stateful rule with no builder is still kept.
                    controlflowRuleBuilder.setStatefulRule(statefulRule);
                    controlflowRuleBuilder.createMachine();
                }
            } else if(rule instanceof  EntrypointStructuralRule){
                EntrypointStructuralRule entrypointStructuralRule = (EntrypointStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                // The instanceof check also covers null, so the separate null test adds nothing;
                // the same pattern repeats in each taint branch below.
                if(taintStructuralMatch != null && taintStructuralMatch instanceof EntrypointStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    EntrypointStructuralMatch entrypointStructuralMatch = (EntrypointStructuralMatch)taintStructuralMatch;
                    entrypointStructuralRule.setEntrypointStructuralMatch(entrypointStructuralMatch);
                }
            } else if(rule instanceof TransferStructuralRule){
                TransferStructuralRule transferStructuralRule = (TransferStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof TransferStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    TransferStructuralMatch transferStructuralMatch = (TransferStructuralMatch)taintStructuralMatch;
                    transferStructuralRule.setTransferStructuralMatch(transferStructuralMatch);
                }
            } else if(rule instanceof TransferFunctionStructuralRule){
                TransferFunctionStructuralRule transferFunctionStructuralRule = (TransferFunctionStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof TransferFunctionMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    TransferFunctionMatch transferFunctionMatch = (TransferFunctionMatch)taintStructuralMatch;
                    transferFunctionStructuralRule.setTransferFunctionMatch(transferFunctionMatch);
                }
            } else if(rule instanceof CleanseStructuralRule){
                CleanseStructuralRule cleanseStructuralRule = (CleanseStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof CleanseStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    CleanseStructuralMatch cleanseStructuralMatch = (CleanseStructuralMatch)taintStructuralMatch;
                    cleanseStructuralRule.setCleanseStructuralMatch(cleanseStructuralMatch);
                }
            } else if(rule instanceof CleanseFunctionRule){
                CleanseFunctionRule cleanseFunctionRule = (CleanseFunctionRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof CleanseFunctionMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    CleanseFunctionMatch cleanseFunctionMatch = (CleanseFunctionMatch)taintStructuralMatch;
                    cleanseFunctionRule.setCleanseFunctionMatch(cleanseFunctionMatch);
                }
            }
            // 可信数据源结构化规则
            else if(rule instanceof SourceStructuralRule){
                SourceStructuralRule sourceStructuralRule = (SourceStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof SourceStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    SourceStructuralMatch sourceStructuralMatch = (SourceStructuralMatch)taintStructuralMatch;
                    sourceStructuralRule.setSourceStructuralMatch(sourceStructuralMatch);
                }
            }else if(rule instanceof SourceFunctionStructuralRule){
                SourceFunctionStructuralRule sourceFunctionStructuralRule = (SourceFunctionStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof SourceFunctionMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    SourceFunctionMatch sourceFunctionMatch = (SourceFunctionMatch)taintStructuralMatch;
                    sourceFunctionStructuralRule.setSourceFunctionMatch(sourceFunctionMatch);
                }
            }
            // 数据写入结构化规则
            else if(rule instanceof WriteStructuralRule){
                WriteStructuralRule writeStructuralRule = (WriteStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof WriteStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    WriteStructuralMatch writeStructuralMatch = (WriteStructuralMatch)taintStructuralMatch;
                    writeStructuralRule.setWriteStructuralMatch(writeStructuralMatch);
                }
            }
            // 危险数据汇编结构化规则
            else if(rule instanceof SinkStructuralRule){
                SinkStructuralRule sinkStructuralRule = (SinkStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof SinkStructuralMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    SinkStructuralMatch sinkStructuralMatch = (SinkStructuralMatch)taintStructuralMatch;
                    sinkStructuralRule.setSinkStructuralMatch(sinkStructuralMatch);
                }
            }else if(rule instanceof SinkFunctionStructuralRule){
                SinkFunctionStructuralRule sinkFunctionStructuralRule = (SinkFunctionStructuralRule)rule;
                TaintStructuralMatch taintStructuralMatch = idAndStructuralMatchMaps.get(rule.getRuleID());
                if(taintStructuralMatch != null && taintStructuralMatch instanceof SinkFunctionMatch){
                    collectDynamicDataStructural(taintStructuralMatch);
                    SinkFunctionMatch sinkFunctionMatch = (SinkFunctionMatch)taintStructuralMatch;
                    sinkFunctionStructuralRule.setSinkFunctionMatch(sinkFunctionMatch);
                }
            } else if (rule instanceof LambdaCallStructuralRule) {
                // LambdaCall 规则无需关联匹配
            }
            // Only rules that reach this point are added; every continue above leaves the rule out
            // of ruleSet.
            ruleSet.addRule(rule);
        } // for
    }

    /**
     * Gathers, without duplicates by equality, each attached match that implements DynamicDataSet;
     * the setter replaces the whole set.
     */
    private static Set<DynamicDataSet> dynamicDataSets = new HashSet<DynamicDataSet>();

    public static Set<DynamicDataSet> getDynamicDataSets(){
        return dynamicDataSets;
    }

    public static void setDynamicDataSets(Set<DynamicDataSet> dynamicDataSets){
        Rules.dynamicDataSets = dynamicDataSets;
    }

    /**
     * Matches that do not implement DynamicDataSet are ignored, so callers can pass any match
     * without checking its type.
     */
    public static void collectDynamicDataStructural(StructuralCommon structuralCommon){
        if(structuralCommon instanceof DynamicDataSet){
            DynamicDataSet dynamicDataSet = (DynamicDataSet)structuralCommon;
            dynamicDataSets.add(dynamicDataSet);
        }
    }

    private static final Logger LOG = LoggerUtil.getLogger();

    /**
     * Pre-seeded with the comparison and loop-bound flags as SPECIFIC; loadRules also hands this
     * map to RuleReader.
     */
    private static Map<String, FlagType> declaredFlags = new HashMap<String, FlagType>();
    static {
        declaredFlags.put(RuleConstants.COMPARISON_FLAG.getName(), FlagType.SPECIFIC);
        declaredFlags.put(RuleConstants.LOOP_BOUND_FLAG.getName(), FlagType.SPECIFIC);
    }

    /**
     * For example, the comparison flag's name gives SPECIFIC, while a name never declared gives
     * GENERAL.
     */
    public static FlagType getFlagType(String taintFlagName) {
        FlagType flagDecl = declaredFlags.get(taintFlagName);
        if (flagDecl == null) {
            return FlagType.GENERAL;
        }
        return flagDecl;
    }

    /**
     * Returns the live shared instance, which holds only the filtered and wired rules once
     * loadRules has finished.
     */
    public static RuleSet getRuleSet(){
        return ruleSet;
    }


    /**
     * Delegates to the shared rule set, so results reflect whatever has been loaded so far.
     */
    public static SKYRule getRuleById(String ruleId) {
        return ruleSet.getRuleById(ruleId);
    }

}
