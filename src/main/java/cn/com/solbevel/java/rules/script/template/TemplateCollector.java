package cn.com.solbevel.java.rules.script.template;

import java.util.Set;

/**
 * 模板路径的信息收集器，用于获取 {@link TemplatePaths} 中的模板路径及模板路径碎片所能匹配到的模板文件。
 * 
 */
public interface TemplateCollector {

    /**
     * 将所有跳转路径下的模板文件都添加进来。但是匹配必须精准。
     * 
     * @param paths
     *            模板的路径集合
     * @return 真正的模板文件
     */
    public Set<String> collectTemplates(Set<String> paths);

    /**
     * 将所有跳转路径下的模板文件都添加进来。可能有些 path 路径无法确定，当无法确定时，该 path 被碎片化，之后可能只能再次碎片化，或者用一个空字符串
     * 来匹配所有模板(这显然是糟糕的，而且这种情况基本不可能出现)。
     * 
     * @param pathFragmentses
     *            模板的路径集合
     * @return 真正的模板文件
     */
    public Set<String> collectTemplatesByFragments(Set<Set<String>> pathFragmentses);

}
