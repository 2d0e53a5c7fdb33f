/*
 * Turns an IR tree into a token-based text listing by walking it as a visitor. The write entry
 * points set the PrintWriter out and then call nst.accept, which dispatches into the visit
 * overloads. Each overload emits tokens through write(String) and endline, which together track
 * indentation and whether a line has started. When includeSourceInfo is set, #source-file and
 * #source-line markers are interleaved; curFile and curLineNumber hold the last values emitted so
 * unchanged ones are not repeated. Static helpers turn modifier sets and primitive types into
 * colon-delimited tokens and can also print to any PrintWriter directly.
 */
package cn.com.solbevel.scan.ir.writer;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.vuln.HumanReadableWriter;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBinaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRCatchBlock;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRStaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRTryCatchFinally;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRUnaryOpExp;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.FilePath;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Every visit overload returns null, so all results are side effects on out. The data argument is
 * normally null; the if, while, return and throw visitors treat a non-null value as text to print
 * in place of their own child expression.
 */
public class IRWriter implements IRVisitor<Object, Object> {
  private static final Logger LOG = Logger.getLogger(IRWriter.class);
  /**
   * Root node visited by write; it is set only by the constructors.
   */
  protected IRNode nst;
  /**
   * Gates writeSourceInfo(IRNode) and the header written for a compilation unit;
   * writeSourceInfo(SourceInfo) and the closing-line marker in block output do not check it.
   */
  protected boolean includeSourceInfo = false;

  /**
   * If true, function declarations are printed without their bodies.
   */
  protected boolean onlySignatures = false;

  /**
   * Checked identically by writeExpressionTypeCast, castOpen and castClose, so an opening
   * parenthesis from castOpen always gets its matching castClose.
   */
  private boolean printCasts = true;
  private boolean printLabels = true;

  /**
   * Must be assigned before any visit runs, because every token goes through it; the write entry
   * points do this.
   */
  protected PrintWriter out;

  /**
   * Number of tab characters placed before the first token of each line; the block and class
   * visitors raise it by one around their children.
   */
  protected int indent = 0;
  /**
   * True when the next token begins a fresh line: endline sets it and write(String) clears it.
   * Starting at true makes the very first token indented rather than space-prefixed.
   */
  private boolean newline = true;


  private SourceInfo si;

  /**
   * Starts at 0, so a node whose start line is 0 produces no #source-line marker until the line
   * changes.
   */
  private int curLineNumber = 0;
  /**
   * Starts at null, so the first node carrying a file always produces a #source-file marker.
   */
  private FilePath curFile = null;
  /**
   * Captured from the compilation unit only when source info is enabled; otherwise it stays null.
   */
  private Language language;

  /**
   * Uses the defaults: no source markers and full function bodies.
   */
  public IRWriter(final IRNode nst) {
    this.nst = nst;
  }

  public IRWriter(IRNode nst, boolean includeSourceInfo, boolean onlySignatures) {
    this.nst = nst;
    this.includeSourceInfo = includeSourceInfo;
    this.onlySignatures = onlySignatures;
  }

  /**
   * When this returns, the StringWriter holds the whole listing. Closing the wrapping PrintWriter
   * leaves the StringWriter's buffer readable.
   */
  public void write(final StringWriter out) {
    write(new PrintWriter(out));
  }

  /**
   * Hook for subclasses to perform any desired final processing.
   */
  protected void doClosure() {}

  /**
   * doClosure runs before the writer is closed, so a subclass can still emit trailing text there.
   * The finally block closes out even if a visit throws.
   */
  protected void write(final PrintWriter out) {
    try {
      this.out = out;
      nst.accept(this, null);
      doClosure();
    } finally {
      out.close();
    }
  }

