package cn.com.solbevel.parse.ir;

import cn.com.solbevel.util.FilePath;

/**
 * Read-only source position. SourceInfo(SourceInfoProducer) copies its start line, end line, start
 * column, file and macro flag.
 */
public interface SourceInfoProducer {

	/**
	 * Starting line of the node.
	 */
	int getLineStart();

	/**
	 * Ending line of the node.
	 */
	int getLineEnd();

	/**
	 * Starting column of the node.
	 */
	int getColumnStart();

	/**
	 * Ending column of the node.
	 */
	int getColumnEnd();

	/**
	 * @return file of the starting location
	 */
	FilePath getFile();

	/**
	 * @return Was something in the file the result from a macro expansion
	 */
	boolean isMacroExpansion();

	/**
	 * @return auxiliary file of this node
	 */
	FilePath getAuxFile();

	/**
	 * @return auxiliary line of this node
	 */
	int getAuxLine();

}
