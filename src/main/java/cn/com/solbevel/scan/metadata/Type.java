/*
 * Represents the types of analyzed source code as a tree of Type subclasses: unknown, any, type
 * variables, typedefs, primitives, functions, pointers, C++ references, variable and fixed arrays,
 * and defined class-like types. Factory methods such as get, getPointer, getArray and getFunction
 * build a candidate and pass it through getCached into one shared concurrent map. Most equals
 * methods compare component types by reference, so components should themselves come from these
 * factories. Composite kinds forward size, pointer and parameter queries to their components, and
 * rebuild through the factories when typedefs or pointers are stripped. Primitive sizes come from
 * a replaceable static size model, and deprecated helpers walk through pointer, array and typedef
 * layers to reach a base type.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Root of the hierarchy. The defaults below describe a type that is not a pointer, cannot be
 * dereferenced and is a permitted parameter only in C; each subclass overrides what differs.
 */
public abstract class Type implements Serializable {

	/**
	 * Size in bytes. Unknown, Any, TypeVar, Function and variable arrays return -1, and a fixed
	 * array returns -1 when its element size is -1.
	 */
	public abstract int getStorageSize();

	public abstract String toString();

	/**
	 * Default for a type that is not a typedef, which has no outer alias layer to strip. Typedef
	 * overrides this and recurses into its target.
	 */
	public Type unwrapOuterTypedefs() {
		return this;
	}

	/**
	 * Returns the type with typedef layers removed at every depth. Composite kinds rebuild
	 * themselves from unwrapped components through the cache.
	 */
	public abstract Type unwrapAllTypedefs();

	/**
	 * Pointers and references drop exactly one level and return their target. Arrays and functions
	 * keep their own shape and remove one level from their components, and leaf kinds return
	 * themselves.
	 */
	@NotNull
	public abstract Type removePointers();

	public boolean isPossiblePointerType() {
		return false;
	}

	/**
	 * By default a value of this type may be a parameter only when the language reports C.
	 * Primitive, Pointer, Unknown, Any and TypeVar accept every language, and arrays accept none.
	 */
	public boolean isAllowedParameterType(Language lang) {
		return lang.isC();
	}

	public boolean isDereferenceable() {
		return false;
	}

	/**
	 * Prints the type found by getBase, so pointer, array and typedef layers are dropped: an array
	 * of int pointers prints the same as int.
	 */
	@Deprecated
	public String toStringBase() {
		Type base = getBase();
		return base.toString();
	}

	/**
	 * Bit width taken from the current size model. A kind the model sizes at 4 bytes gives 32, and
	 * a null kind gives -1 instead of reaching the model.
	 */
	public static int getPrimitiveTypeWidth(PrimitiveType primitiveType) {
		if (primitiveType == null) {
			return -1;
		}
		return PTypeModel.getPrimitiveBytes(primitiveType) * 8;
	}

	/**
	 * Only a Defined base yields metadata. getBase first peels pointers, arrays and typedefs, so
	 * an array of pointers to a class still returns that class's metadata.
	 */
	public TypeMeta getTypeMeta() {
		Type t = getBase();
		if (t instanceof Defined) {
			return ((Defined) t).def;
		}
		return null;
	}

	/**
	 * Canonical shared instances. They are assigned in the static block below, which runs after
	 * the cache map has been created.
	 */
	public static final Type UNKNOWN;
	public static final Type ANY;
	public static final Primitive VOID;
	public static final Primitive NULL;
	public static final Primitive INT;
	public static final Primitive SHORT;
	public static final Primitive LONG;
	public static final Primitive LONGLONG;
	public static final Primitive BYTE;
	public static final Primitive CHAR;
	public static final Primitive CHAR16;
	public static final Primitive CHAR32;
	public static final Primitive WCHAR;
	public static final Primitive BOOLEAN;
	public static final Primitive DOUBLE;
	public static final Primitive LONGDOUBLE;
	public static final Primitive INT128;
	public static final Primitive HALF;
	public static final Primitive FLOAT;
	public static final Primitive FLOAT128;
	public static final Primitive NUMBER;
	public static final Primitive DATE;
	public static final Primitive TIMESTAMP;
	public static final Primitive INTERVAL;
	public static final Primitive BFILE;
	public static final Primitive ROWID;
	public static final Primitive BLOB;
	public static final Primitive CLOB;
	public static final Primitive NCLOB;
	public static final Primitive RAW;
	public static final Primitive CURSOR;

	public static final Primitive UCHAR;
	public static final Primitive UCHAR16;
	public static final Primitive UCHAR32;
	public static final Primitive UWCHAR;
	public static final Primitive UINT;
	public static final Primitive USHORT;
	public static final Primitive ULONG;
	public static final Primitive ULONGLONG;
	public static final Primitive UINT128;
	public static final Primitive PTR_TYPE;
	public static final Primitive SIZET;

