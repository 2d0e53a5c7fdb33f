/*
 * Turns rule-supplied description templates into the text shown for transitions of a stateful
 * rule's machine state. Each template is parsed once into an ordered list of sections: literal
 * text, an escaped percent sign, the name of a called function, or a rule variable with an
 * optional fallback template. finishInitialization then binds variable sections to the machine's
 * variable metadata, and format joins every section's text for a given binding map and IR node.
 * TSFMap groups these templates by history event type, and its default variant builds add and
 * remove templates on first request.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

import cn.com.solbevel.java.rules.StateDescriptions;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.IteratorUtil;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 为state转换特定情况下提供定义好的输出字符串(问题字符串)
 */
public class TransitionStringFormat implements Serializable {
  /**
   * Sections in template order; format and toString simply concatenate them.
   */
  private final FList<FormatSection> sections;

  /**
   * A null id yields a default map for the state without lookup; an id the rule does not know
   * also yields one, after warning 1325.
   */
  public static TSFMap getMap(String id, MachineState state) {
    if (id == null) {
      return TSFMap.defaultMap(state);
    }
    StateDescriptions strings = state.getMachine().getRule().getStateStrings(id);
    if (strings == null) {
      warn(state, 1325, id);
      return TSFMap.defaultMap(state);
    }
    // Formats in this map are not yet initialized; calling finishInitialization on them is left to
    // the caller.
    return new TSFMap(strings, state);
  }

  private TransitionStringFormat(String format, MachineState state) {
    sections = parse(format, state);
  }

  /**
   * Must run at most once per format, because each variable section asserts that its metadata is
   * still unset.
   */
  public void finishInitialization(MachineState state) {
    for (FormatSection section : sections) {
      section.finishInitialization(state);
    }
  }

