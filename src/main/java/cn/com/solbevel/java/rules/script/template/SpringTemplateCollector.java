/*
 * Matches template paths and fragment groups against the project's template list using
 * Spring-style resolution. A path matches a template when the text after the path's last
 * occurrence in the template holds no slash. The public collectors union the results for each
 * entry, and each single lookup is cached in a static concurrent map keyed by the path or fragment
 * group, so later calls with the same key return the stored set without rescanning. One shared
 * instance is handed out, and a static short-to-long path map, exposed through a getter, lets a
 * short path drop templates that a longer overlapping path also matches.
 */
package cn.com.solbevel.java.rules.script.template;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpringTemplateCollector extends AbstractTemplateCollector {

    private static SpringTemplateCollector springTemplateCollector = new SpringTemplateCollector();

    /**
     * 某个模板路径与匹配的模板路径的集合之间的映射集合，主要是为加速查询用。
     */
    private static Map<String, Set<String>> pathAndTemplates = new ConcurrentHashMap<String, Set<String>>();
    /**
     * 某个模板路径的碎片集合与匹配的模板路径的集合之间的映射集合，主要是为加速查询用。
     */
    private static Map<Set<String>, Set<String>> pathFragmentsAndTemplates = new ConcurrentHashMap<Set<String>, Set<String>>();

    /**
     * 所有的短路径（短路径之间满足互相有包含关系）信息。例如 <div>，<div.jsp>，<div/b.jsp> 和 <div/c.jsp>。
     * 
     * <pre>
     * 注意在这里将在一个集合中所有的互相有包含关系的短路径都定义为短路径。
     * </pre>
     */
    private static Map<String, Set<String>> shortPathViewAndLongPathViews = new ConcurrentHashMap<String, Set<String>>();

    @Override
    public Set<String> collectTemplates(Set<String> path) {
        Set<String> set = new HashSet<String>();
        for (String string : path) {
            set.addAll(collectTemplates(string));
        }

        return set;

    }

    /**
     * 获取某个模板路径所匹配到的所有模板
     * 
     * @param path
     *            模板路径
     * @return 匹配到的所有模板
     */
    private Set<String> collectTemplates(String path) {
        // On a cache hit the stored set itself is returned; the public collectTemplates copies its
        // elements into a fresh set.
        if (pathAndTemplates.containsKey(path)) {
            return pathAndTemplates.get(path);
        }

        Set<String> set = new HashSet<String>();

        for (String template : allTemplates) {
            if (contain(template, path)) {
                // A template that matches path is kept only if no longer path recorded for path
                // also matches it. For example, with path b.jsp and longer path ab.jsp, template
                // /x/ab.jsp is excluded and /x/b.jsp stays.
                Collection<String> collection = shortPathViewAndLongPathViews
                    .get(path);
                boolean isFind = true;
                // 排除短路径不正确的
                if (collection != null && !collection.isEmpty()) {
                    for (String longPathView : collection) {
                        if (contain(template, longPathView)) {
                            isFind = false;
                            break;
                        }
                    }
                }
                if (isFind) {
                    set.add(template);
                }
            }
        }

        // Results are cached even when empty, so a path that matches nothing is not rescanned.
        pathAndTemplates.put(path, set);

        return set;
    }

    /**
     * 判断某个模板是否能够匹配某个模板路径。
     * 
     * @param template
     *            模板
     * @param path
     *            模板路径
     * @return true：当该模板能够匹配该模板路径；
     *         <p>
     *         false：当该模板不能匹配该模板路径；
     */
    private boolean contain(String template, String path) {
        // 如果一个模板路径是 abc.jsp：能匹配到的模板可能有 /abc.jsp，/b/c/abc.jsp，
        // def/ghi/abc.jsp 等等，即该路径最后一次出现之后的部分中不能再有 /。

        int lastIndexOf = template.lastIndexOf(path);
        // For example, path abc against template /v/abc.jsp leaves the tail .jsp, which has no
        // slash, so it matches. Against /abc/x.jsp the tail is /x.jsp, so it does not match.
        if (lastIndexOf == -1) {
            return false;
        }

        // 获取该模板中不能匹配该路径的子路径
        String substring = template.substring(lastIndexOf + path.length());
        // Spring 中，禁止在不能匹配该路径的子路径中出现斜杠
        return !substring.contains("/");
    }

    @Override
    public Set<String> collectTemplatesByFragments(Set<Set<String>> pathFragments) {
        Set<String> set = new HashSet<String>();
        for (Set<String> pathFragment : pathFragments) {
            set.addAll(collectTemplatesByFragment(pathFragment));
        }

        return set;
    }

    /**
     * 获取某个模板路径碎片所匹配到的所有模板
     * 
     * @param pathFragment
     *            模板路径碎片
     * @return 匹配到的所有模板
     */
    private Set<String> collectTemplatesByFragment(Set<String> pathFragment) {
        // Fragment groups are map keys compared by contents, so two equal groups share one cache
        // entry.
        if (pathFragmentsAndTemplates.containsKey(pathFragment)) {
            return pathFragmentsAndTemplates.get(pathFragment);
        }

        Set<String> set = new HashSet<String>();

        for (String template : allTemplates) {
            // 模板必须包含所有的碎片
            boolean containsAll = true;
            // A template is kept only if it contains every fragment as a substring, in any order.
            // For fragments {user, .jsp}, /user/list.jsp qualifies and /admin/list.jsp does not.
            for (String string : pathFragment) {
                if (!template.contains(string)) {
                    containsAll = false;
                    break;
                }
            }

            if (containsAll) {
                set.add(template);
            }
        }

        pathFragmentsAndTemplates.put(pathFragment, set);

        return set;
    }

    /**
     * 获取单例
     * 
     * @return 单例
     */
    public static TemplateCollector getTemplateCollector() {
        return springTemplateCollector;
    }

    /**
     * 获取所有的短路径（短路径之间满足互相有包含关系）信息。例如 <div>，<div.jsp>，<div/b.jsp> 和
     * <div/c.jsp>。
     * 
     * <pre>
     * 注意在这里将在一个集合中所有的互相有包含关系的短路径都定义为短路径。
     * </pre>
     * 
     * @return 所有的短路径信息。
     */
    public static Map<String, Set<String>> getShortPathViewAndLongPathViews() {
        return shortPathViewAndLongPathViews;
    }

}
