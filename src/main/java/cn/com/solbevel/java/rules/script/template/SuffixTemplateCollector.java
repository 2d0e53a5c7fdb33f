/*
 * Matches template paths and fragment groups against the project's template list by suffix, with a
 * regex fallback for Struts-style results. For each path, the candidates are templates that end
 * with it or that match ".*" followed by the path as a regular expression. Candidates that also
 * end with a longer path recorded for it are removed; these come from the static short-to-long map
 * that SuffixTemplatePaths fills as paths are added. Results for each path and each fragment group
 * are cached in static concurrent maps, the public collectors union them, and one shared instance
 * is exposed.
 */
package cn.com.solbevel.java.rules.script.template;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

public class SuffixTemplateCollector extends AbstractTemplateCollector {

    private static SuffixTemplateCollector suffixTemplateCollector = new SuffixTemplateCollector();

    /**
     * 某个模板路径与匹配的模板路径的集合之间的映射集合，主要是为加速查询用。
     */
    private static Map<String, Set<String>> pathAndTemplates = new ConcurrentHashMap<String, Set<String>>();
    /**
     * 某个模板路径的碎片集合与匹配的模板路径的集合之间的映射集合，主要是为加速查询用。
     */
    private static Map<Set<String>, Set<String>> pathFragmentsAndTemplates = new ConcurrentHashMap<Set<String>, Set<String>>();

    /**
     * 所有的短路径（短路径之间满足互相有包含关系）信息。例如 div.ftl，div.jsp，div/b.jsp 和 div/c.jsp。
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
        // A cached set is reused as is, so it reflects the short-to-long map as it stood when the
        // path was first looked up.
        if (pathAndTemplates.containsKey(path)) {
            return pathAndTemplates.get(path);
        }

        Set<String> set = new HashSet<String>();

        for (String template : allTemplates) {
            // For example, path list.jsp accepts /user/list.jsp through endsWith. Because the
            // regex branch lets the dot match any character, /user/list_jsp also passes through
            // .*list.jsp.
            if (template.endsWith(path) || strutsMatch(template, path)) {
                // The lookup expects path to have an entry in the short-to-long map;
                // SuffixTemplatePaths.add records one for each path passed to it.
                Collection<String> collection = shortPathViewAndLongPathViews
                    .get(path);
                boolean isFind = true;
                // 排除短路径不正确的
                if (!collection.isEmpty()) {
                    for (String longPathView : collection) {
                        // Longer paths are checked with endsWith only, not with the regex. With
                        // path b.jsp and longer path ab.jsp, /x/ab.jsp is dropped and /x/b.jsp is
                        // kept.
                        if (template.endsWith(longPathView)) {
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

        pathAndTemplates.put(path, set);

        return set;
    }

    /**
     * Struts2支持直接操作用户输入的路径，例如：
     * 我们可以修改 Struts2 的配置，让 Struts2 接管所有的请求路径，此时所有的请求路径都将先经过 Struts2。
     * 
     * <pre>
     * {@code 
     *     <constant name="struts.action.extension" value="action" />
     *     <package name="struts-default" namespace="/">
     *     	<action name="*">
     *         <result name="success">/{1}.jsp</result>
     *         <result name="error">/error.jsp</result>
     *     	</action>
     * 	</package>
     * }
     * </pre>
     * 
     * 此时，如果用户的请求为 /abc.action，那么将以 /abc.jsp 的形式响应请求。这种情况下，我们必须采用正则来处理：
     * 在路径前加上 ".*" 作为正则去匹配模板。由于路径不一定是合法的正则，所以我们对整个过程进行异常捕捉。
     * 
     * 
     * @param template
     *            模板文件路径
     * @param path
     *            请求的模板文件路径
     * @return 当该模板文件能够响应该路径请求时，返回 true；否则返回 false；
     */
    private boolean strutsMatch(String template, String path) {
        // String.matches requires the whole template to match, so the leading .* anchors the path
        // at the end. A path that is not a valid regex, such as one with an unbalanced bracket,
        // gives false instead of an exception.
        try {
            return template
                .matches(".*" + path);
        } catch (PatternSyntaxException e) {
            return false;
        }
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
        if (pathFragmentsAndTemplates.containsKey(pathFragment)) {
            return pathFragmentsAndTemplates.get(pathFragment);
        }

        Set<String> set = new HashSet<String>();

        for (String template : allTemplates) {
            // 模板必须包含所有的碎片
            boolean containsAll = true;
            // Every fragment must appear as a substring of the template.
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

        // Empty results are cached too, so a group that matches nothing is not rescanned.
        pathFragmentsAndTemplates.put(pathFragment, set);

        return set;
    }

    /**
     * 获取单例
     * 
     * @return 单例
     */
    public static TemplateCollector getTemplateCollector() {
        return suffixTemplateCollector;
    }

    /**
     * 获取所有的短路径（短路径之间满足互相有包含关系）信息。例如 div.ftl，div.jsp，div/b.jsp 和
     * div/c.jsp。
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
