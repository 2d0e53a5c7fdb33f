/*
 * Enumerates the comment kinds told apart: doc, multi-line, HTML and line-end comments.
 */
package cn.com.solbevel.parse.meta;

public enum CommentKind {
	DOC_COMMENT, MULTI_LINE_COMMENT, HTML_COMMENT, LINE_END_COMMENT
}
