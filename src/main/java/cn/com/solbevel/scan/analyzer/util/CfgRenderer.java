package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.analyzer.preproc.BlockSet;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;

import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Render a Control-Flow Graph for human consumption.
 * <p/>
 * <p>Currently renders to Graphviz DOT format. You can process a dot
 * file on the command line to render it as a PNG, for example:
 * <p/>
 * <pre class="sh-ex-cl rt-cl">
 *   dot -Tpng file.dot -o file.png
 * </pre>
 * <p/>
 */
public class CfgRenderer {

    /**
     * Escape Strings so GraphViz will accept them as part of a double-quoted Dot ID.
     */
    public static String dotEscape(String s) {
        // Prefixes each of { } | \ " < > and space with a backslash, since these end record fields
        // or the quoted ID; for example "a<b c" becomes "a\<b\ c".
        return s.replaceAll("[{}|\\\\\\\"<> ]", "\\\\$0");
    }

    /**
     * Render a Control-Flow Graph as a DOT file.
     *
     * @param out the output stream to print to
     * @param cfg the graph to print
     */
    public static void renderDot(
            PrintStream out, BasicBlockGraph cfg, BlockRenderer blockRenderer) {

        String name = cfg.getFunDecl().getName();
        out.println("digraph " + name + " {");

        // Blocks not reachable from the root are neither drawn nor given edges.
        List<BasicBlock> blocks = collectBlocks(cfg.getRootBlock());

        // Record shape makes the "{...|...}" labels built by renderBlockContent show as fields.
        out.println("\tnode [ shape=record ]");

        // All nodes are written before any edge, each keyed by its block index.
        for (BasicBlock bb : blocks) {

            out.print("\t" + bb.index() + " [ label=\"");
            out.print(renderBlockContent(bb, blockRenderer));
            out.println("\" ]");
        }

        for (BasicBlock bb : blocks) {
            IRStatement last = bb.getEndStmt();
            BasicBlock trueSucc = null;
            // Only a conditional end statement marks a true successor; other blocks draw all their
            // edges solid.
            if (last instanceof IRConditional) {
                IRConditional branch = (IRConditional) last;
                trueSucc = branch.getTrueBlock();
            }

            for (BasicBlock succ : bb.getSuccs()) {
                out.print("\t" + bb.index() + " -> " + succ.index());
                // The true branch is drawn dashed, every other successor solid.
                if (succ == trueSucc) {
                    out.print(" [ style=dashed ]");
                }
                out.println();
            }
        }

        out.println("}");
    }

    /**
     * Collect all BasicBlocks reachable from the function root
     * in breadth-first order.
     */
    private static List<BasicBlock> collectBlocks(BasicBlock root) {
        // Blocks are marked visited when queued, not when dequeued, so each is queued once even
        // when several predecessors reach it.
        LinkedList<BasicBlock> queue = new LinkedList<BasicBlock>();
        queue.add(root);

        // Insertion order of this set is the breadth-first discovery order, root first, and
        // becomes the returned order.
        Set<BasicBlock> visited = new LinkedHashSet<BasicBlock>();
        visited.add(root);

        while (!queue.isEmpty()) {
            BasicBlock b = queue.removeFirst();

            List<BasicBlock> succs = b.getSuccs();
            // Successors are scanned last to first, so among siblings the last successor is queued
            // and listed first.
            ListIterator<BasicBlock> i = succs.listIterator(succs.size());
            while (i.hasPrevious()) {
                BasicBlock succ = i.previous();

                if (!visited.contains(succ)) {
                    queue.add(succ);
                    visited.add(succ);
                }
            }
        }

        return new ArrayList<BasicBlock>(visited);
    }


