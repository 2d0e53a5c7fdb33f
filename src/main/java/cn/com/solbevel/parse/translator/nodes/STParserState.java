package cn.com.solbevel.parse.translator.nodes;

import java.util.Stack;

/**
 * This contains information about the node stack of the parser.
 */
public class STParserState {

  private Stack<Node> nodes = new Stack<Node>(); // Node stack.

  private Stack<Integer> marks = new Stack<Integer>(); // Mark stack.

  private int sp = 0; // Current node stack size.

  private int mk = 0; // Number of nodes below current scope.

  /** Determine whether the current node was actually closed and pushed. */
  private boolean nodeCreated;

  /** Return whether the last closed node was actually created and pushed. */
  public boolean nodeCreated() {
    return nodeCreated;
  }
  /**
   * Call this to reinitialize the node stack.
   */
  public void reset() {
    nodes.removeAllElements();
    marks.removeAllElements();
    sp = 0;
    mk = 0;
  }

  /** Return the root node of the AST. */
  public Node rootNode() {
    // Index 0 is the first node pushed. This throws if the stack is empty.
    return nodes.elementAt(0);
  }

  /** Push a node onto the stack. */
  public void pushNode(Node n) {
    nodes.push(n);
    ++sp;
  }

  /** Pop a node from the stack. */
  public Node popNode() {
    // Popping below the current scope's start restores the enclosing scope's mark.
    if (--sp < mk && !marks.isEmpty()) {
      mk = marks.pop().intValue();
    }
    return nodes.pop();
  }

  /** Peek the node on the top of the stack. */
  public Node peekNode() {
    if (nodes.isEmpty()) return null;
    return nodes.peek();
  }

  /** Return the number of children on the stack in the current node scope. */
  public int nodeArity() {
    return sp - mk;
  }

  public void clearNodeScope() {
    clearNodeScope(null);
  }

  public void clearNodeScope(Node n) {
    while (sp > mk) {
      popNode();
    }
    if (!marks.isEmpty()) {
      mk = marks.pop().intValue();
    }
  }

  public void openNodeScope(Node n) {
    // Saving mk and then setting it to sp makes nodeArity count only the nodes pushed after this
    // point.
    marks.push(mk);
    mk = sp;
    n.jjtOpen();
  }

  /*
   * A definite node is constructed from a specified number of children. That
   * number of nodes are popped from the stack and made the children of the
   * definite node. Then the definite node is pushed on to the stack.
   */
  public void closeNodeScope(Node n, int num) {
    // The mark is restored before popping, so these pops run against the enclosing scope.
    if (!marks.isEmpty()) {
      mk = marks.pop().intValue();
    }
    // Children come off in reverse order. The second stack reverses them again so they are added
    // first to last.
    Stack<Node> newStack = new Stack<Node>(); // Actual.
    while (num-- > 0) {
      Node c = popNode();
      newStack.push(c);
    }
    int i = newStack.size();
    while (i-- > 0) {
      Node c = newStack.pop();
      c.jjtSetParent(n);
      n.jjtAddChild(c, num);
    }
    n.jjtClose();
    pushNode(n);
    nodeCreated = true;
  }

  /*
   * A conditional node is constructed if its condition is true. All the nodes
   * that have been pushed since the node was opened are made children of the
   * conditional node, which is then pushed on to the stack. If the condition is
   * false the node is not constructed and they are left on the stack.
   */
  public void closeNodeScope(Node n, boolean condition) {
    if (condition) {
      // Arity is read before the mark is restored, because afterwards it would count the enclosing
      // scope.
      int a = nodeArity();
      if (!marks.isEmpty()) {
        mk = marks.pop().intValue();
      }
      Stack<Node> newStack = new Stack<Node>(); // Actual.
      while (a-- > 0) {
        Node c = popNode();
        newStack.push(c);
      }
      int i = newStack.size();
      while (i-- > 0) {
        Node c = newStack.pop();
        c.jjtSetParent(n);
        n.jjtAddChild(c, 0);
      }
      n.jjtClose();
      pushNode(n);
      nodeCreated = true;
    } else {
      if (!marks.isEmpty()) {
        mk = marks.pop().intValue();
      }
      nodeCreated = false;
    }
  }

  public Node mark() {
    if (nodes.isEmpty()) return null;
    return peekNode();
  }

  /** Pop the stack until the given node is on top */
  public void cleanUp(Node popTo) {
    // Without this check the loop would pop until the stack is empty.
    if (!nodes.contains(popTo)) {
      return;
    }
    while (peekNode() != popTo) {
      popNode();
    }
  }

  public int getSp() {
    return sp;
  }

  public int getMk() {
    return mk;
  }
}
