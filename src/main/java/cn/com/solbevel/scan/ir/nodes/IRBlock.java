/*
 * An IR statement node holding an ordered list of child statements with two lookups: a label map
 * from statement label to statement, and a storage map from name to variable declaration. Every
 * path that adds a child goes through finishChildAddition, which sets the parent, hands declared
 * variables to stAdd and indexes the label. Removal drops the label entry only while it still
 * points at that child. The block's own label encodes its role, and getCases uses it to find a
 * jump-table child whose guarded gotos become case pairs.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRBlockData;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

public class IRBlock extends IRStatement implements SymbolTable {
  /**
   * Holds the statement list, label map, storage map and the cached enclosing function; created by
   * initNodeData or installed through setNodeData.
   */
  private IRBlockData nodeData;

  public IRBlock() {}

  public void setNodeData( IRBlockData nodeData ) {
    this.nodeData = nodeData;
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRBlockData();
  }

  @Override
  public IRBlockData getNodeData() {
    return nodeData;
  }

  public IRBlock( SourceInfoProducer sip ) {
    super( sip );
    // Every block built from source info starts with an empty storage map, statement list and
    // label map, so adds and lookups need no null checks.
    getNodeData().setStorageMap(Maps.newHashMap());
    getNodeData().setStatements(Lists.<IRStatement>newArrayList());
    getNodeData().setLabelMap(Maps.<String, IRStatement>newHashMap());
  }

  /**
   * Constructs a copy of this statement with null parent
   * and clones of all the children.
   */
  @Override
  public IRBlock clone() {
    IRBlock retVal = new IRBlock( this );

    // Children are cloned and added through addChild, so the copy rebuilds its own label map and
    // declarations and each cloned child gets the copy as parent.
    for( IRStatement stmt : getNodeData().getStatements() ) {
      retVal.addChild( stmt.clone() );
    }
    // The cached enclosing function is cleared so the copy works it out again from its own parent
    // chain.
    retVal.getNodeData().setEnclosingFunDecl( null );
    cloneAnnotations( retVal );
    return retVal;
  }

  /**
   * <p>Inserts the given child into this block.</p>
   */
  public void insertChild( IRStatement child, int location ) {
    // location follows List.add rules: 0 to size inclusive, otherwise IndexOutOfBoundsException
    // before any bookkeeping runs.
    getNodeData().getStatements().add( location, child );
    finishChildAddition( child );
    dirty();
  }

  @Override
  public void addChild( IRNode child ) {
    // The assert only runs with assertions enabled; without them a non-statement fails on the cast
    // instead.
    assert ( child instanceof IRStatement );
    IRStatement stmt = (IRStatement) child;
    getNodeData().getStatements().add( stmt );
    finishChildAddition( stmt );
    dirty();
  }

  /**
   * Adds the specified statement to the appropriate symbol table in `this`,
   * and to the labelMap, if a label is present.
   */
  private void finishChildAddition( IRStatement child ) {
    child.setParent( this );
    // Declaration statements pass their variable to stAdd so the block knows the name.
    if( child instanceof IRDeclStatement ) {
      IRVarDecl decl = ( (IRDeclStatement) child ).getDecl();
      stAdd(decl);
    }
    // A later child with the same label overwrites the earlier mapping.
    if( child.getLabel() != null )
      getNodeData().getLabelMap().put( child.getLabel(), child );
  }

  @Override
  public void replaceChild( IRNode child, IRNode newOne ) {
    // Inserting at the old index before removing puts the new statement in the old one's place; an
    // absent child gives index -1, so insertChild throws and nothing is removed.
    insertChild( (IRStatement) newOne, indexOf( child ) );
    removeChild( child );
  }

  public void removeChild( IRNode child ) {
    Map<String, IRStatement> labelMap = getNodeData().getLabelMap();
    // The label entry is removed only when it maps to this exact child, so a newer statement that
    // reused the label keeps its mapping.
    if( ( (IRStatement) child ).getLabel() != null
        && ( labelMap.get( ( (IRStatement) child ).getLabel() ) == child ) ) {
      labelMap.remove( ( (IRStatement) child ).getLabel() );
    }
    getStatements().remove( child );
    child.setParent( null );
    dirty();
  }

  /**
   * Moves the statement mapped under the old label to the new label.
   * If something changes the label of a statement while it is in a
   * block, the block should be notified, or it will lose track of the
   * statement.
   */
  public boolean updateLabel( String oldLabel, String newLabel ) {
    Map<String, IRStatement> labelMap = getNodeData().getLabelMap();
    // Returns false and changes nothing when oldLabel is unmapped. Only the map moves, so the
    // statement's own label must be changed by the caller, and an existing mapping under newLabel
    // is overwritten.
    IRStatement oldMapping = labelMap.get( oldLabel );
    if( oldMapping == null )
      return false;
    labelMap.remove( oldLabel );
    labelMap.put( newLabel, oldMapping );
    dirty();
    return true;
  }


  /**
   * <p>Returns the <code>i</code>th statement in this block.</p>
   */
  public IRStatement getStatement( int i ) {
    return getStatements().get( i );
  }

  /**
   * <p>Returns the number of statements the block knows about.</p>
   */
  public int getNumStatements() {
    return getStatements().size();
  }

  public List<IRStatement> getStatements() {
    return getNodeData().getStatements();
  }

  @ThreadSafe
  public boolean isTryBlock() {
    // The role is read from the block's own label prefix; a null label means an ordinary block,
    // and the other role checks below work the same way.
    String label = getLabel();
    if( label != null && label.startsWith( "__try__" ) )
      return true;
    else
      return false;
  }

  @ThreadSafe
  public boolean isCatchBlock() {
    String label = getLabel();
    if( label != null && label.startsWith( "__catch__" ) )
      return true;
    else
      return false;
  }

  public boolean isToolGeneratedCatchBlock() {
    String label = getLabel();
    // Needs both the catch prefix and the tool-generated marker anywhere in the label.
    if( label != null && label.startsWith( "__catch__" ) && label.indexOf( "~tool~generated~" ) != -1 )
      return true;
    else
      return false;
  }

  @ThreadSafe
  public boolean isFinallyBlock() {
    String label = getLabel();
    if( label != null && label.startsWith( "__finally__" ) )
      return true;
    else
      return false;
  }

  public boolean isInlineFinallyBlock() {
    String label = getLabel();
    // This prefix starts with "__inline__", so such a block fails isFinallyBlock.
    if( label != null && label.startsWith( "__inline____finally__" ) )
      return true;
    else
      return false;
  }

  @ThreadSafe
  public boolean isSynchronizedBlock() {
    String label = getLabel();
    if( label != null && label.startsWith( "__synchronized__" ) )
      return true;
    else
      return false;
  }

  /**
   * <p>Looks up the storage declaration with the given name in this block.</p>
   *
   * @param name The name of the symbol to examine.
   * @return The declaration, or <code>null</code> if none is known here.
   */
  @Override
  public IRDecl getStorageDecl( String name ) {
    return getNodeData().getStorageMap().get( name );
  }

  @Override
  public void putStorageDecl( String name, IRDecl decl ) {
    // Declarations other than IRVarDecl are ignored, so the storage map holds only variables,
    // matching getStorageIterator.
    if( decl instanceof IRVarDecl )
      getNodeData().getStorageMap().put( name, (IRVarDecl) decl );
  }

  @Override
  public IRCompilationUnit getCompilationUnit() {
    IRFunDecl decl = getEnclosingFunDecl();
    if( decl != null )
      return decl.getCompilationUnit();
    else
      return super.getCompilationUnit();
  }

  @Override
  @Nullable
  public IRFunDecl getEnclosingFunDecl() {
    // Cached in node data; a null result is not cached, so a block with no enclosing function asks
    // the parent chain on every call.
    if( getNodeData().getEnclosingFunDecl() == null )
      getNodeData().setEnclosingFunDecl( super.getEnclosingFunDecl() );
    return getNodeData().getEnclosingFunDecl();
  }

  @Override
  public void setParent( IRNode parent ) {
    // Cleared before reparenting because the enclosing function may differ under the new parent.
    getNodeData().setEnclosingFunDecl( null );
    super.setParent( parent );
  }

  /**
   * Returns the type of the exception object caught in this catch block.
   */
  public Type getCatchType() {
    assert isCatchBlock() : "Block at: " + getSourceInfo() + " is not a catch block";
    // The caught type comes from the first statement only when it is a declaration; otherwise
    // null.
    if( getNumStatements() > 0 && getStatement( 0 ) instanceof IRDeclStatement ) {
      return ( (IRDeclStatement) getStatement( 0 ) ).getDecl().getTypeAsWritten();
    }
    return null;
  }

  /**
   * <p>Attempts to find the statement having the given label in this block.
   * Returns the statement found or <code>null</code> if no statement found.</p>
   */
  public IRStatement getLabeledStatement( String label ) {
    return getNodeData().getLabelMap().get( label );
  }

  public Iterator<IRVarDecl> getStorageIterator() {
    return getNodeData().getStorageMap().values().iterator();
  }

  @Override
  public <P, R> R accept( IRVisitor<P, R> iv, P arg ) {
    return iv.visit( this, arg );
  }

  /**
   * If this is a synchronized block, returns the AST for the object
   * locked on entry to this block; otherwise returns <code>null</code>.
   */
  public IRExpression getSynchronizedObject() {
    if( isSynchronizedBlock() ) {
      // Expects the statement just before this block in its parent to be a call statement whose
      // first argument is the locked object. For example, a block at index 3 reads the parent's
      // child 2.
      IRCallStmt cstmt = (IRCallStmt) getParent().getChild( getParent().indexOf( this ) - 1 );
      return ( (IRFunCall) cstmt.getChild( 0 ) ).getArg( 0 );
    }
    return null;
  }

  @ThreadSafe
  public boolean isSwitchBlock() {
    String label = getLabel();
    // Uses contains, not a prefix test, so the marker may sit anywhere in the label; the case and
    // default checks below do the same.
    if( label != null && label.contains( "__switch__" ) )
      return true;
    else
      return false;
  }

  public boolean isJumpTable() {
    String label = getLabel();
    if( label != null && label.startsWith( "__jump_table__" ) )
      return true;
    else
      return false;
  }

  /**
   * Returns a list of the case statements contained in the switch block.
   */
  public List<Pair<IRExpression, IRGoto>> getCases() {
    IRBlock jumpTable;
    String label = getLabel();
    if(label != null) {
      int index = label.indexOf("__switch__");
      if(index != -1){
        // The text after the switch marker names the jump table: a label "x__switch__7" makes the
        // target label "__jump_table__7".
        label = "__jump_table__" + label.substring(index + "__switch__".length());
        jumpTable = null;
        // Only direct children are searched, and the first exact match is taken and cast to a
        // block.
        for( IRStatement stmt : getStatements() ) {
          String stmtLabel = stmt.getLabel();
          if( stmtLabel != null && stmtLabel.equals(label) ) {
            jumpTable = (IRBlock) stmt;
            break;
          }
        }
        // null means no jump table was found, which differs from an empty case list.
        if( jumpTable == null )
          return null;
        else
          return makeCases(jumpTable);
      }
    }
    return null;
  }

  private List<Pair<IRExpression, IRGoto>> makeCases( IRBlock jumpTable ) {
    List<Pair<IRExpression, IRGoto>> retVal = new ArrayList<>(jumpTable.getChildCount());
    List<IRStatement> stmts = jumpTable.getStatements();
    if(stmts.isEmpty())
      return retVal;

    // Every statement but the last is read as an if/then whose predicate's second operand is the
    // case value and whose body starts with the goto. With three statements, two cases are built
    // here.
    for( int i = 0; i < stmts.size() - 1; i++ ) {
      IRIfThen ifStmt = (IRIfThen) stmts.get( i );
      IRExpression condition = ifStmt.getPredicate();
      assert( condition instanceof IROpExp ); 
      IRBlock body = ifStmt.getIfBody();
      IRGoto target = (IRGoto) body.getChild( 0 );
      retVal.add( Pair.of( (IRExpression) condition.getChild( 1 ), target) );
    }
    // The last statement is always read as the default goto, but it is added only when its label
    // starts with "__default__" and not with "__default__empty_"; the value is null for it.
    IRGoto defaultTarget = (IRGoto)stmts.get(stmts.size()-1);
    String label = defaultTarget.getLabel();
    if(label != null && label.startsWith("__default__") && !label.startsWith("__default__empty_") ) {
      retVal.add(Pair.of((IRExpression)null, defaultTarget));
    }
    return retVal;
  }

  @Override
  public IRNode getChild( int i ) throws ArrayIndexOutOfBoundsException {
    return getStatements().get( i );
  }

  public IRNode getNextChild( IRNode child ) {
    // null when the child is absent or is the last statement.
    int index = indexOf( child );
    if( index != -1 ) {
      int next = index + 1;
      if( next < getStatements().size() )
        return getChild( next );
    }
    return null;
  }

  @Override
  public int getChildCount() {
    return getStatements().size();
  }

  @Override
  public int indexOf( IRNode child ) {
    // List.indexOf matches by equals and returns the first match, or -1.
    return getStatements().indexOf( child );
  }

  public boolean isFilterBlock() {
    String label = getLabel();
    if( label != null && label.startsWith( "__filter__" ) )
      return true;
    else
      return false;
  }

  public boolean isAssertBlock() {
    String label = getLabel();
    if( label != null && label.startsWith( "__assert__" ) )
      return true;
    else
      return false;
  }

  public boolean isToolGeneratedBlock() {
    String label = getLabel();
    if( label != null && label.indexOf( "~tool~generated~" ) != -1 )
      return true;
    else
      return false;
  }

  public boolean isCaseBlock() {
    String label = getLabel();
    if( label != null && label.contains( "__case__" ) )
      return true;
    else
      return false;
  }

  public boolean isDefaultBlock() {
    String label = getLabel();
    if( label != null && label.contains( "__default__" ) )
      return true;
    else
      return false;
  }

}
