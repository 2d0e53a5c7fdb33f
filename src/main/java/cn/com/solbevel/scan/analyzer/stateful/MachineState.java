/*
 * Represents one named state of a Machine with start, error and do-not-propagate flags and format
 * strings derived from its description. Machine.addTransition adds rule transitions to the source
 * state; process then steps a BindingMap on an input by trying those transitions in insertion
 * order and, only if none matches, every summary edge the analyzer holds for this state. States
 * compare and hash by identity.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNode;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.stateful.report.HistoryType;
import cn.com.solbevel.scan.analyzer.stateful.report.TransitionStringFormat;
import cn.com.solbevel.util.fset.FLinkedHashMap;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FMap;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class MachineState implements MachineStateFlags {

  /*
   * 状态包含了 rule xml 中的 state
   */

  private final Machine machine;
  // 是否为起始状态
  private final boolean isStart;
  // 是否为错误状态
  private final boolean isError;
  // 状态名称
  private final String name;

  /**
   * Built from the description in the constructor; each format is completed later by
   * finishInitialization, which Machine.setRuleVariables calls.
   */
  private final TransitionStringFormat.TSFMap formatStringMap;

  // 是否不传播该状态
  private final boolean doNotPropagate;

  // 该状态上由规则定义的转换
  @NotNull
  private FMap<Transition, Transition> ruleTransitions = FLinkedHashMap.emptyMap();

  public MachineState(Machine m, String name, long flags, String desc) {
    machine = m;
    this.name = name;
    // Bit 1 marks start, bit 2 error and bit 4 do-not-propagate, so flags 5 gives a start state
    // that does not propagate, while flags 3 fails the assertion below.
    isStart = (flags & 1L) != 0;
    isError = (flags & 2L) != 0;
    doNotPropagate = (flags & 4L) != 0;
    assert !isStart || !isError : "invalid flags " + flags;

    formatStringMap = TransitionStringFormat.getMap(desc, this);
  }

  public Machine getMachine() {
    return machine;
  }

  void addTransition(MachineState to, FList<RuleNode> when, SKYRule rule) {
    /* 这里创建的是规则的切换，把 rule 里面的 when 的内容加入到切换里面
     */
    Transition transition = new RuleTransition(this, to, when, rule);
    // Duplicate transitions are caught only by this assertion; the map keeps insertion order,
    // which process relies on.
    assert !ruleTransitions.containsKey(transition) : "duplicate transition " + transition;
    ruleTransitions = ruleTransitions.with(transition, transition);
  }

  public boolean isStart() {
    return isStart;
  }

  public boolean isError() {
    return isError;
  }

  // 没有规则转换的状态为死状态
  public boolean isDead() {
    // Only rule transitions count; summary edges are not considered.
    return ruleTransitions.isEmpty();
  }

  public String getName() {
    return name;
  }

  public boolean doNotPropagate() {
    return doNotPropagate;
  }

  public boolean isPrimary() {
    // Compared by identity with the state the machine resolves as primary.
    if (machine.getPrimaryState() == this) return true;
    return false;
  }

  // 根据传入的历史轨迹和上下文状态解析，得到其对应的转换
  public TransitionStringFormat getFormatString(HistoryType type, RuleVarMeta var) {
    return formatStringMap.get(type, var);
  }

  public void finishInitialization() {
    for (TransitionStringFormat tsf : formatStringMap) {
      tsf.finishInitialization(this);
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    if (isStart) sb.append(" (start)");
    if (isError) sb.append(" (error)");
    return sb.toString();
  }

  protected String transitionString(Map<GeneratedTransition, GeneratedTransition> summaryEdges) {
    StringBuilder sb = new StringBuilder();
    for (Transition tr : ruleTransitions.values()) {
      sb.append(tr.toString());
    }
    if (summaryEdges != null) {
      ArrayList<GeneratedTransition> sorted = new ArrayList<>(summaryEdges.keySet());
      // Summary edges are sorted by compareTo so the printed order does not depend on the map's
      // order.
      sorted.sort(GeneratedTransition::compareTo);
      for (Transition sortedTransition : sorted) {
        sb.append(sortedTransition.toString());
      }
    }
    return sb.toString();
  }


  /*
   * 核心部分
   */
  // 处理状态变换
  // BindingMap - 运行状态逻辑
  @NotNull
  public FList<BindingMap> process(BindingMap bm, MachineInput input) {
    // 第一个匹配的规则转换即为结果
    for (Transition t : ruleTransitions.values()) {
      BindingMap result = t.match(input, bm);
      // The first matching rule transition decides the result, and later ones are not tried.
      if(result != null) {
        return new FTreeList<>(new BindingMap[]{result});
      }
    }

    // 没有规则转换匹配时，收集所有匹配的 summary 转换结果
    FList<BindingMap> result = FTreeList.emptyList();

    // Summary edges are consulted only when no rule transition matched; every match is kept, so
    // the list can hold several maps or be empty.
    Collection<GeneratedTransition> summaryEdges = bm.getAnalyzer().getSummaryEdges(this);
    for(Transition summaryTransition : summaryEdges) {
      BindingMap after = summaryTransition.match(input, bm);
      if(after != null) {
        result = result.withLast(after);
      }
    }

    return result;
  }

  /**
   * 基于对象身份生成哈希值
   *
   * @return 哈希值
   */
  @Override
  public int hashCode() {
    // Identity hashing, matching the identity-based equals below.
    return System.identityHashCode(this);
  }

  @Override
  public boolean equals(@NotNull Object obj) {
    if (this == obj) return true;
    return false;
  }
}
