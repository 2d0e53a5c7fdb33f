package cn.com.solbevel.parse.sourcemarkup;

import cn.com.solbevel.parse.meta.FileType;
import cn.com.solbevel.parse.meta.SourceLocation;

import java.io.Serializable;

/**
 * Container for cross reference data produced during source code markup.
 */
public interface CrossReferenceData extends Serializable
{
    /**
     * Gets the location of the declaration for a source element.
     * @param src the source element
     * @return the declaration's source location
     */
    SourceLocation getDeclarationForSourceElement(SourceElement src);

    /**
     * Gets the type of file that results from markup operations.
     * @return the file type
     */
    FileType getFileType();

    /**
     * Gets the name of the character encoding of the source file.
     * @return the source file's character encoding
     */
    String getFileEncoding();
}
