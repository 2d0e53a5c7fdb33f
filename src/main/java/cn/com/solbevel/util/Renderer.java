/*
 * Turns graphs of code fragments into one output file per source file: XML files through
 * renderXML, or Graphviz dot text through renderDot, each named by the file's integer id under the
 * directory given to the constructor. The constructor loads the shared file-to-id map from the
 * project on first use, and it records the project's JSP paths in a static set. renderXML makes
 * three passes. It walks each root's successors breadth-first and sorts the fragments into buckets
 * by the file they belong to. It then numbers each bucket after sorting it by start line. Last, it
 * writes the CodeFragments and Relationships sections, resolving edges that cross files through
 * the other file's numbering. Fragments without a name are labelled with text read back from the
 * source file, and the location and current-node checks give callers ways to filter symbols and IR
 * nodes.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Holds the output directory and the XML root element name; renderXML also uses that name to
 * decide which nodeType attribute to leave out.
 */
public abstract class Renderer {

	/**
	 * Static and shared by every instance: it gives each project file the integer used as its
	 * output file name and as the toFile value. It is fetched from the project only while it is
	 * still null, so later instances reuse the first map.
	 */
	public static Map<FilePath, Integer> filePathAndId;

	private String path;

	private String nodeName;

	/**
	 * Each constant carries the lowercase text written as the nodeType attribute; because enum
	 * constants are single shared objects, setName changes that text for every renderer.
	 */
	enum NodeType {

		VARIABLE("variable"),

		STATEMENT("statement"),

		METHOD("method"),

		TYPE("type"),

		File("file");

		private String name;

		private NodeType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Each constant carries the text written as the occurrenceType attribute; a null occurrence
	 * type means the attribute is left out.
	 */
	enum OccurrenceType {

		DEFINITION("definition"),

		REFERENCE("reference"),

		MODIFICATION("modification");

		private String name;

		private OccurrenceType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Only ever grows: every constructor call adds the project's JSP paths again, and being a set,
	 * repeats collapse into one entry.
	 */
	protected static Set<FilePath> jspFilePaths = new HashSet<>();

	public Renderer(String path, String nodeName) {
		this.path = path;
		this.nodeName = nodeName;

		if (filePathAndId == null) {
			filePathAndId = ProjectUtil.getProject().getFilePathAndIndex();
		}

		Set<SourceFile> jsps = ProjectUtil.getProject().getJsps();
		for (SourceFile sourceFile : jsps) {
			jspFilePaths.add(sourceFile.getFilePath());
		}
	}

	/**
	 * Puts the return type's base text and a space in front of the function's own string. A
	 * function with no return type, as a constructor may have, yields just funMeta.toString().
	 */
	protected String getFunMetaName(FunMeta funMeta) {
		Type returnType = funMeta.getReturnType();
		String returnName = null;
		if (returnType != null) {
			returnName = new StringBuilder(String.valueOf(returnType.toStringBase())).append(" ").toString();
		}
		return returnName == null ? funMeta.toString() : new StringBuilder(returnName).append(funMeta.toString()).toString();
	}

	/**
	 * Breadth-first walk over succs. The insertion-ordered visited set doubles as the result, so
	 * the list starts with root and holds each reachable fragment exactly once, even when the
	 * graph has cycles. Successors are enqueued from last to first, so a root with succs [A, B]
	 * returns [root, B, A].
	 */
	protected List<CodeFragmentNode> collectCodeFragmentNodes(CodeFragmentNode root) {
		LinkedList<CodeFragmentNode> queue = new LinkedList<>();
		queue.add(root);

		Set<CodeFragmentNode> visited = new LinkedHashSet<>();
		visited.add(root);

		while (!queue.isEmpty()) {
			CodeFragmentNode current = queue.removeFirst();

			List<CodeFragmentNode> succs = current.getSuccs();
			ListIterator<CodeFragmentNode> i = succs.listIterator(succs.size());
			while (i.hasPrevious()) {
				CodeFragmentNode succ = i.previous();
				if (!visited.contains(succ)) {
					queue.add(succ);
					visited.add(succ);
				}
			}
		}
		return new ArrayList<>(visited);
	}

	/**
	 * Puts a backslash before each of { } | \ " < > and space, so text inside a record-shape label
	 * cannot open or split fields; for example "a|b c" becomes "a\|b\ c".
	 */
	public static String dotEscape(String s) {
		return s.replaceAll("[{}|\\\\\\\"<> ]", "\\\\$0");
	}

