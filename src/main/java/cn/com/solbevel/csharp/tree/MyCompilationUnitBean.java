/*
 * Turns the front end's JSON syntax trees for the project's C# sources into CompilationUnitBean
 * objects and registers them for the back end. GetCompilationBean walks the project's source list,
 * finds each tree beside its source and hands the text to read. It then writes the IR text into
 * the cache folder and stores the bean in the AST cache under the IR file made for that source.
 * read builds the unit from the root object and picks each declaration's kind by its marker key,
 * and every function goes through funDecl, whether it is top-level or inside a class. A source
 * that fails is logged and left out of the result, and the loop goes on with the next one.
 */
package cn.com.solbevel.csharp.tree;

import cn.com.solbevel.java.bean.CompilationUnitBean;
import cn.com.solbevel.java.bean.SourceInfoBean;
import cn.com.solbevel.java.bean.decl.ClassDeclBean;
import cn.com.solbevel.java.bean.decl.FunDeclBean;
import cn.com.solbevel.java.bean.decl.SourceNoneBean;
import cn.com.solbevel.java.bean.txt.IRTxtWriter;
import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.translator.IRFileCreater;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.SourceFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Reads the front end's syntax trees into compilation unit beans.
 * <p>
 * Where the trees are: for every C# source the project collected, "dir/Name.cs" relative to the
 * source folder, the front end has written its tree as UTF-8 JSON to "dir/Name.cs.json" under the
 * same folder. A source without its tree is skipped with a warning.
 * <p>
 * The tree is one JSON object: "sourceInfo" (a SourceInfoBean) and "decls", an array whose items
 * carry the marker key "classDeclBean" (a ClassDeclBean, its "funDecls" items shaped like a
 * function) or "funDeclBean" (a function: FunDeclBean's fields, with the parameters under "params"
 * and the namespace under "namespace", as MyFunDeclBean names them); an item with the marker key
 * "sourceNoneBean" makes the declarations after it library ones, read without source positions
 * (SourceNoneBean). Statements, expressions and literals carry the marker keys the converters of
 * this package probe. A class with source needs its "sourceInfo", and every function its
 * "returnType", every field and parameter its "type". Enum
 * values (modifiers, primitiveType, operatorIndex) are ordinals of IRModifiers, PrimitiveType and
 * IROperators. The language is always C#.
 */
public class MyCompilationUnitBean {

    /**
     * Shared instance; the class has no instance fields, so one object serves every call.
     */
    public static final MyCompilationUnitBean Instance = new MyCompilationUnitBean();

    private static final String TREE_EXTENSION = ".json";

    /**
     * Reads each source's tree, writes its IR text into the cache folder, keeps the bean in the AST
     * cache under the source's IR file and returns those IR files in the project's source order.
     */
    public List<IRFile> GetCompilationBean(String path, SkyCSharpProject project) {
        List<IRFile> irFiles = new ArrayList<>();
        for (SourceFile sourceFile : project.getAllSourceFileList()) {
            // Only CSHARP files have a tree; the JSP, XML and other collected files in the same
            // list are passed over.
            if (sourceFile.getType() != FileType.CSHARP) {
                continue;
            }
            String relativePath = project.getRelativePath(sourceFile.getFilePath());
            // path is the folder the trees sit under; the relative path keeps the source's
            // subfolders, so trees of files with the same name in different folders do not
            // collide.
            File tree = new File(path, relativePath + TREE_EXTENSION);
            if (!tree.isFile()) {
                LoggerUtil.getLogger().warn("缺少语法树:" + relativePath);
                continue;
            }
            try {
                // The bean is built completely before anything is written, so a parse failure
                // leaves neither IR text nor a cache entry for this source.
                CompilationUnitBean unit = read(FileUtils.readFileToString(tree, StandardCharsets.UTF_8));
                File irText = new File(SkyCSharpConfig.getCachePath(), relativePath + ".ir");
                // The IR text mirrors the source's relative path under the cache folder, e.g.
                // "a/B.cs" gives "a/B.cs.ir", so its subfolders are made first.
                irText.getParentFile().mkdirs();
                new IRTxtWriter(unit, sourceFile.getFilePath()).write(irText);
                IRFile irFile = IRFileCreater.nstFile(sourceFile);
                CacheManagerService.writeAST(irFile, unit);
                // Added only after the cache write, so every returned IR file has its bean in the
                // AST cache.
                irFiles.add(irFile);
            } catch (IOException | RuntimeException e) {
                LoggerUtil.getLogger().error("语法树解析异常:" + relativePath, e);
            }
        }
        return irFiles;
    }

    private CompilationUnitBean read(String json) {
        JSONObject root = JSON.parseObject(json);
        CompilationUnitBean unit = new CompilationUnitBean();
        // The language comes from the project constant, never from the tree, and is stored as the
        // enum's ordinal.
        unit.setLanguage(SkyCSharpProject.LANGUAGE.ordinal());
        // Null when the root has no "sourceInfo" key.
        unit.setSourceInfo(root.getObject("sourceInfo", SourceInfoBean.class));
        JSONArray decls = root.getJSONArray("decls");
        // A missing "decls" array gives a unit with no declarations rather than an error.
        for (int i = 0; decls != null && i < decls.size(); i++) {
            JSONObject decl = decls.getJSONObject(i);
            // The marker keys are probed in this order, so an item that carries several markers
            // counts as a class first; an item with none of the three is dropped without a
            // warning.
            if (decl.get("classDeclBean") != null) {
                // The plain binding fills the class's own fields. Its functions are rebuilt below
                // so that each one goes through funDecl, and setFunDecls replaces whatever this
                // binding put there.
                ClassDeclBean classDecl = JSON.parseObject(decl.toString(), ClassDeclBean.class);
                List<FunDeclBean> funDecls = new ArrayList<>();
                JSONArray funs = decl.getJSONArray("funDecls");
                for (int j = 0; funs != null && j < funs.size(); j++) {
                    funDecls.add(funDecl(funs.getJSONObject(j)));
                }
                classDecl.setFunDecls(funDecls);
                unit.add(classDecl);
            } else if (decl.get("funDeclBean") != null) {
                unit.add(funDecl(decl));
            } else if (decl.get("sourceNoneBean") != null) {
                // A shared marker node, not a parse of the item, so its other keys are ignored.
                // The order of adds matters, because the declarations after it count as library
                // ones.
                unit.add(SourceNoneBean.SOURCE_NONE_NODE);
            }
        }
        return unit;
    }

    /**
     * The return type, modifiers and annotations bind straight to FunDeclBean; SetValue then takes
     * the rest from the JSON's own names.
     */
    private FunDeclBean funDecl(JSONObject json) {
        // Parsing the same text twice lets each JSON key bind to whichever of the two classes
        // names it. Keys that neither class declares are ignored.
        String text = json.toString();
        FunDeclBean funDecl = JSON.parseObject(text, FunDeclBean.class);
        funDecl.SetValue(JSON.parseObject(text, MyFunDeclBean.class));
        return funDecl;
    }
}
