/*
 * Holds the state machine for one StatefulRule: states are registered by name with addState,
 * transitions between registered states with addTransition, and setRuleVariables then finishes
 * initializing every state added so far. Static enable and disable ID sets, read once from
 * Profiler's comma-separated lists, let filter keep only machines whose rule ID is enabled and not
 * disabled. During analysis, runOnFunction decides whether a function is checked, getInitialState
 * seeds a BindingMap at the start state, and getArgumentStates builds binding maps from parameter
 * transitions and incoming states. Machines compare and hash by identity.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.AbstractRule;
import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.messaging.Message;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleParam;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.stateful.metadata.IncomingState;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.util.collections.IndexMap;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the state machine for a StatefulRule.
 */
public class Machine {
  // 被禁用的检测规则 IDs
  private static HashSet<String> dRuleIds = null;
  // 启用的检测规则 IDs
  private static HashSet<String> eRuleIds = null;

  static {
    // With no enable list from Profiler, eRuleIds stays null, which isEnabled reads as every rule
    // enabled; otherwise the list is split on commas into a set, so "A,B" gives {A, B}.
    if (Profiler.getEnableruleids() == null) {
      eRuleIds = null;
    } else {
      List<String> lst = new LinkedList<>();
      Collections.addAll(lst, Profiler.getEnableruleids().split(","));
      eRuleIds = new HashSet<>();
      eRuleIds.addAll(lst);
    }

    // A missing disable list leaves dRuleIds null, which isDisabled reads as nothing disabled.
    if (Profiler.getDisableruleids() == null) {
      dRuleIds = null;
    } else {
      List<String> lst = new LinkedList<>();
      Collections.addAll(lst, Profiler.getDisableruleids().split(","));
      dRuleIds = new HashSet<>();
      dRuleIds.addAll(lst);
    }
  }

  /**
   * 判断 ID 是否在启用的检测规则中 <br>
   * 未设置启用列表时所有规则都视为启用
   * @param ruleId 规则 ID
   * @return true: 是; false: 否
   */
  public static boolean isEnabled(String ruleId) {
    return (eRuleIds == null) || eRuleIds.contains(ruleId);
  }

  /**
   * 判断 ID 是否在被禁用的检测规则中
   * @param ruleId 规则 ID
   * @return true: 是; false: 否
   */
  public static boolean isDisabled(String ruleId) {
    return (dRuleIds != null) && dRuleIds.contains(ruleId);
  }

  /**
   * 根据 ID 过滤规则 <br>
   * 对检测规则的 ID 进行过滤，找到需要的特定检测规则
   * @param machines 检测规则指向的多个 Machine
   * @return 已启用且未被禁用的 Machine 集合
   */
  public static FList<Machine> filter(List<Machine> machines) {
    // Input order is kept; a rule ID present in both lists is dropped because the disable check
    // also has to pass, e.g. enable {A, B} and disable {B} keeps only A's machine.
    FList<Machine> lst = FTreeList.emptyList();
    for (Machine mac : machines) {
      String ruleId = mac.getRule().getRuleID();
      if (isEnabled(ruleId) && !isDisabled(ruleId))
        lst = lst.withLast(mac);
    }
    return lst;
  }

  // ====================================================================================================================

  // 每个 Machine 对象都代表了一个具体的检测规则
  @NotNull
  private final StatefulRule rule;

  // rule limit filter 检测规则受限情况准备
  private List<Identifier> limits;

  // 所有的静态分析检测规则状态机
  private final Map<String, MachineState> allStates = new HashMap<>();

  /**
   * Gives each state name an integer index when addState registers it, so getState(int) can map an
   * index back to a name and then to the state.
   */
  private final IndexMap<String> stateIndexes = new IndexMap<>();

  // 从规则中获取的变量信息
  private Map<String, RuleVarMeta> variables;

  /**
   * RuleParam conditions gathered by addTransition; it stays null until the first one, and
   * getArgumentStates treats null as having no parameter transitions.
   */
  private List<RuleParam> paramTransitions;

  /**
   * Set by addState to the state whose flags mark it as the start; if several do, the last one
   * added wins, and it stays null if none does.
   */
  private MachineState startState = null;

  /**
   * Set through setHasVars; setRuleVariables and getVariableMeta assert it before touching
   * variables.
   */
  private boolean hasVars = false;

  /**
   * Only the rule is stored here; states, transitions, limits and variables are all added
   * afterwards.
   */
  public Machine(@NotNull StatefulRule rule) {
    this.rule = rule;
  }

  /**
   * 比较两个 Machine 对象是否一致
   * @param o 比较目标
   * @return true: 两个 Machine 对象一致, false: 两个 Machine 对象不一致
   */
  public boolean equals(Object o) {
    // Equality is pure identity, which matches the identityHashCode used below.
    if (this == o) return true;
    return false;
  }

