/*
 * Builds a simplified control-flow graph of CodeFragmentNode objects for each user-defined method
 * and hands the collected graphs to renderXML. render filters the methods, and
 * getRootCodeFragmentNode turns one method's basic-block graph into nodes. It visits blocks
 * breadth-first and turns each block's statements into a linear chain of described nodes through
 * collectStatementsByBasicBlock and getDescriptionByStatement. It then links each chain's tail to
 * the heads of the successor blocks and repeatedly bypasses nodes that have no description. Method
 * graphs hang under per-type nodes, which hang under per-file nodes kept in the static
 * fileAndCodeFragmentNode map; nothing here clears that map.
 */
package cn.com.solbevel.util;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.java.util.ProjectUtil;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FLinkedHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class CfgRenderer extends Renderer {


	private static final boolean SHOW_TEMPNODE=false;

	public CfgRenderer() {
		super(SkyCSharpConfig.getControlFlowGraphDataPath(), "ControlFlowGraphData");
	}

	/**
	 * Statement annotation read with a default of false; a statement where it reads true keeps its
	 * node but loses its description.
	 */
	private static final AnnotationKey.PersistentAnnotationKey<Boolean> CALLS_GENERATE_RULES_FIRED = new AnnotationKey.PersistentAnnotationKey<>(AnnotationKey.Identifier.CALLS_GENERATE_RULES_FIRED, false);

	/**
	 * Static, so file nodes are shared by every instance and every render call, and each renderXML
	 * call receives all files gathered so far.
	 */
	private static Map<FilePath, CodeFragmentNode> fileAndCodeFragmentNode = new HashMap<>();
	
	/**
	 * Builds the METHOD node for the function and wires it to the first statement node of the root
	 * block. Returns that METHOD node after pruning has run, so every reachable node is either
	 * described or kept on purpose.
	 */
	private CodeFragmentNode getRootCodeFragmentNode(BasicBlockGraph cfg) {
		IRFunDecl funDecl = cfg.getFunDecl();
		CodeFragmentNode rootCodeFragmentNode=null;
		if(isCorrectLocationNode(funDecl)) {
			// A function without a usable location still gets a METHOD node, with all four
			// coordinates set to -1.
			rootCodeFragmentNode=new CodeFragmentNode(funDecl, funDecl.getName()+"()", "method start", NodeType.METHOD);
		}else {
			rootCodeFragmentNode=new CodeFragmentNode(-1, -1, -1, -1, funDecl.getName()+"()", "method start", NodeType.METHOD);
		}
		
		BasicBlock rootBlock = cfg.getRootBlock();
		List<BasicBlock> blocks = collectBlocks(rootBlock);				//basicBlock cfg
		// 先合并basicBlock里面的stmt，形成codeFragmentNode节点
		Map<BasicBlock, CodeFragmentNode> basicBlockAndRootCodeFragmentNodes = collectStatements(blocks);
		Map<BasicBlock, CodeFragmentNode> basicBlockAndFinalCodeFragmentNodes = new HashMap<>();

		for (BasicBlock basicBlock : blocks) {
			CodeFragmentNode blockFragmentNode = basicBlockAndRootCodeFragmentNodes.get(basicBlock);
			// Chains are linear at this point, so this yields the last node of the block's chain.
			// It is null only when the block is empty.
			CodeFragmentNode finalCodeFragmentNode = getFinalCodeFragmentNode(blockFragmentNode);
			basicBlockAndFinalCodeFragmentNodes.put(basicBlock, finalCodeFragmentNode);
		}
		
		// 前驱和后继关系
		for (BasicBlock basicBlock : blocks) {
			CodeFragmentNode finalCodeFragmentNode = basicBlockAndFinalCodeFragmentNodes.get(basicBlock);
			
			// An empty root block borrows the METHOD node as its tail, so the successors of that
			// block still hang off the method.
			if(basicBlock==rootBlock && finalCodeFragmentNode==null) {
				finalCodeFragmentNode=rootCodeFragmentNode;
			}
			
			// 在合并Statement中可能会有分支， 使得final节点可能为空
			if (finalCodeFragmentNode == null) {
				continue;
			}

			setCodeFragmentNodePredAndSuccs(basicBlock, basicBlockAndRootCodeFragmentNodes, finalCodeFragmentNode);
		}
		
		CodeFragmentNode firstCodeFragmentNode = basicBlockAndRootCodeFragmentNodes.get(rootBlock);
		if (firstCodeFragmentNode != null) {
			rootCodeFragmentNode.getSuccs().add(firstCodeFragmentNode);
			firstCodeFragmentNode.getPreds().add(rootCodeFragmentNode);
		}
		
		// Pruning runs only after all block edges exist, because bypassing a node needs that
		// node's final predecessor and successor lists.
		setCodeFragmentNodePredAndSuccs(rootCodeFragmentNode);
		
		return rootCodeFragmentNode;
	}
	
	/**
	 * 对无效节点  或者  多个连线但没有具体描述的节点删除，将其前驱后继关系重新建立
	 * @param rootCodeFragmentNode
	 */
	private void setCodeFragmentNodePredAndSuccs(CodeFragmentNode rootCodeFragmentNode) {

		List<CodeFragmentNode> collectCodeFragmentNodes = collectCodeFragmentNodes(rootCodeFragmentNode);
		
		boolean repeat=false;
		for (CodeFragmentNode codeFragmentNode : collectCodeFragmentNodes) {
			
			List<CodeFragmentNode> preds = codeFragmentNode.getPreds();
			List<CodeFragmentNode> succs = codeFragmentNode.getSuccs();
			String description = codeFragmentNode.getDescription();

			// 无效节点或者原来存在多个连线但没有具体描述的节点，删除之
			if (description == null) {
				// A junction node is relabelled "Empty Node" only when more than one of its
				// predecessors and more than one of its successors carry a description. Junctions
				// that fail this test keep a null description and stay in the graph unchanged.
				if (preds.size()>1 && succs.size()>1) {
					// 多个前驱且多个后继的节点保留；若有描述的前驱、后继都多于一个，则标记为空节点
					int preCount=0;
					int succCount=0;
					for (CodeFragmentNode predCodeFragmentNode : preds) {
						if(predCodeFragmentNode.getDescription()!=null) {
							preCount++;
						}
					}
					for (CodeFragmentNode succCodeFragmentNode : succs) {
						if(succCodeFragmentNode.getDescription()!=null) {
							succCount++;
						}
					}
					if(preCount>1 && succCount>1) {
						codeFragmentNode.setLineStart(-1);
						codeFragmentNode.setLineEnd(-1);
						codeFragmentNode.setColumnStart(-1);
						codeFragmentNode.setColumnEnd(-1);
						codeFragmentNode.setName("Empty Node");
						codeFragmentNode.setDescription("Empty Node");
					}
					continue;
				}else {
					// Example: an undescribed node X with predecessor A and successors B and C. A
					// loses X and gains B and C as successors, and B and C each replace X with A
					// among their predecessors. X becomes unreachable on the next pass.
					repeat=true;
				}

				for (CodeFragmentNode predCodeFragmentNode : preds) {
					List<CodeFragmentNode> preSuccs = predCodeFragmentNode.getSuccs();
					preSuccs.remove(codeFragmentNode);

					for (CodeFragmentNode succ : succs) {
						// A self-loop on the bypassed node becomes a self-loop on each
						// predecessor, except on the METHOD node.
						if (succ.equals(codeFragmentNode)) {
							if (!preSuccs.contains(predCodeFragmentNode)&& predCodeFragmentNode.getNodeType() != NodeType.METHOD) {
								preSuccs.add(predCodeFragmentNode);
								List<CodeFragmentNode> succPres = succ.getPreds();
								succPres.remove(codeFragmentNode);
								if (!succPres.contains(predCodeFragmentNode)) {
									succPres.add(predCodeFragmentNode);
								}
							}
							continue;
						}

						// The contains checks keep the edge lists free of duplicates when a
						// predecessor already reached this successor by another path.
						if (!preSuccs.contains(succ)) {
							preSuccs.add(succ);
						}
	
						List<CodeFragmentNode> succPres = succ.getPreds();
						succPres.remove(codeFragmentNode);
						if (!succPres.contains(predCodeFragmentNode)) {
							succPres.add(predCodeFragmentNode);
						}
					}
				}
				
			} else if (description.startsWith("function call may throw ")) {
				
				for (CodeFragmentNode predCodeFragmentNode : preds) {					//设为null则前端不显示  
					if("call".equals(predCodeFragmentNode.getDescription()) && predCodeFragmentNode.locationEquals(codeFragmentNode)) {
						predCodeFragmentNode.setDescription(null);
					}
				}
			}
		}	
		if(repeat) {
			setCodeFragmentNodePredAndSuccs(rootCodeFragmentNode);		
		}
	}
	
	

	/**
	 * Links finalCodeFragmentNode to the head node of each successor block of basicBlock. An empty
	 * successor block has no head, so the method recurses through it and links past it to that
	 * block's own successors.
	 */
	private void setCodeFragmentNodePredAndSuccs(BasicBlock basicBlock, Map<BasicBlock, CodeFragmentNode> basicBlockAndRootCodeFragmentNodes,
			CodeFragmentNode finalCodeFragmentNode) {
		
		for (BasicBlock succ : basicBlock.getSuccs()) {
			CodeFragmentNode succCodeFragmentNode = basicBlockAndRootCodeFragmentNodes.get(succ);
			if (succCodeFragmentNode == null) {
				setCodeFragmentNodePredAndSuccs(succ, basicBlockAndRootCodeFragmentNodes, finalCodeFragmentNode);
				continue;
			}
			
			List<CodeFragmentNode> preds = succCodeFragmentNode.getPreds();
			if (!preds.contains(finalCodeFragmentNode)) {
				preds.add(finalCodeFragmentNode);
			}

			List<CodeFragmentNode> succs = finalCodeFragmentNode.getSuccs();
			if (!succs.contains(succCodeFragmentNode)) {
				succs.add(succCodeFragmentNode);
			}
		}
	}

	/**
	 * 基本块链，获得统一的基本块最后的合并节点
	 * @param codeFragmentNode
	 * @return
	 */
	private CodeFragmentNode getFinalCodeFragmentNode(CodeFragmentNode codeFragmentNode) {
		
		if (codeFragmentNode == null) {
			return null;
		}
		List<CodeFragmentNode> succs = codeFragmentNode.getSuccs();
		if (succs.isEmpty()) {
			return codeFragmentNode;
		} else if (succs.size() == 1) {
			CodeFragmentNode nextCodeFragmentNode = succs.get(0);
			return getFinalCodeFragmentNode(nextCodeFragmentNode);
		}

		return null;
	}

	/**
	 * The LinkedHashMap keeps the breadth-first order of blocks, and collectStatementsByBasicBlock
	 * relies on that order.
	 */
	private Map<BasicBlock, CodeFragmentNode> collectStatements(List<BasicBlock> blocks) {
		Map<BasicBlock,CodeFragmentNode> basicBlockAndCodeFragmentNodes=new LinkedHashMap<>();
		for (BasicBlock basicBlock : blocks) {
			CodeFragmentNode collectStatementsByBasicBlock = collectStatementsByBasicBlock(basicBlock);
			basicBlockAndCodeFragmentNodes.put(basicBlock, collectStatementsByBasicBlock);
		}
		return basicBlockAndCodeFragmentNodes;

	}

	/**
	 * 将IR中的statement逐步合并成了基本块对应的节点，整个过程都是有序的。
	 * @param basicBlock
	 * @return
	 */
	private CodeFragmentNode collectStatementsByBasicBlock(BasicBlock basicBlock) {
		IRStatement previousStatement=null;
		CodeFragmentNode rootCodeFragmentNode = null;
		CodeFragmentNode previousCodeFragmentNode=null;
		for (IRStatement stmt : basicBlock) {
			
			Boolean generate = stmt.getAnnotation(CALLS_GENERATE_RULES_FIRED);
			
			
			IRNode node=stmt;
			// previousStatement is null for the first statement of the block.
			// getDescriptionByStatement then falls back to the predecessor blocks.
			String description = getDescriptionByStatement(stmt, previousStatement);
			
			/* 如果至少有一个规则检查过该语句，则不保留相关描述 */
			if(generate != null && generate) {
				description = null;
			}
			
			previousStatement=stmt;
			boolean removePre=false;				//下一个节点是否将上一个节点的抛出异常描述消除
			

			// When this statement is described as a throwing-call check, the previous node's
			// description is cleared further down. This keeps the preceding "call" node from also
			// being shown.
			if(description!=null && description.startsWith("function call may throw ")) {
				removePre=true;
				node=previousStatement;
			}else if (stmt instanceof IRConditional) {
				IRConditional conditional=(IRConditional) stmt;
				// For a conditional, the node takes the location of the predicate expression
				// rather than the whole statement.
				node=conditional.getPredicate();
			}else if(stmt instanceof IRAssignmentStmt && description!=null && previousCodeFragmentNode!=null) {
				String previousDescription = previousCodeFragmentNode.getDescription();
				if(previousDescription!=null && previousDescription.startsWith("catch")) {
					// Folds the catch parameter's type into the assignment that follows it.
					// Example: a previous node "catch IOException" and this description
					// "assignment to ex" give " IOException" from substring(5) and " to ex" from
					// substring(10). The result is "assignment IOException to ex". Every non-null
					// assignment description starts with "assignment", which is 10 characters
					// long.
					description="assignment"+previousDescription.substring(5)+description.substring(10);
				}
			}
			
			
			boolean currentNode = isCurrentNode(stmt);						// 检查是否是本项目的代码
			// Statements inside tool-generated catch or finally blocks, statements without a
			// proper location, and statements outside this project keep their node but lose their
			// description.
			if(isInGeneratedCatchOrFinallyBlock(stmt) || !isCorrectLocationNode(stmt) || !currentNode) {
				description=null;
			}
			// This runs after the filtering above, so a matching JSP print call from this project
			// is labelled "jsp println" even when its location check failed.
			if(currentNode) {
				IRNode realJspPrintlnNode = getRealJspPrintlnNode(stmt);
				if(realJspPrintlnNode!=null) {
					node=realJspPrintlnNode;
					description="jsp println";
				}
			}
				
				
				CodeFragmentNode currentCodeFragmentNode=new CodeFragmentNode(node, description, NodeType.STATEMENT);
				
				if(rootCodeFragmentNode==null) {
					rootCodeFragmentNode=currentCodeFragmentNode;
				}
				
				if(previousCodeFragmentNode!=null) {
					if(removePre) {
						previousCodeFragmentNode.setDescription(null);
					}
					List<CodeFragmentNode> succs = previousCodeFragmentNode.getSuccs();
					succs.add(currentCodeFragmentNode);
					
					List<CodeFragmentNode> preds = currentCodeFragmentNode.getPreds();
					preds.add(previousCodeFragmentNode);
				}
				previousCodeFragmentNode=currentCodeFragmentNode;			//后面要重复使用
			
		}
		return rootCodeFragmentNode;
	}
	
	
	

	/**
	 * Returns the second argument of a call only when all of the following hold: it is a call
	 * statement, it resolves to the JspWriter print method taking a String, its file is in
	 * jspFilePaths, and it has exactly two arguments. In every other case it returns null.
	 */
	private IRNode getRealJspPrintlnNode(IRStatement stmt) {
		if(! (stmt instanceof IRCallStmt)) {
			return null;
		}
		IRCallStmt callStmt=(IRCallStmt)stmt;
		IRFunCall call = callStmt.getCall();
		if(call==null) {
			return null;
		}
		@Nullable FunMeta primaryFunResolution = call.getPrimaryFunResolution();
		if(primaryFunResolution==null) {
			return null;
		}
		if(!"javax~servlet~jsp~JspWriter~~print~Ljavax~servlet~jsp~JspWriter^Ljava~lang~String^".equals(primaryFunResolution.getUniqueName())) {
			return null;
		}
		SourceInfo sourceInfo = stmt.getSourceInfo();
		if(sourceInfo==null) {
			return null;
		}
		@Nullable FilePath file = sourceInfo.getFile();
		if(!jspFilePaths.contains(file)) {
			return null;
		}
		
		if(call.getArgCount()!=2) {
			return null;
		}
		
		return call.getArg(1);
		
	}

	/**
	 * Walks enclosing blocks outward from the statement. A user-written block nested anywhere
	 * inside a tool-generated catch, finally or inline finally block also counts.
	 */
	private boolean isInGeneratedCatchOrFinallyBlock(IRStatement stmt) {
	
		for(IRBlock b=stmt.getEnclosingBlock();b!=null;b=b.getEnclosingBlock()) {
			if(b.isCatchBlock() || b.isFinallyBlock() || b.isInlineFinallyBlock()) {
				if(b.isToolGeneratedBlock()) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * statement -> description
	 * @param stmt		statement节点
	 * @param previousStatement	之前的节点，如果此处值为null，则会调用getPreStatements
	 * @return
	 */

	private String getDescriptionByStatement(IRStatement stmt, IRStatement previousStatement) {

		// 返回值
		if (stmt instanceof IRDeclStatement) {
			IRDeclStatement declStatement = (IRDeclStatement) stmt;
			IRVarDecl decl = declStatement.getDecl();
			if (decl != null) {
				if (decl.isTempVar()) {
					// $t的变量，不予展示
					return null;
				}
				
				IRBlock enclosingBlock = declStatement.getEnclosingBlock();
				// A catch parameter is described as "catch" plus its type name. That prefix is
				// what the assignment merge in collectStatementsByBasicBlock looks for.
				if(enclosingBlock!=null && enclosingBlock.isCatchBlock()) {
					Type typeAsWritten = decl.getTypeAsWritten();
					if(typeAsWritten==null) {
						return "catch Exception";
					}else {
						TypeMeta typeMeta = typeAsWritten.getTypeMeta();
						if(typeMeta==null) {
							return "catch Exception";
						}
						String uniqueName = typeMeta.getUniqueName();
						if(StringUtils.isBlank(uniqueName)) {
							return "catch Exception";
						}
						return "catch "+uniqueName;
					}
				}
				
				// e.g. decl for x   int x =10;
				String name = decl.getName();
				if (StringUtils.isNotBlank(name)) {
					if(name.contains("~iterator")) {
						//处理JAVA中foreach的情况，也即迭代器，所以不显示decl for
						return null;
					}else {
						return "decl " + name;
					}
				}
			}
			// Reached when the declaration is missing or its name is blank.
			return "decl";
		} else if (stmt instanceof IRAssignmentStmt) {
			IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) stmt;
			IRLocation location = assignmentStmt.getLhs();
			if (location != null) {
				String name = location.getName();
				if (StringUtils.isNotBlank(name)) {
					if(name.endsWith("~throws") || name.contains("~iterator")) {
						// $try__catch~java~lang~Exception~__exception^~throws,   处理Java中foreach的情况，也即迭代器
						return null;
					}
					
					if(Tools.isTempVarName(name)) {
						//临时变量不予展示
						return null;
					}
					return "assignment to " + name;
				}
			}
			return "assignment";
		} else if (stmt instanceof IRIfThen) {
			IRIfThen irIfThen = (IRIfThen) stmt;
			IRExpression predicate = irIfThen.getPredicate();
			// A literal predicate marks a generated check after a throwing call. It is recognised
			// when the previous statement's label contains "__throwingcall_" and the if-body holds
			// a statement labelled "__caught" followed by that same label.
			if (predicate instanceof IRLiteralExp.Long) {
				// 处理 if(1)的情况，也即抛出异常 
				IRFunCall call=null;
				String label=null;
				if(previousStatement==null) {
					// With zero or several predecessor blocks there is no single previous
					// statement, so the result is "if".
					List<IRStatement> preStatements = getPreStatements(stmt);
					if(preStatements.size()==1) {
						previousStatement=preStatements.get(0);
					}
				}
				if(previousStatement==null) {
					return "if";
				}
				
				if(previousStatement instanceof IRCallStmt) {
					IRCallStmt callStmt=(IRCallStmt)previousStatement;
					label=callStmt.getLabel();
					call = callStmt.getCall();
				}else if(previousStatement instanceof IRAssignmentStmt) {
					IRAssignmentStmt assignmentStmt=(IRAssignmentStmt)previousStatement;
					label=assignmentStmt.getLabel();
					IRExpression rhs = assignmentStmt.getRhs();
					if(rhs instanceof IRFunCall) {
						call=(IRFunCall)rhs;
					}
				}
				if (label!=null && label.contains("__throwingcall_")) {
					IRBlock ifBody = irIfThen.getIfBody();
					List<IRStatement> statements = ifBody.getStatements();
					
					
					boolean contain=false;
					for (IRStatement irStatement : statements) {
						if(("__caught"+label).equals(irStatement.getLabel())) {
							contain=true;
							break;
						}
					}
					if(!contain) {
						return "if";
					}else {
						if(call==null) {
							return "function call may throw Exception";
						}else {
							@Nullable FunMeta primaryFunResolution = call.getPrimaryFunResolution();
							// Only a call whose method is resolved can list its specific exception
							// types. In any other case the text falls back to "Exception".
							return getExceptionByFunMeta(primaryFunResolution);
						}
					}
				}else {
					return "if";
				}

			} else {
				// 处理switch/case语句;
				// 当case语句没有break语句时，switch/case语句会拆分为多个if(){}的结构。
				String caseName = getNameFromCase(irIfThen);  
				return caseName != null ? caseName : "if";
			}

		} else if (stmt instanceof IRWhileStmt) {
			String whileName = getNameFromForWhile((IRWhileStmt) stmt);
			return whileName != null ? whileName : "while";   //处理foreach的情况
		} else if (stmt instanceof IRCallStmt) {
			
			IRCallStmt callStmt=(IRCallStmt)stmt;
			IRFunCall call = callStmt.getCall();
			if(call!=null) {
				@Nullable FunMeta primaryFunResolution = call.getPrimaryFunResolution();
				if(primaryFunResolution!=null) {
					String simpleName = primaryFunResolution.getSimpleName();
					if(primaryFunResolution.isConstructor() || "innerinit^".equals(simpleName)) {
						if(primaryFunResolution.getEnclosingType()!=null) {
							// Calls to constructors or "innerinit^" of anonymous or lambda classes
							// are hidden. Any other call is shown as "call".
							if(primaryFunResolution.getEnclosingType().isAnonymousClass() || primaryFunResolution.getEnclosingType().isLambdaClass()) {
								return null;
							}
						}
					}
				}
			}
			
			return "call";
		}else if(stmt instanceof IRThrowStmt) {
			IRThrowStmt throwStmt=(IRThrowStmt) stmt;
			Type typeOfThrow = throwStmt.getTypeOfThrow();
			if(typeOfThrow==null) {
				return "throw";
			}
			TypeMeta typeMeta = typeOfThrow.getTypeMeta();
			if(typeMeta==null) {
				return "throw";
			}
			String uniqueName = typeMeta.getUniqueName();
			if(StringUtils.isBlank(uniqueName)) {
				return "throw";
			}
			return "throw "+uniqueName;
		}else if(stmt instanceof IRReturnStmt) {
			// A tool-generated return is labelled "method end", and a written return is labelled
			// "return".
			if(stmt.isToolGenerated()) {					//自动生成的return表示方法结束
				return "method end";
			}else {
				return "return";
			}
		}

		return null;
	}
	
	/**
	 * Joins the unique names of the declared exceptions with " or ", skipping entries whose type,
	 * metadata or name is missing. Example: two declared types A and B give "function call may
	 * throw A or B". When nothing is usable the joiner is empty, and the text falls back to
	 * "Exception".
	 */
	private String getExceptionByFunMeta(@Nullable FunMeta primaryFunResolution) {
		if(primaryFunResolution==null) {
			return "function call may throw Exception";
		}
		StringJoiner stringJoiner = new StringJoiner(" or ");
		Type[] exceptions = primaryFunResolution.getExceptions();
		if(exceptions==null) {
			return "function call may throw Exception";
		}
		for (Type type : exceptions) {
			if(type==null) {
				continue;
			}
			TypeMeta typeMeta = type.getTypeMeta();
			if(typeMeta==null) {
				continue;
			}
			String uniqueName = typeMeta.getUniqueName();
			if(StringUtils.isBlank(uniqueName)) {
				continue;
			}
			stringJoiner.add(uniqueName);
		}
		
		if(StringUtils.isBlank(stringJoiner.toString())) {
			return "function call may throw Exception";
		}
		
		
		return "function call may throw "+stringJoiner;
	}

	/**
	 * Returns the end statement of each predecessor block of the statement's block, in predecessor
	 * order.
	 */
	private List<IRStatement> getPreStatements(IRStatement stmt) {
		List<IRStatement> list=new ArrayList<>();
		BasicBlock basicBlock = stmt.getBasicBlock();
		
		List<BasicBlock> preds = basicBlock.getPreds();
		for (BasicBlock predBasicBlock : preds) {
			IRStatement endStmt = predBasicBlock.getEndStmt();
			list.add(endStmt);
		}
		
		return list;
	}

	/**
	 * Returns "foreach" for one of two loop shapes. The first is a temporary predicate defined by
	 * an assignment from hasNext with one argument whose name contains "~iterator". The second is
	 * a less-than comparison whose left variable name contains "~iterator". Any other shape
	 * returns null, and the caller then uses "while".
	 */
	private String getNameFromForWhile(IRWhileStmt stmt) {
		IRExpression predicate = stmt.getPredicate();
		
		if (predicate instanceof IRVarAccess) {
			IRVarAccess varAccess = (IRVarAccess) predicate;
			if (!varAccess.isTempVar()) {
				return null;
			}
			
			SSAVar ssaVar = varAccess.getSSAVar();
			if (ssaVar == null) {
				return null;
			}
			IRVarAccess definition = ssaVar.getDefinition();
			if (definition == null) {
				return null;
			}
			IRNode definitionParent = definition.getParent();
			if (!(definitionParent instanceof IRAssignmentStmt)) {
				return null;
			}
			
			IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) definitionParent;
			IRLocation lhs = assignmentStmt.getLhs();
			// The temporary must be the left side of its defining assignment, not merely appear
			// somewhere in it.
			if (lhs != definition) {
				return null;
			}

			IRExpression rhs = assignmentStmt.getRhs();
			if (!(rhs instanceof IRFunCall)) {
				return null;
			}
			IRFunCall funCall = (IRFunCall) rhs;

			if (!"hasNext".equals(funCall.getName())) {
				return null;
			}

			if (funCall.getArgCount() != 1) {
				return null;
			}

			IRLocation arg = funCall.getArg(0);
			if (arg == null) {
				return null;
			}
			if (arg.getName() == null) {
				return null;
			}

			if (!arg.getName().contains("~iterator")) {
				return null;
			}

			return "foreach";
		}else if(predicate instanceof IROpExp) {
			IROpExp opExp=(IROpExp)predicate;
			IROperators operator = opExp.getOperator();
			if(operator !=IROperators.LESS_THAN) {
				return null;
			}
			IRExpression lhs = opExp.getLhs();
			
			if(!(lhs instanceof IRVarAccess)) {
				return null;
			}
			
			IRVarAccess varAccess=(IRVarAccess) lhs;
			if (varAccess.getName() == null) {
				return null;
			}
			if (varAccess.getName().contains("~iterator")) {
				return "foreach";
			}
		}

		return null;
	}

	/**
	 * The if-statement must sit two levels below a switch block, meaning its parent block's parent
	 * is the switch block. A temporary predicate must come from a two-argument equals call whose
	 * first argument is a string or integer constant. A direct == comparison must have an integer
	 * constant on the right. Example: constant 3 gives "case 3", and string "a" gives the text
	 * case "a" with the quotes kept.
	 */
	private String getNameFromCase(IRIfThen irIfThen) {
		IRNode parent = irIfThen.getParent();
		if (!(parent instanceof IRBlock)) {
			return null;
		}
		parent = parent.getParent();
		if (!(parent instanceof IRBlock)) {
			return null;
		}
		IRBlock block = (IRBlock) parent;
		if (!block.isSwitchBlock()) {
			return null;
		}

		IRExpression predicate = irIfThen.getPredicate();
		if (predicate instanceof IRVarAccess) {
			IRVarAccess varAccess = (IRVarAccess) predicate;
			if (!varAccess.isTempVar()) {
				return null;
			}

			SSAVar ssaVar = varAccess.getSSAVar();
			if (ssaVar == null) {
				return null;
			}
			IRVarAccess definition = ssaVar.getDefinition();
			if (definition == null) {
				return null;
			}
			IRNode definitionParent = definition.getParent();
			if (!(definitionParent instanceof IRAssignmentStmt)) {
				return null;
			}
			IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) definitionParent;
			IRLocation lhs = assignmentStmt.getLhs();
			if (lhs != definition) {
				return null;
			}

			IRExpression rhs = assignmentStmt.getRhs();
			if (!(rhs instanceof IRFunCall)) {
				return null;
			}
			IRFunCall funCall = (IRFunCall) rhs;

			if (!"equals".equals(funCall.getName())) {
				return null;
			}

			if (funCall.getArgCount() != 2) {
				return null;
			}

			IRLocation arg = funCall.getArg(0);
			ConstantValue constantValue = arg.getConstantValue();

			// 1. 字符串型
			if (constantValue instanceof StringConstant) {
				StringConstant valueConstant = (StringConstant) constantValue;
				return "case \"" + valueConstant.getValue() + "\"";
			}
			// 2. int型
			if (constantValue instanceof IntegerConstant) {
				IntegerConstant valueConstant = (IntegerConstant) constantValue;
				return "case " + Long.toString(valueConstant.longValue());
			}

			return null;
		} else if (predicate instanceof IROpExp) {
			IROpExp opExp = (IROpExp) predicate;

			IROperators operator = opExp.getOperator();
			if (operator != IROperators.EQUAL) {
				return null;
			}

			IRExpression rhs = opExp.getRhs();
			ConstantValue constantValue = rhs.getConstantValue();

			// int型
			if (constantValue instanceof IntegerConstant) {
				IntegerConstant valueConstant = (IntegerConstant) constantValue;
				return "case " + Long.toString(valueConstant.longValue());
			}
			return null;
		}
		return null;
	}

	/**
	 * Breadth-first order starting at root, with each block's successors queued last-to-first.
	 * Example: root with successors [B, C] yields root, C, B. The visited set both stops revisits
	 * on loops and supplies the result order.
	 */
	private List<BasicBlock> collectBlocks(BasicBlock root) {
	    LinkedList<BasicBlock> queue = new LinkedList<>();
	    queue.add(root);
	    Set<BasicBlock> visited = new LinkedHashSet<>();
	    //将结点进行反序push后,再出现栈只是为了使得反序输出,结果等价于队列的BFS遍历过程
	    visited.add(root);
	    while (!queue.isEmpty()) {
	        //消除队列的头部
	        BasicBlock b = queue.removeFirst();
			List<BasicBlock> succs = b.getSuccs();
	        for (ListIterator<BasicBlock> i = succs.listIterator(succs.size()); i.hasPrevious();) {
	            BasicBlock succ = i.previous();
	            if (!visited.contains(succ)) {
	                queue.add(succ);
	                visited.add(succ);
	            }
	        }
	    }
	    return new ArrayList<>(visited);
	}

	
	/**
	 * Skips generated, constructor, initializer and "innerinit^" functions, and functions without
	 * a declaration, file or named enclosing type. JSP functions and types must also belong to
	 * this project. A failure while building one function's graph is logged, and only that
	 * function is skipped.
	 */
	public void render(FLinkedHashSet<FunMeta> allDef) {
		for (FunMeta def : allDef) {
			
			if(def.userDefined() && !"innerinit^".equals(def.getSimpleName())) {
				
				IRFunDecl funDecl = def.getDecl();
				if(funDecl==null) {
					continue;
				}
				// 过滤掉jsp这种情况
				
				SourceInfo sourceInfo = funDecl.getSourceInfo();
				@Nullable FilePath filePath = sourceInfo.getFile();
				boolean isJsp = jspFilePaths.contains(filePath);
				if(filePath==null || (isJsp && !isCurrentNode(def))) {
					continue;
				}
				TypeMeta enclosingType = def.getEnclosingType();
				if(enclosingType==null || (isJsp && !isCurrentNode(enclosingType))) {
					continue;
				}
				
				String uniqueName = enclosingType.getUniqueName();
				if(uniqueName==null) {
					continue;
				}

				if(def.isConstructor() || def.isInitializer()) {
					continue;
				}
				try {
					FilePath rootFilePath = ProjectUtil.getProject().getSourceFilePath();
					String relativePath = rootFilePath.getRelativePath(filePath);
					
					BasicBlockGraph cfg = funDecl.getBody().getBasicBlock().getBasicBlockGraph();
					CodeFragmentNode rootCodeFragmentNode = getRootCodeFragmentNode(cfg);
					
					//对于空节点或者clinit方法则不进行输出,主要是因为jsp文件出现的情况
					if(rootCodeFragmentNode.getSuccs().isEmpty() && (isJsp && !isCorrectLocationNode(funDecl) || "clinit^()".equals(rootCodeFragmentNode.getName()))) {
						continue;
					}
					
					String fileSimpleName = filePath.getLastComponent();
					
					CodeFragmentNode fileCodeFragmentNode = fileAndCodeFragmentNode.get(filePath);
					if(fileCodeFragmentNode==null) {
						fileCodeFragmentNode = new CodeFragmentNode(-1, -1, -1, -1,fileSimpleName,relativePath,NodeType.File);
						fileAndCodeFragmentNode.put(filePath, fileCodeFragmentNode);
					}
					List<CodeFragmentNode> succs = fileCodeFragmentNode.getSuccs();
				
					CodeFragmentNode typeCodeFragmentNode=null;
					// Type nodes are found among the file node's successors by matching their
					// description to the type's unique name, so each type appears once per file.
					for (CodeFragmentNode excessTypeCodeFragmentNode : succs) {
						if(uniqueName.equals(excessTypeCodeFragmentNode.getDescription())) {
							typeCodeFragmentNode=excessTypeCodeFragmentNode;
							break;
						}
					}
				
					if(typeCodeFragmentNode==null) {
						SourceInfo sourceLocation = enclosingType.getSourceLocation();
						
						int lineStart = sourceLocation.getLineStart();
						int lineEnd = sourceLocation.getLineEnd();
						int columnEnd = sourceLocation.getColumnEnd();
						int columnStart = sourceLocation.getColumnStart();
						// If any coordinate is below 1, all four are set to -1 so a partial
						// location is never emitted.
						if(lineStart<1 || lineEnd<1 || columnEnd<1 || columnStart<1) {
							lineStart=-1;
							lineEnd=-1;
							columnEnd=-1;
							columnStart=-1;
						}
						
						typeCodeFragmentNode = new CodeFragmentNode(lineStart, lineEnd, columnStart, columnEnd, enclosingType.getSimpleName(),uniqueName,NodeType.TYPE);
						if(enclosingType.isAnonymousClass() || enclosingType.isLambdaClass()) {
							if(enclosingType.isAnonymousClass()) {
								typeCodeFragmentNode.setAnonymousClass(true);
							}
							if(enclosingType.isLambdaClass()) {
								typeCodeFragmentNode.setLambdaClass(true);
							}
						}
						succs.add(typeCodeFragmentNode);
					}
					
					// The method node is only added to the type's successors; the method node gets
					// no predecessor link back to the type.
					typeCodeFragmentNode.getSuccs().add(rootCodeFragmentNode);
					
				} catch (Exception e) {
					e.printStackTrace();
					LoggerUtil.getLogger().error("生成函数"+def.getCanonicalName()+"中控制流失败", e);
				}
			}
		}
		// Receives the whole static map, including files collected by earlier render calls.
		renderXML(fileAndCodeFragmentNode);
	}


}
