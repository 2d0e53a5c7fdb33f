/*
 * Declares the callbacks a tree builder uses to open, link and close nodes.
 */
package cn.com.solbevel.parse.translator.nodes;

/**
 * A node of the syntax tree as STParserState builds it: opened, given its children and closed.
 */
public interface Node {

	void jjtOpen();

	void jjtClose();

	void jjtSetParent(Node n);

	void jjtAddChild(Node n, int i);
}