	/**
	 * Only FunMeta, FieldMeta and TypeMeta carry a location here; any other symbol, or a missing
	 * location, counts as incorrect.
	 */
	protected boolean isCorrectLocationNode(Symbol symbol) {
		SourceInfo sourceInfo = null;

		if (symbol instanceof FunMeta) {
			FunMeta def = (FunMeta) symbol;
			sourceInfo = def.getSourceLocation();
		} else if (symbol instanceof FieldMeta) {
			FieldMeta def = (FieldMeta) symbol;
			sourceInfo = def.getSourceLocation();
		} else if (symbol instanceof TypeMeta) {
			TypeMeta def = (TypeMeta) symbol;
			sourceInfo = def.getSourceLocation();
		}

		if (sourceInfo == null) {
			return false;
		}

		return isCorrectLocationSourceInfo(sourceInfo);
	}

	private boolean isCorrectLocationSourceInfo(SourceInfo sourceInfo) {
		int lineStart = sourceInfo.getLineStart();
		int lineEnd = sourceInfo.getLineEnd();
		int columnStart = sourceInfo.getColumnStart();
		int columnEnd = sourceInfo.getColumnEnd();
		if (lineStart < 1 || lineEnd < 1 || columnStart < 1 || columnEnd < 1)
			return false;

		if (lineStart == lineEnd && columnStart > columnEnd)
			return false;
		return true;
	}

	/**
	 * Same coordinate test for an IR node; a node without source info fails.
	 */
	protected boolean isCorrectLocationNode(IRNode node) {
		SourceInfo sourceInfo = node.getSourceInfo();
		if (sourceInfo == null)
			return false;

		return isCorrectLocationSourceInfo(sourceInfo);
	}

