/*
 * Decides whether a function fits a rule pattern built from package, class and name matchers,
 * labels, a parameter signature, a return type and required modifiers. matches runs checkFun on
 * the function itself, then on its generic functions, then, when the apply flags allow, on its
 * super functions, and any success is vetoed when an except identifier also matches. checkFun
 * tests name, arity and parameter types, return type, modifiers and labels, then finally the
 * enclosing type and package, optionally through the enclosing type's supertypes. Parameter and
 * return types are matched by one of two ParamType forms: a flat count of markers or an ordered
 * list of type layers.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IdentifierImpl implements Identifier {

	protected StringMatcher pkg = null;
	/**
	 * When null, checkEnclosingType accepts only types with a null or empty simple name, while
	 * functions without an enclosing type and Ruby functions pass the class check.
	 */
	protected StringMatcher cls = null;
	/**
	 * When null, any function name passes.
	 */
	protected StringMatcher name = null;
	/**
	 * Null labels skip the label checks in checkFun.
	 */
	private ConditionEvaluator.PELabelCheck classLabel = null;
	private ConditionEvaluator.PELabelCheck functionLabel = null;
	/**
	 * Null means any parameter list; a null entry accepts any type at its position.
	 */
	private ParamType[] signature = null;
	private ParamType returnType = null;
	/**
	 * At -1 the parameter count is exact; otherwise the minimum grows by sigWildcardMin and the
	 * maximum by sigWildCardMax, with a maximum of 0 meaning no upper bound.
	 */
	private int sigWildcardMin = -1;
	private int sigWildCardMax = -1;
	/**
	 * Removes the upper bound on the parameter count.
	 */
	private boolean sigIsVarArg = false;
	/**
	 * Every modifier here must be present on the function.
	 */
	private IRModifierSet modifiers = IRModifierSet.EMPTY;
	/**
	 * Let matches accept a function through an abstract super function it implements, a concrete
	 * one it overrides, or a supertype of its enclosing type.
	 */
	private boolean applyToImplements = false;
	private boolean applyToOverrides = false;
	private boolean applyToExtends = false;
	/**
	 * A function matched by any of these is rejected.
	 */
	private List<Identifier> excepts = new ArrayList<Identifier>(0);
	/**
	 * Set only by the constructor and read only by compareTo.
	 */
	private boolean isFromSkyRule;

	public static interface ParamType extends Serializable,
			Comparable<ParamType> {
		/**
		 * Checks an actual parameter or return type against the pattern, with the language
		 * selecting C-specific rules.
		 */
		boolean paramMatch(Type actual, Language lang);
	}

	/**
	 * Pattern reduced to a base name plus counts of array and pointer markers, so the order of the
	 * markers is lost.
	 */
	public static class ParamType33 implements ParamType {

		private String baseType;
		private int arrayDimensions;
		private int pointerDepth;

		/**
		 * Strips trailing markers, then leading ones, and counts them, treating & like *. For
		 * "int**[]" the suffix loop removes "[]" and then two "*", giving base "int", one array
		 * dimension and pointer depth 2. Whitespace is not trimmed.
		 */
		public ParamType33(String arg) {
			int arrayDims = 0;
			int ptrDepth = 0;
			while (arg.endsWith("*") || arg.endsWith("&") || arg.endsWith("[]")) {
				if (arg.endsWith("[]")) {
					++arrayDims;
					arg = arg.substring(0, arg.length() - 2);
				} else {
					++ptrDepth;
					arg = arg.substring(0, arg.length() - 1);
				}
			}

			while (arg.startsWith("*") || arg.startsWith("&")
					|| arg.startsWith("[]")) {
				if (arg.startsWith("[]")) {
					++arrayDims;
					arg = arg.substring(2);
				} else {
					++ptrDepth;
					arg = arg.substring(1);
				}
			}

			this.baseType = arg;
			this.arrayDimensions = arrayDims;
			this.pointerDepth = ptrDepth;
		}

		@Override
		public int compareTo(@NotNull ParamType o) {
			if (this == o)
				return 0;

			int cmp;
			// Orders by implementation class name first, so the cast below is reached only when
			// both sides are the same ParamType class.
			if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(),
					1)) != 0)
				return cmp;

			final ParamType33 o2 = (ParamType33) o;

			if ((cmp = Util.compare(baseType, o2.baseType, 1)) != 0)
				return cmp;

			if ((cmp = arrayDimensions - o2.arrayDimensions) != 0)
				return cmp;

			if ((cmp = pointerDepth - o2.pointerDepth) != 0)
				return cmp;

			return 0;
		}

		/**
		 * Prints pointers before arrays whatever the input order, so "int[]*" prints as "int*[]".
		 */
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(baseType);

			for (int i = 0; i < pointerDepth; ++i)
				sb.append("*");
			for (int i = 0; i < arrayDimensions; ++i)
				sb.append("[]");

			return sb.toString();
		}

		public boolean paramMatch(Type actual, Language sourceLanguage) {
			// Typedef wrappers are removed first so the comparisons see the underlying type.
			actual = actual.unwrapOuterTypedefs();

			// Pointer depth counts only for C sources; array dimensions and the base name string
			// are compared for all languages.
			if (sourceLanguage.isC()
					&& pointerDepth != actual.getPointerDepth())
				return false;
			
			if (arrayDimensions != actual.getArrayDims())
				return false;
			if (!baseType.equals(actual.toStringBase()))
				return false;
			return true;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			else if (!(o instanceof ParamType33))
				return false;

			final ParamType33 other = (ParamType33) o;
			if (!(Util.eq(baseType, other.baseType)
					&& arrayDimensions == other.arrayDimensions && pointerDepth == other.pointerDepth))
				return false;

			return true;
		}

		public int hashCode() {
			return new HashCodeBuilder(19, 29).add(baseType)
					.add(arrayDimensions).add(pointerDepth).build();
		}
	}

	/**
	 * Pattern kept as an ordered list of type layers, outermost first, matched by peeling the
	 * actual type one layer per modifier.
	 */
	public static class ParamType34 implements ParamType {

		public static enum Modifier {
			ARRAY("[]"), REFERENCE("&"), POINTER("*");

			private String string;

			private Modifier(String string) {
				this.string = string;
			}

			public String getString() {
				return string;
			}
		}

		private String baseType;
		private Modifier[] modifiers;

		public ParamType34(String baseType, List<Modifier> modifiers) {
			this.baseType = baseType;
			this.modifiers = modifiers.toArray(new Modifier[modifiers.size()]);
		}

		/**
		 * Repeatedly trims and strips one trailing marker. For "char *[]" this gives ARRAY then
		 * POINTER with base "char", which means an array of pointers to char. Leading markers stay
		 * in the base name.
		 */
		public ParamType34(String fullType) {
			List<Modifier> mods = new ArrayList<Modifier>();
			while (true) {
				boolean modified = false;
				fullType = fullType.trim();
				for (Modifier m : Modifier.values()) {
					if (fullType.endsWith(m.getString())) {
						mods.add(m);
						fullType = fullType.substring(0, fullType.length()
								- m.getString().length()).trim();
						modified = true;
						break;
					}
				}

				if (!modified)
					break;
			}

			this.baseType = fullType.trim();
			this.modifiers = mods.toArray(new Modifier[mods.size()]);
		}

		@Override
		public int compareTo(@NotNull ParamType o) {
			if (this == o)
				return 0;

			int cmp;
			if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(),
					1)) != 0)
				return cmp;

			final ParamType34 o2 = (ParamType34) o;

			if ((cmp = Util.compare(baseType, o2.baseType, 1)) != 0)
				return cmp;

			if ((cmp = Util.compare(modifiers, o2.modifiers, 1, true)) != 0)
				return cmp;

			return 0;
		}

		public boolean paramMatch(Type actual, Language sourceLanguage) {
			// Each modifier must peel its matching wrapper: an array down to its element, a
			// reference or pointer down to its target.
			for (int i = 0; i < modifiers.length; ++i) {
				final Modifier modifier = modifiers[i];
				Type newActual = null;
				switch (modifier) {
				case ARRAY:
					if (actual instanceof Type.Array) {
						Type.Array a = (Type.Array) actual;
						newActual = a.getElement();
					}
					break;
				case REFERENCE:
					if (actual instanceof Type.CppReference) {
						Type.CppReference a = (Type.CppReference) actual;
						newActual = a.getTarget();
					}
					break;
				case POINTER:
					if (actual instanceof Type.PlainPointer) {
						Type.PlainPointer a = (Type.PlainPointer) actual;
						newActual = a.getTarget();
					}
					break;
				default:
					return false;
				}

				// A typedef in the way is unwrapped and the same modifier is retried by stepping i
				// back; any other mismatch fails.
				if (newActual != null)
					actual = newActual;
				else if (actual instanceof Type.Typedef) {
					actual = ((Type.Typedef) actual).unwrapOuterTypedefs();
					--i;
				} else
					return false;
			}

			// Outside C, leftover pointer layers and typedefs are dropped, so a pattern without *
			// still matches a pointer type.
			if(!sourceLanguage.isC()) {
				actual = actual.unwrapOuterTypedefs();
				while(actual instanceof Type.Pointer) {
					actual = ((Type.Pointer)actual).getTarget().unwrapOuterTypedefs();
				}
			}

			// A typedef whose own name equals the base type matches before it is unwrapped.
			if (actual instanceof Type.Typedef) {
				if (baseType.equals(((Type.Typedef) actual).getName()))
					return true;
				actual = ((Type.Typedef) actual).unwrapOuterTypedefs();
			}

			// Primitives are compared by their printed name and defined types by canonical name;
			// other types never match.
			if (actual instanceof Type.Primitive) {
				final PrimitiveType primitive = ((Type.Primitive) actual)
						.getDef();
				return baseType.equals(Tools.primitiveTypeToString(primitive));
			} else if (actual instanceof Type.Defined) {
				TypeMeta meta = ((Type.Defined) actual).getDef();
				return baseType.equals(meta.getCanonicalName());
			} else
				return false;
		}

		public String toString() {
			return Arrays.toString(modifiers) + " " + baseType;
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			else if (!(o instanceof ParamType34))
				return false;

			final ParamType34 other = (ParamType34) o;
			if (!(Util.eq(baseType, other.baseType) && Util.eq(modifiers,
					other.modifiers)))
				return false;

			return true;
		}

		public int hashCode() {
			return new HashCodeBuilder(19, 37).add(baseType).add(modifiers)
					.build();
		}
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		else if (!(o instanceof IdentifierImpl))
			return false;

		final IdentifierImpl other = (IdentifierImpl) o;
		if (!(Util.eq(pkg, other.pkg) && Util.eq(cls, other.cls)
				&& Util.eq(name, other.name) && Util.eq(signature,
				other.signature) && Util.eq(returnType, other.returnType)
				&& Util.eq(sigWildcardMin, other.sigWildcardMin)
				&& Util.eq(sigWildCardMax, other.sigWildCardMax)
				&& sigIsVarArg == other.sigIsVarArg
				&& Util.eq(modifiers, other.modifiers)
				&& applyToImplements == other.applyToImplements
				&& applyToOverrides == other.applyToOverrides && applyToExtends == other.applyToExtends))
			return false;

		return true;
	}

	public int hashCode() {
		return new HashCodeBuilder(19, 37).add(pkg).add(cls).add(name)
				.add(signature).add(returnType).add(sigWildcardMin)
				.add(sigWildCardMax).add(sigIsVarArg).add(modifiers)
				.add(applyToImplements).add(applyToOverrides)
				.add(applyToExtends).build();
	}

	@Override
	public int compareTo(@NotNull Identifier o) {
		if (this == o)
			return 0;

		int cmp;
		// Class names are compared first, so the cast to IdentifierImpl happens only when o has
		// the same class.
		if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(),
				1)) != 0)
			return cmp;

		final IdentifierImpl iio = (IdentifierImpl) o;
		if ((cmp = Util.compare(pkg, iio.pkg, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(cls, iio.cls, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(name, iio.name, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(classLabel, iio.classLabel, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(functionLabel, iio.functionLabel,
				1)) != 0)
			return cmp;
		if ((cmp = Util.compare(signature, iio.signature, 1, true)) != 0)
			return cmp;
		if ((cmp = Util.compare(returnType, iio.returnType, 1)) != 0)
			return cmp;
		if ((cmp = sigWildcardMin - iio.sigWildcardMin) != 0)
			return cmp;
		if ((cmp = sigWildCardMax - iio.sigWildCardMax) != 0)
			return cmp;
		if ((cmp = Util.compare(sigIsVarArg, iio.sigIsVarArg, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(modifiers, iio.modifiers, 1)) != 0)
			return cmp;
		if ((cmp = Util.compare(applyToImplements, iio.applyToImplements,
				1)) != 0)
			return cmp;
		if ((cmp = Util.compare(applyToOverrides, iio.applyToOverrides,
				1)) != 0)
			return cmp;
		if ((cmp = Util.compare(applyToExtends, iio.applyToExtends,
				1)) != 0)
			return cmp;
		if ((cmp = Util.compare(excepts, iio.excepts, 1, true)) != 0)
			return cmp;
		if ((cmp = Util.compare(isFromSkyRule, iio.isFromSkyRule,
				1)) != 0)
			return cmp;

		return 0;
	}

	public IdentifierImpl() {
		this(false);
	}

	public IdentifierImpl(boolean isFromSkyRule) {
		this.isFromSkyRule = isFromSkyRule;
	}

	/**
	 * Each non-null string becomes a matcher; a null leaves that part unset.
	 */
	public IdentifierImpl(String pkgName, String className, String functionName,
			boolean applyToImplements, boolean applyToOverrides,
			boolean applyToExtends) {
		this(false);

		if (pkgName != null)
			setPkg(StringMatcher.create(pkgName, false));

		if (className != null)
			setCls(StringMatcher.create(className, false));

		if (functionName != null)
			setName(StringMatcher.create(functionName, false));

		setApplyToImplements(applyToImplements);
		setApplyToExtends(applyToExtends);
		setApplyToOverrides(applyToOverrides);
	}

	/**
	 * Lists only the set matchers, the signature and the apply flags as +i, +o and +e; labels,
	 * return type, modifiers and excepts are left out.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		if (pkg != null) {
			sb.append("pkg = ");
			sb.append(pkg);
			sb.append(", ");
		}

		if (cls != null) {
			sb.append("cls = ");
			sb.append(cls);
			sb.append(", ");
		}

		if (name != null) {
			sb.append("name = ");
			sb.append(name);
			sb.append(", ");
		}

		if (signature != null) {
			sb.append("sig = (");

			for (ParamType type : signature) {
				sb.append(type);
				sb.append(", ");
			}

			// An empty signature prints as "sig = ()".
			if (signature.length > 0)
				sb.setLength(sb.length() - 2);
			sb.append("), ");
		}

		if (applyToImplements)
			sb.append("+i, ");
		if (applyToOverrides)
			sb.append("+o, ");
		if (applyToExtends)
			sb.append("+e, ");
		// Drops the last ", " unless nothing was added, so an empty identifier prints "{  }" and
		// one with only applyToImplements set prints "{ +i }".
		if (sb.length() > 2)
			sb.setLength(sb.length() - ", ".length());

		sb.append(" }");

		return sb.toString();
	}

	public void setPkg(StringMatcher pkg) {
		this.pkg = pkg;
	}

	public void setCls(StringMatcher cls) {
		this.cls = cls;
	}

	public void setName(StringMatcher name) {
		this.name = name;
	}

	public void setClassLabel(ConditionEvaluator.PELabelCheck classLabel) {
		this.classLabel = classLabel;
	}

	public void setFunctionLabel(ConditionEvaluator.PELabelCheck functionLabel) {
		this.functionLabel = functionLabel;
	}

	/**
	 * Exact parameter count, since -1 disables the wildcard bounds.
	 */
	public void setSignature(ParamType[] signature, boolean isVarArg) {
		setSignature(signature, -1, -1, isVarArg);
	}

	public void setSignature(ParamType[] signature, int sigWildcardMin,
			int sigWildCardMax, boolean isVarArg) {
		this.signature = signature;
		this.sigWildcardMin = sigWildcardMin;
		this.sigWildCardMax = sigWildCardMax;
		this.sigIsVarArg = isVarArg;
	}

	public void setReturnType(ParamType returnType) {
		this.returnType = returnType;
	}

	public void setModifiers(IRModifierSet modifiers) {
		this.modifiers = modifiers;
	}

	public void setApplyToImplements(boolean applyToImplements) {
		this.applyToImplements = applyToImplements;
	}

	public void setApplyToOverrides(boolean applyToOverrides) {
		this.applyToOverrides = applyToOverrides;
	}

	public void setApplyToExtends(boolean applyToExtends) {
		this.applyToExtends = applyToExtends;
	}

	public void addExcept(Identifier except) {
		excepts.add(except);
	}

	public boolean hasModifiers(IRModifiers modifier) {
		return this.modifiers.contains(modifier);
	}

	@Override
	public boolean matches(FunMeta function) {
		// A direct match still has to pass the excepts.
		boolean result = checkFun(function);
		if (result) {
			return checkExcepts(function);
		}

		// When generic functions exist, they alone decide the result, each checked against its own
		// excepts, and the super-function search below is skipped.
		FList<FunMeta> generic = function.getGenericFunctions();
		if (generic != null) {
			for (FunMeta gfunc : generic) {
				if (matches(gfunc)) {
					return true;
				}
			}
			return false;
		}

		if (!(applyToImplements || applyToOverrides)) {
			return false;
		}

		final Collection<FunMeta> superFunctions = function.getSuperFunctions();

		// Abstract super functions count only under applyToImplements and concrete ones only under
		// applyToOverrides; the excepts are checked against the original function, not the super
		// function.
		for (FunMeta sf : superFunctions) {
			if (sf.checkModifiers(IRModifiers.ABSTRACT)) {
				if (applyToImplements && checkFun(sf)) {
					return checkExcepts(function);
				}
			} else {
				if (applyToOverrides && checkFun(sf))
					return checkExcepts(function);
			}
		}

		return false;
	}

	private boolean checkEnclosingTypeAndPackage(FunMeta fm) {
		// Ruby functions are matched by namespace and by the function's class name string instead
		// of an enclosing type; here a null class matcher accepts any class.
		if (fm.getSourceLanguage().isRuby()) {
			Namespace ns = fm.getNamespace();
			boolean namespaceMatch = NamespaceMatcher.matches(pkg, ns);
			boolean classNameMatch = cls == null
					|| matchClassName(cls, fm.getClassName());
			if (namespaceMatch && classNameMatch) {
				return true;
			} else
				return false;

		}

		return normalCheckEnclosingTypeAndPackage(fm);
	}

	private boolean matchClassName(StringMatcher cls, String className) {
		return cls.matches(className);
	}

	private boolean normalCheckEnclosingTypeAndPackage(FunMeta fm) {

		TypeMeta ec = fm.getEnclosingType();

		if (ec != null) {
			return checkEnclosingType(ec);
		} else {
			// A function outside any type passes only if the class matcher, when set, accepts the
			// empty string.
			if (cls != null && !cls.matches("")) {
				return false;
			}
			if (checkPackage(fm.getNamespace())) {
				return true;
			}
		}

		return false;
	}

	private boolean checkPackage(Namespace ns) {
		// VB namespaces pass without consulting the package matcher.
		if (ns.getSourceLanguage().isVB()
				|| NamespaceMatcher.matches(pkg, ns)) {
			return true;
		}

		return false;
	}

	// Checks the type and the package
	private boolean checkEnclosingType(TypeMeta ec) {
		if (!checkPackage(ec.getNamespace())) {
			return false;
		}

		String fcls = ec.getSimpleName();

		if (cls == null) {
			if (fcls == null || fcls.isEmpty()) {
				return true;
			}
			return false;
		}

		// Java nested names such as "Outer$Inner" are matched as "Outer.Inner".
		if (ec.getSourceLanguage().isJava()) {
			return cls.matches(fcls.replace('$', '.'));
		} else
			return cls.matches(fcls);
	}

	// Checks function name, arguments, return type, modifiers, labels and enclosing type
	private boolean checkFun(FunMeta function) {
		String fname = function.getSimpleName();

		// On a name mismatch, free functions fail, while a member still passes if it is a
		// constructor and the name matcher accepts "init^".
		if (name != null && !name.matches(fname)) {

			if (function.getEnclosingType() == null) {
				return false;
			}
			if (!(name.matches("init^") && function.isConstructor()))
				return false;
		}

		if (signature != null) {
			Type[] fsig = function.getParameterTypes();
			int offset = function.getNumImplicitArgs();

			// Implicit arguments widen the bounds and are skipped when comparing types. With two
			// signature entries and one implicit argument, min = max = 3; sigWildcardMin 1 and
			// sigWildCardMax 2 make the range 4 to 5, and sigWildCardMax 0 leaves no upper bound.
			int min = signature.length + offset;
			int max = signature.length + offset;
			if (sigWildcardMin > -1) {
				min += sigWildcardMin;
				max = sigWildCardMax == 0 ? Integer.MAX_VALUE : max
						+ sigWildCardMax;
			}
			if (sigIsVarArg) {
				max = Integer.MAX_VALUE;
			}

			if (fsig.length > max || fsig.length < min)
				return false;

			// Only the first signature.length explicit parameters are type-checked; extra ones
			// allowed by wildcards or varargs are not.
			for (int i = 0; i < signature.length; ++i) {
				Type argType = fsig[i + offset];
				ParamType paramVal = signature[i];

				if (paramVal != null
						&& !paramVal.paramMatch(argType,
								function.getSourceLanguage()))
					return false;
			}
		}

		if (returnType != null
				&& !returnType.paramMatch(function.getReturnType(),
						function.getSourceLanguage())) {
			return false;
		}

		for (IRModifiers modifier : modifiers) {

			// A native modifier only matches functions of user-defined types
			if (modifier == IRModifiers.NATIVE) {
				TypeMeta enclosingType = function.getEnclosingType();
				if (enclosingType != null && !enclosingType.isUserDefined()) {
					return false;
				}
			}
			if (!function.checkModifiers(modifier))
				return false;
		}

		// The class label is tested against the enclosing type, which is null for functions
		// outside any type.
		TypeMeta enclosingType = function.getEnclosingType();

		if (classLabel != null) {
			if (!RuleUtils.checkLabels(enclosingType, classLabel))
				return false;
		}

		if (functionLabel != null) {
			if (!RuleUtils.checkLabels(function, functionLabel))
				return false;
		}

		// On failure, applyToExtends lets any supertype from getAllSupers pass the package and
		// class checks instead; that path always uses checkEnclosingType, even for Ruby sources.
		if (!checkEnclosingTypeAndPackage(function)) {
			if (enclosingType != null && applyToExtends) {
				final Set<? extends TypeMeta> supers = enclosingType.getAllSupers();

				boolean matched = false;

				for (TypeMeta sc : supers) {
					if (checkEnclosingType(sc)) {
						matched = true;
						break;
					}
				}

				if (!matched)
					return false;
				else
					return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * With no excepts, every function passes.
	 */
	private boolean checkExcepts(FunMeta function) {
		for (Identifier except : this.excepts) {
			if (except.matches(function))
				return false;
		}

		return true;
	}

}
