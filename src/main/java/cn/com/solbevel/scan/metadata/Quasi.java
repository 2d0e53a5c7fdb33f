/*
 * Groups nested subclasses of TypeMeta, FunMeta and FieldMeta that reuse those class names, and
 * each of them declares a DuckType field with a getter. Functions and fields built here use the
 * backend's ANYTYPE type for the enclosing type's language and empty modifiers.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.analyzer.typeinference.DuckType;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.fset.FTreeList;

public class Quasi {

    public static class TypeMeta extends cn.com.solbevel.scan.metadata.TypeMeta {

        private DuckType duckType;

        public TypeMeta(Namespace namespace, String ns, String simpleName, DuckType dt, Language lang) {
            // Example: ns "a" with simpleName "B" gives "a~~B" as the first argument and "a.B" as
            // the fourth.
            super(ns + "~~" + simpleName, namespace, simpleName, ns + "." + simpleName, IRModifierSet.EMPTY, lang);
            this.duckType = dt;
        }

        public DuckType getDuckType() {
            return this.duckType;
        }

    }

    public static class FunMeta extends cn.com.solbevel.scan.metadata.FunMeta {

        private DuckType duckType;

        public FunMeta(TypeMeta enclosingType, String simpleName) {
            // The name passed on is the enclosing type's unique name, then "~~", then the simple
            // name, for example "a~~B~~f"; the function also gets no arguments, empty modifiers
            // and true.
            super(enclosingType, enclosingType.getUniqueName() + "~~" + simpleName, simpleName, Type.get(NameTable.getBACKEND().getType("ANYTYPE", enclosingType.getSourceLanguage())), new FTreeList<String>(), new Type[]{}, IRModifierSet.EMPTY, true, null, null);
        }

        public DuckType getDuckType() {
            return this.duckType;
        }

    }

    public static class FieldMeta extends cn.com.solbevel.scan.metadata.FieldMeta {

        private DuckType duckType;

        public FieldMeta(TypeMeta enclosingType, String simpleName) {
            super(enclosingType, simpleName, Type.get(NameTable.getBACKEND().getType("ANYTYPE", enclosingType.getSourceLanguage())), IRModifierSet.EMPTY);
        }

        public DuckType getDuckType() {
            return this.duckType;
        }

    }
}
