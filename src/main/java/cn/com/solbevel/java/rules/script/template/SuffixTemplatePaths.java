/*
 * Suffix-matched template paths that, besides storing each added path, keep the suffix collector's
 * shared short-to-long map up to date. That map lets the collector drop templates that belong to a
 * more specific path. Each added path is linked, in the right direction, with every recorded path
 * that it is a suffix of or that is a suffix of it.
 */
package cn.com.solbevel.java.rules.script.template;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class SuffixTemplatePaths extends AbstractTemplatePaths {

    /* (non-Javadoc)
     * @see cn.com.solbevel.java.rules.script.template.TemplatePaths#getTemplateCollector()
     */
    @Override
    public TemplateCollector getTemplateCollector() {
        return SuffixTemplateCollector.getTemplateCollector();
    }

    @Override
    public void add(String path) {
        // The map is updated even for a blank path that super.add has just dropped.
        super.add(path);

        collectShortPathViewAndLongPathViews(path);
    }

    /**
     * 收集短路径与长路径的映射关系。例如：<br/>
     * 例 a，与 b <br/>
     * b，与 a、x、y、z <br/>
     * c，与 z <br/>
     * d <br/>
     * x，与 b <br/>
     * y，与 b <br/>
     * z，与 b、c <br/>
     * 
     * @param path
     *            路径
     */
    public static void collectShortPathViewAndLongPathViews(String path) {
        Map<String, Set<String>> shortPathViewAndLongPathViews = SuffixTemplateCollector
            .getShortPathViewAndLongPathViews();
        Set<String> keySet = shortPathViewAndLongPathViews.keySet();

        // 计算当前 path 的长路径集合。
        Set<String> longPathViews = shortPathViewAndLongPathViews.get(path);
        // An existing set is reused, so adding the same path again keeps its earlier longer paths;
        // a new set is created synchronized.
        if (longPathViews == null) {
            longPathViews = Collections
                .synchronizedSet(Sets.<String> newHashSet());
        }

        for (String string : keySet) {
            // 跳过本身
            if (string.equals(path)) {
                continue;
            }

            // 此时 string 是 path 的长路径
            if (string.endsWith(path)) {
                if (!longPathViews.contains(string)) {
                    longPathViews.add(string);
                }
            }

            // 此时 path 是 string 的长路径
            if (path.endsWith(string)) {
                Set<String> otherLongPathViews = shortPathViewAndLongPathViews
                    .get(string);
                if (otherLongPathViews == null) {
                    otherLongPathViews = Collections
                        .synchronizedSet(Sets.<String> newHashSet());
                }

                if (otherLongPathViews.contains(path)) {
                    continue;
                }

                otherLongPathViews.add(path);

                shortPathViewAndLongPathViews.put(string, otherLongPathViews);
            }
        }

        // 保存当前 path 的长路径集合
        shortPathViewAndLongPathViews.put(path, longPathViews);
    }

    @Override
    public String getName() {
        return "SuffixTemplatePaths";
    }

}
