/*
 * Decides whether a function's metadata matches optional patterns for package, class, name,
 * parameter types and return type. `matches` hands off to `checkFun`, which tests the name first,
 * then the parameters after skipping implicit arguments, then the return type. Last, `checkFun`
 * requires that at least one type from the enclosing type's `getAllSupers()` passes the package
 * and class checks. A null name, signature, return type or package pattern adds no constraint. A
 * null class pattern accepts only types whose simple name is null or empty. `equals`, `hashCode`
 * and `compareTo` all draw on the same five pattern fields.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

public class IdentifierSafeFunctionImpl extends StructuralCommon implements Identifier {
    protected StringMatcher pkg = null;
    protected StringMatcher cls = null;
    protected StringMatcher name = null;
    /**
     * A null array skips the parameter check entirely. A null entry inside the array accepts any
     * type at that position.
     */
    private StringMatcher[] signature = null;
    private StringMatcher returnType = null;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IdentifierSafeFunctionImpl)) {
            return false;
        }
        IdentifierSafeFunctionImpl other = (IdentifierSafeFunctionImpl) o;
        if (Util.eq(this.pkg, other.pkg)
                && Util.eq(this.cls, other.cls)
                && Util.eq(this.name, other.name)
                && Util.eq(this.signature, other.signature)
                && Util.eq(this.returnType, other.returnType)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Builds the hash from exactly the five fields that `equals` compares, so identifiers that
        // are equal also hash alike.
        return new HashCodeBuilder(19, 37)
                .add(pkg)
                .add(cls)
                .add(name)
                .add(signature)
                .add(returnType)
                .build();
    }
    @Override
    public int compareTo(@NotNull Identifier o) {
        if (this == o) {
            return 0;
        }
        int cmp;
        // Identifiers of different classes are ordered by class name. Only when the class names
        // are equal does the cast below run, which keeps it from failing on another `Identifier`
        // implementation.
        if ((cmp = Util.compare(this.getClass().getName(),o.getClass().getName(), 1)) != 0) {
            return cmp;
        }
        IdentifierSafeFunctionImpl iio = (IdentifierSafeFunctionImpl) o;
        if ((cmp = Util.compare(this.pkg, iio.pkg, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(this.cls, iio.cls, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(this.name, iio.name, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(this.signature, iio.signature, 1, true)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(this.returnType, iio.returnType, 1)) != 0) {
            return cmp;
        }

        return 0;
    }

    public IdentifierSafeFunctionImpl() { }

    /**
     * Each non-null name becomes a `StringMatcher`. A null `pkgName` or `functionName` leaves that
     * field null, so it matches anything. A null `className` limits matches to types with an empty
     * simple name.
     */
    public IdentifierSafeFunctionImpl(String pkgName, String className, String functionName, boolean applyToImplements, boolean applyToOverrides, boolean applyToExtends) {
        this();
        if (pkgName != null) {
            setPkg(StringMatcher.create(pkgName, false));
        }
        if (className != null) {
            setCls(StringMatcher.create(className, false));
        }
        if (functionName != null) {
            setName(StringMatcher.create(functionName, false));
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{ ");
        if (pkg != null) {
            b.append("pkg = ").append(pkg).append(", ");
        }
        if (cls != null) {
            b.append("cls = ").append(cls).append(", ");
        }
        if (name != null) {
            b.append("name = ").append(name).append(", ");
        }
        if (signature != null) {
            b.append("sig = (");
            for (StringMatcher type : signature) {
                b.append(type).append(", ");
            }
            // Drops the ", " after the last parameter. An empty array prints as "sig = ()".
            if (signature.length > 0) {
                b.setLength(b.length() - 2);
            }
            b.append("), ");
        }
        // More than the two characters of "{ " means at least one field was appended, so the
        // trailing ", " is cut; for example, a package-only identifier prints "{ pkg = p }".
        if (b.length() > 2) {
            b.setLength(b.length() - ", ".length());
        }
        b.append(" }");
        return b.toString();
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

    public void setSignature(StringMatcher[] signature) {
        this.signature = signature;
    }

    public void setReturnType(StringMatcher returnType) {
        this.returnType = returnType;
    }

    @Override
    public boolean matches(FunMeta function) {
        return checkFun(function);
    }

    /**
     * Passes when there is no pattern or its text is empty. Sources for which `isVB()` is true
     * skip package matching altogether.
     */
    private boolean checkPackage(Namespace ns) {
        if (this.pkg == null || StringUtil.isEmpty(this.pkg.toString()))
            return true;
        if (!ns.getSourceLanguage().isVB() && !NamespaceMatcher.matches(this.pkg, ns))
            return false;
        return true;
    }

    private boolean checkEnclosingType(TypeMeta ec) {
        if (!checkPackage(ec.getNamespace()))
            return false;
        String fcls = ec.getSimpleName();

        if (this.cls == null) {
            if (fcls != null && !fcls.isEmpty()) {
                return false;
            }
        } else {
            // For Java types, '$' is turned into '.', so a nested type named "Outer$Inner" is
            // tested as "Outer.Inner".
            if (ec.getSourceLanguage().isJava()) {
                return this.cls.matches(fcls.replace('$', '.'));
            } else {
                return this.cls.matches(fcls);
            }
        }
        return true;
    }

    private boolean checkFun(FunMeta function) {
        String fname = function.getSimpleName();
        // A name mismatch is forgiven only for a constructor that has an enclosing type, and only
        // when the name pattern matches the literal "init^".
        if (this.name != null && !this.name.matches(fname)) {
            if (function.getEnclosingType() == null) {
                return false;
            }
            if (!this.name.matches("init^") || !function.isConstructor()) {
                return false;
            }
        }

        if (this.signature != null) {
            Type[] fsig = function.getParameterTypes();
            // Leading implicit arguments are not compared. For example, with 3 parameter types and
            // an offset of 1, the signature must have 2 entries, checked against positions 1 and
            // 2.
            int offset = function.getNumImplicitArgs();
            if (fsig.length - offset != this.signature.length) {
                return false;
            }
            for (int i = 0; i < this.signature.length; i++) {
                Type argType = fsig[i + offset];
                StringMatcher paramVal = this.signature[i];
                if (paramVal == null) {
                    continue;
                }
                // Each pattern is tried against both renderings from `getTypeName`, with and
                // without the `true` flag, and either one is enough to match.
                if (!paramVal.matches(getTypeName(argType)) && !paramVal.matches(getTypeName(argType, true))) {
                    return false;
                }
            }
        }

        // check return type
		if (this.returnType != null) {
			if (!this.returnType.matches(getTypeName(function.getReturnType()))
					&& !this.returnType.matches(getTypeName(function.getReturnType(), true))) {
				return false;
			}
		}

        // A function without an enclosing type is rejected here even if every earlier check
        // passed.
        TypeMeta enclosingType = function.getEnclosingType();
        if (enclosingType == null) {
            return false;
        }

        // The enclosing type or any of its supertypes has to pass the package and class check.
        boolean matched = false;
        // Stops at the first type that passes. If `getAllSupers()` yields nothing, the result is
        // false.
        for (TypeMeta sc : enclosingType.getAllSupers()) {
            if (checkEnclosingType(sc)) {
                matched = true;
                break;
            }
        }
        return matched;
    }
}
