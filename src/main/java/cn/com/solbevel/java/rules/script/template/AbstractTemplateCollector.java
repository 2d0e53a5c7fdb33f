/*
 * Builds, once when the class is first loaded, a sorted set of the platform-neutral paths of all
 * JSP and VM source files in the current project. Subclasses scan this set when matching template
 * paths, and isTemplate checks membership in it.
 */
package cn.com.solbevel.java.rules.script.template;

import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.util.SourceFile;

import java.util.Set;
import java.util.TreeSet;

/**
 * {@link TemplateCollector} 的虚拟基类。
 * 
 */
public abstract class AbstractTemplateCollector implements TemplateCollector {
    /**
     * 项目中所有的模板文件，不包含其它文件。
     */
    protected static Set<String> allTemplates = new TreeSet<String>();

    static {
        Set<SourceFile> jsps = ProjectUtil.getProject().getJsps();
        for (SourceFile sourceFile : jsps) {
            allTemplates.add(sourceFile.getFilePath()
                .getPlatformNeutralString());
        }

        Set<SourceFile> vms = ProjectUtil.getProject().getVms();
        for (SourceFile sourceFile : vms) {
            allTemplates.add(sourceFile.getFilePath()
                .getPlatformNeutralString());
        }
    }

    /**
     * 判断该源文件是否是一个模板文件。
     * 
     * @param sourceFile
     *            源文件
     * @return 是否是一个模板文件
     */
    public static boolean isTemplate(String sourceFile) {
        // Membership is an exact string comparison, so the argument must be in the same
        // platform-neutral form that the static block stores.
        return allTemplates.contains(sourceFile);
    }

}
