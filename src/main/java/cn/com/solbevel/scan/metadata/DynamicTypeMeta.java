/*
 * Models a type whose fields come into existence on first lookup. There is one shared global
 * instance per default namespace of a language, created lazily and registered with the backend
 * once. A field looked up on any other dynamic type copies its type and modifiers from the
 * same-named field of that global instance. The global instance gives its own new fields a pointer
 * to its own type.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.meta.Language;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DynamicTypeMeta extends TypeMeta
{
    public static DynamicTypeMeta getGlobalDynamicType(Language lang)
    {
        Namespace langSpace = Namespace.getDefaultNamespace(lang);
        String typeName = DynamicTypeName;
        // putIfAbsent makes concurrent first calls agree on one instance; a losing caller's
        // freshly built object is dropped, and the result is always read back from the map.
        DynamicTypeMeta prev = GLOBAL_DYNAMIC_TYPES.putIfAbsent(langSpace, new DynamicTypeMeta(typeName, langSpace, typeName, typeName, IRModifierSet.EMPTY, lang));
        DynamicTypeMeta result = GLOBAL_DYNAMIC_TYPES.get(langSpace);
        // Only the caller whose insert succeeded registers the type, so it is added to the backend
        // once per namespace.
        if (prev == null)
            NameTable.getBACKEND().addType(result);
        return result;
    }

    private DynamicTypeMeta(String name,
                            Namespace namespace,
                            String namespaceLocalName,
                            String canonicalName,
                            IRModifierSet modifiers,
                            Language lang)
    {
        super(name, namespace, namespaceLocalName, canonicalName, modifiers, lang);
    }

    public DynamicTypeMeta(IRClassDecl cd)
    {
        super(cd);
    }


    /**
     * Creates a field when lookup finds nothing or only an UnknownFieldMeta placeholder, so this
     * never returns null.
     */
    @Override
    public synchronized FieldMeta getField(String name)
    {
        FieldMeta result = super.getField(name);
        if ((result == null) || (result instanceof UnknownFieldMeta))
            result = createField(name);
        return result;

    }

    @Override
    public synchronized FieldMeta getLocalFieldNoLoad(String name)
    {
        FieldMeta result = super.getLocalFieldNoLoad(name);
        if (result == null)
            result = createField(name);

        return result;

    }

    private FieldMeta createField(String name)
    {
        DynamicTypeMeta globalType = DynamicTypeMeta.getGlobalDynamicType(getSourceLanguage());
        FieldMeta result;
        // The global type ends the recursion; for any other type, globalType.getField first
        // creates the template field there if needed, so both fields share type and modifiers.
        if (this == globalType)
            result = new DynamicFieldMeta(this, name, Type.get(globalType).getPointer(), IRModifierSet.EMPTY);
        else {
            FieldMeta globalField = globalType.getField(name);
            result = new DynamicFieldMeta(this, name, globalField.getType(), globalField.getModifiers());
        }
        addField(result);
        return result;
    }

    public static String getDynamicTypeName() {
        return DynamicTypeName;
    }

    public static void setDynamicTypeName(String dynamicTypeName) {
        DynamicTypeName = dynamicTypeName;
    }

    private static String DynamicTypeName = "[DynamicType]";
    private static ConcurrentMap<Namespace, DynamicTypeMeta> GLOBAL_DYNAMIC_TYPES = new ConcurrentHashMap<>();
}