	/**
	 * Singleton for a type that could not be determined. It answers the permissive queries with
	 * true: it is accepted as a parameter in every language and is treated as dereferenceable.
	 */
	@JSONType(includes = "")
	public static class Unknown extends Type {

		/**
		 * Private, so instances are obtained through INSTANCE.
		 */
		private Unknown() {

		}

		public static final Type.Unknown INSTANCE = new Type.Unknown();

		@Override
		public String toString() {
			return "{?}";
		}

		@Override
		public Type unwrapAllTypedefs() {
			return this;
		}

		@Override
		@NotNull
		public Type removePointers() {
			return this;
		}

		@Override
		public int getStorageSize() {
			return -1;
		}

		@Override
		public String getDisplayString() {
			return "<Unknown Type>";
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return true;
		}

		@Override
		public boolean isDereferenceable() {
			return true;
		}

		/**
		 * A fixed hash, which matches equals below, where every Unknown equals every other.
		 */
		@Override
		public int hashCode() {

			return -1150950692;
		}

		@Override
		public boolean equals(Object o) {

			// Any Unknown equals any other, so the cache holds at most one entry for this kind.
			return o instanceof Unknown;
		}

	}

	/**
	 * Singleton wildcard type. Unlike Unknown, it also reports itself as a possible pointer type.
	 */
	@JSONType(includes = "")
	public static class Any extends Type {

		private Any() {

		}

		public static final Type.Any INSTANCE = new Type.Any();

		@Override
		public String toString() {
			return "{Any}";
		}

		@Override
		public Type unwrapAllTypedefs() {
			return this;
		}

		@Override
		@NotNull
		public Type removePointers() {
			return this;
		}

		@Override
		public int getStorageSize() {
			return -1;
		}

		@Override
		public boolean isPossiblePointerType() {
			return true;
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return true;
		}

		@Override
		public boolean isDereferenceable() {
			return true;
		}

		@Override
		public String getDisplayString() {
			return "<AnyType>";
		}

		@Override
		public int hashCode() {
			return 984064009;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Any;
		}

	}

	/**
	 * A named type variable tied to the declaration reference that introduces it. It has no known
	 * size and answers the pointer, parameter and dereference queries with true.
	 */
	@JSONType(includes = { "name", "scope" })
	public static class TypeVar extends Type {

		private String name;

		// Compared by reference in equals, so two variables with the same name but different scope
		// reference objects are distinct.
		private IRRef<IRDecl> scope;

		// This constructor leaves name and scope null until the setters run. hashCode dereferences
		// both and equals dereferences name, so both must be set before the object is hashed or
		// compared.
		public TypeVar() {
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setScope(IRRef<IRDecl> scope) {
			this.scope = scope;
		}

		public TypeVar(String name, IRRef<IRDecl> scope) {
			this.name = name;
			this.scope = scope;
		}

		public String getName() {
			return name;
		}

		public IRRef<IRDecl> getScope() {
			return scope;
		}

		public String toString() {
			return name;
		}

		@Override
		public Type unwrapAllTypedefs() {
			return this;
		}

		@Override
		@NotNull
		public Type removePointers() {
			return this;
		}

		@Override
		public int getStorageSize() {
			return -1;
		}

		@Override
		public boolean isPossiblePointerType() {
			return true;
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return true;
		}

		@Override
		public boolean isDereferenceable() {
			return true;
		}

		@Override
		public String getDisplayString() {
			return name;
		}

		// Combines the name and scope hashes with XOR, and throws if either field is null.
		@Override
		public int hashCode() {
			return name.hashCode() ^ scope.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TypeVar && equals((TypeVar) o)) {
				return true;
			} else {
				return false;
			}
		}

