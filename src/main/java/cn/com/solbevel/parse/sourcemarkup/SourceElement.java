package cn.com.solbevel.parse.sourcemarkup;

import cn.com.solbevel.parse.meta.CommentKind;
import cn.com.solbevel.parse.meta.SourceLocation;
import cn.com.solbevel.parse.meta.Symbol;
import cn.com.solbevel.scan.meta.Language;

/**
 * Source code token information passed to source code markup callbacks.
 */
public interface SourceElement
{
    /**
     * Gets the token's image in source code.
     * @return the token's image
     */
    String getImage();

    /**
     * Gets the beginning line number of the token in its file.
     * @return the beginning line number of the token
     */
    int getBeginLine();

    /**
     * Gets the ending line number of the token in its file.
     * @return the ending line number of the token
     */
    int getEndLine();

    /**
     * Gets the beginning offset of the token.
     * @return the beginning source offset of the token
     */
    int getBeginOffset();

    /**
     * Gets the ending offset of the token.
     * @return the end source offset of the token
     */
    int getEndOffset();

    /**
     * Test whether the token represents a keyword.
     * @return true if the token represents a keyword
     */
    boolean isKeyword();

    /**
     * Test whether the token represents an identifier.
     * @return true if the token represents an identifier
     */
    boolean isIdentifier();

    /**
     * Test whether the token represents an operator.
     * @return true if the token represents an operator
     */
    boolean isOperator();

    /**
     * Test whether the token represents a comment.
     * @return true if the token represents a comment
     */
    boolean isComment();

    /**
     * Test whether the token represents whitespace.
     * @return true if the token represents whitespace
     */
    boolean isWhitespace();

    /**
     * Gets the kind of comment represented by this token.
     * @return the kind of comment
     */
    CommentKind getCommentKind();

    /**
     * Gets the language of this token.
     * @return the token's language
     */
    Language getLanguage();

    /**
     * Test whether the token represents an included file name.
     * @return true if the token represents an included file name
     */
    boolean isIncludeFile();

    /**
     * Gets the included file name for this token.
     *
     * @return the included file name
     */
    String getIncludeFileName();

    /**
     * Test whether the token represents a string literal.
     * @return true if the token represents a string literal
     */
    boolean isStringLiteral();

    /**
     * Test whether the token represents a character literal.
     * @return true if the token represents a character literal
     */
    boolean isCharLiteral();

    /**
     * Gets the location of the declaration this token references.
     * @return the declaration's location
     */
    SourceLocation getDeclarationLocation();

    /**
     * Gets the location of the matching brace to this token.
     * @return the location of the matching brace
     */
    SourceLocation getLocationOfMatchingBrace();

    /**
     * Gets the symbol of the declaration this token references.
     * @return the declaration's symbol
     */
    Symbol getDeclaration();
}
