package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRCallStmtData;

/**
 * Has exactly one child, the call, at index 0.
 */
public class IRCallStmt extends IRStatement {
  private IRCallStmtData nodeData;

  public IRCallStmt() {}

  public void setNodeData( IRCallStmtData nodeData ) {
    this.nodeData = nodeData;
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRCallStmtData();
  }

  @Override
  public IRCallStmtData getNodeData() {
    return nodeData;
  }

  public IRCallStmt( SourceInfoProducer sip ) {
    super( sip );
  }

  /**
   * <p>Constructs a new call statement having the given source info and call.</p>
   */
  public IRCallStmt( SourceInfoProducer sip, IRFunCall call ) {
    super( sip );
    setCall( call );
  }

  /**
   * Constructs a copy of this statement with null parent and a clone of the
   * call expression.
   */
  @Override
  public IRCallStmt clone() {
    IRCallStmt retVal = new IRCallStmt( this );
    // The call is cloned so the original call keeps its parent.
    retVal.setCall( getCall().clone() );
    cloneAnnotations( retVal );
    return retVal;
  }

  /**
   * <p>getCall() gets the call property of this statement.</p>
   */
  public IRFunCall getCall() {
    return getNodeData().getCall();
  }

  /**
   * <p>setCall(call) sets the call property of this statement to the given value
   * and makes this statement its parent.</p>
   */
  public void setCall( IRFunCall call ) {
    getNodeData().setCall( call );
    // A null call is stored before this line throws.
    call.setParent( this );
    dirty();
  }

  @Override
  public <P, R> R accept( IRVisitor<P, R> iv, P arg ) {
    return iv.visit( this, arg );
  }

  @Override
  public IRNode getChild( int i ) {
    switch (i) {
      case 0: return getCall();
      default: throw new IndexOutOfBoundsException( i + "" );
    }
  }

  @Override
  final public int getChildCount() {
    return 1;
  }

  @Override
  public int indexOf( IRNode child ) {
    if( child == getCall() )
      return 0;
    return -1;
  }

  @Override
  public void replaceChild( IRNode child, IRNode newOne ) {
    if( child == getCall() )
      setCall( (IRFunCall) newOne );
    else
      assert false;
    child.setParent( null );
  }
}