		// Compares the name by value and the scope by identity.
		public boolean equals(TypeVar o) {
			if (name.equals(o.name) && scope == o.scope) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Interning table whose keys and values are the types themselves, shared across threads
	 * through ConcurrentHashMap.
	 */
	private static ConcurrentMap<Type, Type> types = new ConcurrentHashMap<>();

	// The constants are created here, once the type cache exists.
	static {
		// Unknown and Any have private constructors and a single INSTANCE each, so those instances
		// are stored directly.
		UNKNOWN = getCached(Unknown.INSTANCE);
		ANY = getCached(Any.INSTANCE);
		VOID = get(PrimitiveType.VOID);
		NULL = get(PrimitiveType.NULL);
		INT = get(PrimitiveType.INT);
		SHORT = get(PrimitiveType.SHORT);
		LONG = get(PrimitiveType.LONG);
		LONGLONG = get(PrimitiveType.LONGLONG);
		BYTE = get(PrimitiveType.BYTE);
		CHAR = get(PrimitiveType.CHAR);
		CHAR16 = get(PrimitiveType.CHAR16);
		CHAR32 = get(PrimitiveType.CHAR32);
		WCHAR = get(PrimitiveType.WCHAR);
		BOOLEAN = get(PrimitiveType.BOOLEAN);
		DOUBLE = get(PrimitiveType.DOUBLE);
		LONGDOUBLE = get(PrimitiveType.LONGDOUBLE);
		INT128 = get(PrimitiveType.INT128);
		HALF = get(PrimitiveType.HALF);
		FLOAT = get(PrimitiveType.FLOAT);
		FLOAT128 = get(PrimitiveType.FLOAT128);
		NUMBER = get(PrimitiveType.NUMBER);
		DATE = get(PrimitiveType.DATE);
		TIMESTAMP = get(PrimitiveType.TIMESTAMP);
		// The INTERVAL constant is built from the INTERVAL_YEAR primitive kind.
		INTERVAL = get(PrimitiveType.INTERVAL_YEAR);
		BFILE = get(PrimitiveType.BFILE);
		ROWID = get(PrimitiveType.ROWID);
		BLOB = get(PrimitiveType.BLOB);
		CLOB = get(PrimitiveType.CLOB);
		NCLOB = get(PrimitiveType.NCLOB);
		RAW = get(PrimitiveType.RAW);
		CURSOR = get(PrimitiveType.CURSOR);
		UCHAR = get(PrimitiveType.UCHAR);
		UCHAR16 = get(PrimitiveType.UCHAR16);
		UCHAR32 = get(PrimitiveType.UCHAR32);
		UWCHAR = get(PrimitiveType.UWCHAR);
		UINT = get(PrimitiveType.UINT);
		USHORT = get(PrimitiveType.USHORT);
		ULONG = get(PrimitiveType.ULONG);
		ULONGLONG = get(PrimitiveType.ULONGLONG);
		UINT128 = get(PrimitiveType.UINT128);
		PTR_TYPE = get(PrimitiveType.PTR_TYPE);
		SIZET = get(PrimitiveType.SIZE_TYPE);
	}

	/**
	 * Passes the type to Parallelizer.competitiveCacheStore as both key and value in the shared
	 * map, and casts the returned entry to the caller's static type. Most equals methods here also
	 * require the same runtime class, so a returned entry that equals the argument has the
	 * argument's class.
	 */
	@NotNull
	public static <T extends Type> T getCached(@NotNull T type) {
		assert type != null;
		return (T) Parallelizer.competitiveCacheStore(types, type, type);
	}

	/**
	 * Uses an empty type-argument list. The result equals one from the two-argument overload only
	 * when that call's list is also equal to an empty list.
	 */
	public static Defined get(TypeMeta tm) {
		return getCached(new Defined(tm));
	}

	public static Defined get(TypeMeta tm, List<Type> typeArguments) {
		return getCached(new Defined(tm, typeArguments));
	}

	public static Primitive get(PrimitiveType p) {
		return getCached(new Primitive(p));
	}

	/**
	 * The signature is taken from the function metadata's return type and parameter types.
	 */
	public static Function getFunction(FunMeta fun) {
		return getCached(new Function(fun.getReturnType(), fun.getParameterTypes()));
	}

	public static Function getFunction(Type returnType, Type[] argTypes) {
		return getCached(new Function(returnType, argTypes));
	}

	/**
	 * Wraps this type under the given name. When assertions are enabled, the Typedef constructor
	 * rejects a null name.
	 */
	public Typedef getTypedef(String name) {
		return getCached(new Typedef(name, this));
	}

	public PlainPointer getPointer() {
		return getCached(new PlainPointer(this));
	}

	public CppReference getCppReference() {
		return getCached(new CppReference(this));
	}

	@NotNull
	public Array getArray() {
		return getCached(new Array.Variable(this));
	}

	@NotNull
	public Array.Fixed getArray(int numElements) {
		return getCached(new Array.Fixed(this, numElements));
	}

	public static TypeVar getTypeVar(String name, IRRef<IRDecl> scope) {
		return getCached(new TypeVar(name, scope));
	}

	@Deprecated
	public Type applyIndirection(int arrayDims, int pointerDepth, int[] arrayDimSizes) {
		Type base = this;
		for (int i = 0; i < pointerDepth; i++) {
			base = base.getPointer();
		}
		for (int i = arrayDims - 1; i >= 0; i--) {
			// A null array, an entry past its end or a negative entry each give a variable-length
			// array for that dimension.
			if (arrayDimSizes != null && arrayDimSizes.length > i && arrayDimSizes[i] >= 0) {
				base = base.getArray(arrayDimSizes[i]);
			} else {
				base = base.getArray();
			}
		}
		return base;
	}

	public boolean isFloatingPoint() {
		return false;
	}

	@Deprecated
	public boolean isPrimitive() {
		return getBase() instanceof Primitive;
	}

	@Deprecated
	public boolean isDefinedType() {
		return getBase() instanceof Defined;
	}

	@Deprecated
	public boolean isFunPtr() {
		return getBase() instanceof Function;
	}

	@Deprecated
	public Type getBase() {
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				continue;
			}
			if (t instanceof Array) {
				t = ((Array) t).element;
				continue;
			}
			if (t instanceof Typedef) {
				t = ((Typedef) t).target;
				continue;
			}
			// The kinds accepted as a base are Defined, Primitive, Function, Unknown and Any. Any
			// other kind, such as TypeVar, is handed to Util.assertBadType.
			if (!(t instanceof Defined || t instanceof Primitive || t instanceof Function || t instanceof Unknown
					|| t instanceof Any)) {
				Util.assertBadType(t);
			}
			break;
		}
		return t;
	}

