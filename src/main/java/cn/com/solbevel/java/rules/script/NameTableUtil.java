/*
 * Static lookups over the scanner's symbol metadata. Class lookups go through the name table's
 * back end by qualified name or by language. The label queries ask the BackEnd singleton for the
 * symbols carrying a label and keep only one metadata kind. getClassByName builds the qualified
 * name and delegates to getClassByFullName. The class and field label queries return a new empty
 * set when no symbol carries the label.
 */
package cn.com.solbevel.java.rules.script;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NameTableUtil {


    static public TypeMeta getClassByName(String packageName,String name,Language lang)
    {


        // A null language gives null before its separator is needed; otherwise package "a.b", name
        // "C" and separator "." give "a.b.C".
        if(lang==null)return null;
        String fqcn=packageName+lang.getNamespaceSeparator()+name;
        return getClassByFullName(fqcn,lang);

    }

    static public TypeMeta getClassByFullName(String fqcn,Language lang)
    {


        return NameTable.getBACKEND().getType(fqcn,lang);


    }
    static public Collection<TypeMeta> getAllClasses(Language lang)
    {

        return NameTable.getBACKEND().getTypesForLanguage(lang).values();


    }


    static public String getPackageName(TypeMeta  typeMeta)
    {
        // Only Defined types have a namespace to read; any other type gives null.
        if(!(typeMeta.getType() instanceof Type.Defined))
        {
            return null;
        }
        // Switches to the TypeMeta that the Defined type points to, and reads the namespace from
        // that one.
        typeMeta=typeMeta.getType().getTypeMeta();

            String namespace = typeMeta.getNamespace().getNamespaceName();
            // An empty namespace is also mapped to null, so callers get null whenever there is no
            // package name.
            if("".equals(namespace))
            {
                return null;
            }

        return namespace;
    }


    static public Set<TypeMeta> getClassesByLabel(String label)
    {

        BackEnd backEnd = BackEnd.getInstance();

        Set<Symbol> raw=backEnd.getLabels().getSymbolsByLabel(label);
        Set<TypeMeta> typeMetas=new HashSet<>();
        if(raw==null)
        {
            return typeMetas;
        }
        for(Symbol sym:raw)
        {
            // Symbols of other kinds that carry the same label are skipped.
            if(sym instanceof TypeMeta)
            {
                TypeMeta tm=(TypeMeta)sym;
                typeMetas.add(tm);
            }
        }

        return typeMetas;

    }

    static public Set<FieldMeta> getFieldsByLabel(String label)
    {

        BackEnd backEnd = BackEnd.getInstance();

        Set<Symbol> raw=backEnd.getLabels().getSymbolsByLabel(label);
        Set<FieldMeta> fieldMetas=new HashSet<>();
        if(raw==null)
        {
            return fieldMetas;
        }
        for(Symbol sym:raw)
        {
            if(sym instanceof FieldMeta)
            {
                FieldMeta tm=(FieldMeta)sym;
                fieldMetas.add(tm);
            }
        }

        return fieldMetas;

    }







    /**
     * Returns whatever the labels store for this symbol under the label, with no filtering by
     * type.
     */
    static public Object getLabelValue(String label,Symbol sym)
    {

        BackEnd backEnd = BackEnd.getInstance();

        return backEnd.getLabels().getLabeledSymbolValue(label, sym);

    }

    public static Set<FunMeta> getMethodsByLabel(String label) {
        BackEnd backEnd = BackEnd.getInstance();
        Set<Symbol> raw = backEnd.getLabels().getSymbolsByLabel(label);
        if (raw == null) {
            // Unlike the class and field queries, this returns the immutable
            // Collections.emptySet(), so callers must not add to it.
            return Collections.emptySet();
        }
        Set<FunMeta> funMetas = new HashSet<>();
        for (Symbol sym : raw) {
            if (sym instanceof FunMeta) {
                FunMeta fm = (FunMeta) sym;
                funMetas.add(fm);
            }

        }
        return funMetas;

    }
}
