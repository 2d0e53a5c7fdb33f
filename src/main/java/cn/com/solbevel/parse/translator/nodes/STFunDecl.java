package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.scan.util.collections.TightMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declaration node for a function. Children are kept in the order return type, formal arguments,
 * body, and the node also serves as the lookup table for its named arguments.
 */
public class STFunDecl extends STDecl implements FrontendSymbolTable
{
	private String name;           // simple name for lookup purposes
	private String uniqueName;     // name to use in frontend representation
	private transient STVarDecl[] arglist;       // the args
	private boolean isVarArg;        // true if you can call it with an array of extra args at the end
	private String namespace;

	/**
	 *  class names
	 */
	private List<String> overrides = null;

	private IRModifierSet modifiers;

	transient short localDeclCount;

	/**
	 * set of exceptions thrown by this function.
	 */
	private Set<cn.com.solbevel.parse.translator.nodes.STType> exceptions;
	protected Map<String, cn.com.solbevel.parse.translator.nodes.STDecl> storageMap = null;
	private Map<String, STStatement> labelMap = null;

	public STFunDecl(int id)
	{
		this();
	}

	public STFunDecl()
	{
		name = null;
		uniqueName = null;
		arglist = null;
		isVarArg = false;
		namespace = null;

		this.modifiers = IRModifierSet.EMPTY;
		localDeclCount = -1;
		storageMap = null;
		labelMap = null;
	}

	public STFunDecl(SourceInfoProducer sip)
	{
		super(sip);

		name = null;
		uniqueName = null;
		arglist = null;
		isVarArg = false;
		namespace = null;
		this.modifiers = IRModifierSet.EMPTY;
		localDeclCount = -1;
		storageMap = null;
		labelMap = null;
	}

	/**
	 * Copies only base-node state. Every field of this class is reset, so callers such as
	 * cloneStart must copy what they need.
	 */
	protected STFunDecl(STFunDecl from)
	{
		super(from);

		name = null;
		uniqueName = null;
		arglist = null;
		isVarArg = false;
		namespace = null;
		this.modifiers = IRModifierSet.EMPTY;
		localDeclCount = -1;
		storageMap = null;
		labelMap = null;
	}

	public void setOverrides(List<String> overrides)
	{
		this.overrides = overrides;
	}

	public List<String> getOverrides()
	{
		return overrides;
	}

	/**
	 * Never returns null. If the first child is not a type, an ANYTYPE type is inserted at
	 * position 0, so this getter can change the tree.
	 */
	public STType getReturnType()
	{
		if (!(childHead instanceof STType))
		{
			STType ret = new STType(getSourceInfo());
			ret.setNamedType("ANYTYPE");
			insertChild(ret, 0);
		}

		return (STType) childHead;
	}

