/*
 * A catch clause node that pairs a code block with either an exception variable declaration or an
 * ellipsis flag meaning no variable; setting one form clears the other. Each setter detaches the
 * previous child by clearing its parent, attaches the new one and marks the node dirty. The code
 * block is child 0 and the variable is child 1, and an ellipsis catch reports one child.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.nodes.data.IRCatchBlockData;

public class IRCatchBlock extends IRNode {
  private IRCatchBlockData nodeData;

  public IRCatchBlock() {}

  public void setNodeData( IRCatchBlockData nodeData ) {
    this.nodeData = nodeData;
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRCatchBlockData();
  }

  @Override
  public IRCatchBlockData getNodeData() {
    return nodeData;
  }

  public IRCatchBlock( SourceInfoProducer sip ) {
    super( sip );
  }

  @Override
  public IRCatchBlock clone() {
    IRCatchBlock retval = new IRCatchBlock( this );

    // The copy keeps the ellipsis form or gets a cloned variable, then a cloned code block.
    if( getNodeData().isEllipsis() ) {
      retval.setEllipsis();
    } else {
      retval.setExceptionVar( getExceptionVar().clone() );
    }
    retval.setCodeBlock( getNodeData().getCodeBlock().clone() );
    cloneAnnotations( retval );
    return retval;
  }

  public boolean isEllipsis() {
    return getNodeData().isEllipsis();
  }

  public IRVarDecl getExceptionVar() {
    if( getNodeData().isEllipsis() ) {
      // Fails with InternalError for an ellipsis catch and with NullPointerException when no
      // variable was set.
      throw new InternalError( "Request for exception variable declaration from an ellipsis catch." );
    }
    if(getNodeData().getExceptionVar() == null) throw new NullPointerException();
    return getNodeData().getExceptionVar();
  }

  public IRBlock getCodeBlock() {
    // Throws until setCodeBlock has run, so clone and getChild(0) fail on a catch with no code
    // block.
    if(getNodeData().getCodeBlock() == null) throw new NullPointerException();
    return getNodeData().getCodeBlock();
  }

  public void setEllipsis() {
    getNodeData().setEllipsis(true);
    if( getNodeData().getExceptionVar() != null ){
      getNodeData().getExceptionVar().setParent( null );
      getNodeData().setExceptionVar( null );
    }
    dirty();
  }

  public void setExceptionVar( IRVarDecl vd ) {
    getNodeData().setEllipsis(false);
    if( getNodeData().getExceptionVar() != null ) {
      getNodeData().getExceptionVar().setParent( null );
    }
    getNodeData().setExceptionVar(vd);
    vd.setParent( this );
    dirty();
  }

  public void setCodeBlock( IRBlock codeBlock ) {
    if( getNodeData().getCodeBlock() != null ) {
      getNodeData().getCodeBlock().setParent( null );
    }
    getNodeData().setCodeBlock(codeBlock);
    codeBlock.setParent( this );
    dirty();
  }

  @Override
  public int getChildCount() {
    return getNodeData().isEllipsis() ? 1 : 2;
  }

  @Override
  public int indexOf( IRNode node ) {
    if( getNodeData().getCodeBlock() == node )
      return 0;
    if( getNodeData().getExceptionVar() == node )
      return 1;
    return -1;
  }

  @Override
  public IRNode getChild( int index ) {
    if( index == 0 )
      return getCodeBlock();
    if( index == 1 )
      return getExceptionVar();
    // An out-of-range index returns null instead of throwing.
    return null;
  }


  @Override
  public void replaceChild( IRNode oldChild, IRNode newChild ) {
    // Replaces only when the old child matches and the new node has the right type; otherwise
    // nothing changes except the dirty mark.
    if( oldChild == getNodeData().getExceptionVar() &&
        newChild instanceof IRVarDecl ) {
      setExceptionVar( (IRVarDecl) newChild );
    } else if( oldChild == getNodeData().getCodeBlock() &&
               newChild instanceof IRBlock ) {
      setCodeBlock( (IRBlock) newChild );
    }
    dirty();
  }

}
