/*
 * Stands in for a type that cannot be resolved: every lookup answers with an empty collection, an
 * empty array or another unknown placeholder instead of null. Mutators do nothing, and the load
 * methods install empty structures, so the object stays empty whatever is called on it. The
 * private constructor plus the UNKNOWN_TYPE constant make that constant the only instance created
 * here, and equals treats only that same object as equal.
 */
package cn.com.solbevel.parse.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.meta.Language;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class UnknownTypeMeta extends TypeMeta
{

    private UnknownTypeMeta()
    {
        // The type sits in the default namespace for C and carries no modifiers; both name
        // arguments use the shared UNKNOWN_TYPEMETA_NAME.
        super(null, "~Unknown~Type~", Namespace.getDefaultNamespace(Language.C), UNKNOWN_TYPEMETA_NAME, UNKNOWN_TYPEMETA_NAME, IRModifierSet.EMPTY);
    }

    public TypeMeta[] getSupers()
    {
        return new TypeMeta[0];
    }

    public Set<TypeMeta> getAllSupers(boolean depthFirst)
    {
        return Collections.emptySet();
    }

    public FieldMeta getField(String name)
    {
        // Field lookups all return the one shared UNKNOWN_FIELD object rather than null.
        return UnknownFieldMeta.UNKNOWN_FIELD;
    }

    public FieldMeta getField(String name, boolean includeMissing)
    {
        return UnknownFieldMeta.UNKNOWN_FIELD;
    }

    public java.util.Collection<FunMeta> getFunctions(String name)
    {
        return Collections.emptyList();
    }

    void getFunctions(Set result, String name)
    {
    }

    public FunMeta[] getLocalFunctions(String name)
    {
        return new FunMeta[0];
    }

    public java.util.Collection<FieldMeta> getLocalFields()
    {
        return Collections.emptyList();
    }

    public java.util.Collection<FunMeta> getLocalFunctions()
    {
        return Collections.emptyList();
    }

    public boolean isA(TypeMeta type)
    {
        return super.isA(type);
    }

    public boolean isA(String name)
    {
        return super.isA(name);
    }

    public FieldMeta getLocalFieldNoLoad(String name)
    {
        return UnknownFieldMeta.UNKNOWN_FIELD;
    }

    public FunMeta getLocalFunction(String name, Type params[], boolean varargs)
    {
        // Unlike field lookups, each call builds a new UnknownFunMeta carrying the requested name,
        // so two lookups yield distinct objects.
        return new UnknownFunMeta(name, Language.C);
    }

    public void loadSupers()
    {
        supers = new TypeMeta[0];
    }

    protected void loadFields()
    {
        fieldMap = Collections.emptyMap();
    }

    protected void loadFunctions()
    {
        funMap = Collections.emptyMap();
    }

    public Map<String, FieldMeta> getFieldMap()
    {
        return Collections.emptyMap();
    }

    public Map<String, FunMeta[]> getFunctions()
    {
        return Collections.emptyMap();
    }

    public void removeField(FieldMeta fieldMeta)
    {
    }

    public void removeFun(FunMeta fm)
    {
    }

    public void addFun(FunMeta fun)
    {
    }

    public void addField(FieldMeta field)
    {
    }

    public boolean equals(Object obj)
    {
        // Equality is by identity only; keeping the inherited hashCode still honours the contract,
        // since an object always hashes the same as itself.
        if(this == obj)
            return true;
        else
            return false;
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public static final String UNKNOWN_TYPEMETA_NAME = "~Unknown~Type~";
    /**
     * The name constant is a compile-time constant, so it is already set when this initializer
     * runs the constructor.
     */
    public static final UnknownTypeMeta UNKNOWN_TYPE = new UnknownTypeMeta();

}
