package cn.com.solbevel.java.rules.script.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一个请求路径下某个模板体系下所有 {@link TemplatePaths} 的集合。 例如一个请求路径下就有可能同时返回字符串 “abc.jsp” 和 “abc.vm”。
 * 
 */
public class AllTemplatePaths {
    /**
     * 模板路径的集合，根据模板的名称分映射。
     */
    private Map<String, TemplatePaths> templatePathsMap = new HashMap<String, TemplatePaths>();

    /**
     * 将一个 {@link TemplatePaths} 添加进去。如果集合中已经有同名的同一类 {@link TemplatePaths}，
     * 则把这个 {@link TemplatePaths} 合并进去。
     * 
     * @param templatePaths
     *            {@link TemplatePaths}
     */
    public void add(TemplatePaths templatePaths) {
        // The name is the merge key. The first instance stored under a name is kept, and later
        // ones are copied into it through addAll and addAllFragments. Their blank paths and empty
        // fragment sets are filtered again, and their own collector is ignored.
        String name = templatePaths.getName();
        TemplatePaths oldTemplatePaths = templatePathsMap.get(name);

        // 找到同名的则合并，否则添加一个
        if (oldTemplatePaths != null) {
            oldTemplatePaths.addAll(templatePaths.getPaths());
            oldTemplatePaths.addAllFragments(templatePaths.getPathFragmentses());
        } else {
            templatePathsMap.put(name, templatePaths);
        }
    }

    /**
     * 根据模板体系（模板名称）找到对应的 {@link TemplatePaths}。
     * 
     * @param templatePathName
     *            模板名称
     * @return {@link TemplatePaths}
     */
    public TemplatePaths getTemplatePaths(String templatePathName) {
        return templatePathsMap.get(templatePathName);
    }

    /**
     * 获取所有{@link TemplatePaths}下的所有路径。
     * 
     * @return 所有{@link TemplatePaths}下的所有路径
     */
    public Set<String> getAllTemplatePaths() {
        // Returns a fresh set. Each template system is resolved with its own collector, and a
        // template found by several systems appears once.
        Set<String> paths = new HashSet<String>();
        for (TemplatePaths templatePaths : templatePathsMap.values()) {
            TemplateCollector templateCollector = templatePaths
                .getTemplateCollector();
            paths.addAll(templateCollector.collectTemplates(
                templatePaths.getPaths()));
            paths.addAll(templateCollector.collectTemplatesByFragments(
                templatePaths.getPathFragmentses()));
        }
        return paths;
    }

    /**
     * 将另外一个对象的所有 {@link TemplatePaths} 添加入自身。
     * 
     * @param otherAllTemplatePaths
     *            另外一个 {@link AllTemplatePaths} 对象
     * @param skipSet
     *            不需要添加的 {@link TemplatePaths}
     */
    public void addAll(AllTemplatePaths otherAllTemplatePaths, Set<String> skipSet) {
        Set<String> keySet = otherAllTemplatePaths.templatePathsMap.keySet();
        for (String key : keySet) {
            // A null skipSet throws NullPointerException as soon as the other object has any
            // entry.
            if (skipSet.contains(key)) {
                continue;
            }
            TemplatePaths templatePaths = otherAllTemplatePaths.templatePathsMap.get(key);
            // A name that is not yet present stores the other object's instance itself. Both
            // objects then share it, and later merges show in both.
            add(templatePaths);
        }
    }
}