  /**
   * 获取 Machine 对象基于身份的哈希值
   * @return 哈希值
   */
  public int hashCode() {
    return System.identityHashCode(this);
  }

  // 从各个 Machine 中找到对应名称的 MachineState
  public MachineState getState(@NotNull String name) {
    return allStates.get(name);
  }

  /**
   * 从索引的 Integer 映射中获取 Machine 状态
   * @param index 索引
   * @return 对应位置索引 Machine 状态
   */
  public MachineState getState(int index) {
    // The index must come from stateIndexes; the name it yields is then looked up in allStates.
    return allStates.get(stateIndexes.getKey(index));
  }

  // 获取规则中指定为主状态的 MachineState，未指定时返回 null
  @Nullable
  public MachineState getPrimaryState() {
    String primaryName = rule.getPrimaryState();
    // Returns null both when the rule names no primary state and when the named state was never
    // added, the latter being what checkConfig warns about.
    if (primaryName == null) return null;
    return getState(primaryName);
  }

  @NotNull
  public StatefulRule getRule() {
    return rule;
  }

  public void addLimit(Identifier limit) {
    // The list is created lazily; while it is null there is no limit, and runOnFunction accepts
    // every function.
    if (limits == null) {
      limits = new ArrayList<>(1);
    }
    limits.add(limit);
  }

  public void addLimits(Identifier[] newLimits) {
    if (limits == null) {
      // An empty array still creates an empty list, after which runOnFunction rejects every known
      // function.
      limits = new ArrayList<>(newLimits.length);
    }
    limits.addAll(Arrays.asList(newLimits));
  }

  // 对应的状态是否在 Machine 状态机中
  public boolean containsState(String state) {
    return allStates.containsKey(state);
  }

  // 获取规则名称对应的 ID 信息
  public String id() {
    return rule.getRuleID();
  }

  public void setHasVars() {
    hasVars = true;
  }

  public boolean hasVars() {
    return hasVars;
  }

  /**
   * 设置新的规则变量映射
   *
   * @param newvars 新的规则变量映射集合
   */
  public void setRuleVariables(Collection<RuleVarMeta> newvars) {
    // The map is built only for a non-empty collection, and a later variable with the same name
    // replaces an earlier one. Every state then runs finishInitialization, so this must be called
    // after all addState calls; a state added afterwards is never finished.
    if (!newvars.isEmpty()) {
      assert hasVars;
      variables = new HashMap<>(newvars.size());
      for (RuleVarMeta var : newvars) variables.put(var.getName(), var);
    }
    // Finish initializing the machine states.
    for (MachineState state : allStates.values()) state.finishInitialization();
  }

  /**
   * 根据变量名称在规则中找到对应的映射信息
   *
   * @param name 规则变量名称
   * @return 规则变量对应的包含的信息
   */
  @Nullable
  public RuleVarMeta getVariableMeta(String name) {
    // With assertions disabled, an unknown name falls through and returns null.
    assert hasVars;
    assert variables != null : "No variables for machine " + id() + " (rule " + rule.getRuleID() + ")";
    RuleVarMeta result = variables.get(name);
    if (result != null) return result;
    assert false : "No variable mapping for variable " + name;
    return null;
  }

  public Collection<? extends RuleVarMeta> getVariables() {
    return variables.values();
  }

  /**
   * 将 Machine 对象的内容转换为字符串对象
   * @return Machine 对象所有内容的字符串
   */
  @Override
  public String toString() {
    // 创建一个 StringBuilder 作为 Appendable 对象接收 Machine 对象的内容
    StringBuilder sb = new StringBuilder();
    // StringBuilder's append never throws IOException, so the catch only satisfies the signature;
    // the null map means only the state lines are printed.
    try {
      writeDescription(sb, null);
    } catch (IOException ignored) {}

    // 将字符串对象取出
    return sb.toString();
  }

  /**
   * Prints a header, one line per state, and, when summaryEdges is given, each state's rule
   * transitions followed by its summary edges; states come in HashMap iteration order.
   */
  public void writeDescription(Appendable dst,
          @Nullable Map<MachineState, Map<GeneratedTransition, GeneratedTransition>> summaryEdges)
          throws IOException {
    dst.append("Machine ").append(id()).append(" {\n");
    for (MachineState state : allStates.values()) {
      dst.append("    state ").append(state.toString()).append(";\n");
    }
    if (summaryEdges != null) {
      for (MachineState state : allStates.values()) {
        dst.append(state.transitionString(summaryEdges.get(state)));
      }
    }
    dst.append("}\n");
  }

