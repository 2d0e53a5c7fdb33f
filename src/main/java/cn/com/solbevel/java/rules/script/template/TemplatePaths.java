package cn.com.solbevel.java.rules.script.template;

import java.util.Set;

/**
 * One template system's requested paths: exact paths, plus fragment sets for paths that are only
 * partly known. getName is the merge key in AllTemplatePaths, so instances sharing a name are
 * resolved with the first one's collector.
 */
public interface TemplatePaths {

    /**
     * 获取该模板系统对应的模板路径信息收集器
     * 
     * @return 模板路径信息收集器
     */
    public TemplateCollector getTemplateCollector();

    /**
     * 获取模板系统的名称
     * 
     * @return 模板系统的名称
     */
    public String getName();

    /**
     * 添加一组模板路径
     * 
     * @param paths
     *            一组模板路径
     */
    public void addAll(Set<String> paths);

    /**
     * 添加一个模板路径
     * 
     * @param path
     *            模板路径
     */
    public void add(String path);

    /**
     * 添加一组模板路径碎片
     * 
     * @param pathFragmentses
     *            一组模板路径碎片
     */
    public void addAllFragments(Set<Set<String>> pathFragmentses);

    /**
     * 添加一个模板路径碎片
     * 
     * @param pathFragments
     *            模板路径碎片
     */
    public void addFragments(Set<String> pathFragments);

    /**
     * 获取所有添加进来的模板路径
     * 
     * @return 所有添加进来的模板路径
     */
    public Set<String> getPaths();

    /**
     * 获取所有添加进来的模板路径碎片
     * 
     * @return 所有添加进来的模板路径碎片
     */
    public Set<Set<String>> getPathFragmentses();
}