	/**
	 * Accepts only nodes that lie in a JSP file. A node outside any function is rejected. Inside a
	 * function, the node is accepted when the function has no FunMeta, or when the outermost type
	 * around the function is declared in the same file as the node.
	 */
	protected boolean isCurrentNode(IRNode node) {

		@Nullable
		IRFunDecl enclosingFunDecl = node.getEnclosingFunDecl();
		if (enclosingFunDecl == null) {
			return false;
		}

		FunMeta findFunMeta = enclosingFunDecl.findFunMeta();
		SourceInfo sourceLocation = node.getSourceInfo();
		if (sourceLocation == null) {
			return false;
		}
		@Nullable
		FilePath file = sourceLocation.getFile();
		// Non-JSP files always fall through to false, and so does a node whose file is null.
		if (file != null && jspFilePaths.contains(file)) {
			if (findFunMeta != null) {
				TypeMeta typeMeta = findFunMeta.getEnclosingType();
				if (typeMeta == null) {
					return false;
				}

				// Climbs to the outermost enclosing type, because only the top-level type's
				// location names the file it is declared in.
				while (true) {
					TypeMeta enclosingType = typeMeta.getEnclosingType();
					if (enclosingType == null) {
						break;
					}
					typeMeta = enclosingType;
				}

				SourceInfo outerSourceLocation = typeMeta.getSourceLocation();
				@Nullable
				FilePath file2 = outerSourceLocation.getFile();
				if (!file.equals(file2)) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts a symbol when its outermost enclosing type is declared in the same file as the
	 * symbol. A symbol of some other kind, or one without a location, returns true here, which is
	 * the opposite of the default in isCorrectLocationNode.
	 */
	protected boolean isCurrentNode(Symbol symbol) {

		SourceInfo sourceLocation = null;

		if (symbol instanceof FunMeta) {
			FunMeta def = (FunMeta) symbol;
			sourceLocation = def.getSourceLocation();
		} else if (symbol instanceof FieldMeta) {
			FieldMeta def = (FieldMeta) symbol;
			sourceLocation = def.getSourceLocation();
		} else if (symbol instanceof TypeMeta) {
			TypeMeta def = (TypeMeta) symbol;
			sourceLocation = def.getSourceLocation();
		}

		if (sourceLocation != null) {
			TypeMeta typeMeta = symbol.getEnclosingType();
			// With no enclosing type, only a type itself, such as a top-level class, counts as
			// current.
			if (typeMeta == null) {
				if (symbol instanceof TypeMeta) {
					return true;
				}
				return false;
			}

			while (true) {
				TypeMeta enclosingType = typeMeta.getEnclosingType();
				if (enclosingType == null) {
					break;
				}
				typeMeta = enclosingType;
			}

			SourceInfo outerSourceLocation = typeMeta.getSourceLocation();
			if (outerSourceLocation == null) {
				return false;
			}

			if (!outerSourceLocation.getFile().equals(sourceLocation.getFile())) {
				return false;
			}

			return true;
		}

		return true;
	}

	/**
	 * Works in three passes. The first sorts fragments into per-file buckets, the second gives
	 * every bucketed fragment an id that is unique within its file, and the third writes one XML
	 * file per key. The id maps are keyed by CodeFragmentNode, whose hash uses its fields, so the
	 * fields must not change between the second pass and the lookups in the third.
	 */
	protected void renderXML(Map<FilePath, CodeFragmentNode> fileAndCodeFragmentNodes) {
		Set<FilePath> keys = fileAndCodeFragmentNodes.keySet();
		Map<Integer, List<CodeFragmentNode>> fileIdAndCodeFragmentNodeList = new HashMap<>();
		Map<Integer, Map<CodeFragmentNode, Integer>> fileIdAndCodeFragmentNodeAndCodeFragmentNodeId = new HashMap<>();
		for (FilePath filePath : keys) {
			boolean isJsp = jspFilePaths.contains(filePath);

			Integer integer = filePathAndId.get(filePath);
			List<CodeFragmentNode> list = fileIdAndCodeFragmentNodeList.get(integer);
			CodeFragmentNode rootCodeFragmentNode = fileAndCodeFragmentNodes.get(filePath);
			// Numbering is per bucket, not per root, so fragments that several roots share
			// collapse into one entry through the contains checks below.
			List<CodeFragmentNode> collectCodeFragmentNodes = collectCodeFragmentNodes(rootCodeFragmentNode);
			if (list == null) {
				list = new ArrayList<>();
				fileIdAndCodeFragmentNodeList.put(integer, list);
			}
			for (CodeFragmentNode codeFragmentNode : collectCodeFragmentNodes) {
				FilePath otherFilePath = codeFragmentNode.getFilePath();
				// A fragment that names a different file is bucketed under that file's id, so it
				// is numbered and written in that file's XML rather than in this one.
				if (otherFilePath != null && !otherFilePath.equals(filePath)) {
					Integer otherId = filePathAndId.get(otherFilePath);
					List<CodeFragmentNode> otherList = fileIdAndCodeFragmentNodeList.get(otherId);
					if (otherList == null) {
						otherList = new ArrayList<>();
						fileIdAndCodeFragmentNodeList.put(otherId, otherList);
					}

					// For a JSP root, fragments from other files are never added. If a jspEquals
					// match already sits in that bucket, its description and IR node are copied
					// onto this fragment, so edges pointing at it resolve to the existing id. A
					// match exists only when the other file's bucket was filled earlier in this
					// loop.
					if (isJsp) {
						for (CodeFragmentNode otherCodeFragmentNode : otherList) {
							if (otherCodeFragmentNode.jspEquals(codeFragmentNode)) {
								codeFragmentNode.setDescription(otherCodeFragmentNode.getDescription());
								codeFragmentNode.setIRNode(otherCodeFragmentNode.getIRNode());
								break;
							}
						}
						continue;
					}

					if (!otherList.contains(codeFragmentNode)) {
						otherList.add(codeFragmentNode);
					}
				} else {
					// Within a JSP file's own bucket, copying the description and IR node from a
					// jspEquals match makes this fragment equal to it, so the contains check below
					// then skips it instead of adding a duplicate.
					if (isJsp) {
						for (CodeFragmentNode currentCodeFragmentNode : list) {
							if (currentCodeFragmentNode.jspEquals(codeFragmentNode)) {
								codeFragmentNode.setDescription(currentCodeFragmentNode.getDescription());
								codeFragmentNode.setIRNode(currentCodeFragmentNode.getIRNode());
								break;
							}
						}
					}

					if (!list.contains(codeFragmentNode)) {
						list.add(codeFragmentNode);
					}
				}

			}
		}

		for (Integer fileId : fileIdAndCodeFragmentNodeList.keySet()) {
			List<CodeFragmentNode> arrayList = fileIdAndCodeFragmentNodeList.get(fileId);
			Map<CodeFragmentNode, Integer> map = fileIdAndCodeFragmentNodeAndCodeFragmentNodeId.get(fileId);
			if (map == null) {
				map = new HashMap<>();
				fileIdAndCodeFragmentNodeAndCodeFragmentNodeId.put(fileId, map);
			}
			sortList(arrayList);
			for (int j = 0; j < arrayList.size(); j++) {
				CodeFragmentNode codeFragmentNode = arrayList.get(j);
				int nodeId = j + 1;
				map.put(codeFragmentNode, nodeId);
			}
		}

		// Only files that are keys get an XML file. Fragments bucketed under another file's id
		// appear only if that file is also a key.
		for (FilePath filePath : keys) {

			Integer integer = filePathAndId.get(filePath);
			CodeFragmentNode rootCodeFragmentNode = fileAndCodeFragmentNodes.get(filePath);
			List<String> fileStrings = null;
			// Source lines are cached per file for this output file only, so each file is read at
			// most once while one XML is written.
			Map<FilePath, List<String>> filePathAndStrings = new HashMap<>();

			List<CodeFragmentNode> localCollectCodeFragmentNodes = fileIdAndCodeFragmentNodeList.get(integer);
			// Relationships come from this root's own traversal, while CodeFragment entries come
			// from the bucket, which also holds fragments sent here from other roots.
			List<CodeFragmentNode> collectCodeFragmentNodes = collectCodeFragmentNodes(rootCodeFragmentNode);
			Map<CodeFragmentNode, Integer> map = fileIdAndCodeFragmentNodeAndCodeFragmentNodeId.get(integer);

			// The target is <path>/<id>.xml. Files.createFile fails if the file already exists;
			// that exception is caught by the outer handler, so the file is logged and skipped.
			String jumpTable = new StringBuilder(String.valueOf(path)).append(File.separator).append(integer).append(".xml").toString();
			Path tempResultFile = Paths.get(jumpTable);
			boolean delete = false;
			try {

				Files.createDirectories(tempResultFile.getParent());
				Files.createFile(tempResultFile);
				try (FileOutputStream outputStream = new FileOutputStream(jumpTable)) {
					OutputFormat format = OutputFormat.createPrettyPrint();
					format.setEncoding("UTF-8");
					XMLWriter writer = null;
					try {
						writer = new XMLWriter(outputStream, format);
						writer.startDocument();

						AttributesImpl jumpTableAttributes = new AttributesImpl();
						jumpTableAttributes.addAttribute("", "version", "version", "", "0.1");
						// The root element is streamed by the writer, while the two dom4j sections
						// are built in memory and written inside it; endElement must follow both
						// sections.
						writer.startElement("", nodeName, nodeName, jumpTableAttributes);

						Element codeFragmentElements = DocumentHelper.createElement("CodeFragments");
						for (CodeFragmentNode codeFragmentNode : localCollectCodeFragmentNodes) {
							Element codeFragmentElement = codeFragmentElements.addElement("CodeFragment");

							codeFragmentElement.addAttribute("id", Long.toString(map.get(codeFragmentNode)));
							codeFragmentElement.addAttribute("lineStart", Integer.toString(codeFragmentNode.getLineStart()));
							codeFragmentElement.addAttribute("lineEnd", Integer.toString(codeFragmentNode.getLineEnd()));
							codeFragmentElement.addAttribute("columnStart", Integer.toString(codeFragmentNode.getColumnStart()));
							codeFragmentElement.addAttribute("columnEnd", Integer.toString(codeFragmentNode.getColumnEnd()));

							String name = codeFragmentNode.getName();
							// With no name, the label is the source text of the range taken from
							// the fragment's own file, or from the rendered file when the fragment
							// has no path, in single-line form.
							if (name == null) {
								// 未指定文件路径,代表当前文件
								FilePath nodeFilePath = codeFragmentNode.getFilePath();
								if (nodeFilePath != null) {
									fileStrings = filePathAndStrings.get(nodeFilePath);
									if (fileStrings == null) {
										fileStrings = getFileStrings(nodeFilePath);
										filePathAndStrings.put(nodeFilePath, fileStrings);
									}
								} else {
									fileStrings = filePathAndStrings.get(filePath);
									if (fileStrings == null) {
										fileStrings = getFileStrings(filePath);
										filePathAndStrings.put(filePath, fileStrings);
									}
								}
								name = getNodeStringByCodeFragmentNode(codeFragmentNode, fileStrings, false);
							}

							String description = codeFragmentNode.getDescription();
							// Anonymous and lambda fragments get a prefix on the name, and the
							// description gets "$" plus that name. Description "Outer" and name
							// "Runnable" become "AnonymousClass Runnable" and
							// "Outer$AnonymousClass Runnable"; a null description becomes
							// "null$..." through String.valueOf.
							if (codeFragmentNode.isAnonymousClass() || codeFragmentNode.isLambdaClass()) {
								if (codeFragmentNode.isAnonymousClass()) {
									name = new StringBuilder("AnonymousClass ").append(name).toString();
								} else if (codeFragmentNode.isLambdaClass()) {
									name = new StringBuilder("LambdaClass ").append(name).toString();
								}
								description = new StringBuilder(String.valueOf(description)).append("$").append(name).toString();
							}

							codeFragmentElement.addAttribute("name", name);

							// 决定nodeType输出方式

							NodeType nodeType = codeFragmentNode.getNodeType();
							// The node type must be set, since its name is read before the switch
							// below.
							String nodeTypeName = nodeType.getName();

							// The nodeType attribute is left out when it is the kind the data set
							// implies: methods in call graphs, variables in reference and
							// declaration data, statements in control flow graphs.
							switch (nodeName) {

							case "CallGraphData":
								if (nodeType == NodeType.METHOD) {
									nodeTypeName = null;
								}
								break;

							case "FunctionAndVarReferData":
								if (nodeType == NodeType.VARIABLE) {
									nodeTypeName = null;
								}
								break;

							case "FunctionAndVarDeclData":
								if (nodeType == NodeType.VARIABLE) {
									nodeTypeName = null;
								}
								break;

							case "ControlFlowGraphData":
								if (nodeType == NodeType.STATEMENT) {
									nodeTypeName = null;
								}
								break;

							default:
								break;

							}

							if (nodeTypeName != null) {
								codeFragmentElement.addAttribute("nodeType", nodeTypeName);
							}

							// occurrenceType 可能为空,跟nodeType同样的处理
							OccurrenceType occurrenceType = codeFragmentNode.getOccurrenceType();
							if (occurrenceType != null) {
								codeFragmentElement.addAttribute("occurrenceType", occurrenceType.getName());
							}

							codeFragmentElement.addAttribute("description", description);
						}

						writer.write(codeFragmentElements);

						Element relationshipElements = DocumentHelper.createElement("Relationships");
						for (CodeFragmentNode relationCodeFragmentNode : collectCodeFragmentNodes) {
							for (CodeFragmentNode succCodeFragmentNode : relationCodeFragmentNode.getSuccs()) {
								// A source fragment without an id in this file, such as one
								// bucketed under another file, produces no edge.
								Integer i = map.get(relationCodeFragmentNode);
								if (i == null) {
									continue;
								}
								Element relationshipElement = relationshipElements.addElement("Relationship");
								relationshipElement.addAttribute("fromId", Long.toString(i));
								// A target that names a file is looked up in that file's
								// numbering. If it has no id there, the element just added is
								// removed again. toFile is written only when the target's file
								// differs from this one.
								if (succCodeFragmentNode.getFilePath() != null) {
									Integer otherId = filePathAndId.get(succCodeFragmentNode.getFilePath());
									Map<CodeFragmentNode, Integer> otherMap = fileIdAndCodeFragmentNodeAndCodeFragmentNodeId.get(otherId);
									Integer toId = otherMap == null ? null : otherMap.get(succCodeFragmentNode);
									if (toId == null) {
										relationshipElements.remove(relationshipElement);
										continue;
									}
									if (!Objects.equals(otherId, integer)) {
										relationshipElement.addAttribute("toFile", Integer.toString(otherId));
									}
									relationshipElement.addAttribute("toId", Long.toString(toId));
								} else {
									// A target without a path is taken to be numbered in this
									// file's map.
									relationshipElement.addAttribute("toId", Long.toString(map.get(succCodeFragmentNode)));
								}
							}
						}

						writer.write(relationshipElements);

						writer.endElement("", nodeName, nodeName);
						writer.endDocument();
					} catch (Exception e) {
						LoggerUtil.getLogger().error(new StringBuilder("输出").append(jumpTable).append("异常").toString(), e);
						delete = true;
					} finally {
						if (writer != null) {
							try {
								writer.flush();
							} catch (IOException e) {
								LoggerUtil.getLogger().error(new StringBuilder("输出").append(jumpTable).append("异常").toString(), e);
							}
							try {
								writer.close();
							} catch (IOException e) {
								LoggerUtil.getLogger().error(new StringBuilder("输出").append(jumpTable).append("异常").toString(), e);
							}
						}
						if (delete) {
							Files.delete(tempResultFile);
						}
					}
				}
			} catch (Exception e) {
				LoggerUtil.getLogger().error(new StringBuilder("生成").append(filePath.getPlatformNeutralString()).append(nodeName).append("数据异常").toString(), e);
			}
		}
	}

	/**
	 * Orders a bucket by start line before numbering. List.sort is stable, so fragments with
	 * negative start lines, which compare equal, keep their bucket order at the front. The
	 * subtraction only runs on two non-negative values, so it cannot overflow.
	 */
	private void sortList(List<CodeFragmentNode> arrayList) {
		arrayList.sort(new Comparator<CodeFragmentNode>() {

			@Override
			public int compare(CodeFragmentNode o1, CodeFragmentNode o2) {
				// A fragment with a negative lineStart ranks before any non-negative one.
				// Negative fragments compare equal among themselves.
				if (o1.getLineStart() < 0 && o2.getLineStart() < 0) {
					return 0;
				} else if (o1.getLineStart() < 0) {
					return -1;
				} else if (o2.getLineStart() < 0) {
					return 1;
				}

				return o1.getLineStart() - o2.getLineStart();
			}
		});
	}

	/**
	 * Writes <path>/<id>.dot per key. Ids start at 0 in breadth-first order over this root only,
	 * with no file buckets or cross-file lookup, so every edge target reachable from the root has
	 * an id.
	 */
	protected void renderDot(Map<FilePath, CodeFragmentNode> fileAndCodeFragmentNodes) {
		Set<FilePath> keys = fileAndCodeFragmentNodes.keySet();
		for (FilePath filePath : keys) {

			try {
				StringJoiner stringJoiner = new StringJoiner(System.getProperty("line.separator"));
				stringJoiner.add("digraph main {");
				stringJoiner.add("node [ shape=record ]");

				Integer integer = filePathAndId.get(filePath);
				CodeFragmentNode rootCodeFragmentNode = fileAndCodeFragmentNodes.get(filePath);
				List<String> fileStrings = getFileStrings(filePath);

				List<CodeFragmentNode> collectCodeFragmentNodes = collectCodeFragmentNodes(rootCodeFragmentNode);
				Map<CodeFragmentNode, Integer> map = new HashMap<>();
				int id = 0;
				for (CodeFragmentNode codeFragmentNode : collectCodeFragmentNodes) {
					map.put(codeFragmentNode, id);
					id++;
				}

				for (CodeFragmentNode codeFragmentNode : collectCodeFragmentNodes) {

					String name = codeFragmentNode.getName();
					String description = codeFragmentNode.getDescription();
					// Unlike the XML output, the anonymous and lambda prefix is added only to an
					// explicit name. A derived name is the multi-line source text instead.
					if (name != null && (codeFragmentNode.isAnonymousClass() || codeFragmentNode.isLambdaClass())) {
						if (codeFragmentNode.isAnonymousClass()) {
							name = new StringBuilder("AnonymousClass ").append(name).toString();
						} else if (codeFragmentNode.isLambdaClass()) {
							name = new StringBuilder("LambdaClass ").append(name).toString();
						}
						description = new StringBuilder(String.valueOf(description)).append("$").append(name).toString();
					}
					if (name == null) {
						name = dotEscape(getNodeStringByCodeFragmentNode(codeFragmentNode, fileStrings, true));
					} else {
						name = dotEscape(name);
					}
					// Record label layout: {id|Line start|Line end|Column start|Column
					// end|Description d}|name. The braces keep the first six fields together as
					// one group beside the name field.
					stringJoiner.add(map.get(codeFragmentNode) + " [ label=" + "\"" + "{" + map.get(codeFragmentNode) + "|" + "Line " + codeFragmentNode.getLineStart() + "|" + "Line "
							+ codeFragmentNode.getLineEnd() + "|" + "Column " + codeFragmentNode.getColumnStart() + "|" + "Column " + codeFragmentNode.getColumnEnd() + "|"
							+ "Description " + dotEscape(description) + "}" + "|" + name + " \"" + "]");
				}

				for (CodeFragmentNode relationCodeFragmentNode : collectCodeFragmentNodes) {
					for (CodeFragmentNode succCodeFragmentNode : relationCodeFragmentNode.getSuccs()) {
						stringJoiner.add(map.get(relationCodeFragmentNode) + " -> " + map.get(succCodeFragmentNode));
					}
				}

				stringJoiner.add("}");

				String jumpTable = new StringBuilder(String.valueOf(path)).append(File.separator).append(integer).append(".dot").toString();

				Path tempResultFile = Paths.get(jumpTable);
				Files.createDirectories(tempResultFile.getParent());
				Files.createFile(tempResultFile);

				try (FileOutputStream outputStream = new FileOutputStream(jumpTable)) {
					// getBytes uses the platform default charset, unlike the UTF-8 XML output.
					outputStream.write(stringJoiner.toString().getBytes());
				}
			} catch (Exception e) {
				LoggerUtil.getLogger().error(new StringBuilder("生成").append(filePath.getPlatformNeutralString()).append("控制流图数据异常").toString(), e);
			}
		}
	}

	/**
	 * Cuts a fragment's text out of the file's lines, using 1-based columns with columnEnd
	 * inclusive. In multi-line mode, lines are joined with "\l", dot's left-justified line break.
	 * The first line is cut from columnStart, the last line is cut at columnEnd, lines in between
	 * stay whole, and a columnStart below 1 keeps every line whole. For "int x = 5;" with columns
	 * 5 to 5, the result is "x".
	 */
	private String getNodeStringByCodeFragmentNode(CodeFragmentNode codeFragmentNode, List<String> fileStrings, boolean multiLine) {
		StringJoiner stringJoiner = null;

		String string = null;
		int columnStart = codeFragmentNode.getColumnStart();

		if (multiLine) {
			stringJoiner = new StringJoiner("\\l");
			for (int i = codeFragmentNode.getLineStart() - 1; i < codeFragmentNode.getLineEnd(); i++) {
				string = fileStrings.get(i);
				if (columnStart - 1 < 0) {
					string = string.substring(0);
				} else {
					if (i != codeFragmentNode.getLineEnd() - 1 && i == codeFragmentNode.getLineStart() - 1) {
						string = string.substring(columnStart - 1);
					}
					if (i == codeFragmentNode.getLineEnd() - 1 && i != codeFragmentNode.getLineStart() - 1) {
						string = string.substring(0, codeFragmentNode.getColumnEnd());
					} else if (i == codeFragmentNode.getLineEnd() - 1 && i == codeFragmentNode.getLineStart() - 1) {
						string = string.substring(columnStart - 1, codeFragmentNode.getColumnEnd());
					}
				}
				stringJoiner.add(string);
			}

			return stringJoiner.toString();
		} else {
			string = null;
			// Single-line mode shows only the first line plus " ..." for a multi-line fragment, so
			// the XML name stays on one line.
			if (codeFragmentNode.getLineStart() != codeFragmentNode.getLineEnd()) {
				string = new StringBuilder(String.valueOf(fileStrings.get(codeFragmentNode.getLineStart() - 1))).append(" ...").toString();
			} else {
				string = fileStrings.get(codeFragmentNode.getLineStart() - 1);
				if (columnStart - 1 < 0) {
					string = string.substring(0);
				} else {
					string = string.substring(columnStart - 1, codeFragmentNode.getColumnEnd());
				}
			}

			return string;
		}
	}

	/**
	 * Reads the file line by line in the platform default charset. On failure it logs the error
	 * and returns whatever was read so far, which may be an empty list.
	 */
	private List<String> getFileStrings(FilePath filePath) {
		String platformNeutralString = filePath.getPlatformNeutralString();
		File file = new File(platformNeutralString);
		List<String> list = new ArrayList<>();
		try (InputStreamReader inputStream = new InputStreamReader(new FileInputStream(file)); BufferedReader br = new BufferedReader(inputStream);) {
			String line = "";
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (Exception e) {
			LoggerUtil.getLogger().error(new StringBuilder("获取").append(platformNeutralString).append("字符串失败").toString(), e);
		}
		return list;
	}

	/**
	 * A graph vertex: a source range, a label, kinds and successor links. A null filePath means
	 * the fragment belongs to the file being rendered.
	 */
	static class CodeFragmentNode {

		private IRNode node;

		private int lineStart;

		private int lineEnd;

		private int columnStart;

		private int columnEnd;

		private String name;

		private String description;

		private NodeType nodeType;

		private OccurrenceType occurrenceType;

		private List<CodeFragmentNode> preds;

		/**
		 * Only succs drive traversal and edge output in this class.
		 */
		private List<CodeFragmentNode> succs;

		private FilePath filePath;

		private boolean isLambdaClass;

		private boolean isAnonymousClass;

		public CodeFragmentNode(int lineStart, int lineEnd, int columnStart, int columnEnd, String name, String description, NodeType nodeType, OccurrenceType occurrenceType) {
			super();
			this.lineStart = lineStart;
			this.lineEnd = lineEnd;
			this.columnStart = columnStart;
			this.columnEnd = columnEnd;
			this.name = name;

			this.description = description;

			this.nodeType = nodeType;

			this.occurrenceType = occurrenceType;

			preds = new ArrayList<>();

			succs = new ArrayList<>();

			isLambdaClass = false;
			isAnonymousClass = false;
		}

		public CodeFragmentNode(int lineStart, int lineEnd, int columnStart, int columnEnd, String name, String description, NodeType nodeType) {
			this(lineStart, lineEnd, columnStart, columnEnd, name, description, nodeType, null);
		}

		/**
		 * Copies the range from the node's source info, so the node must have source info.
		 */
		public CodeFragmentNode(IRNode node, String name, String description, NodeType nodeType, OccurrenceType occurrenceType) {
			this(node.getSourceInfo().getLineStart(), node.getSourceInfo().getLineEnd(), node.getSourceInfo().getColumnStart(), node.getSourceInfo().getColumnEnd(), name, description,
					nodeType, occurrenceType);
			this.node = node;
		}

		public CodeFragmentNode(IRNode node, String name, String description, NodeType nodeType) {
			this(node, name, description, nodeType, null);
		}

		/**
		 * With a null name, the renderer derives the label from source text when writing.
		 */
		public CodeFragmentNode(IRNode node, String description, NodeType nodeType) {
			this(node, null, description, nodeType);
		}

		public IRNode getNode() {
			return node;
		}

		public void setNode(IRNode node) {
			this.node = node;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public FilePath getFilePath() {
			return filePath;
		}

		public void setFilePath(FilePath filePath) {
			this.filePath = filePath;
		}

		public List<CodeFragmentNode> getPreds() {
			return preds;
		}

		public void setPreds(List<CodeFragmentNode> preds) {
			this.preds = preds;
		}

		public List<CodeFragmentNode> getSuccs() {
			return succs;
		}

		public void setSuccs(List<CodeFragmentNode> succs) {
			this.succs = succs;
		}

		public IRNode getIRNode() {
			return node;
		}

		public void setIRNode(IRNode node) {
			this.node = node;
		}

		public String getDescription() {
			return description;
		}

		public boolean isLambdaClass() {
			return isLambdaClass;
		}

		public void setLambdaClass(boolean isLambdaClass) {
			this.isLambdaClass = isLambdaClass;
		}

		public boolean isAnonymousClass() {
			return isAnonymousClass;
		}

		public void setAnonymousClass(boolean isAnonymousClass) {
			this.isAnonymousClass = isAnonymousClass;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public NodeType getNodeType() {
			return nodeType;
		}

		public void setNodeType(NodeType nodeType) {
			this.nodeType = nodeType;
		}

		public OccurrenceType getOccurrenceType() {
			return occurrenceType;
		}

		public void setOccurrenceType(OccurrenceType occurrenceType) {
			this.occurrenceType = occurrenceType;
		}

		public int getLineStart() {
			return lineStart;
		}

		public void setLineStart(int lineStart) {
			this.lineStart = lineStart;
		}

		public int getLineEnd() {
			return lineEnd;
		}

		public void setLineEnd(int lineEnd) {
			this.lineEnd = lineEnd;
		}

		public int getColumnStart() {
			return columnStart;
		}

		public void setColumnStart(int columnStart) {
			this.columnStart = columnStart;
		}

		public int getColumnEnd() {
			return columnEnd;
		}

		public void setColumnEnd(int columnEnd) {
			this.columnEnd = columnEnd;
		}

		@Override
		public String toString() {
			return "CodeFragmentNode [lineStart=" + lineStart + ", lineEnd=" + lineEnd + ", columnStart=" + columnStart + ", columnEnd=" + columnEnd + ", name=" + name
					+ ", description=" + description + ", nodeType=" + nodeType + ", occurrenceType=" + occurrenceType + "]";
		}

		/**
		 * Hashes the same fields that equals compares. The link lists and the lambda and anonymous
		 * flags are left out, so hashing never walks the graph.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + columnEnd;
			result = prime * result + columnStart;
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			result = prime * result + ((filePath == null) ? 0 : filePath.hashCode());
			result = prime * result + lineEnd;
			result = prime * result + lineStart;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((node == null) ? 0 : node.hashCode());
			result = prime * result + ((nodeType == null) ? 0 : nodeType.hashCode());
			result = prime * result + ((occurrenceType == null) ? 0 : occurrenceType.hashCode());
			return result;
		}

		/**
		 * Two fragments with the same range, file, texts, IR node and kinds are the same key in
		 * the id maps and in the contains checks, even if they are different objects.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CodeFragmentNode other = (CodeFragmentNode) obj;
			if (columnEnd != other.columnEnd)
				return false;
			if (columnStart != other.columnStart)
				return false;
			if (description == null) {
				if (other.description != null)
					return false;
			} else if (!description.equals(other.description))
				return false;
			if (filePath == null) {
				if (other.filePath != null)
					return false;
			} else if (!filePath.equals(other.filePath))
				return false;
			if (lineEnd != other.lineEnd)
				return false;
			if (lineStart != other.lineStart)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (node == null) {
				if (other.node != null)
					return false;
			} else if (!node.equals(other.node))
				return false;
			if (nodeType != other.nodeType)
				return false;
			if (occurrenceType != other.occurrenceType)
				return false;
			return true;
		}

		/**
		 * Compares only position, file and kinds; name, description and IR node are ignored.
		 */
		public boolean locationEquals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CodeFragmentNode other = (CodeFragmentNode) obj;
			if (columnEnd != other.columnEnd)
				return false;
			if (columnStart != other.columnStart)
				return false;
			if (filePath == null) {
				if (other.filePath != null)
					return false;
			} else if (!filePath.equals(other.filePath))
				return false;
			if (lineEnd != other.lineEnd)
				return false;
			if (lineStart != other.lineStart)
				return false;
			if (nodeType != other.nodeType)
				return false;
			if (occurrenceType != other.occurrenceType)
				return false;
			return true;
		}

		/**
		 * Like locationEquals, but also compares the name. Description and IR node, which
		 * renderXML copies between jspEquals matches, are ignored.
		 */
		public boolean jspEquals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CodeFragmentNode other = (CodeFragmentNode) obj;
			if (columnEnd != other.columnEnd)
				return false;
			if (columnStart != other.columnStart)
				return false;
			if (filePath == null) {
				if (other.filePath != null)
					return false;
			} else if (!filePath.equals(other.filePath))
				return false;
			if (lineEnd != other.lineEnd)
				return false;
			if (lineStart != other.lineStart)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (nodeType != other.nodeType)
				return false;
			if (occurrenceType != other.occurrenceType)
				return false;
			return true;
		}
	}

}