  /**
   * 为 Machine 状态图添加一个状态信息
   *
   * @param name        状态名称
   * @param flags       状态标志（起始、错误、不传播）
   * @param description 状态的描述信息
   */
  public void addState(String name, long flags, String description) {
    // Re-adding an existing name keeps its index but replaces the state object stored under that
    // name.
    stateIndexes.getOrAdd(name);

    // 创建相应的状态对象，并加入到 Machine 状态图对应的集合中
    MachineState added = new MachineState(this, name, flags, description);
    allStates.put(name, added);
    if (added.isStart()) startState = added;
  }

  /**
   * 将切换状态的相关信息添加到对应的状态对象中
   * @param fromName 初始状态名称
   * @param toName 目标状态名称
   * @param conditions 切换状态的条件
   * @param rule 切换状态对应的规则
   */
  public void addTransition(String fromName, String toName, FList<RuleNode> conditions, SKYRule rule) {
    // Both states must already be added. The transition is stored on the source state, and each
    // RuleParam condition is bound to this source and target pair and remembered for
    // getArgumentStates.
    MachineState fromState = allStates.get(fromName);
    MachineState toState = allStates.get(toName);
    assert fromState != null;
    assert toState != null;
    fromState.addTransition(toState, conditions, rule);
    for(RuleNode node : conditions) {
      if(node instanceof RuleParam) {
        RuleParam paramNode = (RuleParam) node;
        paramNode.setTransition(fromState, toState);
        if(paramTransitions == null) {
          paramTransitions = new ArrayList<>();
        }
        paramTransitions.add(paramNode);
      }
    }
  }

  public List<Message> checkConfig() {
    List<Message> messages = new ArrayList<>();

    // Warns when the rule names a primary state that no addState call registered.
    if (rule.getPrimaryState() != null && getPrimaryState() == null) {
      messages.add(new Message(Message.WARNING, 1314, new Object[]{rule.getPrimaryState()}));
    }

    return messages;
  }

  /**
   * Returns true if the specified function is selected for checking by this rule.
   */
  public boolean runOnFunction(FunMeta meta) {
    // Returns true at the first non-null limit that matches, so any one matching limit is enough.
    if (meta instanceof UnknownFunMeta || limits == null) return true;
    for (Identifier limit : limits) {
      if (limit != null && limit.matches(meta))
        return true;
    }
    return false;
  }

  /**
   * The binding map starts at startState, which is null if no added state was flagged as the
   * start.
   */
  public BindingMap getInitialState(StatefulAnalyzerThread analyzer, BasicBlock block) {
    return new BindingMap(analyzer, startState, block);
  }

  /**
   * Returns an empty list only when there are neither incoming states nor parameter transitions.
   * Otherwise the maps from every parameter transition come first, followed by one map per
   * incoming state, each asserted to belong to this rule ID and to the current function.
   */
  public List<BindingMap> getArgumentStates(StatefulAnalyzerThread sa) {
    FunMeta meta = sa.getFunMeta();
    Collection<IncomingState> sigs = sa.getIncomingStates(rule.getRuleID());
    if (sigs.isEmpty() && paramTransitions == null)
      return Collections.emptyList();
    FList<BindingMap> bms = FTreeList.emptyList();
    if (paramTransitions != null) {
      for (RuleParam param : paramTransitions) {
        bms = bms.concat(param.createBindingMaps(sa));
      }
    }
    if (!sigs.isEmpty()) {
      for (IncomingState sig : sigs) {
        Machine otherMachine = sig.getState().getMachine();
        assert Util.eq(id(), otherMachine.id()) :
                "incoming signature for wrong machine. " +
                        "this = " + id() + " " + AbstractRule.ruleIdForLog(getRule()) +
                        "that = " + otherMachine.id() + " " + AbstractRule.ruleIdForLog(otherMachine.getRule());
        assert sig.getFunMeta().equals(meta) : "State meta is " + sig.getFunMeta() + ", decl meta is " + meta;
        BindingMap bm = sig.createBindingMap(sa);
        bms = bms.withLast(bm);
      }
      return bms;
    } else {
      return bms;
    }
  }

  public static HashSet<String> getdRuleIds() {
    return dRuleIds;
  }

  /**
   * Replacing a set after static initialization changes later filter results; passing null
   * restores "all enabled" or "none disabled".
   */
  public static void setdRuleIds(HashSet<String> dRuleIds) {
    Machine.dRuleIds = dRuleIds;
  }

  public static HashSet<String> geteRuleIds() {
    return eRuleIds;
  }

  public static void seteRuleIds(HashSet<String> eRuleIds) {
    Machine.eRuleIds = eRuleIds;
  }
}
