/*
 * A serializable, comparable source span giving start and end lines and columns, its file and a
 * short text form.
 */
package cn.com.solbevel.parse.meta;

import java.io.Serializable;

public interface SourceLocation extends Comparable, Serializable {
	public int getLineStart();
	
	public int getLineEnd();
	
	public int getColStart();
	
	public int getColEnd();
	
	public String getFile();
	
	public String toShortString();
}
