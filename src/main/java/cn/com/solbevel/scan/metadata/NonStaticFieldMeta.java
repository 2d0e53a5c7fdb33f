/*
 * Presents an instance field as a storage symbol by wrapping a FieldMeta and delegating names,
 * location, type, enclosing type, language, printed form and constant values to it. It reports
 * kind FIELD and has no namespace.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.meta.Language;

import java.util.Set;

public class NonStaticFieldMeta extends AbstractStorageMeta {

    private final FieldMeta field;

    // wraps the given field; most queries are delegated to it.
    public NonStaticFieldMeta(FieldMeta field) {
        this.field = field;
    }

    public String getSimpleName() {
        return field.getSimpleName();
    }

    public String getAltSimpleName() {
        return field.getAltSimpleName();
    }

    public String getCanonicalName() {
        return field.getCanonicalName();
    }

    public String getAltCanonicalName() {
        return field.getAltCanonicalName();
    }

    public SourceInfo getSourceLocation() {
        return field.getSourceLocation();
    }

    public Type getType() {
        return field.getType();
    }

    @Override
    public TypeMeta getEnclosingType() {
        return field.getEnclosingType();
    }

    public Namespace getNamespace() {
        // The field is not consulted here; this wrapper always reports no namespace.
        return null;
    }

    public FieldMeta getField() {
        return field;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.FIELD;
    }

    public Language getSourceLanguage() {
        return field.getSourceLanguage();
    }

    public String toString() {
        return field.toString();
    }


    public ConstantValue getConstantValue() { return field.getConstantValue(); }


    public Set<ConstantValue> getConstantValues() { return field.getConstantValues(); }


    /**
     * Synchronizes on this wrapper only, so additions made through this wrapper are serialized,
     * but calls made directly on the field or through another wrapper are not.
     */
    public synchronized void addConstantValue(ConstantValue constantValue) {
        field.addConstantValue(constantValue);
    }
}
