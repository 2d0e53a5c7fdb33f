/*
 * Statement block that also serves as the symbol table for variables declared directly in it.
 * addChild turns children into statements: a variable declaration is wrapped in an
 * STDeclStatement, a function call in an STCallStmt, and any other expression becomes the argument
 * of a call named "__discard". Each declaration statement that is added, inserted or carried over
 * by cloning is registered with stAdd in a storage map that is created on first use. Block roles
 * such as try, catch, finally, synchronized, switch and jump table are recognised only from label
 * text, and getCases rebuilds switch cases from the matching jump-table child.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.scan.util.collections.TightMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class STBlock extends STStatement implements FrontendSymbolTable
{

  public STBlock(int id)
  {
      this();
  }

  public STBlock()
  {
  }

  public STBlock(SourceInfoProducer sip)
  {
      super(sip);
  }

  protected STBlock(STBlock from)
  {
      super(from);
  }

  public void insertChild(STNode child, int location)
  {
      // Only statements are accepted here; any other node fails the cast instead of being wrapped
      // as addChild would.
      insertChild((STStatement)child, location);
  }

  public void insertChildBefore(STNode child, STNode before)
  {
      // Inserting at the index of before shifts before one place along, so child lands ahead of
      // it; insertChildAfter uses that index plus one.
      insertChild(child, indexOf(before));
  }

  public void insertChildBefore(STVarDecl child, STNode before)
  {
      insertChild(child, indexOf(before));
  }

  public void insertChildAfter(STNode child, STNode after)
  {
      insertChild(child, indexOf(after) + 1);
  }

  public void insertChild(STVarDecl child, int location)
  {
      // The declaration is wrapped so that it takes the statement path, which also registers it in
      // the storage map.
      STDeclStatement ds = new STDeclStatement(child.getSourceInfo());
      ds.addChild(child);
      insertChild(ds, location);
  }

  public void insertChild(STStatement child, int location)
  {
      super.insertChild(child, location);
      // Registration follows insertion, so the declaration becomes visible to lookups only once it
      // is in the block.
      if(child instanceof STDeclStatement)
      {
          STVarDecl decl = ((STDeclStatement)child).getDecl();
          stAdd(decl);
      }
  }

  public void addChild(STNode child)
  {
      if(child instanceof STVarDecl)
      {
          STDeclStatement ds = new STDeclStatement(child.getSourceInfo());
          ds.addChild((STVarDecl)child);
          addChild(ds);
      } else
      if(child instanceof STFunCall)
      {
          STCallStmt call = new STCallStmt(child.getSourceInfo());
          call.addChild(child);
          addChild(call);
      } else
      if(child instanceof STExpression)
      {
          // The wrapper call is itself added, so it takes the STFunCall branch above and ends up
          // inside an STCallStmt.
          STFunCall discard = new STFunCall(child.getSourceInfo());
          discard.setName("__discard");
          discard.addChild(child);
          addChild(discard);
      } else
      if(child instanceof STStatement)
          addChild((STStatement)child);
      else
          throw new RuntimeException("Invalid child node" + child.getClass().getName() + " at: " + child.getSourceInfo());
  }

  public void addChild(STStatement child)
  {
      super.addChild(child);
      if(child instanceof STDeclStatement)
      {
          STVarDecl decl = ((STDeclStatement)child).getDecl();
          stAdd(decl);
      }
  }

  public STStatement getStatement(int i)
  {
      return (STStatement)getChild(i);
  }

  public int getNumStatements()
  {
      return getChildCount();
  }

  public boolean isTryBlock()
  {
      String label = getLabel();
      if(label != null && label.startsWith("__try__"))
          return true;
      else
          return false;
  }

  public boolean isCatchBlock()
  {
      String label = getLabel();
      if(label != null && label.startsWith("__catch__"))
          return true;
      else
          return false;
  }

  public boolean isFinallyBlock()
  {
      String label = getLabel();
      if(label != null && label.startsWith("__finally__"))
          return true;
      else
          return false;
  }

  public boolean isInlineFinallyBlock()
  {
      String label = getLabel();
      // Matches labels built as INLINE_PREFIX followed by FINALLY_PREFIX; isFinallyBlock does not
      // match these, since such labels begin with "__inline__".
      if(label != null && label.startsWith("__inline____finally__"))
          return true;
      else
          return false;
  }

  public boolean isSynchronizedBlock()
  {
      String label = getLabel();
      if(label != null && label.startsWith("__synchronized__"))
          return true;
      else
          return false;
  }

  protected Map<String, STFunDecl[]> getFunMap()
  {
      // Blocks hold no function declarations, so no function map is provided.
      return null;
  }

  protected Map<String, STVarDecl> getStorageMap()
  {
      // Created only on first use; getStorageDecl and getStorageIterator check for null first, so
      // read-only lookups never create it.
      if(storageMap == null)
          storageMap = new TightMap.Linked();
      return storageMap;
  }

  public STCompilationUnit getCompilationUnit()
  {
      return super.getCompilationUnit();
  }

  public void setParent(STNode parent)
  {
      super.setParent(parent);
  }

  protected STNode cloneStart(STNode cloneRoot)
  {
      STBlock dest = new STBlock(this);
      nodeCloneStart(cloneRoot, dest);
      return dest;
  }

  protected void cloneFinish(STNode cloneRoot)
  {
      nodeCloneFinish(cloneRoot);
      // After the generic clone step, the storage map is rebuilt from the declaration statements
      // found among the children.
      for(Iterator chit = getChildren(); chit.hasNext();)
      {
          STStatement child = (STStatement)chit.next();
          if(child instanceof STDeclStatement)
          {
              STVarDecl decl = ((STDeclStatement)child).getDecl();
              stAdd(decl);
          }
      }

  }

  public STDecl getStorageDecl(String name)
  {
      if(storageMap == null)
          return null;
      else
          return stStorageGet(name);
  }

  public Iterator<STVarDecl> getStorageIterator()
  {
      if(storageMap == null)
          return Collections.<STVarDecl>emptyList().iterator();
      else
          return storageMap.values().iterator();
  }

  public <P,R> R accept(STVisitor<P, R> visitor, P data) {
      return visitor.visit(this,  data);
  }

  public STExpression getSynchronizedObject()
  {
      if(!isSynchronizedBlock())
          return null;
      // The statement just before a synchronized block is the call carrying the lock object.
      STCallStmt cstmt = (STCallStmt)getParent().getChild(getParent().indexOf(this) - 1);
      // Returns the first argument of that preceding call.
      return ((STFunCall)cstmt.getChild(0)).getArglist()[0];
  }

  public boolean isSwitchBlock()
  {
      String label = getLabel();
      // Uses contains rather than startsWith, so a label with text before "__switch__" still
      // counts as a switch block.
      if(label != null && label.contains("__switch__"))
          return true;
      else
          return false;
  }

  public boolean isJumpTable()
  {
      String label = getLabel();
      if(label != null && label.startsWith("__jump_table__"))
          return true;
      else
          return false;
  }

  public java.util.List<org.apache.commons.lang3.tuple.Pair<STExpression, STGoto>> getCases()
  {
      String label = getLabel();
      int index;
      if(label == null || (index = label.indexOf("__switch__")) == -1)
          return null;
      // Swaps the switch marker and everything before it for the jump-table prefix, e.g.
      // "L__switch__7" gives "__jump_table__7".
      label = (new StringBuilder()).append("__jump_table__").append(label.substring(index + "__switch__".length())).toString();
      STBlock jumpTable = null;
      for(int i = 0; i < getChildCount(); i++)
      {
          STStatement stmt = (STStatement)getChild(i);
          String stmtLabel = stmt.getLabel();
          // The first child whose label matches exactly is taken, and it must be an STBlock or the
          // cast fails.
          if(stmtLabel == null || !stmtLabel.equals(label))
              continue;
          jumpTable = (STBlock)stmt;
          break;
      }

      // Null when the label is missing, has no switch marker, or no matching table is found; an
      // empty table gives an empty list.
      if(jumpTable == null)
          return null;
      else
          return makeCases(jumpTable);
  }

  /**
   * Every child except the last must be an STIfElse whose body starts with an STGoto; the case
   * value is the predicate's second child. The last child is the default STGoto, which is added
   * with a null value only when its label has the default prefix and not the empty-default prefix.
   * For example, three ifs followed by "__default__3" give four pairs, while three ifs followed by
   * "__default__empty_3" give three.
   */
  private java.util.List<org.apache.commons.lang3.tuple.Pair<STExpression, STGoto>> makeCases(STBlock jumpTable)
  {
      java.util.List<org.apache.commons.lang3.tuple.Pair<STExpression, STGoto>> retVal = new ArrayList(jumpTable.getChildCount());
      if(jumpTable.getChildCount() == 0)
          return retVal;
      for(int i = 0; i < jumpTable.getChildCount() - 1; i++)
      {
          STIfElse ifStmt = (STIfElse)jumpTable.getChild(i);
          STExpression condition = ifStmt.getPredicate();
          STBlock body = ifStmt.getIfBody();
          STGoto target = (STGoto)body.getChild(0);
          retVal.add(org.apache.commons.lang3.tuple.Pair.of((STExpression)condition.getChild(1), target));
      }

      STGoto defaultTarget = (STGoto)jumpTable.getChild(jumpTable.getChildCount() - 1);
      String label = defaultTarget.getLabel();
      if(label != null && label.startsWith("__default__") && !label.startsWith("__default__empty_"))
          retVal.add(org.apache.commons.lang3.tuple.Pair.of(null, defaultTarget));
      return retVal;
  }

  /**
   * Null until first needed; holds the declarations registered in this block by name.
   */
  protected Map<String, STVarDecl> storageMap = null;
}