  /**
   * With append false the file is truncated. Any IOException is logged rather than rethrown, so
   * the caller gets no exception when writing fails.
   */
  public void write(final File f, final boolean append) {
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(f, append);
      write(stream, append);
    } catch (IOException e) {
      LOG.error("写入文件" + f.getName() + "异常:", e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          LOG.error("关闭文件" + f.getName() + "异常:", e);
        }
      }
    }
  }

    public void write(final OutputStream stream) {
      write(stream, false);
    }

    /**
     * Output is encoded as UTF-8. The append flag is passed as the second PrintWriter argument,
     * which is its autoFlush setting.
     */
    public void write(final OutputStream stream, final boolean append) {
      try {
        out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"), append);
      } catch (UnsupportedEncodingException uee) {
        assert (false);
        out = new PrintWriter(stream);
      }
      write(out);
    }

    public void setPrintCasts(final boolean printCasts) {
      this.printCasts = printCasts;
    }

    public void setPrintLabels(final boolean printLabels) {
      this.printLabels = printLabels;
    }

    /**
     * Only the first token on a line gets the indentation tabs; every later token is prefixed with
     * one space. For example, with indent 2, write("{") followed by write("x") yields two tabs,
     * then "{ x".
     */
    protected void write(final String token) {
      if (newline) {
        for (int i = 0; i < indent; i++) {
          out.print('\t');
        }
        out.print(token);
        newline = false;
      } else {
        out.print(' ' + token);
      }
    }

    /**
     * Each token goes through write(String), so spacing and indentation follow the same rules; an
     * empty array writes nothing.
     */
    protected void write(final String[] tokens) {
      for (int i = 0; i < tokens.length; i++) {
        write(tokens[i]);
      }
    }

    protected void endline() {
      out.println();
      newline = true;
    }

    public void writeSourceInfo(final IRNode node) {
      if (!includeSourceInfo) {
        return;
      }

      final SourceInfo si = node.getSourceInfo();
      if (si != null && si.getFile() != null) {
        if (!si.getFile().equals(curFile)) {
          curFile = si.getFile();
          write("#source-file " + curFile.getPlatformSpecificString());
          endline();
        }
        if (si != null && si.getLineStart() != curLineNumber) {
          curLineNumber = node.getSourceInfo().getLineStart();
          // The blank line and the marker go straight to out, bypassing write(String), so the
          // marker starts at column 0 with no indentation; endline then resets the line state.
          out.println();
          out.print("#source-line " + curLineNumber);
          endline();
        }

        final SourceInfo asi = node.getAuxiliarySourceInfo();
        if (asi != null) {
          // These tokens carry their own newline characters, but the newline flag is not reset.
          // The next token therefore continues with a leading space and no indentation.
          write("#aux-source-file " + asi.getFile().getPlatformSpecificString() + "\n");
          write("#aux-source-line " + asi.getLineStart() + "\n");
        }
        // Comes from an overridable hook; a result of -1 suppresses the column mark.
        final int column = getColumnNumber(node);
        if (column != -1) {
          out.print(" #" + column + "# ");
        }

      }
    }

    /**
     * Unlike the node overload, this one ignores includeSourceInfo and writes no auxiliary or
     * column data. It returns early only when the start line is -1, and it reads si.getFile()
     * directly, so si and its file must be non-null.
     */
    public void writeSourceInfo(final SourceInfo si) {
      if (si.getLineStart() == -1) {
        return;
      }

      if (!si.getFile().equals(curFile)) {
        curFile = si.getFile();
        write("#source-file " + curFile.getPlatformSpecificString());
        endline();
      }
      if (si != null && si.getLineStart() != curLineNumber) {
        curLineNumber = si.getLineStart();
        out.println();
        out.print("#source-line " + curLineNumber);
        endline();
      }
    }

    /**
     * Source markers are written before the label so that the marker lines come ahead of the label
     * line.
     */
    protected void writeSourceInfoAndLabel(final IRStatement stmt) {
      writeSourceInfo(stmt);
      if (printLabels) {
        writeLabel(stmt);
      }
    }

    /**
     * A label gets its own line, written as "lbl :" because the two tokens are space-separated;
     * statements without a label add nothing.
     */
    protected void writeLabel(final IRStatement stmt) {
      final String lbl = stmt.getLabel();
      if (lbl != null) {
        write(lbl);
        write(":");
        endline();
      }
    }

    /**
     * Output has the form "<cast> :new: type", and "()" is added only when the dimension list is
     * empty. With one or more dimensions, nothing follows the type.
     */
    public Object visit(final IRAllocation node, final Object data) {
      writeExpressionTypeCast(node, data);
      write(":new:");

      final IRType type = node.getNSTType();
      type.accept(this, data);

      if (node.getDimensions().isEmpty()) {
        write("()");
      }
      return null;
    }

    public Object visit(final IRArrayAccess node, final Object data) {
      return null;
    }

    /**
     * Writes the whole assignment on one line as "lhs :=: rhs ;".
     */
    public Object visit(final IRAssignmentStmt node, final Object data) {
      writeSourceInfoAndLabel(node);
      node.getLhs().accept(this, data);
      write(":=:");
      node.getRhs().accept(this, data);
      write(";");
      endline();
      return null;
    }

    public Object visit(final IRBinaryOpExp node, final Object data) {
      return visit((IROpExp) node, data);
    }

    /**
     * Children are indented one tab deeper. Before the closing brace, a #source-line marker for
     * the block's end line is written whenever the block has source info and that line differs
     * from curLineNumber; this does not depend on includeSourceInfo.
     */
    public Object visit(final IRBlock node, final Object data) {
      writeSourceInfoAndLabel(node);
      write("{");
      endline();
      indent++;
      node.childrenAccept(this, data);
      indent--;
      if (node.getSourceInfo() != null && node.getSourceInfo().getLineEnd() != curLineNumber) {
        curLineNumber = node.getSourceInfo().getLineEnd();
        out.println();
        out.print("#source-line " + curLineNumber);
        endline();
      }
      write("}");
      endline();
      return null;
    }

    /**
     * The call expression comes from the children; the statement only supplies the terminating
     * ";".
     */
    public Object visit(final IRCallStmt node, final Object data) {
      writeSourceInfoAndLabel(node);
      node.childrenAccept(this, data);
      write(";");
      endline();
      return null;
    }

    /**
     * A catch-all clause prints "..." instead of the exception variable. The catch body's block
     * follows on the same line as the closing parenthesis.
     */
    public Object visit(final IRCatchBlock node, final Object data) {
      writeSourceInfo(node);
      write(":catch: (");
      if (node.isEllipsis()) {
        write("...");
      } else {
        node.getExceptionVar().accept(this, data);
      }
      write(")");
      node.getCodeBlock().accept(this, data);
      return null;
    }

    /**
     * Produces modifiers, ":class:", the name, the ":extends:" list, the ":implements:" list, then
     * ":" followed by the quoted namespace name, ":" and the quoted local name, and finally the
     * braced, indented members. Each listed type is followed by a separate blank token, and a null
     * namespace prints as two quote characters.
     */
    public Object visit(final IRClassDecl node, final Object data) {
      writeSourceInfo(node);
      writeModifiers(node.getModifiers());
      write(":class:");
      write(node.getName());
      write(":extends:");
      for (final IRType t : node.getExtendsList()) {
        t.accept(this, data);
        write(" ");
      }
      write(":implements:");
      for (final IRType t : node.getImplementsList()) {
        t.accept(this, data);
        write(" ");
      }

      write(":");

      // write the namespace field
      write('"'
                + (node.getNamespace() == null ? "" : node.getNamespace().getNamespaceName())
                + '"');
      write(":");
      write('"' + node.getNamespaceLocalName() + '"');
      write("{");
      endline();
      indent++;
      node.childrenAccept(this, data);
      indent--;
      write("}");
      endline();
      return null;
    }

    /**
     * With source info on, this writes the file and source-type header and sets curFile first, so
     * the following writeSourceInfo(node) adds only a line marker. In that mode the unit's
     * getSourceInfo() must be non-null.
     */
    public Object visit(final IRCompilationUnit node, final Object data) {
      if (includeSourceInfo) {
        curFile = node.getSourceInfo().getFile();
        write("#source-file " + curFile.getPlatformSpecificString());
        endline();

        language = node.getSourceLanguage();
        write("#source-type " + language);
        endline();


        writeSourceInfo(node);
      }
      node.childrenAccept(this, data);
      return null;
    }

    public Object visit(final IRConditional node, final Object data) {
      return null;
    }

    public Object visit(final IRDecl node, final Object data) {
      return null;
    }

    /**
     * The declarations come from the children; the statement only adds the ";" line ending, which
     * IRVarDecl leaves out below the unit level.
     */
    public Object visit(final IRDeclStatement node, final Object data) {
      writeSourceInfoAndLabel(node);
      node.childrenAccept(this, data);
      write(";");
      endline();
      return null;
    }

    public Object visit(final IRExpression node, final Object data) {
      return null;
    }

    /**
     * Written as "[ EnclosingType ]", then, when there is an instance, "( instance ) :.:", then
     * the field name, all inside the optional cast wrapper. For example, field f on instance o of
     * type T gives "[ T ] ( o ) :.: f". A missing enclosing type prints as UnknownType.
     */
    public Object visit(final IRFieldAccess node, final Object data) {
      writeSourceInfo(node);
      castOpen(node, data);
      write("[");
      if (node.getEnclosingType() != null) {
        node.getEnclosingType().accept(this, data);
      } else {
        write("UnknownType");
      }
      write("]");

      if (node.getInstance() != null) {
        write("(");
        node.getInstance().accept(this, data);
        write(")");
        write(":.:");
      }
      write(node.getName());
      castClose(node, data);
      return null;
    }

    /**
     * Produces modifiers, the type, and the quoted name, then " :=: literal" when a constant value
     * exists, and finally ";" on the same line.
     */
    public Object visit(final IRFieldDecl node, final Object data) {
      writeSourceInfo(node);
      writeModifiers(node.getModifiers());
      node.getNstType().accept(this, data);
      write('"' + node.getName() + '"');

      final IRLiteralExp constantValue = node.getConstantValue();
      if (constantValue != null) {
        write(" :=: ");
        constantValue.accept(this, data);
      }
      write(";");
      endline();
      return null;
    }

    public Object visit(final IRFunIdentifier node, final Object data) {
      writeSourceInfo(node);
      write("->");
      write(node.getName());
      return null;
    }

    /**
     * Prefers the unique name and falls back to the plain name. It is protected, so subclasses can
     * choose which name appears after the arrow.
     */
    protected String getNameToWrite(final IRFunCall node) {
      if (node.getUniqueName() != null) {
        return node.getUniqueName();
      } else {
        return node.getName();
      }
    }

    /**
     * The arrow token marks the call kind. "-->" is a function-pointer call, followed by the
     * pointer expression in parentheses. "-@>" is a late-bound call, followed by the plain name.
     * Otherwise "-~>" or "->" is chosen by isVirtualReally and followed by getNameToWrite. The
     * kind is tested here because the pointer and late-bound visitors delegate to this method.
     * Alternative calls are appended after the closing parenthesis.
     */
    public Object visit(final IRFunCall node, final Object data) {
      writeSourceInfo(node);
      writeExpressionTypeCast(node, data);
      if (node instanceof IRFunctionPointerCall) {
        write("-->");
        write("(");
        node.getPointer().accept(this, data);
        write(")");
      } else if (node instanceof IRLateBoundFunCall) {
        write("-@>");
        write(node.getName());
      } else {
        write(node.isVirtualReally() ? "-~>" : "->");
        write(this.getNameToWrite(node));
      }
      write("(");
      this.printFunCallArguments(node.getArglist(), node.getArgNames(), data);
      write(")");

      this.printAltCalls(node.getAltCalls(), data);

      return null;
    }

    /**
     * The alternative call is enclosed in comment-like markers and otherwise printed like any
     * call, including any alternative calls it carries itself.
     */
    public Object visit(final IRAlternativeFunCall node, final Object data) {
      write("/* Altcall:");
      this.visit((IRFunCall) node, data);
      write("*/");
      return null;
    }

    /**
     * Each argument is optionally preceded by "name :", and arguments are separated by ",". When
     * names is non-null it must be at least as long as argList. For example, args a, b with names
     * [null, "k"] print as "a , k : b".
     */
    public void printFunCallArguments(final List<IRLocation> argList, final List<String> names,
        final Object data) {
      for (int i = 0; i < argList.size(); i++) {
        if (names != null && names.get(i) != null) {
          write(names.get(i));
          write(":");
        }
        argList.get(i).accept(this, data);
        if (i + 1 < argList.size()) {
          write(",");
        }
      }
    }

    private void printAltCalls(final Iterable<IRAlternativeFunCall> altCalls, final Object data) {
      for (final IRAlternativeFunCall altCall : altCalls) {
        altCall.accept(this, data);
      }
    }

    public Object visit(final IRFunctionPointerCall node, final Object data) {
      return this.visit((IRFunCall) node, data);
    }

    public Object visit(final IRLateBoundFunCall node, final Object data) {
      return this.visit((IRFunCall) node, data);
    }

    /**
     * Produces modifiers, the return type, the quoted normalized unique name, the parameter list
     * and ") :", then the quoted plain name and an optional quoted namespace, then any
     * ":exceptions:" list. Last comes the body, or ";" when onlySignatures is set or there is no
     * body.
     */
    public Object visit(final IRFunDecl node, final Object data) {
      writeSourceInfo(node);
      writeModifiers(node.getModifiers());
      node.getReturnType().accept(this, data);
      write('"' + normalize(node.getUniqueName()) + '"');

      write("(");
      final List<IRVarDecl> params = node.getParamList();
      for (int i = 0; i < params.size(); i++) {
        params.get(i).accept(this, data);
        if (i < params.size() - 1) {
          write(",");
        }
      }
      // The comma goes before "..." only when there are parameters, so a varargs function with
      // none prints "( ... )".
      if (node.isVarArg()) {
        if (!params.isEmpty()) {
          write(",");
        }
        write("...");
      }
      write(") : ");

      write('"' + node.getName() + '"');
      final String ns = node.getNamespace();
      if ((ns != null) && !(ns.isEmpty())) {
        write(" : \"" + ns + "\"");
      }

      // Print the exceptions clause (if any);
      final List<IRType> excps = node.getExceptions();
      if (!excps.isEmpty()) {
        write(" :exceptions: ");
        // The counter puts a ", " token between exception types but not before the first.
        int j = 0;
        for (final IRType excp : excps) {
          if (j++ > 0) {
            write(", ");
          }
          excp.accept(this, data);
        }
      }
      if (this.onlySignatures) {
        write(";");
        this.endline();
        return null;
      }
      if (node.getBody() != null) {
        node.getBody().accept(this, data);
      } else {
        write(";");
        endline();
      }
      return null;
    }

    public Object visit(final IRGoto node, final Object data) {
      writeSourceInfoAndLabel(node);
      write(":goto:");
      write(node.getTargetLabel());
      write(";");
      endline();
      return null;
    }

    /**
     * A non-null predicate argument is cast to String and printed instead of the predicate
     * expression, so it must be a String. The same argument is passed into both bodies, where
     * nested if, while, return and throw visitors will print it too. IRIfThenElse is handled by
     * this same method.
     */
    public Object visit(final IRIfThen node, final Object predicate) {
      writeSourceInfoAndLabel(node);
      write(":if:");
      write("(");
      if (predicate != null) {
        write((String) predicate);
      } else {
        node.getPredicate().accept(this, predicate);
      }
      write(")");
      node.getIfBody().accept(this, predicate);
      if (node.getElseBody() != null) {
        write(":else:");
        node.getElseBody().accept(this, predicate);
      }
      return null;
    }

    public Object visit(final IRIfThenElse node, final Object data) {
      return this.visit((IRIfThen) node, data);
    }

    /**
     * Formats each literal kind differently. INT, FLOAT and DOUBLE write the type tag and value as
     * one token, such as "< :int: >42", while LONG puts a space before the value. CHAR and STRING
     * values are escaped by Tools.addEscapes, and any unlisted kind trips the assertion.
     */
    public Object visit(final IRLiteralExp node, final Object data) {
      writeExpressionTypeCast(node, data);
      switch (node.getType()) {
        case BOOLEAN:
          write(":" + Boolean.toString(node.getBooleanValue()) + ":");
          break;
        case CHAR:
          write('\'' + Tools.addEscapes(Character.toString(node.getCharValue()), true) + '\'');
          break;
        case INT:
          write("< :int: >" + Integer.toString(node.getIntValue()));
          break;
        case LONG:
          write("< :long: > " + Long.toString(node.getLongValue()));
          break;
        case FLOAT:
          write("< :float: >" + Float.toString(node.getFloatValue()));
          break;
        case DOUBLE:
          write("< :double: >" + Double.toString(node.getDoubleValue()));
          break;
        case STRING:
          write('"' + Tools.addEscapes(node.getStringValue()) + '"');
          break;
        case NULL:
          write(":null:");
          break;
        case CLASS:
          write("-> ~classliteral( <");
          // The empty dimension list means every array level of the class type prints as "[]".
          this.printType(node.getTypeValue(), new FTreeList<IRExpression>(), 0, data);
          write("> :null:)");
          break;
        default:
          assert (false);
      }
      return null;
    }

    public Object visit(final IRLocation node, final Object data) {
      return null;
    }

    /**
     * The base is parenthesised only when it is a dereference. The cast is written after that
     * opening parenthesis and before the base, and the index follows in square brackets.
     */
    public Object visit(final IRIndexedAccess node, final Object data) {
      if (node.getBase() instanceof IRDereference) {
        write("(");
      }
      writeExpressionTypeCast(node, data);
      node.getBase().accept(this, data);
      if (node.getBase() instanceof IRDereference) {
        write(")");
      }
      write("[");
      node.getIndex().accept(this, data);
      write("]");
      return null;
    }


    /**
     * Same layout as indexed access, except that the key is enclosed in braces instead of square
     * brackets.
     */
    public Object visit(final IRMapAccess node, final Object data) {
      if (node.getBase() instanceof IRDereference) {
        write("(");
      }
      writeExpressionTypeCast(node, data);
      node.getBase().accept(this, data);
      if (node.getBase() instanceof IRDereference) {
        write(")");
      }
      write("{");
      node.getIndex().accept(this, data);
      write("}");
      return null;
    }

    /**
     * A plain variable or field base is written directly after ":*:"; any other base is wrapped in
     * parentheses so the whole subexpression is clearly dereferenced.
     */
    public Object visit(final IRDereference node, final Object data) {
      castOpen(node, data);
      write(":*: ");
      final boolean needParen =
          !((node.getBase() instanceof IRFieldAccess) || (node.getBase() instanceof IRVarAccess));
      if (needParen) {
        write("(");
      }
      node.childrenAccept(this, data);
      if (needParen) {
        write(")");
      }
      castClose(node, data);

      return null;
    }

    public Object visit(final IRNode node, final Object data) {
      return null;
    }

    public Object visit(final IRNonstaticFieldAccess node, final Object data) {
      return this.visit((IRFieldAccess) node, data);
    }

    /**
     * Writes only the label and ";". No source info is emitted, and printLabels is not consulted.
     */
    public Object visit(final IRNoOpStmt node, final Object data) {
      this.writeLabel(node);
      write(";");
      this.endline();
      return null;
    }

    /**
     * The whole operation is wrapped in parentheses. A unary operation prints the operator and
     * then its operand in its own parentheses, and a binary one prints lhs, operator, rhs. For
     * example, a binary operation on a and b gives "( a op b )".
     */
    public Object visit(final IROpExp node, final Object data) {
      this.writeExpressionTypeCast(node, data);
      write("(");
      if (node.isUnary()) {
        write(node.getOperator().nstString());
        write("(");
        node.getLhs().accept(this, data);
        write(")");
      } else {
        node.getLhs().accept(this, data);
        write(node.getOperator().nstString());
        node.getRhs().accept(this, data);
      }
      write(")");
      return null;
    }

    /**
     * A non-null argument is printed as the returned name in place of the expression. Children are
     * otherwise visited with null, so the value does not leak into the returned expression.
     */
    public Object visit(final IRReturnStmt node, final Object exprTmpName) {
      writeSourceInfoAndLabel(node);
      write(":return:");
      if (exprTmpName != null) {
        write(" " + exprTmpName);
      } else {
        node.childrenAccept(this, null);
      }
      write(";");
      endline();
      return null;
    }

    public Object visit(final IRStatement node, final Object data) {
      return null;
    }

    public Object visit(final IRStaticFieldAccess node, final Object data) {
      return this.visit((IRFieldAccess) node, data);
    }

    /**
     * Follows the same rule as return: a non-null data value replaces the thrown expression, and
     * children are visited with null.
     */
    public Object visit(final IRThrowStmt node, final Object data) {
      writeSourceInfoAndLabel(node);
      write(":throw:");
      if (data != null) {
        write(" " + data);
      } else {
        node.childrenAccept(this, null);
      }
      write(";");
      endline();
      return null;
    }

    /**
     * The try block, each catch clause and an optional ":finally:" block are written in order,
     * with no terminating token of their own.
     */
    public Object visit(final IRTryCatchFinally node, final Object data) {
      writeSourceInfo(node);
      write(":try:");
      node.getTryBlock().accept(this, data);
      for (final IRCatchBlock catchBlock : node.getCatchBlocks()) {
        catchBlock.accept(this, data);
      }
      if (node.hasFinallyBlock()) {
        write(":finally:");
        node.getFinallyBlock().accept(this, data);
      }
      return null;
    }

    /**
     * A defined type is written by its unique name, or, for HumanReadableWriter, by its
     * alternative canonical name when one exists; both pass through normalize. Primitive types use
     * the token table, typedefs use their name, and anything else prints ANYTYPE.
     */
    protected void printTypeName(final Type type) {
      if (type instanceof Type.Defined) {
        String name = type.getTypeMeta().getUniqueName();
        if (this instanceof HumanReadableWriter) {

          final String altName = type.getTypeMeta().getAltCanonicalName();
          if (altName != null) {
            name = altName;
          }
        }
        write(normalize(name));
      } else if (type instanceof Type.Primitive) {
        writePrimitiveType(type.getPrimitiveType());
      } else if (type instanceof Type.Typedef) {
        write(((Type.Typedef) type).getName());
      } else {
        write("ANYTYPE ");
      }
    }

    /**
     * Modifiers come first. A function-pointer type prints its return type and then its argument
     * types in parentheses; any other type goes through printType starting at dimension index 0.
     */
    public Object visit(final IRType node, final Object data) {
      writeModifiers(node.getModifiers());
      if (node.isFunPtr()) {
        node.getReturnType().accept(this, data);
        write("(");
        final List<IRType> args = ((IRType.NSTFunPtrType) node).getFunArgs();
        for (int i = 0; i < args.size(); i++) {
          args.get(i).accept(this, data);
          if (i < args.size() - 1) {
            write(",");
          }
        }
        write(")");
      } else {
        this.printType(node.getType(), node.getArrayDimSizes(), 0, data);
      }
      return null;
    }

    /**
     * For an array, the element type is printed first, one index deeper, and then the dimension at
     * this index is appended. For int[][] with dims [e0, e1], the output is ":int: [ e1 ] [ e0 ]".
     * A level past the end of dims prints "[]", and a null entry prints "[ ]". A pointer keeps the
     * same index, so int** prints ":int: :*: :*:".
     */
    protected void printType(final Type type, final List<IRExpression> dims, final int index,
        final Object data) {
      if (type instanceof Type.Array) {
        printType(((Type.Array) type).getElement(), dims, index + 1, data);
        if (index < dims.size()) {
          final IRExpression e = dims.get(index);
          write("[");
          if (e != null) {
            e.accept(this, data);
          }
          write("]");
        } else {
          write("[]");
        }
      } else if (type instanceof Type.Pointer) {
        this.printType(((Type.Pointer) type).getTarget(), dims, index, data);
        if (type instanceof Type.CppReference) {
          write(":&*:");
        } else {
          write(":*:");
        }
      } else {
        printTypeName(type);
      }
    }

    /**
     * Writes the cast prefix "< type >" with no parentheses; it is used where the following
     * expression is a single unit.
     */
    protected void writeExpressionTypeCast(final IRExpression exp, final Object data) {
      if (printCasts && exp.hasTypeCast()) {
        write("<");
        exp.getTypeCast().accept(this, data);
        write(">");
      }
    }

    /**
     * Opens a "( < type >" wrapper that castClose must close, after the expression, under the same
     * printCasts and hasTypeCast test.
     */
    protected void castOpen(final IRExpression exp, final Object data) {
      if (printCasts && exp.hasTypeCast()) {
        write("(");
        write("<");
        exp.getTypeCast().accept(this, data);
        write(">");
      }
    }

    protected void castClose(final IRExpression exp, final Object data) {
      if (printCasts && exp.hasTypeCast()) {
        write(")");
      }
    }

    public Object visit(final IRUnaryOpExp node, final Object data) {
      return this.visit((IROpExp) node, data);
    }

    public Object visit(final IRValueReturn node, final Object data) {
      return this.visit((IRReturnStmt) node, data);
    }

    /**
     * Source info is written before and after the name. Since file and line were just updated, the
     * second call can add only the auxiliary-source and column parts again.
     */
    public Object visit(final IRVarAccess node, final Object data) {
      writeSourceInfo(node);
      castOpen(node, data);
      write(node.getName());
      castClose(node, data);
      writeSourceInfo(node);
      return null;
    }

    /**
     * Writes the type and then the name. The ";" is added only for declarations directly under a
     * compilation unit; parameters and declaration statements supply their own separators.
     */
    public Object visit(final IRVarDecl node, final Object data) {
      writeSourceInfo(node);
      node.getNSTType().accept(this, data);
      write(node.getName());
      if (node.getParent() instanceof IRCompilationUnit) {
        write(";");
      }
      return null;
    }

    /**
     * Like the if visitor, a non-null predicate String replaces the condition and is also passed
     * into the body.
     */
    public Object visit(final IRWhileStmt node, final Object predicate) {
      writeSourceInfoAndLabel(node);
      write(":while:");
      write("(");
      if (predicate != null) {
        write((String) predicate);
      } else {
        node.getPredicate().accept(this, predicate);
      }
      write(")");
      node.getBody().accept(this, predicate);

      return null;
    }

    protected final void writeModifiers(final IRModifierSet modifiers) {
      write(IRWriter.getModifierTokens(modifiers));
    }

    protected final void writePrimitiveType(final PrimitiveType pt) {
      write(IRWriter.getPrimitiveTypeString(pt));
    }


    /**
     * Replaces [ and ] with _ and ~ in names that contain the unknown type's name.
     */
    protected static String normalize(final String functionName) {
      StringBuffer sb = null;
      // A name without the unknown type's unique name is returned unchanged. Otherwise every
      // bracket in the whole name is replaced, not only those inside that substring.
      int index = functionName.indexOf(UnknownTypeMeta.getUnknownType().getUniqueName());
      int start = 0;
      if (index == -1) {
        return functionName;
      }
      return functionName.replace('[', '_').replace(']', '~');
    }

    /**
     * Works on any PrintWriter without the instance's indentation or newline tracking; every
     * token, including the first, is prefixed with a space.
     */
    public static void printTokens(final PrintWriter pw, final String[] tokens) {
      for (int i = 0; i < tokens.length; i++) {
        pw.print(" " + tokens[i]);
      }
    }

    public static final void writeModifiers(final PrintWriter pw, final IRModifierSet modifiers) {
      printTokens(pw, IRWriter.getModifierTokens(modifiers));
    }

    /**
     * Shared zero-length result, so callers with no modifiers get an empty array rather than null.
     */
    private static final String[] EMPTY_TOKENS = new String[0];

    /**
     * Tokens always come out in this fixed order, whatever order the set holds them in. For
     * example, a set holding STATIC and PUBLIC yields [":public:", ":static:"].
     */
    public static final String[] getModifierTokens(final IRModifierSet modifiers) {
      final ArrayList<String> al = new ArrayList<String>();

      if (modifiers.contains(IRModifiers.PRIVATE)) {
        al.add(":private:");
      }

      if (modifiers.contains(IRModifiers.PROTECTED)) {
        al.add(":protected:");
      }

      if (modifiers.contains(IRModifiers.PUBLIC)) {
        al.add(":public:");
      }

      if (modifiers.contains(IRModifiers.ABSTRACT)) {
        al.add(":abstract:");
      }

      if (modifiers.contains(IRModifiers.FINAL)) {
        al.add(":final:");
      }

      if (modifiers.contains(IRModifiers.SERIALIZABLE)) {
        al.add(":serializable:");
      }

      if (modifiers.contains(IRModifiers.STATIC)) {
        al.add(":static:");
      }

      if (modifiers.contains(IRModifiers.STRICTFP)) {
        al.add(":strictfp:");
      }

      if (modifiers.contains(IRModifiers.SYNCHRONIZED)) {
        al.add(":synchronized:");
      }

      if (modifiers.contains(IRModifiers.TRANSIENT)) {
        al.add(":transient:");
      }

      if (modifiers.contains(IRModifiers.VIRTUAL)) {
        al.add(":virtual:");
      }

      if (modifiers.contains(IRModifiers.VOLATILE)) {
        al.add(":volatile:");
      }

      if (modifiers.contains(IRModifiers.NATIVE)) {
        al.add(":native:");
      }

      if (modifiers.contains(IRModifiers.SYNTHETIC)) {
        al.add(":synthetic:");
      }

      if (!al.isEmpty()) {
        final String[] tokens = new String[al.size()];
        al.toArray(tokens);
        return tokens;
      }
      return EMPTY_TOKENS;
    }

    public static void writePrimitiveType(final PrintWriter pw, final PrimitiveType pt) {
      pw.print(IRWriter.getPrimitiveTypeString(pt));
    }

    /**
     * Each primitive maps to a fixed token string. Multi-word types such as ":unsigned: :long:
     * :long:" come back as one string, so write(String) treats them as a single token. A value not
     * listed falls through to the assertion and returns null.
     */
    public static String getPrimitiveTypeString(final PrimitiveType pt) {
      switch (pt) {
        case BOOLEAN:
          return ":boolean:";
        case BYTE:
          return ":byte:";
        case CHAR:
          return ":char:";
        case CHAR16:
          return ":char16:";
        case CHAR32:
          return ":char32:";
        case WCHAR:
          return ":wchar:";
        case DOUBLE:
          return ":double:";
        case FLOAT:
          return ":float:";
        case FLOAT128:
          return ":float128:";
        case HALF:
          return ":half:";
        case INT:
          return ":int:";
        case SHORT:
          return ":short:";
        case LONG:
          return ":long:";
        case INT128:
          return ":int128:";
        case VOID:
          return ":void:";
        case NULL:
          return "_UnknownType~";
          // Oracle
        case VARCHAR:
          return ":sql:varchar:";
        case VARCHAR2:
          return ":sql:varchar2:";
        case NUMBER:
          return ":sql:number:";
        case NATURAL:
          return ":sql:natural:";
        case REAL:
          return ":sql:real:";
        case DATE:
          return ":sql:date:";
        case BINARY_INTEGER:
          return ":sql:binary_integer:";
          // LongLong
        case LONGLONG:
          return ":long: :long:";
        // Unsigned
        case UCHAR:
          return ":unsigned: :char:";
        case UCHAR16:
          return ":unsigned: :char16:";
        case UCHAR32:
          return ":unsigned: :char32:";
        case UWCHAR:
          return ":unsigned :wchar:";
        case USHORT:
          return ":unsigned: :short:";
        case UINT:
          return ":unsigned: :int:";
        case ULONG:
          return ":unsigned: :long:";
        case ULONGLONG:
          return ":unsigned: :long: :long:";
        case UINT128:
          return ":unsigned: :int128:";
        case LONGDOUBLE:
          return ":long: :double:";
        case SIZE_TYPE:
          return ":size_t:";
        case RAW:
          return ":sql:raw:";
        case LONG_RAW:
          return ":sql:long raw:";
        case DECIMAL:
          return ":sql:decimal:";
        case BLOB:
          return ":sql:blob:";
        case CLOB:
          return ":sql:clob:";
        case NCLOB:
          return ":sql:nclob:";
        case BFILE:
          return ":sql:bfile:";
        case LONG_CHAR:
          return ":sql:long:";
        case NCHAR:
          return ":sql:nchar:";
        case NVARCHAR2:
          return ":sql:nvarchar2:";
        case TIMESTAMP:
          return ":sql:timestamp:";
        case INTERVAL_YEAR:
          return ":sql:interval year:";
        case INTERVAL_DAY:
          return ":sql:interval day:";
        case ROWID:
          return ":sql:rowid:";
        case UROWID:
          return ":sql:urowid:";
        case CURSOR:
          return ":sql:cursor:";
      }
      assert (false) : pt.toString();
      return null;
    }

    /**
     * Column comes straight from the node. Subclasses can override this, and returning -1 stops
     * writeSourceInfo from printing a column mark.
     */
    protected int getColumnNumber(IRNode n) {
      return n.getColumnStart();
    }


    private Map<Integer, Map<String, cn.com.solbevel.scan.meta.Symbol>> declMap;

    {
      declMap = new HashMap<Integer, Map<String, Symbol>>();
    }

}
