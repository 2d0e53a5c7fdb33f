/*
 * Prints an IR tree one node per line, with ".. " repeated once per depth level before each node.
 * The visitor data is the current depth, and it is raised by one before the visit moves on to the
 * children.
 */
package cn.com.solbevel.scan.ir.debug;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.io.PrintStream;

public class PrintingVisitor extends IRVisitorAdapter<Integer, Object> {

  protected PrintStream getOutputStream() { return System.out; }

  protected void printNode(IRNode node, int depth) {
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < depth; i++) stringBuilder.append(".. ");
    getOutputStream().println(stringBuilder.toString() + node.toString());
  }

  @Override protected void defaultVisit(IRNode node, Integer currDepth) {
    printNode(node, currDepth);
    super.defaultVisit(node, currDepth + 1);
  }
}