	/** gets the string simple name for the function */
	public String getName()
	{
		return name;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public void setUniqueName(String nn)
	{
		uniqueName = nn;
	};

	/**
	 * The value is interned, so a null argument throws NullPointerException.
	 */
	public void setNamespace(String n)
	{
		namespace = n.intern();
	}

	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * Changes only the simple name. Unlike setName, the unique name is never touched.
	 */
	public void setSimpleName(String name)
	{
		this.name = name.intern();
	}

	/** sets the string simple name for the function */
	@Override
	public void setName(String name)
	{
		String oldName = this.name;
		this.name = name.intern();

		// The unique name follows the simple name only while it is unset or still equal to it. For
		// example, with name "f" and unique "f", setName("g") gives "g" for both; a unique name of
		// "f#1" would be kept.
		if (uniqueName == null || uniqueName.equals(oldName))
		{
			uniqueName = this.name;
		}
	}

	/** get the list of formal arguments of the function */
	public STVarDecl[] getArglist()
	{
		// The result is cached and rebuilt only after addChild(STVarDecl) or insertChild of a var
		// decl clears it. The first pass counts so the array is sized exactly; arguments keep
		// child order.
		if (arglist == null)
		{
			int argCount = 0;
			STNode kid;
			for (int i = 0; i < this.getChildCount(); ++i)
			{
				kid = getChild(i);

				if (kid instanceof STVarDecl)
				{
					argCount++;
				}
			}

			arglist = new STVarDecl[argCount];
			int nextArg = 0;
			for (int i = 0; i < this.getChildCount(); ++i)
			{
				kid = getChild(i);
				if (kid instanceof STVarDecl)
				{
					arglist[nextArg++] = (STVarDecl) kid;
				}
			}
		}

		return arglist;
	}

	/**
	 * set the exceptions this function may throw
	 * 
	 * @param e
	 *            the set
	 */
	public void setExceptions(Set<cn.com.solbevel.parse.translator.nodes.STType> e)
	{
		exceptions = e;
	}

	/**
	 * Returns the exceptions this function may throw (if any).
	 * 
	 * @return the set, or null.
	 */
	public Set<cn.com.solbevel.parse.translator.nodes.STType> getExceptions()
	{
		return exceptions;
	}

	@Override
	public String getSymbol()
	{
		return name;
	}

	/**
	 * gets whether the function is a varargs function
	 */
	public boolean isVarArg()
	{
		return isVarArg;
	}

	public void setIsVarArg(boolean value)
	{
		isVarArg = value;
	}

	/** get this function's body or null if none */
	public STBlock getBody()
	{
		// A function without a block as its last child has no body.
		return (childTail instanceof STBlock) ? (STBlock) childTail : null;
	}

	// Local storage methods.
	@Override
	protected Map<String, STDecl> getStorageMap()
	{
		if (storageMap == null)
		{
			storageMap = new TightMap.Linked<String, STDecl>();
		}

		return storageMap;
	}

	/**
	 * adds a kid to the method.
	 */
	@Override
	public void addChild(STNode child)
	{
		if (child instanceof STType)
		{
			addChild((STType) child);
		} else if (child instanceof STVarDecl)
		{
			addChild((STVarDecl) child);
		} else if (child instanceof STBlock)
		{
			addChild((STBlock) child);
		} else
		{
			throw new RuntimeException("Invalid child node" + child.getClass().getName());
		}
	}

	/** add the returns type of the method. */
	public void addChild(STType child)
	{
		// A later return type replaces the existing one instead of adding a second.
		if (childHead instanceof STType)
		{
			replaceChild(getChild(0), child);
		} else
		{
			super.insertChild(child, 0);
		}
	}

	/** add a formal argument to this method. */
	public void addChild(STVarDecl child)
	{
		arglist = null;
		// a STFunDecl must have a return type first then the arg list then a
		// body.
		if (childTail instanceof STBlock)
		{
			// Arguments must stay ahead of the body, so once a body exists they go just before it.
			super.insertChild(child, this.getChildCount() - 1);
		} else
		{
			super.addChild(child);
		}

		// add it to our local storage unless it doesnt have a name.
		if (child.getName() != null)
		{
			stAdd(child);
		}
	}

	/** add a body to this method. */
	public void addChild(STBlock child)
	{
		super.addChild(child);
	}

	@Override
	public void insertChild(STNode node, int location)
	{
		if (node instanceof STVarDecl)
		{
			arglist = null;
		}
		super.insertChild(node, location);
	}

	@Override
	protected STNode cloneStart(STNode cloneRoot)
	{
		// Only modifiers and the simple name are carried over; the unique name, namespace,
		// overrides and exceptions start empty in the clone.
		STFunDecl dest = new STFunDecl(this);
		// clone is function declaration
		dest.modifiers = modifiers;
		dest.name = name;
		nodeCloneStart(cloneRoot, dest);
		return dest;
	}

	@Override
	protected void cloneFinish(STNode cloneRoot)
	{
		nodeCloneFinish(cloneRoot);
	}

	@Override
	public Object accept(STVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	@Override
	public STDecl getStorageDecl(String symbol)
	{
		// Avoids allocating the storage map just to answer a lookup.
		if (storageMap == null)
		{
			return null;
		}

		return stStorageGet(symbol);
	}

	@Override
	public String toString()
	{
		return super.toString() + "(" + name + ")";
	}

	/**
	 * Matches by identity, not equality. Returns -1 when decl is not an argument.
	 */
	public int getArgNum(STVarDecl decl)
	{
		STVarDecl[] arglist = getArglist();

		for (int i = 0; i < arglist.length; ++i)
		{
			if (arglist[i] == decl)
			{
				return i;
			}
		}

		return -1;
	}

	public STStatement getLabeledStatement(String label)
	{
		if (labelMap == null)
		{
			return null;
		}

		return labelMap.get(label);
	}

	public void addLabeledStatements(Map<String, STStatement> labelMap)
	{
		if (this.labelMap == null)
		{
			// The map is created even for a null argument.
			this.labelMap = new TightMap<String, STStatement>();
		}

		if (labelMap != null)
		{
			this.labelMap.putAll(labelMap);
		}
	}

	@Override
	public void setModifiers(IRModifiers... mf)
	{
		// Adds to the current set rather than replacing it; use setModifiers(IRModifierSet) to
		// replace.
		this.modifiers = modifiers.add(mf);
	}

	public void setModifiers(IRModifierSet flags)
	{
		this.modifiers = flags;
	}

	@Override
	public void clearModifiers(IRModifiers... mf)
	{
		this.modifiers = modifiers.remove(mf);
	}

	@Override
	public boolean checkModifiers(IRModifiers... mf)
	{
		return modifiers.contains(mf);
	}

	@Override
	public IRModifierSet getModifiers()
	{
		return modifiers;
	}

	/**
	 * @return the index of the given var decl in the parameter list, if it is a parameter of this function, otherwise
	 *         -1.
	 */
	public int paramIndexOf(STVarDecl vd)
	{
		STVarDecl[] vds = this.getArglist();
		for (int i = 0; i < vds.length; i++)
		{
			if (vds[i] == vd)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return if this method is the synthetic top level method used for top level code.
	 */
	public boolean isTopLevelPageMethod()
	{
		// Only the fixed synthetic name marks the top-level method.
		if (getName() != null && getName().equals("~ssy~toplevel~method"))
		{
			return true;
		}
		return false;
	}

}