  public String format(BindingMap bm, IRNode nst) {
    StringBuilder sb = new StringBuilder();
    for (FormatSection section : sections) {
      sb.append(section.getText(bm, nst));
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (FormatSection section : sections) {
      sb.append(section.toString());
    }
    return sb.toString();
  }

  /**
   * Splits the template around each match of PARSE_PATTERN. For "close %{fd: handle %f} now" the
   * result is the constant "close ", a variable section for fd whose fallback template is "handle
   * %f", and the constant " now".
   */
  private static FList<FormatSection> parse(String format, MachineState state) {
    int start = 0;
    FList<FormatSection> slist = FTreeList.emptyList();
    Matcher m = PARSE_PATTERN.matcher(format);
    while (m.find(start)) {
      if (m.start() != start) {
        String cstr = format.substring(start, m.start());
        // Any percent sign left in literal text did not start a valid sequence, so each one is
        // reported with its 1-based offset in the whole template. For "50% done", the percent is
        // at index 2, so the warning carries offset 3.
        for (int pctidx = -1; (pctidx = cstr.indexOf("%", pctidx + 1)) != -1;) {
          warnBadseq(state, pctidx + start);
        }
        slist = slist.withLast(new ConstantSection(cstr));
      }
      String match = m.group(1);
      if (match.equals("%")) {
        slist = slist.withLast(new PercentSection());
      } else if (match.equals("f")) {
        slist = slist.withLast(new FunctionSection());
      } else {
        // Group 2 is the variable name and group 3 is the text after the colon, which is null when
        // no colon is present.
        slist = slist.withLast(new VarSection(m.group(2), m.group(3), state));
      }
      start = m.end();
    }
    // Handles text after the last match, or the whole template when nothing matched, and applies
    // the same stray-percent check.
    if (start < format.length()) {
      String cstr = format.substring(start);
      for (int pctidx = -1; (pctidx = cstr.indexOf("%", pctidx + 1)) != -1;) {
        warnBadseq(state, pctidx + start);
      }
      slist = slist.withLast(new ConstantSection(cstr));
    }
    return slist;
  }

  private static void warnBadseq(MachineState state, int offset) {
    warn(state, 1319, offset + 1);
  }

  /**
   * Message parameters are the rule ID and the state name followed by the caller's values.
   * warn(state, 1322, "fd") therefore sends [ruleID, stateName, "fd"].
   */
  private static void warn(MachineState state, int code, Object... params) {
    String ruleID = state.getMachine().getRule().getRuleID();
    String stateName = state.getName();
    Object[] msgParams = new Object[params.length + 2];
    msgParams[0] = ruleID;
    msgParams[1] = stateName;
    System.arraycopy(params, 0, msgParams, 2, params.length);
    MessageManager.send(new Message(Message.WARNING, code, msgParams));
  }

  private interface FormatSection extends Serializable {
    /**
     * 抽取特定的问题字符串
     */
    String getText(BindingMap bm, IRNode nst);

    void finishInitialization(MachineState state);
  }

  /**
   * Accepts "%%", "%f" or "%{name}" and "%{name: fallback}". The fallback text cannot contain "}",
   * so fallback templates cannot nest further variable sections with braces.
   */
  private static final Pattern PARSE_PATTERN = Pattern
      .compile("%(%|f|\\{([A-Za-z_$][A-Za-z$^~_0-9]*)(?:\\s*:\\s*([^}]*))?\\})");

  private static class ConstantSection implements FormatSection {
    private final String str;

    ConstantSection(String str) {
      this.str = str;
    }

    @Override
    public void finishInitialization(MachineState state) {
    }

    @Override
    public String getText(BindingMap bm, IRNode nst) {
      return str;
    }

    @Override
    public String toString() {
      return str;
    }
  }

  /**
   * Both its output and its toString are a single "%", not the escaped "%%".
   */
  private static class PercentSection extends ConstantSection {
    PercentSection() {
      super("%");
    }
  }

  static class FunctionSection implements FormatSection {
    private FunctionSection() {
    }

    @Override
    public String getText(BindingMap bm, IRNode nst) {
      StringBuilder sb = new StringBuilder();
      // Only IRFunCall visits are overridden. The resolved function's externalized name is
      // preferred, then the raw call name, and with neither nothing is appended.
      nst.accept(new IRVisitorAdapter<StringBuilder, Void>() {
        @Override
        public Void visit(IRFunCall node, StringBuilder data) {
          FunMeta meta = node.getPrimaryFunResolution();
          if (meta != null) {
            data.append(Tools.externalizeFunctionName(meta, true, true));
          } else if (node.getName() != null) {
            data.append(node.getName());
          }
          return null;
        }
      }, sb);
      return sb.toString();
    }

    @Override
    public void finishInitialization(MachineState state) {
    }

    @Override
    public String toString() {
      return "%f";
    }

    public boolean isCode() {
      return true;
    }
  }

  private static class VarSection implements FormatSection {
    private final String varName;
    private final TransitionStringFormat backup;
    private RuleVarMeta varMeta;

    /**
     * The fallback text is parsed right away as its own template against the same state.
     */
    VarSection(String varName, String backupString, MachineState state) {
      this.varName = varName;
      backup = (backupString != null)
          ? new TransitionStringFormat(backupString, state) : null;
    }

    @Override
    public void finishInitialization(MachineState state) {
      assert varMeta == null;
      // A name the machine does not know leaves varMeta null and raises warning 1322; getText then
      // skips the binding-map lookup.
      varMeta = state.getMachine().getVariableMeta(varName);
      if (varMeta == null) {
        warn(state, 1322, varName);
      }
    }

    @Override
    public String getText(BindingMap bm, IRNode nst) {
      // The text is taken from the first source that yields one: the binding map's value for this
      // variable at the node, then the canonical name of the node's declaration, then the fallback
      // template, and finally the temporary placeholder name.
      String str = null;
      if (varMeta != null) {
        str = bm.getStringOrNull(varMeta, nst);
      }
      if (str == null) {
        IRVarDecl varDecl = null;
        // A declaration node is used directly, while a variable access uses its resolved
        // declaration; any other node has no declaration to name.
        if (nst instanceof IRVarDecl) {
          varDecl = (IRVarDecl) nst;
        } else if (nst instanceof IRVarAccess) {
          varDecl = ((IRVarAccess) nst).getResolvedDecl();
        }
        if (varDecl != null) {
          str = Tools.getCanonicalVariableName(varDecl, true);
        }
      }
      if (str != null) {
        return str;
      }
      if (backup != null) {
        return backup.format(bm, nst);
      }
      return StatefulVulnerability.TEMP_NAME;
    }

    /**
     * Shows only the variable name, without any fallback text.
     */
    @Override
    public String toString() {
      return new StringBuilder("%{").append(varName).append("}").toString();
    }
  }

  public static class TSFMap implements Iterable<TransitionStringFormat>, Serializable {
    /**
     * These are null whenever the map has no template for that event. The add and remove maps are
     * keyed by rule variable name.
     */
    private TransitionStringFormat enter, ret, thr;
    protected Map<String, TransitionStringFormat> add = new HashMap<>(),
        remove = new HashMap<>();

    private TSFMap(StateDescriptions strings, MachineState state) {
      if (strings.getEnter() != null) {
        enter = new TransitionStringFormat(strings.getEnter(), state);
      }
      for (StateDescriptions.ExtraString addSpec : strings.getAddList()) {
        add.put(addSpec.getVarName(),
            new TransitionStringFormat(addSpec.getContent(), state));
      }
      for (StateDescriptions.ExtraString removeSpec : strings.getRemoveList()) {
        remove.put(removeSpec.getVarName(),
            new TransitionStringFormat(removeSpec.getContent(), state));
      }
      // Return and throw texts come from localized fixed strings rather than from the rule.
      ret = new TransitionStringFormat(MessageManager.getLocalString("返回"),
          state);
      thr = new TransitionStringFormat(
          MessageManager.getLocalString("抛出异常"), state);
    }

    /**
     * Only the return text is set here, so the default map has no enter or throw template.
     */
    private TSFMap() {
      ret = new TransitionStringFormat(MessageManager.getLocalString("返回"),
          null);
    }

    @Override
    public Iterator<TransitionStringFormat> iterator() {
      // Covers add, remove and enter templates only; ret and thr are never yielded.
      if (enter != null) {
        return IteratorUtil.concatIterator(add.values().iterator(),
            remove.values().iterator(),
            IteratorUtil.singletonIterator(enter));
      }
      return IteratorUtil.concatIterator(add.values().iterator(),
          remove.values().iterator());
    }

    /**
     * ADD and REMOVE look up the variable by name, so var must be non-null for them. RETURN_SILENT
     * and START never have text.
     */
    public TransitionStringFormat get(HistoryType type, RuleVarMeta var) {
      switch (type) {
      case STATECHANGE:
        return enter;
      case ADD:
        return add.get(var.getName());
      case REMOVE:
        return remove.get(var.getName());
      case RETURN:
        return ret;
      case RETURN_SILENT:
        return null;
      case START:
        return null;
      case THROW:
        return thr;
      default:
        assert false : new StringBuilder("Unknown CHType ").append(type).toString();
        return null;
      }
    }

    private static TSFMap defaultMap(MachineState state) {
      // Each call gets its own map for the state, which fills in add and remove texts on demand,
      // one thread at a time, since the state's analyses share it.
      return new DefaultMap(state);
    }

    private static class DefaultMap extends TSFMap {
      private final MachineState state;

      DefaultMap(MachineState state) {
        this.state = state;
      }

      /**
       * Consults the base map first, so RETURN yields the preset return text. For ADD or REMOVE of
       * an unseen variable it creates, initializes and caches a template, so later calls for the
       * same name reuse it. Every other type yields null, including THROW, because thr is unset.
       */
      @Override
      public synchronized TransitionStringFormat get(HistoryType type, RuleVarMeta var) {
        TransitionStringFormat result = super.get(type, var);
        if (result != null) {
          return result;
        }
        switch (type) {
        case STATECHANGE:
          return null;
        case ADD:
          // For a variable named fd, this builds the template "增加 %{fd}", which formats the bound
          // value of fd.
          result = new TransitionStringFormat(
              new StringBuilder("增加 %{").append(var.getName()).append("}").toString(), state);
          result.finishInitialization(state);
          add.put(var.getName(), result);
          return result;
        case REMOVE:
          result = new TransitionStringFormat(
              new StringBuilder("移除 %{").append(var.getName()).append("}").toString(), state);
          result.finishInitialization(state);
          remove.put(var.getName(), result);
          return result;
        case RETURN:
          return null;
        case RETURN_SILENT:
          return null;
        case START:
          return null;
        case THROW:
          return null;
        default:
          assert false : new StringBuilder("Unknown CHType ").append(type).toString();
          return null;
        }
      }
    }
  }

  private static final String IDENTIFIER_PATTERN = "([A-Za-z_$][A-Za-z$^~_0-9]*)(?:\\s*:\\s*([^}]*))?";
}