    /**
     * Render a block for a Control-Flow Graph as a DOT record label.
     * <p/>
     * <p>The label holds a header with the block index, the source line of
     * the first statement and the block's dependencies, followed by the
     * code produced by the given renderer. Code lines are escaped using
     * {@code dotEscape}.
     */
    private static String renderBlockContent(
            BasicBlock bb, BlockRenderer blockRenderer) {

        // Label layout is {{index|line N|deps}|code}; block 3 starting at line 12 with
        // dependencies 1 and 2 gives "{{3|line 12|1,2,}|...}".
        StringBuilder buf = new StringBuilder();

        // start top record
        buf.append("{");

        // header fields: index, first line, dependencies
        buf.append("{");
        buf.append(bb.index());

        {
            buf.append("|");
            // An empty block still gets an empty line field, so the header always has three
            // fields.
            if (bb.iterator().hasNext()) {
                IRStatement first = bb.iterator().next();

                buf.append("line ");
                buf.append(first.getSourceInfo().getLineStart());
            }

            buf.append("|");
            StringBuilder sb = new StringBuilder();
            BlockSet blockSet = bb.getDependencies();
            for (BasicBlock dependency : blockSet) {
                sb.append(dependency.index());
                sb.append(",");
            }
            buf.append(sb);
        }

        buf.append("}");

        buf.append("|"); // end of header fields

        // code
        buf.append(blockRenderer.renderContent(bb));

        // end top record
        buf.append("}");

        return buf.toString();
    }

    /**
     * A policy class to allow control over how text is rendered.
     * <p>Output may be customized by overriding any of the functional
     * component of this implementation.
     * <p>Field output is constructed by overriding the various
     * {@code renderX} methods.  All output is to be written to a
     * StringBuilder and returned by the method.  Shared
     * behaviour is rendered by the methods
     * {@link #renderContent},
     * {@link #renderCode},
     * {@link #renderStatement},
     * {@link #renderExpression},
     * etc.
     */
    public static class BlockRenderer {
        /**
         * Shared default instance; the class holds no state.
         */
        public static final BlockRenderer INSTANCE = new BlockRenderer();

        public BlockRenderer() {
        }

        /**
         * Render the full content of a Basic Block.
         * <p>The default implementation renders block content by calling
         * {@link #renderBeforeCode},
         * {@link #renderCode},
         * {@link #renderAfterCode}
         * sequentially.
         */
        public String renderContent(BasicBlock bb) {
            StringBuilder buf = new StringBuilder();
            // Only renderCode escapes its lines; text from renderBeforeCode and renderAfterCode
            // goes into the label as returned, so overrides must escape it themselves.
            buf.append(renderBeforeCode(bb));
            buf.append(renderCode(bb));
            buf.append(renderAfterCode(bb));

            return buf.toString();
        }

        /**
         * Render pre-procesing content for the Basic Block content.
         * <p>The default implementation is a no-op.
         * <p>This method is separated from the main {@link #renderCode}
         * method in order to make it easier for subclasses to distinguish
         * between the supplemental body of the rendered code and
         * pre- or post- processing in a subclass.
         */
        public String renderBeforeCode(BasicBlock bb) {
            return "";
        }

        /**
         * Render a Basic Block to DOT End-of-Line formatted text.
         */
        public String renderCode(BasicBlock bb) {
            StringBuilder buf = new StringBuilder();

            for (IRStatement stmt : bb) {
                Iterator<String> lines = renderStatement(stmt);
                // A null iterator from an overriding renderStatement counts as no lines.
                while (lines != null && lines.hasNext()) {
                    String line = lines.next();

                    // If a line is longer than MAX_LINE_LENGTH, truncate
                    // and append elipses.
                    if (line.length() > MAX_LINE_LENGTH) {
                        // Lines over 200 characters are cut to 197 plus "...", so no line exceeds
                        // 200.
                        line = line.substring(0, MAX_LINE_LENGTH - 3) + "...";
                    }

                    // Truncation happens before escaping, so the escaped line can be longer than
                    // the limit.
                    buf.append(dotEscape(line));
                    buf.append("\\l"); // DOT "End Of Line" delimiter
                }
            }

            return buf.toString();
        }

        /**
         * Render post-procesing content for the Basic Block content.
         * <p>The default implementation is a no-op.
         * <p>This method is separated from the main {@link #renderCode}
         * method in order to make it easier for subclasses to distinguish
         * between the supplemental body of the rendered code and
         * pre- or post- processing in a subclass.
         */
        public String renderAfterCode(BasicBlock bb) {
            return "";
        }

