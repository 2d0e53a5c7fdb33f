/*
 * Builds, for each source file, a tree of code fragments (file node, then one node per enclosing
 * type, then method nodes whose children are the variables declared inside each method) from a set
 * of function metadata, and passes the whole map to renderXML. render filters each function and
 * builds its method node through getRootCodeFragmentNode, which runs VarDeclFindVisitor over the
 * function's IR to collect the variable declarations. The static map is shared by all instances
 * and is emptied after each render, so render calls must not overlap.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FLinkedHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FunctionVarDeclRenderer extends Renderer {


	public FunctionVarDeclRenderer() {
		super(SkyCSharpConfig.getFunctionAndVarDeclDataPath(),"FunctionAndVarDeclData");
	}
	
	/**
	 * Keyed by file path, so every function from the same file lands under one file node; entries
	 * live only for the span of a single render call.
	 */
	private static Map<FilePath,CodeFragmentNode> fileAndCodeFragmentNode = new HashMap<FilePath,CodeFragmentNode>();
	
	/**
	 * Collects, in visit order, the variable declarations of one function that should appear as
	 * child nodes of its method node.
	 */
	private class VarDeclFindVisitor extends IRVisitorAdapter<Object,Object> {
		private List<IRVarDecl> varDeclList = new ArrayList<IRVarDecl>();

		public List<IRVarDecl> getVarDeclList() {
			return varDeclList;
		}
		
		@Override
		public Object visit(IRBlock node, Object accu) {
			// Inline finally copies and tool-generated catch or finally blocks are skipped by
			// returning null without calling super, so nothing nested inside them is visited or
			// collected.
			if(node.isInlineFinallyBlock() || 
					((node.isCatchBlock() || node.isFinallyBlock()) && node.isToolGeneratedBlock())) {
				return null;
			}
			return super.visit(node, accu);
		}
		
		@Override
		public Object visit(IRVarDecl node, Object accu) {
			// Drops temporary names, names starting with "this", iterator variables, and
			// declarations whose location is inaccurate or that fail isCurrentNode; returning
			// early also skips the declaration's own children.
			if(Tools.isTempVarName(node.getName()) || 
					node.getName().startsWith("this") || 
					node.getName().contains("~iterator") || 
					!isCorrectLocationNode(node) || 
					!isCurrentNode(node)) {
				return null;
			}
			varDeclList.add(node);
			return super.visit(node, accu);
		}
	}

	/**
	 * @description 返回定义变量的类型名称
	 * @param varDecl
	 * @return
	 **/
	private String getIRVarDeclName(IRVarDecl varDecl) {
		Symbol metaData = varDecl.getMetaData();
		// Returns null as soon as any link of metadata, type or type meta is missing; the caller
		// then uses "var decl" as the description.
		if(metaData == null) {
			return null;
		}
		Type type = metaData.getType();
		if(type == null) {
			return null;
		}
		TypeMeta typeMeta = type.getTypeMeta();
		if(typeMeta == null) {
			return null;
		}
		return typeMeta.getUniqueName();
	}
	
	/**
	 * @description 获取函数代码片段的根节点，其后继为函数中定义的变量
	 * @param funDecl
	 * @return
	 **/
	private CodeFragmentNode getRootCodeFragmentNode(IRFunDecl funDecl) {
		FunMeta findFunMeta = funDecl.findFunMeta();
		String funDeclName = getFunMetaName(findFunMeta);
		CodeFragmentNode rootCodeFragmentNode = null;
		if(isCorrectLocationNode(funDecl)) { //准确获取到函数源码位置
			rootCodeFragmentNode = new CodeFragmentNode(
					funDecl,funDecl.getName()+"()",funDeclName,NodeType.METHOD);
		}else { // 无法准确获取到函数源码位置
			// The -1 coordinates mark an unknown source position, the same convention used for
			// file nodes and for type nodes with invalid positions.
			rootCodeFragmentNode = new CodeFragmentNode(
					-1,-1,-1,-1,funDecl.getName()+"()",funDeclName,NodeType.METHOD);
		}
		List<CodeFragmentNode> succs = rootCodeFragmentNode.getSuccs(); 
		//查找函数中所有定义的变量
		VarDeclFindVisitor varDeclFindVisitor = new VarDeclFindVisitor();
		funDecl.accept(varDeclFindVisitor, null);
		List<IRVarDecl> varDeclList = varDeclFindVisitor.getVarDeclList();
		for (IRVarDecl varDecl : varDeclList) {
			String declName = getIRVarDeclName(varDecl);
			CodeFragmentNode codeFragmentNode = new CodeFragmentNode(varDecl,
					varDecl.getName(),declName == null ? "var decl" : declName , NodeType.VARIABLE);
			succs.add(codeFragmentNode);
		}
		return rootCodeFragmentNode;
	}
	
	public void render(FLinkedHashSet<FunMeta> allDef) {
		for (FunMeta def : allDef) {
			//过滤掉内部的非用户手动定义的方法
			if(!def.userDefined() || "innerinit^".equals(def.getSimpleName())) {
				continue;
			}
			IRFunDecl funDecl = def.getDecl();
			if(funDecl == null) { //没有函数定义，说明只有声明，则直接跳过
				continue;
			}
			//解析方法所在的文件指针，若无法获取文件，则跳过
			SourceInfo sourceInfo = funDecl.getSourceInfo();
			@Nullable
			FilePath filePath = sourceInfo.getFile();
			//判断此文件是否是jsp文件，并且判断此文件是否应该被添加到xml文件中
			boolean isJsp = jspFilePaths.contains(filePath);
			// Functions in JSP files must also pass isCurrentNode; for other files, having a file
			// path is enough.
			if(filePath == null || (isJsp && !isCurrentNode(def))) {
				continue;
			}
			TypeMeta enclosingType = def.getEnclosingType();
			if(enclosingType == null || (isJsp && !isCurrentNode(enclosingType))  ) {
				continue;
			}
			String uniqueName = enclosingType.getUniqueName();
			if(uniqueName == null || def.isConstructor() || def.isInitializer()) {
				continue;
			}
			try {
				/*解析代码文件的基本信息*/
				FilePath rootFilePath = ProjectUtil.getProject().getSourceFilePath();
				String relativePath = rootFilePath.getRelativePath(filePath);
				String fileSimpleName = filePath.getLastComponent();
				CodeFragmentNode rootCodeFragmentNode = getRootCodeFragmentNode(funDecl);
				// 方法内部没有定义变量，并且此函数位于jsp代码文件中且位置不准确，或为clinit函数，则跳过
				if(rootCodeFragmentNode.getSuccs().isEmpty() &&
						((isJsp && !isCorrectLocationNode(funDecl)) ||
						"clinit^()".equals(rootCodeFragmentNode.getName()))) {
					continue;
				}
				/*生成文件的根节点*/
				CodeFragmentNode fileCodeFragmentNode = fileAndCodeFragmentNode.get(filePath);
				if(fileCodeFragmentNode == null) { //生成的文件代码片段不存在
					fileCodeFragmentNode = new CodeFragmentNode(-1,-1,-1,-1,
							fileSimpleName, relativePath,NodeType.File); //创建根节点
					fileAndCodeFragmentNode.put(filePath,fileCodeFragmentNode); 
				}
				/*生成文件代码片段下各个类相关的节点基本信息*/
				List<CodeFragmentNode> succs = fileCodeFragmentNode.getSuccs();
				CodeFragmentNode typeCodeFragmentNode = null;
				/*查找文件节点下是否已存在此类的节点*/
				for (CodeFragmentNode excessTypeCodeFragmentNode : succs) {
					if(uniqueName.equals(excessTypeCodeFragmentNode.getDescription())) {
						typeCodeFragmentNode = excessTypeCodeFragmentNode;
						break;
					}
				}
				if(typeCodeFragmentNode == null) { //若代码片段为空，则新建同时加入到fileCodeFragmentNode中
					SourceInfo sourceLocation = enclosingType.getSourceLocation();
					int lineStart = sourceLocation.getLineStart();
					int lineEnd = sourceLocation.getLineEnd();
					int columnEnd = sourceLocation.getColumnEnd();
					int columnStart = sourceLocation.getColumnStart();
					// If any one coordinate is below 1, all four are set to -1, so a partly valid
					// position is never written.
					if(lineStart < 1 || lineEnd < 1 || columnEnd < 1 ||
							columnStart < 1) {
						lineStart = -1;
						lineEnd = -1;
						columnEnd = -1;
						columnStart = -1;
					}
					typeCodeFragmentNode = new CodeFragmentNode(lineStart,lineEnd,
							columnStart,columnEnd,enclosingType.getSimpleName(),uniqueName,NodeType.TYPE);
					if(enclosingType.isAnonymousClass() ||
							enclosingType.isLambdaClass()) {
						if(enclosingType.isAnonymousClass()) {
							typeCodeFragmentNode.setAnonymousClass(true);
						}
						if(enclosingType.isLambdaClass()) {
							typeCodeFragmentNode.setLambdaClass(true);
						}
					}
					//将某个类添加到类代码片段中
					succs.add(typeCodeFragmentNode); 
				}
				//将函数代码片段添加到类节点的后继中
				typeCodeFragmentNode.getSuccs().add(rootCodeFragmentNode);
			}catch(Exception ex) {
				LoggerUtil.getLogger().error("生成函数"+def.getCanonicalName()+"中定义失败",ex);
			}
		}
		// The map is rendered once, after every function has been placed, so each file node
		// carries all of its types and methods.
		renderXML(fileAndCodeFragmentNode);
		// Clearing the map keeps nodes from this call out of the output of the next render.
		fileAndCodeFragmentNode.clear();
	}

}