	@Deprecated
	public PrimitiveType getPrimitiveType() {
		Type t = getBase();
		if (t instanceof Primitive) {
			return ((Primitive) t).def;
		} else {
			return null;
		}
	}

	@Deprecated
	public TypeMeta getDefinedType() {
		Type t = getBase();
		if (t instanceof Defined) {
			return ((Defined) t).def;
		} else {
			return null;
		}
	}

	/**
	 * Performs the same lookup as getTypeMeta and getDefinedType: it returns the metadata of a
	 * Defined base and otherwise null.
	 */
	public TypeMeta getClassSymbol() {
		Type t = getBase();
		if (t instanceof Type.Defined) {
			return ((Type.Defined) t).def;
		}
		return null;
	}

	@Deprecated
	public Type getReturnType() {
		Type t = getBase();
		if (t instanceof Function) {
			return ((Function) t).ret;
		} else {
			return null;
		}
	}

	@Deprecated
	public Type[] getArgTypes() {
		Type t = getBase();
		if (t instanceof Function) {
			return ((Function) t).params;
		} else {
			return null;
		}
	}

	@Deprecated
	public int getPointerDepth() {
		int pointerDepth = 0;
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				pointerDepth++;
				continue;
			}
			if (t instanceof Array) {
				t = ((Array) t).element;
				continue;
			}
			if (t instanceof Typedef) {
				t = ((Typedef) t).target;
				continue;
			}
			break;
		}
		return pointerDepth;
	}

	@Deprecated
	public int getArrayDims() {
		int arrayDims = 0;
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				continue;
			}
			if (t instanceof Array) {
				t = ((Array) t).element;
				arrayDims++;
				continue;
			}
			break;
		}
		return arrayDims;
	}

	@Deprecated
	public boolean hasArrayDims() {
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				continue;
			}
			if (t instanceof Typedef) {
				t = ((Typedef) t).target;
				continue;
			}
			break;
		}
		// This is necessarily an Array or some other type.  Only if it's an Array
		// will we consider it having an array dimension.
		return t instanceof Array;
	}

	@Deprecated
	public boolean hasPointer() {
		Type t = this;
		while (true) {
			if (t instanceof Pointer) {
				return true;
			}
			if (t instanceof Array) {
				t = ((Array) t).element;
				continue;
			}
			break;
		}
		return false;
	}

	@Deprecated
	public boolean hasIndirection() {
		return this instanceof Array || this instanceof Pointer;
	}

	@Deprecated
	public int getArrayDimSize(int dim) throws IllegalArgumentException {
		int arrayDims = 0;
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				continue;
			}
			if (t instanceof Array) {
				if (arrayDims == dim) {
					return (t instanceof Array.Fixed) ? ((Array.Fixed) t).numElements : -1;
				}
				t = ((Array) t).element;
				arrayDims++;
				continue;
			}
			break;
		}
		return arrayDims;
	}

	@Deprecated
	public Type getDimensionType(int dim) throws IllegalArgumentException {
		Type t = this;
		for (int i = 0; i < dim + 1; i++) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
				continue;
			}
			if (t instanceof Array) {
				t = ((Array) t).element;
				continue;
			}
			break;
		}
		return t;
	}

	@Deprecated
	public int getIndirectionLevel() {
		int indirectionLevel = 0;
		Type t=this;
		while (true) {
			if (t instanceof Pointer) {
				t = ((Pointer) t).target;
			} else if (t instanceof Array) {
				t = ((Array) t).element;
			} else {
				return indirectionLevel;
			}
			indirectionLevel++;
		}
	}

	@Deprecated
	public String getFullyQualifiedName() {
		TypeMeta tm = getClassSymbol();
		if (tm != null) {
			return tm.getCanonicalName();
		} else {
			return Tools.primitiveTypeToString(getPrimitiveType());
		}
	}

	@Deprecated
	public String getSimpleName() {
		TypeMeta tm = getClassSymbol();
		if (tm != null) {
			return tm.getSimpleName();
		} else if (this instanceof Typedef) {
			return ((Typedef) this).name;
		} else {
			return Tools.primitiveTypeToString(getPrimitiveType());
		}
	}

	public abstract String getDisplayString();


	/**
	 * Replaces the model that every primitive size and bit-width query reads, including pointer
	 * sizes taken through PTR_TYPE. Sizes are computed on each call rather than stored, so the new
	 * model affects later calls on existing instances.
	 */
	public static void setTypeSizeModel(TypeSizeModel m) {
		PTypeModel = m;
	}

	/**
	 * The result depends only on p; nameTable is not read.
	 */
	public static boolean isCharacterType(PrimitiveType p, BackEndNameTable nameTable) {
		return p.isCharacterType();
	}

	/**
	 * Decides whether a child method's return type may stand in for the parent's. Equal types
	 * always pass, and null on either side fails. Other pairs pass only when return-type override
	 * is enabled in the configuration.
	 */
	public static boolean override(Type cReturnType, Type pReturnType) {
		if (cReturnType == null || pReturnType == null) {
			return false;
		}
		if (cReturnType.equals(pReturnType)) {
			return true;
		}
		if (!SkyCSharpConfig.getReturnTypeOverride()) {
			return false;
		}
		// Both sides must have the same runtime class, so a PlainPointer never matches a
		// CppReference and a fixed array never matches a variable one.
		if (!cReturnType.getClass().equals(pReturnType.getClass())) {
			return false;
		}
		// Pointers and arrays recurse into their target or element. A pointer to B therefore
		// overrides a pointer to A when B has A among its supertypes.
		if (cReturnType instanceof Pointer) {
			final Pointer cReturnTypePointer = (Pointer) cReturnType;
			final Pointer pReturnTypePointer = (Pointer) pReturnType;
			return override(cReturnTypePointer.getTarget(), pReturnTypePointer.getTarget());
		}
		if (cReturnType instanceof Array) {
			final Array cReturnTypeArray = (Array) cReturnType;
			final Array pReturnTypeArray = (Array) pReturnType;

			return override(cReturnTypeArray.getElement(), pReturnTypeArray.getElement());
		}
		if (cReturnType instanceof Defined) {
			final Defined cReturnTypeDefined = (Defined) cReturnType;
			final Defined pReturnTypeDefined = (Defined) pReturnType;

			final TypeMeta cReturnTypeMeta = cReturnTypeDefined.getDef();
			final TypeMeta pReturnTypeMeta = pReturnTypeDefined.getDef();
			if (cReturnTypeMeta == null || pReturnTypeMeta == null) {
				return false;
			}
			// Passes when the metadata is the same object or the parent's metadata appears in the
			// child's getAllSupers.
			if ((cReturnTypeMeta == pReturnTypeMeta) ||
					(cReturnTypeMeta.getAllSupers().contains(pReturnTypeMeta))) {
				return true;
			} else {
				return false;
			}
		}
		// Primitives, functions, typedefs and the remaining kinds pass only through the equality
		// check above.
		return false;
	}

	/**
	 * Assigned after the static block in textual order, so it is still null while that block runs;
	 * code reached from that block must not ask for sizes.
	 */
	private static TypeSizeModel PTypeModel = TypeSizeModel.LP32;

	/**
	 * Common parent of the leaf kinds Primitive and Defined. They have no pointer layer, so
	 * removePointers returns the type itself, and the private constructor limits subclasses to
	 * nested ones.
	 */
	public static abstract class Base extends Type {

		private Base() {
			super();
		}

		@Override
		@NotNull
		public Type removePointers() {
			return this;
		}

	}

	/**
	 * A named alias. Every size and capability query is forwarded to the target, and both unwrap
	 * methods recurse, so a chain of aliases collapses.
	 */
	@JSONType(includes = {"name", "target"})
	public static final class Typedef extends Type {

		private String name;
		private Type target;


		// Leaves name and target null. hashCode, equals and the forwarded queries dereference
		// them, so both must be set before use.
		public Typedef() {
		}

		public String getName() {
			return name;
		}

		public Type getTarget() {
			return target;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setTarget(Type target) {
			this.target = target;
		}


		public Typedef(String name, Type target) {
			assert name != null;
			assert target != null;
			this.name = name;
			this.target = target;
		}

		@Override
		public String toString() {
			return "(" + name + "/" + target + ")";
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Typedef) other))) {
				return false;
			}
			return true;
		}

		public boolean equals(Typedef other) {
			// The target is compared by reference, so two aliases with the same name over distinct
			// target objects are unequal even if those targets are equal.
			if (name.equals(other.name) && target == other.target) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return name.hashCode() ^ target.hashCode();
		}

		@Override
		public int getStorageSize() {
			return target.getStorageSize();
		}

		@Override
		public Type unwrapOuterTypedefs() {
			return target.unwrapOuterTypedefs();
		}

		@Override
		public Type unwrapAllTypedefs() {
			return target.unwrapAllTypedefs();
		}

		@Override
		@NotNull
		public Type removePointers() {
			return target.removePointers();
		}

		@Override
		public String getDisplayString() {
			return name;
		}

		@Override
		public boolean isPossiblePointerType() {
			return target.isPossiblePointerType();
		}

		@Override
		public boolean isAllowedParameterType(Language lang) {
			return target.isAllowedParameterType(lang);
		}

		@Override
		public boolean isDereferenceable() {
			return target.isDereferenceable();
		}

	}

	/**
	 * Leaf for built-in kinds. Its identity is the PrimitiveType value alone.
	 */
	@JSONType(includes = "def")
	public static class Primitive extends Base {
		public Primitive() {

		}

		private PrimitiveType def;

		public PrimitiveType getDef() {
			return this.def;
		}

		public void setDef(PrimitiveType def) {
			this.def = def;
		}

		private Primitive(PrimitiveType def) {
			super();
			this.def = def;
		}


		@Override
		public String toString() {
			return Tools.primitiveTypeToString(def);
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Primitive) other))) {
				return false;
			}
			return true;
		}

		public boolean equals(Primitive other) {
			if (def == other.def) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Offsets the enum ordinal by a constant, so distinct kinds always get distinct
			// hashes.
			return def.ordinal() + 0x1000;
		}

		@Override
		public Primitive unwrapAllTypedefs() {
			return this;
		}

		@Override
		public int getStorageSize() {
			// Read from the model on every call, so setTypeSizeModel changes the answer for
			// existing instances.
			return PTypeModel.getPrimitiveBytes(def);
		}

		public int getBitWidth() {
			return Type.getPrimitiveTypeWidth(def);
		}

		public boolean isSigned() {
			return def.isSigned();
		}

		@Override
		public String getDisplayString() {
			return this.toString();
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return true;
		}

		@Override
		public boolean isFloatingPoint() {
		    return def.isFloatingPoint();
		}
	}

	/**
	 * Signature type made of parameter types and a return type. It has no storage size, and its
	 * display form is its toString.
	 */
	@JSONType(includes = {"params","ret"})
	public static class Function extends Type {

		public Function() {

		}

		private Type[] params;
		private Type ret;

		public Type[] getParams() {
			return this.params;
		}

		public Type getRet() {
			return this.ret;
		}

		public void setParams(Type[] params) {
			this.params = params;
		}

		public void setRet(Type ret) {
			this.ret = ret;
		}


		// Keeps the caller's array as given. Changing its contents afterwards changes both the
		// equality and the hash of this instance, which can already be stored in the cache.
		public Function(Type ret, Type[] params) {
			assert (ret != null);
			assert (params != null);
			for (Type pty : params) {
				assert (pty != null);
			}
			this.ret = ret;
			this.params = params;
		}

		@Override
		public String toString() {
			// Prints the parameters joined by commas, then an arrow and the return type, all
			// inside brackets.
			return "[(" + StringUtil.join(params, ", ") + ") -> " + ret + "]";
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Function) other))) {
				return false;
			}
			return true;
		}

		// Compares the return type and each parameter position by reference.
		public boolean equals(Function other) {
			if (ret != other.ret) {
				return false;
			}
			if (params.length != other.params.length) {
				return false;
			}
			for (int i = 0; i < params.length; i++) {
				if (params[i] != other.params[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// XOR of the return hash and the parameter hashes ignores order. Swapped parameters
			// therefore collide in the hash, while equals still tells them apart.
			int v = ret.hashCode();
			for (Type param : params) {
				v ^= param.hashCode();
			}
			return v;
		}

		@Override
		public Function unwrapAllTypedefs() {
			// Unwraps the return type and each parameter, then rebuilds through getFunction and so
			// through the shared cache.
			Type ret = this.ret.unwrapAllTypedefs();
			Type[] params = new Type[this.params.length];
			for (int i = 0; i < params.length; i++) {
				params[i] = this.params[i].unwrapAllTypedefs();
			}
			return Type.getFunction(ret, params);
		}

		@Override
		@NotNull
		public Function removePointers() {
			// Removes one pointer level from the return type and from each parameter
			// independently; the function itself is not a pointer layer.
			final Type returnType = ret.removePointers();
			final Type[] argTypes = new Type[params.length];
			for (int i = 0; i < params.length; ++ i) {
				argTypes[i] = params[i].removePointers();
			}
			return Type.getFunction(returnType, argTypes);
		}

		@Override
		public int getStorageSize() {
			return -1;
		}

		@Override
		public String getDisplayString() {
			return this.toString();
		}
	}

	/**
	 * Shared base of plain pointers and C++ references. Both are sized as PTR_TYPE under the
	 * current model and are accepted as parameters in every language.
	 */
	public static abstract class Pointer extends Type {
		public Pointer() {

		}



		public void setTarget(Type target) {
			this.target = target;
		}

		/**
		 * The constructor asserts this is non-null, but the no-argument constructor leaves it null
		 * until setTarget runs.
		 */
		@NotNull
		protected Type target;

		private Pointer(@NotNull Type target) {
			assert target != null;
			this.target = target;
		}

		@NotNull
		public Type getTarget() {
			return target;
		}

		@Override
		@NotNull
		public Type removePointers() {
			// Strips exactly one level, so a pointer to a pointer to int becomes a pointer to int.
			return target;
		}


		@Override
		public int getStorageSize() {
			return PTR_TYPE.getStorageSize();
		}

		@Override
		public boolean isPossiblePointerType() {
			return true;
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return true;
		}

		@Override
		public boolean isDereferenceable() {
			return true;
		}
	}

	@JSONType(includes = "target")
	public static class PlainPointer extends Pointer{
		public PlainPointer() {

		}

		public PlainPointer(Type target) {
			super(target);
		}

		@Override
		public String toString() {
			return target.toString() + "*";
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((PlainPointer) other))) {
				return false;
			}
			return true;

		}

		public boolean equals(PlainPointer other) {
			if (target == other.target) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public PlainPointer unwrapAllTypedefs() {
			// Rebuilds as a pointer to the target with its typedefs removed, going through the
			// cache.
			return target.unwrapAllTypedefs().getPointer();
		}

		@Override
		public int hashCode() {
			// Adds a constant to the target's hash, so a pointer and its target hash differently.
			return target.hashCode() + 289844029;
		}

		@Override
		public String getDisplayString() {
			return target.getDisplayString() + "*";
		}
	}

	@JSONType(includes = "target")
	public static class CppReference extends Pointer{

		public CppReference(Type target) {
			super(target);
		}

		public CppReference() {

		}

		@Override
		public String toString() {
			return target.toString() + "&";
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((CppReference) other))) {
				return false;
			}
			return true;

		}

		public boolean equals(CppReference other) {
			if (other.target == target) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public CppReference unwrapAllTypedefs() {
			// Same as for PlainPointer, but it rebuilds a reference, so the reference kind
			// survives unwrapping.
			return target.unwrapAllTypedefs().getCppReference();
		}

		@Override
		public int hashCode() {
			return target.hashCode() + 0x12345678;
		}

		@Override
		public String getDisplayString() {
			return target.getDisplayString() + "&";
		}
	}

	/**
	 * Arrays are never accepted as parameter types, in any language. Their display form appends []
	 * even for fixed arrays.
	 */
	public static abstract class Array extends Type {

		public Array() {

		}

		protected Type element;

		public void setElement(Type element) {
			this.element = element;
		}

		private Array(Type element) {
			assert element != null;
			this.element = element;
		}

		public Type getElement() {
			return element;
		}

		@Override
		public boolean isAllowedParameterType(Language ignored) {
			return false;
		}

		@Override
		public String getDisplayString() {
			return element.getDisplayString() + "[]";
		}

		/**
		 * An array with no element count, whose storage size is therefore unknown.
		 */
		@JSONType(includes = "element")
		public static class Variable extends Array {
			public Variable() {

			}

			private Variable(Type element) {
				super(element);
			}

			@Override
			public String toString() {
				return element.toString() + "[]";
			}

			@Override
			public boolean equals(Object other) {
				if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Variable) other))) {
					return false;
				}
				return true;

			}

			public boolean equals(Variable other) {
				// The element is compared by reference, as in the other composite kinds.
				if (element == other.element) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				return element.hashCode() - 2053122597;
			}

			@Override
			public Array unwrapAllTypedefs() {
				return element.unwrapAllTypedefs().getArray();
			}

			@Override
			@NotNull
			public Type removePointers() {
				// Keeps the array layer and removes one pointer level from the element, so an
				// array of int pointers becomes an array of int.
				return element.removePointers().getArray();
			}

			@Override
			public int getStorageSize() {
				return -1;
			}
		}

		/**
		 * An array with a known, non-negative element count. Equality needs both the same element
		 * object and the same count.
		 */
		@JSONType(includes = {"element", "numElements"})
		public static class Fixed extends Array {
			public Fixed() {

			}

			private int numElements;

			public int getNumElements() {
				return this.numElements;
			}

			public void setNumElements(int numElements) {
				this.numElements = numElements;
			}


			private Fixed(Type element, int numElements) {
				super(element);
				assert numElements >= 0;
				this.numElements = numElements;
			}

			@Override
			public String toString() {
				return element.toString() + "[" + numElements + "]";
			}

			@Override
			public boolean equals(Object other) {
				if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Fixed) other))) {
					return false;
				}
				return true;
			}

			public boolean equals(Fixed other) {
				if (element == other.element && numElements == other.numElements) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public int hashCode() {
				// Adds the count to the element hash, so arrays of 2 and 3 ints hash differently.
				return element.hashCode() + numElements;
			}

			@Override
			public Fixed unwrapAllTypedefs() {
				return element.unwrapAllTypedefs().getArray(numElements);
			}

			@Override
			@NotNull
			public Type removePointers() {
				return element.removePointers().getArray(numElements);
			}

			@Override
			public int getStorageSize() {
				// Four elements of an 8-byte type give 32. An element of unknown size (-1) makes
				// the whole array's size unknown.
				int elementSize = element.getStorageSize();
				if (elementSize == -1) {
					return -1;
				}
				return numElements * elementSize;
			}
		}
	}

	/**
	 * A class-like type identified by its metadata plus an ordered list of type arguments, both
	 * compared by value.
	 */
	@JSONType(includes = {"def", "typeArguments"})
	public static class Defined extends Base {
		public Defined() {
			super();
		}

		private TypeMeta def;
		private List<Type> typeArguments;

		public void setDef(TypeMeta def) {
			this.def = def;
		}

		public void setTypeArguments(List<Type> typeArguments) {
			this.typeArguments = typeArguments;
		}

		// Defaults to an empty FTreeList, so the type-argument list is never null along this path.
		private Defined(TypeMeta def) {
			this(def,FTreeList.emptyList());
		}

		private Defined(TypeMeta def,List<Type> typeArguments) {
			super();
			this.def = def;
			this.typeArguments = typeArguments;
		}

		public TypeMeta getDef() {
			return this.def;
		}

		public List<Type> getTypeArguments() {
			return typeArguments;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(def.toString());
			// With no arguments it prints only the metadata. With two arguments it prints the
			// metadata, then both arguments separated by a comma inside angle brackets.
			if (!typeArguments.isEmpty()) {
				sb.append("<");
				boolean first = true;
				for (Type arg : typeArguments) {
					if (!first) {
						sb.append(", ");
					}
					first = false;
					sb.append(arg.toString());
				}
				sb.append(">");
			}
			return sb.toString();
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Defined) other))) {
				return false;
			}
			return true;
		}

		public boolean equals(Defined other) {
			if (def.equals(other.def) && typeArguments.equals(other.typeArguments)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Sums the metadata hash and the list hash with a constant, matching equals, which
			// compares both by value.
			return def.hashCode() + typeArguments.hashCode() + 0x10000;
		}

		@Override
		public Defined unwrapAllTypedefs() {
			return this;
		}

		@Override
		public int getStorageSize() {
			if (def instanceof TypeMeta) {
				// The size comes from the metadata's getSize.
				return def.getSize();
			} else {
				throw new UnsupportedOperationException();
			}
		}

		@Override
		public String getDisplayString() {
			return def.getSimpleName();
		}

		// Only a defined type whose simple name is ANYTYPE counts as a possible pointer.
		@Override
		public boolean isPossiblePointerType() {
			return (def != null && "ANYTYPE".equals(def.getSimpleName()));
		}

		// A defined type standing for a set of possible class metadata. Its identity is the set
		// alone: the single def given to the parent and the empty type-argument list take no part
		// in equals or hashCode.
		@JSONType(includes = "defs")
		public static class Multi extends Defined {
			public Multi() {

			}

			private FSet<TypeMeta> defs;

			public FSet<TypeMeta> getDefs() {
				return this.defs;
			}

			public void setDefs(FSet<TypeMeta> defs) {
				this.defs = defs;
			}

			public Multi(TypeMeta def, FSet<TypeMeta> defs) {
				super(def);
				this.defs = defs;
			}

			@Override
			public int hashCode() {
				return defs.hashCode();
			}

			@Override
			public boolean equals(Object other) {
				// A Multi equals only another Multi, and Defined.equals rejects a Multi because
				// the runtime classes differ.
				if (other == null || !(this.getClass().equals(other.getClass())) || (!equals((Defined.Multi) other))) {
					return false;
				}
				return true;
			}

			public boolean equals(Multi other) {
				return defs.equals(other.defs);
			}

			@Override
			public String toString() {
				// Lists each metadata entry in the set's iteration order inside Multi(...).
				StringJoiner stringJoiner = new StringJoiner(", ", "Multi(", ")");
				for (TypeMeta def : defs) {
					stringJoiner.add(def.toString());
				}
				return stringJoiner.toString();
			}


			/**
			 * Builds a set of pointer-to-class types with one entry per metadata: defs {A, B} give
			 * {A*, B*}.
			 */
			public FSet<Type> getInferredTypes() {
				// These Defined and PlainPointer instances are taken from the type cache.
				FHashSet<Type> type = FHashSet.emptySet();
				for (TypeMeta tm : defs) {
					type = type.with(Type.get(tm).getPointer());
				}
				return type;
			}
		}
	}



}