        /**
         * Renders one statement as lines of text; the default always yields exactly one line.
         */
        public Iterator<String> renderStatement(IRStatement stmt) {

            String s = null;

            if (stmt instanceof IRCallStmt) {
                IRCallStmt stmntCall = (IRCallStmt) stmt;
                s = renderExpression(stmntCall.getCall());


            } else if (stmt instanceof IRAssignmentStmt) {
                IRAssignmentStmt assignment = (IRAssignmentStmt) stmt;
                s = renderExpression(assignment.getLhs());
                s += " = ";
                s += renderExpression(assignment.getRhs());

            } else if (stmt instanceof IRIfThen) {
                IRIfThen ifelse = (IRIfThen) stmt;
                s = "if ";
                s += renderExpression(ifelse.getPredicate());

            } else if (stmt instanceof IRWhileStmt) {
                IRWhileStmt wh = (IRWhileStmt) stmt;
                s = "while ";
                s += renderExpression(wh.getPredicate());

            } else if (stmt instanceof IRReturnStmt) {
                IRReturnStmt ret = (IRReturnStmt) stmt;
                s = "return ";
                s += renderExpression(ret.getExpression());

            } else if (stmt instanceof IRNoOpStmt) {
                s = "noop ";

            } else if (stmt instanceof IRDeclStatement) {
                IRVarDecl decl = ((IRDeclStatement) stmt).getDecl();
                // Declarations return here and are rendered by renderVarDecl, so overriding it
                // changes their text.
                return Collections.singletonList(renderVarDecl(decl)).iterator();

            } else if (stmt instanceof IRGoto) {
                IRGoto g = (IRGoto) stmt;
                s = "goto ";
                s += g.getTargetLabel();
            } else {

                // Catch-all for other statement types.
                // Strip off the package name and a "Stmt" or "Statement"
                // suffix to format the output.
                String name = stmt.getClass().getName();
                if (name.endsWith("Stmt")) {
                    name = name.substring(0, name.length() - 4);
                } else if (name.endsWith("Statement")) {
                    name = name.substring(0, name.length() - 9);
                }
                int dotPos = name.lastIndexOf('.');
                name = name.substring(dotPos + 1);

                s = name.toLowerCase();
            }

            return Collections.singletonList(s).iterator();
        }

        /**
         * Example: a variable count written as int renders as "var count : int".
         */
        public String renderVarDecl(IRVarDecl decl) {
            String s = "var ";
            s += decl.getName();
            s += " : " + decl.getTypeAsWritten();
            return s;
        }

        public String renderExpression(final IRExpression e) {

            // A null expression renders as "<null>" instead of failing.
            if (e == null) {
                return "<null>";
            }
            // These overrides send each access node back through this renderer, so subclass
            // versions of renderVarAccess and the others also apply to nested accesses.
            HumanReadableWriter writer = new HumanReadableWriter(e) {
                @Override
                public Object visit(IRVarAccess node, Object data) {
                    write(renderVarAccess(node));
                    return null;
                }

                @Override
                public Object visit(IRFieldAccess node, Object data) {
                    write(renderFieldAccess(node));
                    return null;
                }

                @Override
                public Object visit(IRIndexedAccess node, Object data) {
                    write(renderIndexedAccess(node));
                    return null;
                }

                @Override
                public Object visit(IRMapAccess node, Object data) {
                    write(renderAssociativeAccess(node));
                    return null;
                }

                @Override
                public Object visit(IRDereference node, Object data) {
                    write(renderDereference(node));
                    return null;
                }
            };

            writer.setPrintCasts(true);

            StringWriter sw = new StringWriter();
            writer.write(sw);
            sw.flush();

            return sw.toString();
        }

        public String renderVarAccess(IRVarAccess va) {
            return va.getName();
        }

        public String renderFieldAccess(IRFieldAccess fa) {
            // The instance goes through renderExpression again, so a chain like a.b.c recurses
            // once per level.
            String s = renderExpression(fa.getInstance());
            s += ".";
            s += fa.getName();
            return s;
        }

        public String renderIndexedAccess(IRIndexedAccess aa) {
            String s = renderExpression(aa.getBase());
            s += "[" + renderExpression(aa.getIndex()) + "]";
            return s;
        }

        public String renderAssociativeAccess(IRMapAccess aa) {
            String s = renderExpression(aa.getBase());
            // Map keys are quoted to set them apart from indexing: m with key k renders as
            // "m['k']".
            s += "['" + renderExpression(aa.getIndex()) + "']";
            return s;
        }

        public String renderDereference(IRDereference d) {
            return "*(" + renderExpression(d.getBase()) + ")";
        }

        /**
         * Applies to each rendered line, before escaping.
         */
        public static final int MAX_LINE_LENGTH = 200;
    }

}
