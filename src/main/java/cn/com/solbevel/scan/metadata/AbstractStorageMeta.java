/*
 * Records analysis facts about one storage location: the constant values seen for it, the
 * functions it may point to, and the functions that read or write it. The constant-value and
 * function-pointer sets start as null and are created on the first add, so their getters return
 * null until then. Accessors and modifiers are persistent sets that each add replaces, and each
 * add also registers this storage on the FunMeta, which links both directions. Those two sets are
 * transient and are written and read by writeObjectPass2/readObjectPass2 instead of default
 * serialization.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.util.collections.TightSet;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@HandleSerializerJSONType
public abstract class AbstractStorageMeta implements StorageMeta
{

	/**
	 * Null until the first addConstantValue; the LinkedHashSet keeps insertion order and drops
	 * duplicate values.
	 */
	private Set<ConstantValue>		constantValues			= null;
	private boolean					hadAddressTaken;
	private Set<FunMeta>			possibleFunMetas;
	/**
	 * Transient, so default serialization skips accessors and modifiers; they travel only through
	 * the pass-2 methods below.
	 */
	protected transient FSet<FunMeta>		accessors			= FHashSet.<FunMeta>emptySet();
	protected transient FSet<FunMeta>		modifiers			= FHashSet.<FunMeta>emptySet();

	
	@Override
	public synchronized ConstantValue getConstantValue()
	{
		if (constantValues == null)
		{
			return null;
		}
		// A single constant is returned only when exactly one distinct value was recorded: {3}
		// gives 3, {3, 4} gives null, and a location with no adds also gives null.
		if (constantValues.size() != 1)
		{
			return null;
		}
		else
		{
			return constantValues.iterator().next();
		}
	}

	@Override
	public synchronized Set<ConstantValue> getConstantValues()
	{
		return constantValues;
	}

	@Override
	public synchronized void addConstantValue(ConstantValue constantValue)
	{
		if (constantValues == null)
		{
			constantValues = new LinkedHashSet<ConstantValue>();
		}
		constantValues.add(constantValue);
	}

	@Override
	public String toString()
	{
		return 	(constantValues == null ? "" : "Constants: " + constantValues.toString()) +
				(possibleFunMetas == null ? "" : "FunPtrs: " + possibleFunMetas.toString());

	}

	@Override
	public synchronized void addFunPtr(FunMeta fm)
	{
		if (possibleFunMetas == null)
		{
			// Created on the first function pointer, so getPossibleFunPtrs returns null before any
			// addFunPtr.
			possibleFunMetas = new TightSet.Linked<FunMeta>();
		}
		possibleFunMetas.add(fm);
	}

	@Override
	public Set<FunMeta> getPossibleFunPtrs()
	{
		return possibleFunMetas;
	}

	@Override
	public FSet<FunMeta> getAccessorFunctions()
	{
		return accessors;
	}

	@Override
	public FSet<FunMeta> getModifierFunctions()
	{
		return modifiers;
	}

	@Override
	public synchronized boolean addAccessor(FunMeta accessor)
	{
		// A repeated accessor returns false and leaves both sides untouched; a new one is linked
		// back to this storage first, then the set is replaced by the result of with().
		if (!accessors.contains(accessor))
		{
			accessor.addAccessedStorage(this);
			accessors = accessors.with(accessor);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public synchronized void addModifier(FunMeta modifier)
	{
		// Null is ignored. There is no duplicate check here, so a repeated modifier gets
		// addModifiedStorage called on it again.
		if (modifier != null)
		{
			modifier.addModifiedStorage(this);
			modifiers = modifiers.with(modifier);
		}
	}

	@Override
	public String getTrueSimpleName()
	{
		return getSimpleName();
	}

	@Override
	public boolean getHadAddressTaken()
	{
		return hadAddressTaken;
	}

	@Override
	public void setHadAddressTaken(boolean b)
	{
		hadAddressTaken = true;
	}

	@Override
	public void writeObjectPass2(ObjectOutputStream oos) throws IOException{
		// The order (accessors, then modifiers) must match readObjectPass2, which reads them back
		// in the same sequence.
		oos.writeObject(accessors);
		oos.writeObject(modifiers);
	}

	@Override
	public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException{
		accessors = (FSet<FunMeta>) ois.readObject();
		modifiers = (FSet<FunMeta>) ois.readObject();
	}

	public Handle getHandle(BackEnd backEnd){
		return new NameTableDataHandle(this, backEnd);
	}
	@Override
	public int compareTo(@NotNull Object o){
		if (this == o) return 0;
		int cmp;
		// Orders by class name first, so instances of different subclasses never compare equal,
		// then by canonical name.
		if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) return cmp;
		if ((cmp = Util.compare(this.getCanonicalName(), ((AbstractStorageMeta) o).getCanonicalName(), 1)) != 0) return cmp;
		return 0;
	}
}
