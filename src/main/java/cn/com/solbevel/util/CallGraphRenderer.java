/*
 * Builds a three-level call graph for output: each source file holds nodes for the types in it,
 * each type holds one node per user-defined function, and each function node lists the calls it
 * makes, with every call pointing to the definition it resolves to. render walks the given
 * functions, skips those it cannot place, and looks up or creates file and type nodes through a
 * static map keyed by file path. Once all functions are added the map goes to renderXML and is
 * then cleared, so the next call starts empty.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FLinkedHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CallGraphRenderer extends Renderer {

    public CallGraphRenderer() {
        super(SkyCSharpConfig.getCallGraphDataPath(),"CallGraphData");
    }

    /**
     * 文件和文件下边所有的代码块信息
     */
    private static Map<FilePath, CodeFragmentNode> fileAndCodeFragmentNode=new HashMap<FilePath, CodeFragmentNode>();

    /**
     * Collects the calls inside a visited declaration, keeping only those that
     * isCorrectLocationNode and isCurrentNode both accept; it still descends through every call so
     * nested calls are found too.
     */
    private class IRFunCallFindVisitor extends IRVisitorAdapter<Object,Object> {
        private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();

        public List<IRFunCall> getFunCallList() {
            return funCallList;
        }

        @Override
        public Object visit(IRFunCall node, Object in) {
            if ( isCorrectLocationNode(node) && isCurrentNode(node)) {
                funCallList.add(node);
            }
            super.visit(node, in);
            return null;
        }
    }

    /**
     * Builds the node for one function definition: the root carries the declaration's location, or
     * -1 for all four positions when isCorrectLocationNode rejects it, and each call found in the
     * body becomes a child whose own child is the callee's definition node.
     */
    private CodeFragmentNode getRootCodeFragmentNode(FunMeta def) {
        IRFunDecl funDecl = def.getDecl();
        String funMetaName = getFunMetaName(def);
        SourceInfo sourceInfo = funDecl.getSourceInfo();
        FilePath funDeclFilePath = sourceInfo.getFile();
        CodeFragmentNode rootCodeFragmentNode=null;
        //定义函数信息
        if(isCorrectLocationNode(funDecl)) {
            rootCodeFragmentNode = new CodeFragmentNode(funDecl, def.getSimpleName() + "()", funMetaName, CallGraphRenderer.NodeType.METHOD, OccurrenceType.DEFINITION);
        } else {
            rootCodeFragmentNode = new CodeFragmentNode(-1,-1,-1,-1, def.getSimpleName() + "()", funMetaName, CallGraphRenderer.NodeType.METHOD, OccurrenceType.DEFINITION);
        }

        List<CodeFragmentNode> succs = rootCodeFragmentNode.getSuccs();

        rootCodeFragmentNode.setFilePath(funDeclFilePath);
        //被定义函数调用的函数
        IRFunCallFindVisitor funCallFindVisitor = new IRFunCallFindVisitor();
        funDecl.accept(funCallFindVisitor, null);
        List<IRFunCall> funCallList = funCallFindVisitor.getFunCallList();

        for (IRFunCall funCall : funCallList) {
            @Nullable FunMeta primaryFunResolution = funCall.getPrimaryFunResolution();
            // A call is skipped when it is unresolved or has no available definition, and also
            // when its target is a constructor or "innerinit^" function of a lambda or anonymous
            // class.
            if (primaryFunResolution == null || !primaryFunResolution.definitionAvailable() ||
                    (primaryFunResolution.isConstructor() || "innerinit^".equals(primaryFunResolution.getSimpleName()))
                            && primaryFunResolution.getEnclosingType() != null
                            && (primaryFunResolution.getEnclosingType().isLambdaClass() || primaryFunResolution.getEnclosingType().isAnonymousClass())) {
                continue;
            }

            @Nullable IRFunDecl decl = primaryFunResolution.getDecl();
            if (decl == null) {
                continue;
            }
            CodeFragmentNode codeFragmentNode = new CodeFragmentNode(funCall
                    , getFunMetaName(primaryFunResolution)
                    , NodeType.METHOD);
            succs.add(codeFragmentNode);
            // A call node sits in the caller's file, so it takes funDeclFilePath; the definition
            // node below it uses the callee's own file.
            codeFragmentNode.setFilePath(funDeclFilePath);

            List<CodeFragmentNode> callSuccs = codeFragmentNode.getSuccs();
            CodeFragmentNode declCodeFragmentNode = new CodeFragmentNode(decl
                    , primaryFunResolution.getSimpleName() + "()"
                    , getFunMetaName(primaryFunResolution)
                    , NodeType.METHOD
                    , OccurrenceType.DEFINITION);
            declCodeFragmentNode.setFilePath(decl.getSourceInfo().getFile());
            callSuccs.add(declCodeFragmentNode);
        }
        return rootCodeFragmentNode;
    }

    public void render(FLinkedHashSet<FunMeta> allDef) {
        for (FunMeta def : allDef) {
            // Only user-defined functions are drawn, and "innerinit^" functions are left out.
            if (!def.userDefined() || "innerinit^".equals(def.getSimpleName())) {
                continue;
            }

            IRFunDecl funDecl = def.getDecl();
            if (funDecl == null) {
                continue;
            }

            SourceInfo sourceInfo = funDecl.getSourceInfo();

            @Nullable
            FilePath filePath = sourceInfo.getFile();
            // Functions in JSP files are kept only if isCurrentNode accepts both the function and
            // its enclosing type; other files skip those two checks.
            boolean isJsp = jspFilePaths.contains(filePath);
            if (filePath == null || (isJsp && !isCurrentNode(def))) {
                continue;
            }
            TypeMeta enclosingType = def.getEnclosingType();
            if (enclosingType == null || (isJsp && !isCurrentNode(enclosingType))) {
                continue;
            }
            String uniqueName = enclosingType.getUniqueName();
            if (uniqueName == null) {
                continue;
            }
            try{
                FilePath rootFilePath = ProjectUtil.getProject().getSourceFilePath();
                String relativePath = rootFilePath.getRelativePath(filePath);
                String fileSimpleName = filePath.getLastComponent();

                CodeFragmentNode rootCodeFragmentNode = getRootCodeFragmentNode(def);
                // A function with no outgoing calls is dropped when it is a JSP function whose
                // declaration isCorrectLocationNode rejects, or when its node name is
                // "<static>()".
                if (rootCodeFragmentNode.getSuccs().isEmpty() &&
                        (isJsp && !isCorrectLocationNode(funDecl) || "<static>()".equals(rootCodeFragmentNode.getName()))) {
                    continue;
                }
                //文件下边的所有函数信息
                CodeFragmentNode fileCodeFragmentNode = fileAndCodeFragmentNode.get(filePath);
                if(fileCodeFragmentNode==null) {
                    fileCodeFragmentNode = new CodeFragmentNode(-1,-1,-1,-1,fileSimpleName, relativePath, CallGraphRenderer.NodeType.File,OccurrenceType.DEFINITION);
                    fileAndCodeFragmentNode.put(filePath,fileCodeFragmentNode);
                }
                List<CodeFragmentNode> succs = fileCodeFragmentNode.getSuccs();


                CodeFragmentNode typeCodeFragmentNode=null;
                // Type nodes are matched by their description, which holds the type's unique name,
                // so all functions of one type in a file share one node.
                for(CodeFragmentNode excessTypeCodeFragmentNode:succs){
                    if(uniqueName.equals(excessTypeCodeFragmentNode.getDescription())){
                        typeCodeFragmentNode=excessTypeCodeFragmentNode;
                        break;
                    }
                }
                if(typeCodeFragmentNode==null){
                    // 获取位置信息
                    SourceInfo sourceLocation = enclosingType.getSourceLocation();
                    int lineStart = sourceLocation.getLineStart();
                    int lineEnd = sourceLocation.getLineEnd();
                    int columnEnd = sourceLocation.getColumnEnd();
                    int columnStart = sourceLocation.getColumnStart();
                    // If any of the four positions is below 1 the type's location is treated as
                    // unknown and all four become -1, the same marker getRootCodeFragmentNode
                    // uses.
                    if (lineStart < 1 || lineEnd < 1 || columnEnd < 1 || columnStart < 1) {
                        lineStart = -1;
                        lineEnd = -1;
                        columnEnd = -1;
                        columnStart = -1;

                    }
                    typeCodeFragmentNode = new CodeFragmentNode(lineStart,
                            lineEnd,
                            columnStart,
                            columnEnd,
                            enclosingType.getSimpleName(),
                            uniqueName,
                            CallGraphRenderer.NodeType.TYPE,
                            OccurrenceType.DEFINITION);
                    if (enclosingType.isAnonymousClass() || enclosingType.isLambdaClass()) {
                        if (enclosingType.isAnonymousClass()) {
                            typeCodeFragmentNode.setAnonymousClass(true);
                        }
                        if (enclosingType.isLambdaClass()) {
                            typeCodeFragmentNode.setLambdaClass(true);
                        }

                    }
                    succs.add(typeCodeFragmentNode);
                }

                List<CodeFragmentNode> defTypeSuccs = typeCodeFragmentNode.getSuccs();
                defTypeSuccs.add(rootCodeFragmentNode);
            } catch (Exception ex) {
                LoggerUtil.getLogger().error("生成函数"+def.getCanonicalName()+"调用图失败",ex);
            }
        }	
        // Clearing after rendering keeps this call's nodes out of the next one, since the map is
        // static.
        renderXML(fileAndCodeFragmentNode);
        fileAndCodeFragmentNode.clear();
    }
}
