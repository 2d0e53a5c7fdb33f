/*
 * Models Java types, type parameters and method prototypes for the translator, and converts them
 * to and from symbol-table metadata and syntax-tree type nodes. Type values can form cyclic
 * graphs, because instantiateTypes mutates fresh variables into bounds that refer to themselves.
 * For that reason equals, hashCode, toString, replace and hasGenericTypeParameter each carry an
 * IdentityHashMap of nodes already visited. Substitution maps are keyed by variables built from a
 * bare name, and Type equality ignores kind and bounds, so such a key matches any variable with
 * that name. Utils reads FrontEndNameTable metadata to build Function prototypes, sets of super
 * types, and mappings from class type parameters to actual arguments or to first bounds.
 */
package cn.com.solbevel.parse.translator.java;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.util.Tools;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.FunMeta;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class TypeSystem {

	/**
	 * Generate unique names/tokens
	 */
	public static class Counter
	{
		/**
		 * Incremented before each use, so the first name a counter produces ends in 1. Each
		 * Counter numbers independently of every other instance.
		 */
		private int temporaryCount = 0;
		
		/**
		 * Appends the next count to base. For example, two calls with "~g" give "~g1" and then
		 * "~g2". It is synchronized so that concurrent callers never receive the same number.
		 */
		public synchronized String generateTemporary(String base)
		{
			temporaryCount++;
			return base + temporaryCount;
		}
		
		public String generateTemporary()
		{
			return generateTemporary("~g");
		}
		
		/**
		 * Shares the counter with generateTemporary, so a call with prefix "x" and count 3 after
		 * one earlier call yields x2, x3, x4. A count of zero or less returns an empty list.
		 */
		public List<String> generateNames(String prefix, int count)
		{
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < count; i++)
			{
				names.add(this.generateTemporary(prefix));
			}
			return names;
		}
	}
	
    /**
     * Places the separator only between elements and renders each one with StringBuilder.append.
     * For example, [a, b, c] with ", " gives "a, b, c", and an empty list gives "".
     */
    private static String join(List<?> any, String in) {
        StringBuilder out = new StringBuilder();
        boolean first = true;

        for (Object obj : any) {
            if (!first) {
                out.append(in);
            }
            first = false;
            out.append(obj);
        }

        return out.toString();
    }
	
	/**
	 * Type terms
	 */
	public static class Type
	{
		public enum Kind
		{
			NORMAL, EXTENDS, SUPER, WILD
		}
		
		private String name;
		private boolean typeVariable;
		private List<Type> generics;
		private int arrayDimensions = 0;
		/**
		 * NORMAL for plain types. EXTENDS, SUPER and WILD mark wildcard arguments, and isWildcard
		 * treats all three as wildcards. Neither equals nor hashCode reads this field, so "?
		 * extends X" compares equal to X.
		 */
		private Kind kind;
		
		/**
		 * If this type object refers to a function reference, this field stores
		 * a list of functions that could provide the reference
		 */
		private List<Function> functionReference;
		
		// for captured wildcards
		private Type lowerBound, upperBound;
		/**
		 * Defaults to false. An uncaptured type variable counts as generic in
		 * hasGenericTypeParameter, hasGenericArguments and hasGenericReturn, while a captured one
		 * does not.
		 */
		private boolean captured = false;
		
		public static Type createType(String name)
		{
			return new Type(name);
		}
		
		public static Type createType(String name, List<Type> generics)
		{
			return new Type(name, generics, false);
		}
		
		public static Type createType(Type type, List<Type> generics)
		{
			return new Type(type, generics);
		}
		
		/**
		 * The resulting type has a null name and empty generics. Equality then depends on the
		 * function list, the variable flag and the array dimensions.
		 */
		public static Type createFunctionReference(List<Function> functions)
		{
			String noname = null;
			Type out = new Type(noname);
			out.functionReference = functions;
			return out;
		}
		
		public static Type createVariable(String name)
		{
			return new Type(name, true);
		}
		
		public static Type createVariable(String name, Type lowerBound, Type upperBound)
		{
			return new Type(name, true, lowerBound, upperBound);
		}
		
		/**
		 * A bare "?" wildcard with a null name. toString prints it as "?", and nonWild maps it to
		 * null.
		 */
		public static Type createWildcard()
		{
			return new Type(null, new ArrayList<Type>(), false, Kind.WILD);
		}
		
		/**
		 * Copies type and overrides only its kind. Utils.convert(STType) uses this to attach the
		 * node's wildcard kind to a type it has already built.
		 */
		public static Type createWildcard(Type type, Kind kind)
		{
			Type out = new Type(type);
			out.kind = kind;
			return out;
		}
		
		public static Type createIntersection(List<Type> types)
		{
            // only the first member of the intersection is used
            return types.get(0);
		}
		
		/**
		 * Takes the generics list as given instead of copying it, so later changes to that list
		 * show through the new type. getSupers depends on this when it builds instantiated super
		 * types.
		 */
		protected Type(Type copy, List<Type> generics)
		{
			this.generics = generics;
			name = copy.name;
			typeVariable = copy.typeVariable;
			arrayDimensions = copy.arrayDimensions;
			kind = copy.kind;
			functionReference = copy.functionReference;
			lowerBound = copy.lowerBound;
			upperBound = copy.upperBound;
			captured = copy.captured;
		}
		
		/**
		 * A shallow copy: the generics list is new, but its element Type objects, the function
		 * list and the bounds are shared with the source.
		 */
		protected Type(Type copy)
		{
			name = copy.name;
			typeVariable = copy.typeVariable;
			generics = new ArrayList<Type>(copy.generics);
			arrayDimensions = copy.arrayDimensions;
			kind = copy.kind;
			functionReference = copy.functionReference;
			lowerBound = copy.lowerBound;
			upperBound = copy.upperBound;
			captured = copy.captured;
		}
		
		/**
		 * Bounds may be null. The getters then stand in the "null" type for the lower bound and
		 * java.lang.Object for the upper bound. captured keeps its default of false.
		 */
		protected Type(String name, boolean variable, Type lowerBound, Type upperBound)
		{
			this.name = name;
			typeVariable = variable;
			generics = new ArrayList<Type>();
			arrayDimensions = 0;
			kind = Kind.NORMAL;
			functionReference = null;
			this.lowerBound = lowerBound;
			this.upperBound = upperBound;
		}
		
		protected Type(String name, boolean variable)
		{
			this(name, new ArrayList<Type>(), variable);
		}
		
		protected Type(String name)
		{
			this(name, new ArrayList<Type>(), false);
		}
		
		protected Type(String name, List<Type> generics, boolean variable)
		{
			this(name, generics, variable, Kind.NORMAL);
		}
		
		/**
		 * Array dimensions start at 0 from the field initializer, and functionReference and both
		 * bounds stay null.
		 */
		protected Type(String name, List<Type> generics, boolean variable, Kind kind)
		{
			this.name = name;
			this.generics = generics;
			typeVariable = variable;
			this.kind = kind;
		}
		
		public Type copy()
		{
			return new Type(this);
		}
		
		public void setCaptured(boolean captured)
		{
			this.captured = captured;
		}
		
		public boolean isCaptured()
		{
			return captured;
		}
		
		/**
		 * Returns a new "null" type each time there is no stored lower bound, so replace always
		 * sees a non-null bound when it rebuilds a variable.
		 */
		public Type getLowerBound()
		{
			if (lowerBound == null)
			{
				return new Type("null");
			}
			return lowerBound;
		}
		
		/**
		 * Falls back to a fresh java.lang.Object type when there is no stored upper bound.
		 */
		public Type getUpperBound()
		{
			if (upperBound == null)
			{
				return new Type("java.lang.Object");
			}
			return upperBound;
		}
		
		/**
		 * Only a non-array type with a name that PrimitiveType recognises counts. For example, int
		 * is primitive but int[] is not.
		 */
		public boolean isPrimitive()
		{
			if (getName() == null || getArrayDimensions() != 0)
			{
				return false;
			}
			PrimitiveType primitive = PrimitiveType.getBySourceCodeName(getName());
			return primitive != null;
		}
		
		/**
		 * The counterpart for arrays: int[] or int[][] qualifies, while String[] and a plain int
		 * do not.
		 */
		public boolean isPrimitiveArray()
		{
			if (getName() == null || getArrayDimensions() <= 0)
			{
				return false;
			}
			PrimitiveType primitive = PrimitiveType.getBySourceCodeName(getName());
			return primitive != null;
		}
		
		public boolean isNullType()
		{
			return "null".equals(this.getName());
		}
		
		 /**
		  * Maps a wrapper class name to its primitive. The "null" type maps to a new "null" type,
		  * and every other name yields null. name must be non-null, because it is dereferenced
		  * directly.
		  */
		 public Type unboxType() {
			 
			 if(name.equals("java.lang.Integer"))
				 return new Type("int");
			 if(name.equals("java.lang.Byte"))
				 return new Type("byte");
			 if(name.equals("java.lang.Short"))
				 return new Type("short");
			 if(name.equals("java.lang.Boolean"))
				 return new Type("boolean");
			 if(name.equals("java.lang.Long"))
				 return new Type("long");
			 if(name.equals("java.lang.Float"))
				 return new Type("float");
			 if(name.equals("java.lang.Double"))
				 return new Type("double");
			 if(name.equals("java.lang.Character"))
				 return new Type("char");
			 if(name.equals("java.lang.Void"))
				 return new Type("void");
			 if(name.equals("null"))
				 return new Type("null");
				 
			 return null;
		 }
		 
		 /**
		  * The inverse of unboxType. For example, int gives java.lang.Integer and void gives
		  * java.lang.Void. "null" maps to itself and any other name gives null. A null name
		  * throws.
		  */
		 public Type boxType() {
			 
			 if(name.equals("int"))
				 return new Type("java.lang.Integer");
			 if(name.equals("byte"))
				 return new Type("java.lang.Byte");
			 if(name.equals("short"))
				 return new Type("java.lang.Short");
			 if(name.equals("boolean"))
				 return new Type("java.lang.Boolean");
			 if(name.equals("long"))
				 return new Type("java.lang.Long");
			 if(name.equals("float"))
				 return new Type("java.lang.Float");
			 if(name.equals("double"))
				 return new Type("java.lang.Double");
			 if(name.equals("char"))
				 return new Type("java.lang.Character");
			 if(name.equals("void"))
				 return new Type("java.lang.Void");	
			 if(name.equals("null"))
				 return new Type("null");
				 
			 return null;
		 }
		public boolean isIntersection()
		{
			return false;
		}
		
		/**
		 * Returns null for a bare "?", because that has no underlying type. Otherwise it returns a
		 * copy whose kind is reset to NORMAL, so "? extends Number" becomes Number.
		 */
		public Type nonWild()
		{
			if (kind == Kind.WILD)
			{
				return null;
			}
			Type out = new Type(this);
			out.setKind(Kind.NORMAL);
			return out;
		}
				
		public List<Function> getFunctionReferences()
		{
			return functionReference;
		}
		
		public boolean isFunctionReference()
		{
			return functionReference != null;
		}
		
		public boolean isTypeVariable()
		{
			return typeVariable;
		}
		
		protected void setKind(Kind kind)
		{
			this.kind = kind;
		}
		
		public Kind getKind()
		{
			return kind;
		}
		
		/**
		 * True for EXTENDS, SUPER and WILD alike, not only for a bare "?".
		 */
		public boolean isWildcard()
		{
			return kind != Kind.NORMAL;
		}
		
		/**
		 * Inspects only the generic arguments, never this type itself. A bare variable T therefore
		 * returns false, while List<T> returns true. The seen map stops the walk on
		 * self-referencing graphs, and a revisited node counts as non-generic.
		 */
		private boolean hasGenericTypeParameter(IdentityHashMap<Type, Type> seen)
		{
			if (seen.containsKey(this))
			{
				return false;
			}
			IdentityHashMap<Type, Type> more = new IdentityHashMap<Type, Type>();
			more.putAll(seen);
			more.put(this, this);
			for (Type generic : generics)
			{
				if (generic.isTypeVariable() && !generic.isCaptured())
				{
					return true;
				}
				if (generic.hasGenericTypeParameter(more))
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean hasGenericTypeParameter()
		{
			return hasGenericTypeParameter(new IdentityHashMap<Type, Type>());
		}
		
		/**
		 * Builds a one-entry map from type1 to type2 and substitutes it. type1 is matched by Type
		 * equality, so a plain createVariable("T") key also matches a bounded or captured T.
		 */
		public Type replace(Type type1, Type type2)
		{
			Map<Type, Type> check = new LinkedHashMap<Type, Type>();
			check.put(type1, type2);
			return replace(check);
		}
		
		/**
		 * Adds the other type's dimensions to this one's. For example, String combined with
		 * int[][] gives String[][]. The name and generics of the argument are ignored.
		 */
		public Type applyArray(Type type)
		{
			Type out = copy();
			out.setArrayDimensions(getArrayDimensions() + type.getArrayDimensions());
			return out;
		}
		
		/**
		 * Used by replace so that an array like T[] is looked up under T.
		 */
		public Type stripArray()
		{
			Type out = copy();
			out.setArrayDimensions(0);
			return out;
		}
		
		/**
		 * Removes one dimension, so String[][] becomes String[]. A non-array type comes back as an
		 * unchanged copy.
		 */
		public Type elementType()
		{
			Type out = copy();
			if (getArrayDimensions() > 0)
			{
				out.setArrayDimensions(getArrayDimensions() - 1);
			}
			return out;
		}
		
		public Type replace(Map<Type, Type> update)
		{
			return replace(new IdentityHashMap<Type, Type>(), update);
		}
		
		/**
		 * Turns each name into an unbounded variable key, so {"T" -> String} rewrites every
		 * variable named T.
		 */
		public Type replaceByName(Map<String, Type> typeMap)
		{
			Map<Type, Type> replace = new LinkedHashMap<Type, Type>();
			for (Entry<String, Type> entry : typeMap.entrySet())
			{
				replace.put(Type.createVariable(entry.getKey()), entry.getValue());
			}
			return replace(replace);
		}
		
		/**
		 * Overwrites every field in place and shares type's generics list instead of copying it.
		 * instantiateTypes relies on this mutation to turn a fresh variable into a structure that
		 * can contain itself.
		 */
		public void update(Type type)
		{
			name = type.name;
			typeVariable = type.typeVariable;
			generics = type.generics;
			arrayDimensions = type.arrayDimensions;
			kind = type.kind;
			functionReference = type.functionReference;
			lowerBound = type.lowerBound;
			upperBound = type.upperBound;
			captured = type.captured;
		}
		
		/**
		 * Substitutes in three cases: a direct match on the non-array form, a type variable whose
		 * bounds need rewriting, or a class type whose generics are rewritten recursively. seen
		 * maps each node already being rebuilt to its stub, so a cyclic graph yields a cyclic copy
		 * instead of endless recursion.
		 */
		public Type replace(IdentityHashMap<Type, Type> seen, Map<Type, Type> update)
		{
			if (seen.containsKey(this)) {
				return seen.get(this);
			}
			Type nonArray = stripArray();
			// On a match, the array dimensions of this type add to those of the replacement. For
			// example, T[] with T -> String gives String[], and T[][] with T -> int[] gives
			// int[][][] (1 + 2).
			if (update.containsKey(nonArray)) {
				Type out = update.get(nonArray);
				if (getArrayDimensions() == 0) {
					return out;
				} else {
					Type use = new Type(out);
					use.setArrayDimensions(out.getArrayDimensions() + getArrayDimensions());
					return use;
				}
			} else if (isTypeVariable())
			{
				// An unmatched variable keeps its name, captured flag, kind and dimensions, and
				// its bounds are rewritten. Missing bounds come back as the concrete "null" and
				// java.lang.Object types from the getters.
				Type out = Type.createVariable(getName(), getLowerBound().replace(update), getUpperBound().replace(update));
				out.setCaptured(isCaptured());
				out.setKind(kind);
				out.setArrayDimensions(getArrayDimensions());
				return out;
			} else {
				// create a stub to avoid infinite loops
				List<Type> updatedGenerics = new ArrayList<Type>();
				Type copyType = new Type(name, updatedGenerics , false);
				IdentityHashMap<Type, Type> more = new IdentityHashMap<Type, Type>();
				more.putAll(seen);
				// The stub is registered before recursing, so a generic that leads back to this
				// node resolves to copyType itself.
				more.put(this, copyType);
				for (Type generic : generics) {
					Type genUpdated = generic.replace(more, update);
					updatedGenerics.add(genUpdated);
				}
				// kind and dimensions are not set by the constructor
				copyType.setKind(kind);
				copyType.setArrayDimensions(getArrayDimensions());
				return copyType;
			}
		}
		
		/**
		 * Produces the wildcard prefix, then the name, the generic arguments and "[]" per
		 * dimension. A variable's name is wrapped in angle brackets, so "? extends T[]" prints as
		 * "? extends <T>[]". A node met again inside its own generics prints "#self", as in
		 * "java.lang.Comparable<#self>".
		 */
		private String toString(IdentityHashMap<Type, Boolean> seen)
		{
			if (seen.containsKey(this))
			{
				return "#self";
			}
			StringBuilder builder = new StringBuilder();
			switch (kind)
			{
			case NORMAL:
				break;
			case EXTENDS:
				builder.append("? extends ");
				break;
			case SUPER:
				builder.append("? super ");
				break;
			case WILD:
				builder.append("?");
				break;
			}
			if (typeVariable)
			{
				builder.append("<").append(name).append(">");
			} else {
				// if kind is WILD, then name is null
				if (isFunctionReference())
				{
					List<String> prototypes = new ArrayList<String>();
					for (Function function : functionReference)
					{
						prototypes.add(function.toPrototype());
					}
					builder.append(StringUtils.join(prototypes, ", "));
				} else {
					if (kind != Kind.WILD)
					{
						builder.append(name);
					}
				}
			}
			if (!generics.isEmpty())
			{
				IdentityHashMap<Type, Boolean> more = new IdentityHashMap<Type, Boolean>();
				more.putAll(seen);
				more.put(this, true);
				List<String> each = new ArrayList<String>();
				for (Type generic : generics)
				{
					each.add(generic.toString(more));
				}
				builder.append("<").append(join(each, ", ")).append(">");
			}
			for (int i = 0; i < arrayDimensions; i++) {
				builder.append("[]");
			}
			return builder.toString();
		}
		
		/**
		 * Swaps spaces for underscores, so "? extends X" becomes "?_extends_X".
		 */
		public String toStringNoSpaces()
		{
			return toString().replace(' ', '_');
		}
		
		@Override
		public String toString()
		{
			return toString(new IdentityHashMap<Type, Boolean>());
		}

		public void setArrayDimensions(int dimensions) {
			this.arrayDimensions = dimensions;
		}

		public int getArrayDimensions() {
			return arrayDimensions;
		}
		
		/**
		 * Compares names only, at this level and in every nested generic. A class type whose name
		 * matches a parameter's name therefore also counts as a mention.
		 */
		public boolean mentions(Collection<TypeParameter> variables)
		{
			for (TypeParameter variable : variables) {
				if (variable.getName().equals(getName())) {
					return true;
				}
			}
			for (Type generic : generics) {
				if (generic.mentions(variables)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
			{
				return true;
			}
			if (o instanceof Type)
			{
				Type u = (Type)o;
				return equals(new IdentityHashMap<Type, Boolean>(), u);
			}
			return false;
		}
		
		/**
		 * Compares generics position by position, then runtime class, variable flag, function
		 * list, name and array dimensions. Kind, bounds and captured are not compared. The seen
		 * map treats a pair already under comparison as equal, which lets two cyclic graphs
		 * compare as equal.
		 */
		public boolean equals(IdentityHashMap<Type, Boolean> seen, Type u)
		{
			boolean ok = true;
			IdentityHashMap<Type, Boolean> more = new IdentityHashMap<Type, Boolean>();
			more.putAll(seen);
			if (more.containsKey(this) && more.containsKey(u))
			{
				return true;
			}
			more.put(this, true);
			more.put(u, true);
			if (generics.size() == u.generics.size())
			{
				for (int i = 0; i < generics.size() && ok; i++)
				{
					ok = ok && generics.get(i).equals(more, u.generics.get(i));
				}
			} else {
				ok = false;
			}
			ok = ok && (getClass() == u.getClass());
			ok = ok && (typeVariable == u.typeVariable);
			if (functionReference == null) {
				if (u.functionReference != null) {
					return false;
				}
			} else if (!functionReference.equals(u.functionReference)) {
				return false;
			}
			if (ok)
			{
				if (getName() == null) {
					if (u.getName() != null) {
						return false;
					}
				} else if (!getName().equals(u.getName())) {
					return false;
				}
				ok = ok && (arrayDimensions == u.arrayDimensions);
			}
			return ok;
		}
		
		/**
		 * Mixes the same fields that equals compares, so equal types hash alike. A node reached
		 * again through its own generics contributes 0, which keeps hashing of cyclic types
		 * finite.
		 */
		public int hashCode(IdentityHashMap<Type, Boolean> seen)
		{
			if (seen.containsKey(this))
			{
				return 0;
			}
			int code = 7 * 127;
			code += code * 17 + Boolean.valueOf(typeVariable).hashCode();
			code += code * 12 + Integer.valueOf(arrayDimensions).hashCode();
			if (functionReference != null) {
				code += functionReference.hashCode();
			}
			if (getName() != null) {
				code += code * 11 + getName().hashCode();
			}
			IdentityHashMap<Type, Boolean> more = new IdentityHashMap<Type, Boolean>();
			more.putAll(seen);
			more.put(this, true);
			for (Type generic : generics)
			{
				code += code * 13 + generic.hashCode(more);
			}
			return code;
		}
		
		@Override
		public int hashCode()
		{
			return hashCode(new IdentityHashMap<Type, Boolean>());
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Returns a copy, so changes to the list do not affect this type, although the element
		 * objects are shared.
		 */
		public List<Type> getGenerics()
		{
			return new ArrayList<Type>(generics);
		}
	}
	
	/**
	 * Represent a formal type parameter bound to a subset of interfaces
	 * and 1 class
	 */
	public static class TypeParameter
	{
		/**
		 * Conversion and instantiation code always reads getBounds().get(0) as the class bound, so
		 * the list is expected to hold at least one entry.
		 */
		private String name;
		/**
		 * first bound is the class bound, possibly Object and the following
		 * bounds are the interface bounds which may be empty 
		 */
		private List<Type> bounds;
		
		/**
		 * Gives an unbounded parameter the class bound java.lang.Object, so toString prints "T
		 * extends java.lang.Object".
		 */
		public TypeParameter(String name)
		{
			this(name, Type.createType("java.lang.Object"));
		}
		
		public TypeParameter(String name, Type bound)
		{
			this.name = name;
			this.bounds = new ArrayList<Type>();
			this.bounds.add(bound);			
		}
		
		/**
		 * Keeps the caller's list without copying it.
		 */
		public TypeParameter(String name, List<Type> bounds)
		{
			this.name = name;
			this.bounds = bounds;
		}
		
		public String getName()
		{
			return name;
		}
		
		public List<Type> getBounds()
		{
			return new ArrayList<Type>(bounds);
		}
		
		/**
		 * The bounds list is new, but its Type objects are shared with the original.
		 */
		public TypeParameter copy()
		{
			return new TypeParameter(name, new ArrayList<Type>(bounds));
		}
		
		/**
		 * Bounds are joined with " & ", as in "T extends java.lang.Number & java.lang.Comparable".
		 */
		public String toString()
		{
			StringBuilder out = new StringBuilder();
			out.append(name);
			if (!bounds.isEmpty())
			{
				out.append(" extends ");
				out.append(join(bounds, " & "));
			}
			return out.toString();
		}
	}
	
	/**
	 * Represent the function prototype
	 */
	public static class Function
	{
		private Type returnType;
		private List<Type> parameters;
		private List<Type> exceptions;
		private List<TypeParameter> typeParameters;
		private String name;
		private boolean staticK;
		private boolean varArg;
		private Type owner;
		/**
		 * Points to the prototype this one was derived from. The constructor sets it to the
		 * function itself, replaceType sets it to the source function, and getFunctions replaces
		 * it with a version instantiated from the class bounds. equals and hashCode ignore it.
		 */
		private Function genericFunction;
		
		public Function(String name, Type owner, Type returnType, List<Type> parameters,
				List<Type> exceptions, List<TypeParameter> typeParameters,
				boolean staticK, boolean varArg)
		{
			this.name = name;
			this.owner = owner;
			this.returnType = returnType;
			this.parameters = parameters;
			this.exceptions = exceptions;
			this.typeParameters = typeParameters;
			this.staticK = staticK;
			this.varArg = varArg;
			this.genericFunction = this;
		}
		
		/**
		 * Copies the three lists but shares their Type and TypeParameter elements. genericFunction
		 * resets to the copy itself.
		 */
		public Function copy()
		{
			return new Function(this.name, this.owner, this.returnType, 
								new ArrayList<Type>(this.parameters), new ArrayList<Type>(this.exceptions), 
								new ArrayList<TypeParameter>(this.typeParameters),
								this.staticK, this.varArg);
		}
		
		
		/**
		 * Leaves every field null or false, including genericFunction. instantiateFunction fills
		 * in only the name, return type and parameters.
		 */
		public Function() {
			
		}


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((exceptions == null) ? 0 : exceptions.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((owner == null) ? 0 : owner.hashCode());
			result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
			result = prime * result + ((returnType == null) ? 0 : returnType.hashCode());
			result = prime * result + (staticK ? 1231 : 1237);
			result = prime * result + ((typeParameters == null) ? 0 : typeParameters.hashCode());
			result = prime * result + (varArg ? 1231 : 1237);
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if ((obj instanceof Function))
				return equals((Function) obj);
			return false;
		}
		
		/**
		 * Every field except genericFunction takes part, and lists are compared element by element
		 * using Type.equals. name, returnType and the lists must be non-null on this side.
		 */
		public boolean equals(Function f) {
			boolean ok = true;
			ok = ok && name.equals(f.name);
			ok = ok && (owner != null ? owner.equals(f.owner) : f.owner == null);
			ok = ok && returnType.equals(f.returnType);
			ok = ok && parameters.equals(f.parameters);
			ok = ok && exceptions.equals(f.exceptions);
			ok = ok && typeParameters.equals(f.typeParameters);
			ok = ok && (staticK == f.staticK);
			ok = ok && (varArg == f.varArg);
			
			return ok;
		}


		public Function getGenericFunction()
		{
			return genericFunction;
		}
		
		public void setGenericFunction(Function function)
		{
			this.genericFunction = function;
		}
		
		public boolean isVarArg() {
			return varArg;
		}
		
		public void setVarArg(boolean varArg) {
			this.varArg = varArg;
		}
		
		public String toString()
		{
			return getName();
		}
		
		/**
		 * A function counts as generic if the return type or any parameter is an uncaptured type
		 * variable or contains one in its generic arguments.
		 */
		public boolean isGeneric()
		{
		    return hasGenericReturn() || hasGenericArguments();
		}
		
		/**
		 * Checks the top level explicitly, because hasGenericTypeParameter looks only inside
		 * generics. For example, a parameter T or List<T> makes the function generic, but String
		 * does not.
		 */
		public boolean hasGenericArguments()
        {
		    for (Type parameter : parameters)
		    {
		        if ((parameter.isTypeVariable() && !parameter.isCaptured()) || parameter.hasGenericTypeParameter())
		        {
		            return true;
		        }
		    }
		    return false;
        }
		
		public boolean hasGenericReturn()
        {
		    return ((returnType.isTypeVariable() && !returnType.isCaptured()) || returnType.hasGenericTypeParameter());
        }
		
		/**
		 * Renders the parameter types and the return type, as in "[int, java.lang.String ->
		 * void]". Function-reference types use this in their own toString.
		 */
		public String toPrototype()
		{
            StringBuilder out = new StringBuilder();
            out.append("[");
            out.append(StringUtils.join(parameters, ", "));
            out.append(" -> ");
            out.append(returnType);
            out.append("]");
            return out.toString();
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public boolean isStatic() {
			return staticK;
		}
		
		public void setStatic(boolean staticK) {
			this.staticK = staticK;
		}

		public void setTypeParameters(List<TypeParameter> typeParameters) {
			this.typeParameters = typeParameters;
		}
		
		public List<TypeParameter> getTypeParameters() {
			return typeParameters;
		}
		
		public void setParameters(List<Type> parameters) {
			this.parameters = parameters;
		}
		
		/**
		 * Non-static functions carry the receiver as parameter 0, so it is dropped here. The
		 * sublist is a view of a fresh copy, so the stored parameters are left untouched.
		 */
		public List<Type> getExplicitParameters()
		{
			if (isStatic()) {
				return getParameters();
			} else {
				return Utils.sublist(1, getParameters());
			}
		}
		
		public List<Type> getParameters()
		{
			return new ArrayList<Type>(parameters);
		}

		public Type getReturnType() {
			return returnType;
		}
		
		public void setReturnType(Type type) {
			this.returnType = type;
		}
		
		public Type getOwner()
		{
			return owner;
		}
		
		/**
		 * Maps each type parameter to its first bound. instantiateTypes then gives each one a
		 * fresh instance, so a recursive bound such as T extends Comparable<T> becomes a
		 * self-referencing type before it is substituted.
		 */
		public Function instantiateFromBounds()
		{
			Map<Type, Type> replace = new LinkedHashMap<Type, Type>();
			for (TypeParameter parameter : typeParameters)
			{
				replace.put(Type.createVariable(parameter.getName()), parameter.getBounds().get(0));
			}
			return replaceType(Utils.instantiateTypes(replace));
		}
		
		/**
		 * Rewrites the parameters, exceptions and return type. Owner, type parameters, static and
		 * varArg carry over unchanged, and the type-parameter list is shared rather than copied.
		 */
		public Function replaceType(Map<Type, Type> updates) {
			List<Type> parameters = new ArrayList<Type>();
			for (Type parameter : this.parameters) {
				parameters.add(parameter.replace(updates));
			}
			List<Type> exceptions = new ArrayList<Type>();
			for (Type exception : this.exceptions) {
				exceptions.add(exception.replace(updates));
			}
			Function out = new Function(name, this.owner, returnType.replace(updates), parameters, exceptions, typeParameters, staticK, varArg);
			// Records the source prototype, so callers can still reach the uninstantiated
			// signature.
			out.setGenericFunction(this);
			return out;
		}
		
		/**
		 * Turns name keys into variable keys, so {"E" -> String} rewrites every occurrence of E.
		 */
		public Function replace(Map<String, Type> instantiations)
		{
			Map<Type, Type> updates = new LinkedHashMap<Type, Type>();
			for (Entry<String, Type> entry : instantiations.entrySet()) {
				updates.put(Type.createVariable(entry.getKey()), entry.getValue());
			}
			return replaceType(updates);
		}
	}
	
	public static abstract class Utils
	{
		/**
		 * Goes through the syntax-tree type node. Generic arguments are therefore lost, because
		 * convertToSTType does not carry them.
		 */
		public static cn.com.solbevel.parse.metadata.Type convertToMetadataType(FrontEndNameTable symbolTable, Type in)
		{
			return Tools.sttypeToType(symbolTable, convertToSTType(in));
		}
		
		public static List<Function> convert(Collection<FunMeta> metas)
		{
			List<Function> out = new ArrayList<Function>();
			for (FunMeta fun : metas)
			{
				out.add(convert(fun));
			}
			return out;
		}
		
		private static boolean isInner(FunMeta meta)
		{
			STFunDecl function = meta.getDeclNode();
			if (function != null)
			{
				STClassDecl enclosingClass = function.getEnclosingClass();
				if (enclosingClass != null)
				{
					if (enclosingClass.getName().contains("$"))
					{
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * The owner is the enclosing type's unique name, or null when there is none. The
		 * exceptions list is always empty, and the metadata's generics become the type parameters.
		 */
		public static Function convert(FunMeta meta)
		{
			TypeMeta enclosing = meta.getEnclosingType();
			Type owner = null;
			if (enclosing != null) {
				owner = Type.createType(enclosing.getUniqueName());
			}
			Map<String, TypeParameter> generics = meta.getGenerics();
			List<Type> parameters = new ArrayList<Type>();
			for (cn.com.solbevel.parse.metadata.Type type : meta.getParameterTypes()) {
				parameters.add(type.getType());
			}
			List<Type> exceptions = new ArrayList<Type>();
			return new Function(meta.getUniqueName(), owner, meta.getReturnType().getType(), parameters, exceptions, new ArrayList<TypeParameter>(generics.values()), meta.isStatic(), meta.isVarArg());
		}
		
		/**
		 * Convert an intermediate type to a type node
		 * @param type
		 * @return
		 */
		public static STType convertToSTType(IdentityHashMap<Type, Boolean> selfReferences, Type type)
		{
			// Maps kind, name, primitive-ness and array dimensions onto a fresh node. Generic
			// arguments are not carried into the node.
			STType typeNode = new STType();
			// A type listed in selfReferences is emitted as plain java.lang.Object.
			if (selfReferences.containsKey(type))
			{
				typeNode.setNamedType("java.lang.Object");
				return typeNode;
			}
			if (type.isWildcard())
			{
				switch (type.getKind())
				{
				case NORMAL:
					typeNode.setKind(STType.Kind.NORMAL);
					break;
				case EXTENDS:
					typeNode.setKind(STType.Kind.EXTENDS);
					break;
				case SUPER:
					typeNode.setKind(STType.Kind.SUPER);
					break;
				case WILD:
					typeNode.setKind(STType.Kind.WILD);
					break;					
				}
			}
			// A bare "?" gets only its kind and dimensions. A function-reference type also gets no
			// name.
			if (type.getKind() != Type.Kind.WILD)
			{
				if (type.isTypeVariable())
				{
					typeNode.setTypeVariable(true);
					typeNode.setNamedType(type.getName());
				} else if (!type.isFunctionReference()) {
					if (type.getName() == null) {
						// a missing name is tolerated here
					}
					// A recognised primitive name becomes a primitive node. Any other name becomes
					// a named type at pointer depth 1, so java.lang.String is emitted as a
					// reference.
					PrimitiveType primitive = PrimitiveType.getBySourceCodeName(type.getName());
					if (primitive != null)
					{
						typeNode.setPrimitiveType(primitive);
					} else {
						typeNode.setNamedType(type.getName());
						typeNode.setPointerDepth(1);
					}
				}
			}
			// add self names
			IdentityHashMap<Type, Boolean> more = new IdentityHashMap<Type, Boolean>();
			more.putAll(selfReferences);
			more.put(type, true);
			typeNode.setArrayDimensions(type.getArrayDimensions());
			return typeNode;
		}
		
		public static STType convertToSTType(Type type)
		{
			return convertToSTType(new IdentityHashMap<Type, Boolean>(), type);
		}
		
		/**
		 * Create a wildcard representation for an st type
		 * @param typeNode
		 * @return
		 */
		public static Type convert(STType typeNode)
		{
			// The node's kind is applied last, through createWildcard. This gives, for example, "?
			// extends Number" with the right array dimensions.
			Type out = null;
			Type.Kind kind = Type.Kind.NORMAL;
			switch (typeNode.getKind())
			{
			case NORMAL:
				kind = Type.Kind.NORMAL;
				break;
			case EXTENDS:
				kind = Type.Kind.EXTENDS;
				break;
			case SUPER:
				kind = Type.Kind.SUPER;
				break;
			case WILD:
				kind = Type.Kind.WILD;
				break;
			}
			// Variables and primitives are built from their names. A bare "?" becomes an unnamed
			// wildcard, and class types always come back with no generic arguments.
			if (typeNode.isTypeVariable())
			{
				out = Type.createVariable(typeNode.getNamedType());
			} else if (typeNode.isPrimitiveType()) {
				out = Type.createType(typeNode.getPrimitiveType().getDisplayName());
			} else {
				List<Type> generics = new ArrayList<Type>();
				if (typeNode.getKind() != STType.Kind.WILD) {
					out = Type.createType(typeNode.getNamedType(), generics);
				} else {
					out = Type.createWildcard();
				}
			}
			out.setArrayDimensions(typeNode.getArrayDimensions());
			return Type.createWildcard(out, kind);
		}
		
		/**
		 * Construct a mapping from generic parameters to the supplied type arguments.
		 * For example, List<String> turns into T &rarr; String, List<? extends String> turns into 
		 * T &rarr; ? extends String and List<?> turns into T &rarr; ?.
		 */
		public static Map<Type, Type> createTypeMapping(FrontEndNameTable symbolTable, Type type)
		{
			// Pairs type parameters with arguments in the iteration order of getTypeArguments. For
			// example, java.util.Map<String, Integer> yields K -> String and V -> Integer.
			Map<Type, Type> instances = new LinkedHashMap<Type, Type>();
			TypeMeta meta = symbolTable.getType(type.getName());
			List<Type> generics = type.getGenerics();
			Map<String, TypeParameter> typeParameters = meta.getTypeArguments();
			// map wildcard types
			if (!generics.isEmpty() && typeParameters != null && generics.size() == typeParameters.size())
			{
				// Arguments are matched by position. If the argument count differs from the
				// parameter count, and the type is not raw, the map stays empty.
				int i = 0;
				for (Entry<String, TypeParameter> entry : typeParameters.entrySet())
				{
					instances.put(Type.createVariable(entry.getKey()), generics.get(i));
					i++;
				}
			}
			// With no arguments, each parameter maps to a fresh instance of its first bound. For
			// example, a raw List maps E to Object.
			if (generics.isEmpty() && typeParameters != null && !typeParameters.isEmpty())
			{
				// raw type
				for (Entry<String, TypeParameter> entry : typeParameters.entrySet())
				{
					instances.put(Type.createVariable(entry.getKey()), entry.getValue().getBounds().get(0));
				}
				instances = instantiateTypes(instances);
			}
			return instances;
		}
		
		/**
		 * Get all resolved super types
		 * @param symbolTable
		 * @param type
		 * @return
		 */
		public static Set<Type> getSupers(FrontEndNameTable symbolTable, Type type)
		{
			// Walks the declared supers depth-first, rewriting each super's recorded type
			// arguments through this type's mapping. For example, if ArrayList<E> extends
			// AbstractList<E>, then ArrayList<String> yields AbstractList<String> before that
			// type's own supers. The LinkedHashSet drops duplicates by Type equality and keeps
			// discovery order.
			TypeMeta meta = symbolTable.getType(type.getName());
			Map<Type, Type> instances = createTypeMapping(symbolTable, type);
			TypeMeta[] supers = meta.getSupers();
			Set<Type> out = new LinkedHashSet<Type>();
			for (TypeMeta superMeta : supers)
			{
				Type superType = superMeta.getType().getType();
				List<Type> superGenerics = new ArrayList<Type>();
				List<Type> typeInstances = superMeta.getTypeInstances();
				if (typeInstances != null) {
					for (Type instance : typeInstances) {
						superGenerics.add(instance.replace(instances));
					}
				} else if ("java.lang.Enum".equals(superType.getName())) {
					// translate enum class to its super Enum<Token>
					superGenerics.add(type);
				}
				Type newSuperType = Type.createType(superType, superGenerics);
				out.add(newSuperType);
				// Recurses with the instantiated super, so arguments keep flowing upward through
				// the hierarchy.
				out.addAll(getSupers(symbolTable, newSuperType));
			}
			return out;
		}
		
		/**
		 * Get all resolved super types, where generic super types are raw types
		 * @param symbolTable
		 * @param type
		 * @return
		 */
		public static Set<Type> getRawSupers(FrontEndNameTable symbolTable, Type type)
		{
			TypeMeta meta = symbolTable.getType(type.getName());
			Map<Type, Type> instances = createTypeMapping(symbolTable, type);
			TypeMeta[] supers = meta.getSupers();
			Set<Type> out = new LinkedHashSet<Type>();
			for (TypeMeta superMeta : supers)
			{
				Type superType = superMeta.getType().getType();
				List<Type> superGenerics = new ArrayList<Type>();
				List<Type> typeInstances = superMeta.getTypeInstances();
				if (typeInstances != null) {
					// For a raw subtype, a generic super stays raw. For example, a raw ArrayList
					// yields plain List rather than List<Object>.
					boolean rawType = type.getGenerics().isEmpty() && !typeInstances.isEmpty();
					if (!rawType) {
						for (Type instance : typeInstances) {
							superGenerics.add(instance.replace(instances));
						}
					}
				} else if ("java.lang.Enum".equals(superType.getName())) {
					// translate enum class to its super Enum<Token>
					superGenerics.add(type);
				}
				Type newSuperType = Type.createType(superType, superGenerics);
				out.add(newSuperType);
				out.addAll(getRawSupers(symbolTable, newSuperType));
			}
			return out;
		}
		
		/**
		 * Iterates over the instances, so parameters without a matching instance stay unmapped,
		 * and a raw type yields an empty map. There must be no more instances than parameters.
		 */
		private static Map<Type, Type> createGenericInstantiation(List<String> typeParameters, List<Type> instances)
		{
			Map<Type, Type> substitution = new LinkedHashMap<Type, Type>();
			for (int i = 0; i < instances.size(); i++)
			{
				Type instance = instances.get(i);
				String name = typeParameters.get(i);
				substitution.put(Type.createVariable(name), instance);
			}
			return substitution;
		}
		
		private static Map<Type, Type> createGenericInstantiation(FrontEndNameTable symbolTable, Type type)
		{
			TypeMeta meta = symbolTable.getType(type.getName());
			// Types without type-argument metadata get an empty mapping, which leaves their
			// functions unchanged.
			if (meta.getTypeArguments() != null) {
				return createGenericInstantiation(new ArrayList<String>(meta.getTypeArguments().keySet()), type.getGenerics());
			} else {
				return new LinkedHashMap<Type, Type>();
			}
		}
		
		static <R>List<R> sublist(int start, List<R> in) {
			return in.subList(start, in.size());
		}

		/**
		 * Looks up every function with the given name. Each is instantiated with the type's actual
		 * arguments, for example E -> String on List<String>. Its genericFunction is set to the
		 * class-bound instantiation, which overrides the link that replaceType set.
		 */
		public static List<Function> getFunctions(FrontEndNameTable symbolTable, Type type, String name) {
			TypeMeta meta = symbolTable.getType(type.getName());
			
			List<Function> functions = convert(meta.getFunctions(name));
			Map<Type, Type> genericBounds = getClassTypeParameters(meta);
			//try to create runtime bound mapping
			Map<Type, Type> bounds = createGenericInstantiation(symbolTable, type);
			List<Function> out = new ArrayList<Function>();
			for (Function function : functions)
			{
				Function replaced = function.replaceType(bounds);
				replaced.setGenericFunction(function.replaceType(genericBounds));
				out.add(replaced);
			}
			return out;
		}

		
		/**
		 * Substitutes only a parameter or return type that is itself a mapped variable. For
		 * example, T becomes String, but List<T> stays List<T>. The first parameter is dropped, as
		 * getExplicitParameters does for non-static functions.
		 */
		private static Function instantiateFunction(FrontEndNameTable symbolTable, Type type, FunMeta function)
		{
			Map<Type, Type> generics = createGenericInstantiation(symbolTable, type);
			Function out = new Function();
			out.setName(function.getSimpleName());
			Type returnType = function.getReturnType().getType();
			if (generics.containsKey(returnType)) {
				out.setReturnType(generics.get(returnType));
			} else {
				out.setReturnType(returnType);
			}
			List<Type> parameters = new ArrayList<Type>();
			for (cn.com.solbevel.parse.metadata.Type parameter : function.getParameterTypes()) {
				Type parameterType = parameter.getType();
				if (generics.containsKey(parameterType)) {
					parameters.add(generics.get(parameterType));
				} else {
					parameters.add(parameterType);
				}
			}
			out.setParameters(sublist(1, parameters));
			return out;
		}

		/**
		 * Returns the first local function, in getLocalFunctions order, that qualifies as a
		 * functional method, already instantiated for type's arguments.
		 */
		private static Function findFunctionalMethod(FrontEndNameTable symbolTable, Type type)
		{
			TypeMeta meta = symbolTable.getType(type.getName());
			for (FunMeta function : meta.getLocalFunctions())
			{
				if (isPossibleFunctionalInterfaceMethod(function))
				{
					return instantiateFunction(symbolTable, type, function);
				}
			}
			return null;
		}
		
		/**
		 * Rejects constructors, static methods, non-abstract methods and the __SSY__instance_inits
		 * pseudo-method.
		 */
		public static boolean isPossibleFunctionalInterfaceMethod(FunMeta function)
		{
			if (function.isConstructor() || function.isStatic() || !function.checkModifiers(IRModifiers.ABSTRACT) || function.getSimpleName().equals("__SSY__instance_inits") || isObjectMethod(function)) {
				return false;
			}
			return true;
		}

		private static boolean isObjectMethod(FunMeta function) {
			// TODO check if method is an object method
			return false;
		}

		/**
		 * Checks the type's own methods first, then each super in the order getSupers finds them.
		 * A method found on a super is instantiated with that super's arguments, as derived from
		 * type.
		 */
		public static Function getFunctionalMethod(FrontEndNameTable symbolTable, Type type)
		{
			Function find = findFunctionalMethod(symbolTable, type);
			if (find == null)
			{
				for (Type check : getSupers(symbolTable, type)) {
					find = findFunctionalMethod(symbolTable, check);
					if (find != null)
					{
						return find;
					}
				}
			}
			return find;
		}
		
		/**
		 * Fills each parameter with its first bound in declaration-map order. For example, a
		 * Map<K, V> with unbounded parameters gives Map<Object, Object>.
		 */
		public static Type instantiateFromBounds(TypeMeta meta)
		{
			List<Type> generics = new ArrayList<Type>();
			Map<String, TypeParameter> parameters = meta.getTypeArguments();
			for (TypeParameter parameter : parameters.values())
			{
				generics.add(parameter.getBounds().get(0));
			}
			return Type.createType(meta.getUniqueName(), generics);
		}
		
		/**
		 * Substitutes first bounds directly, without fresh instances. A recursive bound is
		 * therefore inserted once, not as a cycle.
		 */
		public static Type instantiateFromBounds(FrontEndNameTable symbolTable, Type type)
		{
			Map<Type, Type> bounds = getClassTypeParameters(symbolTable.getType(type.getName()));
			return type.replace(bounds);
		}
		
		private static void getClassTypeParameters(Map<Type, Type> bounds, TypeMeta meta)
		{
			// collect generic type bounds for the current class
			Map<String, TypeParameter> parameters = meta.getTypeArguments();
			for (TypeParameter parameter : parameters.values())
			{
				// Later metas overwrite earlier entries for a parameter with the same name,
				// because the variable keys compare equal by name.
				bounds.put(Type.createVariable(parameter.getName()), parameter.getBounds().get(0));
			}
		}
		
		public static Map<Type, Type> getClassTypeParameters(TypeMeta meta)
		{
			Map<Type, Type> out = new LinkedHashMap<Type, Type>();
			getClassTypeParameters(out, meta);
			return out;
		}
		
		/**
		 * Merges parameters from several metas into one map, in the order the metas are given.
		 */
		public static Map<Type, Type> getClassTypeParameters(Collection<TypeMeta> metas)
		{
			Map<Type, Type> out = new LinkedHashMap<Type, Type>();
			for (TypeMeta meta : metas)
			{
				getClassTypeParameters(out, meta);
			}
			return out;
		}
		
		/**
		 * Maps each of the method's own type parameters to its first bound.
		 */
		public static Map<Type, Type> getFunctionTypeParameters(FunMeta meta)
		{
			Map<Type, Type> out = new LinkedHashMap<Type, Type>();
			Map<String, TypeParameter> parameters = meta.getGenerics();
			for (TypeParameter parameter : parameters.values())
			{
				out.put(Type.createVariable(parameter.getName()), parameter.getBounds().get(0));
			}
			return out;
		}
		
		/**
		 * Create a mapping from type to a self instance of that type
		 * @param bounds
		 * @return
		 */
		public static Map<Type, Type> instantiateTypes(Map<Type, Type> bounds)
		{
			// Runs in three passes: create one fresh variable per key, substitute the fresh
			// variables into every bound, and then mutate each fresh variable into its substituted
			// bound. For example, {T -> Comparable<T>} gives @1, then Comparable<@1>, and finally
			// @1 becomes Comparable<@1>, a type that contains itself.
			Map<Type, Type> fresh = new LinkedHashMap<Type, Type>();
			Counter counter = new Counter();
			for (Type key : bounds.keySet()) {
				// The names come from a new Counter, so they restart at "@1" on every call.
				fresh.put(key, Type.createVariable(counter.generateTemporary("@")));
			}
			Map<Type, Type> substituted = new LinkedHashMap<Type, Type>();
			for (Type key : fresh.keySet()) {
				// Substitution must finish for every key before any fresh variable is mutated.
				// Otherwise replace could meet an already-updated variable and copy its structure
				// instead of linking to it.
				substituted.put(key, bounds.get(key).replace(fresh));
			}
			for (Type key : fresh.keySet()) {
				fresh.get(key).update(substituted.get(key));
			}
			// The keys remain the original variables, and the values are the mutated fresh
			// objects.
			return fresh;
		}
		
		/**
		 * Get the identity type instantiations for the enclosing class
		 * @param symbolTable
		 * @param node
		 * @return
		 */
		public static Map<Type, Type> instantiateTypeParameters(FrontEndNameTable symbolTable, STNode node)
		{
			// A node with no enclosing class yields an empty map. Otherwise the class's first
			// bounds are turned into fresh instances.
			Map<Type, Type> bounds = new LinkedHashMap<Type, Type>();
			// use the type parameters of the enclosing class
			STClassDecl enclosingClass = node.getEnclosingClass();
			if (enclosingClass != null) {
				bounds.putAll(getClassTypeParameters(symbolTable.getType(enclosingClass.getName())));
			}
			bounds = instantiateTypes(bounds);
			node.getEnclosingFunDecl();
			return instantiateTypes(bounds);
		}
	}
}
