/*
 * Builds, for every user-defined field of the given types, a tree of code-fragment nodes: file
 * node, then type node, then the field's definition node and the nodes of methods that use it, and
 * under those the individual read and write sites. It then passes the tree to renderXML. The two
 * static maps share file nodes and method nodes across fields, so a method that touches several
 * fields gets one node collecting all of those accesses. JSP files get extra passes: definitions
 * from other files are merged in, then nodes from other files are pruned and empty entries
 * dropped. Both maps are cleared at the end of render.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.collections.GMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionVarReferRenderer extends Renderer {

	public FunctionVarReferRenderer(){
		super(SkyCSharpConfig.getFunctionAndVarReferDataPath(), "FunctionAndVarReferData");
	}
	/** 存放所有file的根节点 
	 * 每次render方法调用结束之后，必须清空!*/
	private static Map<FilePath, CodeFragmentNode> fileAndCodeFragmentNode = new HashMap<FilePath, CodeFragmentNode>();

	/**
	 * One method node per function declaration, reused across every field the method touches;
	 * static like the file map and cleared at the end of render.
	 */
	private static Map<IRFunDecl, CodeFragmentNode> funDeclAndCodeFragmentNode = new HashMap<IRFunDecl, CodeFragmentNode>();
	
	/**
	 * Walks one function's IR with the target FieldMeta passed as the visit data and collects the
	 * matching field accesses.
	 */
	private class VarReferFindVisitor extends IRVisitorAdapter<Object, Object>{
		private List<IRFieldAccess> fieldAccessList = new ArrayList<IRFieldAccess>();
		/**
		 * @return the fieldAccessList
		 */
		public List<IRFieldAccess> getFieldAccessList() {
			return fieldAccessList;
		}
		@Override
		public Object visit(IRFieldAccess fieldAccess, Object data) {
			@NotNull FieldMeta fieldResolution = fieldAccess.getFieldResolution();
			// The resolution is compared with == to the FieldMeta passed as data, so only accesses
			// resolved to that exact object match, and they must also pass both node checks.
			if(fieldResolution==data && isCurrentNode(fieldAccess) && isCorrectLocationNode(fieldAccess))
				fieldAccessList.add(fieldAccess);
			// Delegating to super keeps the walk going into the nodes nested under this access.
			super.visit(fieldAccess, data);
			return null;
		}
	}
	
	/**
	 * 根据一个字段构造根节点
	 * @param fieldMeta 字段
	 * @param typeCodeFragmentNode 根节点的父节点就是当前类的类名
	 * @param functions 哪些方法引用了当前字段
	 */
	private void getRootCodeFragmentNode(CodeFragmentNode typeCodeFragmentNode, FieldMeta fieldMeta, Set<FunMeta> functions) {
		SourceLocation sourceLocation = fieldMeta.getSourceLocation();
		String description = fieldMeta.getSimpleName();
		String type = "var decl";
		CodeFragmentNode rootCodeFragmentNode = new CodeFragmentNode(sourceLocation.getLineStart(),
				sourceLocation.getLineEnd(), sourceLocation.getColumnStart(), sourceLocation.getColumnEnd(), description,
				type, NodeType.VARIABLE, OccurrenceType.DEFINITION);
		rootCodeFragmentNode.setFilePath(sourceLocation.getFile());
		FunMeta funMeta = null;
		// Methods with no available definition, the innerinit^ function and methods with no
		// enclosing type add no references.
		Iterator<FunMeta> fmit = functions.iterator();
		while (fmit.hasNext()) {
			funMeta = fmit.next();
			if (!funMeta.definitionAvailable())
				continue;
			if ("innerinit^".equals(funMeta.getSimpleName()) ) {
				continue;
			}
			if(funMeta.getEnclosingType()==null){
				continue;
			}
			getFunMetaVarRefer(typeCodeFragmentNode, rootCodeFragmentNode, funMeta, fieldMeta);
		}
		// The field node is attached under the type node even when no method contributed
		// references, so each processed field keeps its definition entry; the contains check stops
		// it being added twice.
		List<CodeFragmentNode> succs = typeCodeFragmentNode.getSuccs();
		if (!succs.contains(rootCodeFragmentNode))
			succs.add(rootCodeFragmentNode);
	}

	/**
	 * 收集方法中对字段的引用和修改，挂到字段节点和方法节点下
	 */
	private void getFunMetaVarRefer(CodeFragmentNode typeCodeFragmentNode, CodeFragmentNode rootCodeFragmentNode,
			FunMeta funMeta, FieldMeta fieldMeta) {
		@Nullable IRFunDecl funDecl = funMeta.getDecl();
		// Functions without an IR declaration, and the clinit^ function, contribute nothing.
		if(funDecl==null)
			return;
		String name = funDecl.getName();
		if ("clinit^".equals(name)) {
			return;
		}
		SourceInfo sourceInfo = funDecl.getSourceInfo();
		FilePath funDeclFilePath = sourceInfo.getFile();
		CodeFragmentNode codeFragmentNode = funDeclAndCodeFragmentNode.get(funDecl);
		// The first time a declaration is seen it gets a node at its own position if
		// isCorrectLocationNode accepts it, otherwise a node with -1 coordinates typed "method
		// start"; later fields reuse that node.
		if(codeFragmentNode==null) {
			if(isCorrectLocationNode(funDecl)) {
				codeFragmentNode = new CodeFragmentNode(funDecl, funMeta.getSimpleName()+"()", "method decl",
						NodeType.METHOD, OccurrenceType.DEFINITION);
			}else {
				codeFragmentNode = new CodeFragmentNode(-1, -1, -1, -1, funDecl.getName()+"()", "method start",
						NodeType.METHOD, OccurrenceType.DEFINITION);
			}
			
			funDeclAndCodeFragmentNode.put(funDecl, codeFragmentNode);
		}
		codeFragmentNode.setFilePath(funDeclFilePath);
		List<CodeFragmentNode> succs = rootCodeFragmentNode.getSuccs();
		List<CodeFragmentNode> funDeclSuccs = codeFragmentNode.getSuccs();

		// The field is handed to the visitor as data, so only accesses to this field are collected
		// from this method.
		VarReferFindVisitor varDeclFindVisitor = new VarReferFindVisitor();
		funDecl.accept(varDeclFindVisitor, fieldMeta);
		List<IRFieldAccess> fieldAccessList = varDeclFindVisitor.getFieldAccessList();
		for(IRFieldAccess fieldAccess:fieldAccessList){
			CodeFragmentNode referCodeFragmentNode = null;
			// Write accesses become "var modify" nodes with MODIFICATION, every other access a
			// "var refer" node with REFERENCE.
			if(Tools.isWriteAccess(fieldAccess)){
				referCodeFragmentNode = new CodeFragmentNode(fieldAccess, fieldMeta.getCanonicalName(), "var modify", NodeType.VARIABLE, OccurrenceType.MODIFICATION);
			}else{
				referCodeFragmentNode = new CodeFragmentNode(fieldAccess, fieldMeta.getCanonicalName(), "var refer", NodeType.VARIABLE, OccurrenceType.REFERENCE);
			}
			referCodeFragmentNode.setFilePath(funDeclFilePath);
			// Each access node is linked under both the field node and the method node, so the
			// same site can be reached from either side.
			if(!succs.contains(referCodeFragmentNode))
				succs.add(referCodeFragmentNode);
			if(!funDeclSuccs.contains(referCodeFragmentNode))
				funDeclSuccs.add(referCodeFragmentNode);
		}
		
		// If the method lives in another file, or the given type node's description is not the
		// method's enclosing type unique name, the method is attached to its own type node
		// instead, found or created in its file's tree.
		if (!funDeclFilePath.equals(typeCodeFragmentNode.getFilePath()) || 
				!typeCodeFragmentNode.getDescription().equals(funMeta.getEnclosingType().getUniqueName())) {
			TypeMeta enclosingType = funMeta.getEnclosingType();
			typeCodeFragmentNode = getTypeCodeFragmentNodeByFilePathAndDescription(enclosingType);
		}
		// succs is the field node's whole successor list, not only this method's accesses, so once
		// any earlier method has added a reference, this method's node is attached too.
		if (!succs.isEmpty()) {
			List<CodeFragmentNode> typeSuccs = typeCodeFragmentNode.getSuccs();
			if (!typeSuccs.contains(codeFragmentNode))
				typeSuccs.add(codeFragmentNode);
		}
		
	}

	/**
	 * 根据TypeMeta构造节点，并且把它加到FilePath的树结构中
	 * @param enclosingType
	 * @return
	 */
	private CodeFragmentNode getTypeCodeFragmentNodeByFilePathAndDescription(TypeMeta enclosingType) {
		String description;
		String type;
		SourceInfo sourceLocation = enclosingType.getSourceLocation();
		FilePath filePath = sourceLocation.getFile();
		// The path relative to the project's source root becomes the file node's type string,
		// while the description is just the last path component.
		FilePath rootFilePath = ProjectUtil.getProject().getSourceFilePath();
		String relativePath = rootFilePath.getRelativePath(filePath);

		String fileSimpleName = filePath.getLastComponent();
		// File nodes are cached per FilePath, so every type in one file hangs under a single file
		// node.
		CodeFragmentNode fileCodeFragmentNode = fileAndCodeFragmentNode.get(filePath);
		if(fileCodeFragmentNode==null){
			fileCodeFragmentNode = new CodeFragmentNode(-1, -1, -1, -1, fileSimpleName, relativePath, NodeType.File, OccurrenceType.DEFINITION);
			fileCodeFragmentNode.setFilePath(filePath);
			fileAndCodeFragmentNode.put(filePath, fileCodeFragmentNode);
		}
		List<CodeFragmentNode> succs = fileCodeFragmentNode.getSuccs();
		CodeFragmentNode typeCodeFragmentNode = null;
		// Searches the file node's children for one whose description equals the type's unique
		// name; if none matches, a new type node is created and appended.
		for(CodeFragmentNode excessTypeCodeFragmentNode:succs){
			if(enclosingType.getUniqueName().equals(excessTypeCodeFragmentNode.getDescription())){
				typeCodeFragmentNode = excessTypeCodeFragmentNode;
				break;
			}
		}
		if (typeCodeFragmentNode == null) {
			int lineStart = sourceLocation.getLineStart();
			int lineEnd = sourceLocation.getLineEnd();
			int columnEnd = sourceLocation.getColumnEnd();
			int columnStart = sourceLocation.getColumnStart();
			if (lineStart < 1||lineEnd<1||columnEnd<1||columnStart<1){
				 lineStart = -1;
				 lineEnd = -1;
				 columnEnd = -1;
				 columnStart = -1;
			}
			description = enclosingType.getSimpleName();
			type = enclosingType.getUniqueName();
			typeCodeFragmentNode = new CodeFragmentNode(lineStart, lineEnd, columnStart, columnEnd, description, type, NodeType.TYPE, OccurrenceType.DEFINITION);
			typeCodeFragmentNode.setFilePath(filePath);
			if (enclosingType.isAnonymousClass())
				typeCodeFragmentNode.setAnonymousClass(true);
			if (enclosingType.isLambdaClass())
				typeCodeFragmentNode.setLambdaClass(true);
			succs.add(typeCodeFragmentNode);
		}
		return typeCodeFragmentNode;
	}

	public void render(final Collection<TypeMeta> types,
			final GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAccessors,
			final GMultiMap.Concurrent<FieldMeta, FunMeta> fieldAssigners) {
		Iterator<TypeMeta> tmi;
		TypeMeta typeMeta;
		Iterator<FieldMeta> fmi;
		FieldMeta fieldMeta;
		Set<FunMeta> referFunMetas;
		// Collecting into a HashSet removes duplicate FieldMeta objects before any node is built.
		Set<FieldMeta> keySet = new HashSet<FieldMeta>();
		tmi = types.iterator();
		List<FieldMeta> fieldMetaList = null;
		while (tmi.hasNext()) {
			typeMeta = tmi.next();
			fieldMetaList = getFieldMetaList(typeMeta);
				keySet.addAll(fieldMetaList);
		}

		fmi = keySet.iterator();
		while (fmi.hasNext()) {
			fieldMeta = fmi.next();
			/*(1)不能渲染buggy的字段，不能渲染host等helper类中的字段*/
			/*(2)不能处理lambda表达式捕获的外部字段*/
			String simpleName = fieldMeta.getSimpleName();
			if(simpleName==null||simpleName.endsWith("^~throws")||simpleName.startsWith("outer~"))
				continue;
			SourceInfo sourceInfo = fieldMeta.getSourceLocation();
			if(sourceInfo==null)
				continue;
			@Nullable FilePath filePath = sourceInfo.getFile();
			boolean isJsp = jspFilePaths.contains(filePath);
			// For a file listed in jspFilePaths, the field must also pass isCorrectLocationNode
			// and isCurrentNode.
			if (filePath==null||(isJsp && (!isCorrectLocationNode(fieldMeta) || !isCurrentNode(fieldMeta))))
				continue;
			TypeMeta enclosingType = fieldMeta.getEnclosingType();
			if(enclosingType==null)
				continue;
			SourceInfo sourceLocation = enclosingType.getSourceLocation();
			if(sourceLocation==null)
				continue;
			String uniqueName = enclosingType.getUniqueName();
			// Fields whose enclosing type has no unique name or is not user-defined are not
			// rendered.
			if (uniqueName == null|| !enclosingType.isUserDefined())
				continue;
			

			// Readers and writers are merged into one set, so a method that both reads and assigns
			// the field is visited once.
			referFunMetas = new HashSet<FunMeta>();
			Collection<FunMeta> accessorFunMetas = fieldAccessors.getCollection(fieldMeta);
			if (accessorFunMetas != null) {
				Iterator<FunMeta> accessorFunMetasIter = accessorFunMetas.iterator();
				while (accessorFunMetasIter.hasNext())
					referFunMetas.add(accessorFunMetasIter.next());
			}

			Collection<FunMeta> assignerFunMetas = fieldAssigners.getCollection(fieldMeta);


			if (assignerFunMetas != null) {
				Iterator<FunMeta> assignerFunMetasIter = assignerFunMetas.iterator();
				while (assignerFunMetasIter.hasNext())
					referFunMetas.add(assignerFunMetasIter.next());
			}

			// A failure for one field is logged with its canonical name and the loop moves on to
			// the next field.
			try {
				CodeFragmentNode typeCodeFragmentNode = null;
				typeCodeFragmentNode = getTypeCodeFragmentNodeByFilePathAndDescription(enclosingType);
				getRootCodeFragmentNode(typeCodeFragmentNode, fieldMeta, referFunMetas);
			} catch (Exception ex) {
				LoggerUtil.getLogger().error("生成变量" + fieldMeta.getCanonicalName() + "中引用失败", ex);
			}
		}
		Set<FilePath> deleteFilePaths = new HashSet<FilePath>();
		// For each JSP file tree, every method or variable definition node that belongs to another
		// file with its own tree is merged into that file: a type node already holding an equal
		// node gets the missing successors copied in, and any other type node of that file gets
		// the node appended.
		for(Map.Entry<FilePath, CodeFragmentNode> entry:fileAndCodeFragmentNode.entrySet()) {
			CodeFragmentNode value = entry.getValue();
			FilePath key = entry.getKey();
			if (!jspFilePaths.contains(key))
				continue;
			
			List<CodeFragmentNode> collectCodeFragmentNodes = collectCodeFragmentNodes(value);
			for(CodeFragmentNode collectCodeFragmentNode:collectCodeFragmentNodes) {
				FilePath filePath = collectCodeFragmentNode.getFilePath();
				if(filePath==null)
					continue;
				if(filePath.equals(key))
					continue;
				if(collectCodeFragmentNode.getOccurrenceType()!=OccurrenceType.DEFINITION)
					continue;
				if(!(collectCodeFragmentNode.getNodeType()==NodeType.METHOD||collectCodeFragmentNode.getNodeType()==NodeType.VARIABLE))
					continue;
				CodeFragmentNode codeFragmentNode = fileAndCodeFragmentNode.get(filePath);
				if(codeFragmentNode==null)
					continue;
				List<CodeFragmentNode> succs = codeFragmentNode.getSuccs();
				for(CodeFragmentNode typeCodeFragmentNode:succs) {
					List<CodeFragmentNode> fieldOrMethodSuccs = typeCodeFragmentNode.getSuccs();
					if(fieldOrMethodSuccs.contains(collectCodeFragmentNode)) {
						for(CodeFragmentNode fieldOrMethodSucc:fieldOrMethodSuccs) {
							if(fieldOrMethodSucc.equals(collectCodeFragmentNode)) {
								List<CodeFragmentNode> fieldSuccs = collectCodeFragmentNode.getSuccs();
								for(CodeFragmentNode existFieldSuccs:fieldSuccs) {
									if(!fieldOrMethodSucc.getSuccs().contains(existFieldSuccs))
										fieldOrMethodSucc.getSuccs().add(existFieldSuccs);
								}
								break;
							}
							
						}
						continue;
					}
					fieldOrMethodSuccs.add(collectCodeFragmentNode);
				}
			}
		}
		
		// For each JSP file, children of type nodes whose file differs from the JSP file are
		// removed, type nodes left empty are dropped, and a file left with no types is marked for
		// deletion.
		for(Map.Entry<FilePath, CodeFragmentNode> entry:fileAndCodeFragmentNode.entrySet()) {
			CodeFragmentNode value = entry.getValue();
			FilePath key = entry.getKey();
			if(jspFilePaths.contains(key)) {
				List<CodeFragmentNode> succs = value.getSuccs();
				if(succs.isEmpty()) {
					deleteFilePaths.add(key);
					continue;
				}
				Set<CodeFragmentNode> deleteCodeFragmentNodes = new HashSet<CodeFragmentNode>();
				for(CodeFragmentNode codeFragmentNode:succs) {
					Set<CodeFragmentNode> deleteInnerCodeFragmentNodes = new HashSet<CodeFragmentNode>();
					for(CodeFragmentNode fieldOrMethodSuccs:codeFragmentNode.getSuccs()) {
							if (!fieldOrMethodSuccs.getFilePath().equals(key)){
								deleteInnerCodeFragmentNodes.add(fieldOrMethodSuccs);
							}
					}
					codeFragmentNode.getSuccs().removeAll(deleteInnerCodeFragmentNodes);
					boolean empty = codeFragmentNode.getSuccs().isEmpty();
					if(empty) {
						deleteCodeFragmentNodes.add(codeFragmentNode);
					}
				}
				succs.removeAll(deleteCodeFragmentNodes);
				if(succs.isEmpty()) {
					deleteFilePaths.add(key);
				}
			}
		}
		// Deletions are applied after the loop because removing entries while iterating entrySet
		// would throw ConcurrentModificationException.
		for(FilePath deleteFilePath:deleteFilePaths) {
			fileAndCodeFragmentNode.remove(deleteFilePath);
		}
		
		renderXML(fileAndCodeFragmentNode);
		//clean memory
		fileAndCodeFragmentNode.clear();
		// Both maps are static, so without clearing, nodes from this run would show up in the next
		// render.
		funDeclAndCodeFragmentNode.clear();
	}
	
	private List<FieldMeta> getFieldMetaList(TypeMeta tm) {
		List<FieldMeta> fieldMetaList = new ArrayList<FieldMeta>();
		for (FieldMeta fm : tm.getFieldMap().values()) {
			if (!fm.isArtificialField())
				fieldMetaList.add(fm);
		}
		return fieldMetaList;
	}
}
