/*
 * Uses labels attached to functions and symbols in the name table to decide whether a function
 * leads to a given template, and records template paths on symbols. hasTemplatePath checks labels
 * in a fixed order: first the no-mapping label, then the uncertain-path label, then the value of
 * the TemplatePaths label. That value, an AllTemplatePaths, is expanded into concrete template
 * files through each TemplatePaths' own collector. The addLabel methods fetch or create the
 * AllTemplatePaths stored under TemplatePaths for a symbol and merge new paths into it, and the
 * marker methods attach labels without values.
 */
package cn.com.solbevel.java.rules.script.template;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.Set;

public class TemplateUtil {

    /**
     * 根据给定的源文件名，判断其是否是一个模板文件。
     * 
     * @param sourceFile
     *            源文件
     * @return 是否是一个模板文件
     */
    public static boolean isTemplate(String sourceFile) {
        return AbstractTemplateCollector.isTemplate(sourceFile);
    }

    /**
     * 判断该函数是否有不确定的模板路径。
     * 
     * @param funMeta
     *            函数
     * @return 是否有不确定的模板路径
     */
    public static boolean hasUnknownTemplatePath(FunMeta funMeta) {
        // Membership is tested against the full set of functions carrying the label, fetched again
        // on each call.
        Set<FunMeta> methodsByLabel = NameTableUtil
            .getMethodsByLabel("TemplateUnCertainPath");
        return methodsByLabel.contains(funMeta);
    }

    /**
     * 判断该函数不用被标记为数据流分析的模板路径的起点。
     * 
     * @param funMeta
     *            函数
     * @return 是否带有不需要模板映射的标记
     */
    private static boolean hasNoTemplateMapping(FunMeta funMeta) {
        Set<FunMeta> methodsByLabel = NameTableUtil
            .getMethodsByLabel("NoTemplateMapping");
        return methodsByLabel.contains(funMeta);
    }

    /**
     * 判断该函数是否会跳转到该源文件。
     * 
     * @param funMeta
     *            函数
     * @param sourceFile
     *            源文件名
     * @return 如果该函数会跳转到该源文件，返回 true；否则返回 false；
     */
    public static boolean hasTemplatePath(FunMeta funMeta, String sourceFile) {
        // The no-mapping check comes first, so a function with both the no-mapping and
        // uncertain-path labels gives false whatever the configuration says.
        if (hasNoTemplateMapping(funMeta)) {
            return false;
        }
        if (hasUnknownTemplatePath(funMeta)) {
            // 当有模板路径是不确定的，那么根据是否显示不确定路径而进行判断。
            return SkyCSharpConfig.isShowUncertaintyPathOfJsp();
        }
        Object labelValue = NameTableUtil.getLabelValue("TemplatePaths",
            funMeta);
        // 没有该标记，说明没有找到任何该函数跳转到的页面，这种情况应当是不存在的，我们不应当让其成为一种条件
        if (labelValue == null) {
            return true;
        }

        // 该值类型不匹配。这种情况应当是不存在的，我们不应当让其成为一种条件
        if (!(labelValue instanceof AllTemplatePaths)) {
            return false;
        }

        AllTemplatePaths allTemplatePaths = (AllTemplatePaths) labelValue;
        // The expansion runs on every call; the collectors' per-path caches let repeated calls
        // reuse earlier matches.
        Set<String> templatePaths = allTemplatePaths.getAllTemplatePaths();
        return templatePaths.contains(sourceFile);
    }

    /**
     * 为 sym 添加指定的模板路径。
     * 
     * @param sym
     *            符号
     * @param templatePaths
     *            该模板路径
     */
    public static void addLabel(Symbol sym, TemplatePaths templatePaths) {
        AllTemplatePaths allTemplatePaths = null;
        Object labelValue = NameTableUtil.getLabelValue("TemplatePaths", sym);
        // If the label is missing, or its value is not an AllTemplatePaths, a new empty
        // AllTemplatePaths is attached under TemplatePaths and then filled below.
        if (labelValue instanceof AllTemplatePaths) {
            // 有该标记，则从该标记中取
            allTemplatePaths = (AllTemplatePaths) labelValue;
        } else {
            allTemplatePaths = new AllTemplatePaths();
            BackEnd.getInstance().getLabels().addLabelImmediate(sym,
                "TemplatePaths", allTemplatePaths);
        }

        // Merging is done by TemplatePaths name: adding another one with the same name folds its
        // paths and fragment groups into the stored one.
        allTemplatePaths.add(templatePaths);
    }

    /**
     * 添加 otherAllTemplatePaths 到 sym，其中跳过 skipSet 中出现的。
     * 
     * @param sym
     *            符号
     * @param otherAllTemplatePaths
     *            所有的 {@link TemplatePaths}
     * @param skipSet
     *            跳过 skipSet 中出现的
     */
    public static void addLabel(Symbol sym, AllTemplatePaths otherAllTemplatePaths, Set<String> skipSet) {
        AllTemplatePaths allTemplatePaths = null;
        Object labelValue = NameTableUtil.getLabelValue("TemplatePaths", sym);
        if (labelValue instanceof AllTemplatePaths) {
            // 有该标记，则从该标记中取
            allTemplatePaths = (AllTemplatePaths) labelValue;
        } else {
            allTemplatePaths = new AllTemplatePaths();
            BackEnd.getInstance().getLabels().addLabelImmediate(sym,
                "TemplatePaths", allTemplatePaths);
        }

        // Entries of the other object whose name is in skipSet are left out; the rest merge by
        // name, as in the single-item addLabel.
        allTemplatePaths.addAll(otherAllTemplatePaths, skipSet);
    }

    /**
     * 为 sym 添加模板路径不确定的标记。
     * 
     * @param sym
     *            符号
     */
    public static void addUnCertainPathLabel(Symbol sym) {
        // Symbols with an uncertain path also get a TemplatePaths label, here without a value.
        BackEnd.getInstance().getLabels().addLabelImmediate(sym,
            "TemplatePaths");
        BackEnd.getInstance().getLabels().addLabelImmediate(sym,
            "TemplateUnCertainPath");
    }

    /**
     * 为 sym 添加需要中断数据流分析的模板标记。
     * 
     * @param sym
     *            符号
     */
    public static void addNoTemplateMappingLabel(Symbol sym) {
        BackEnd.getInstance().getLabels().addLabelImmediate(sym,
            "NoTemplateMapping");
    }
}
