/*
 * A builtin function symbol that can also carry an optional BuiltinPassthroughAttribute; every
 * other argument goes to BuiltinFunMeta unchanged.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.analyzer.taint.model.BuiltinPassthroughAttribute;
import cn.com.solbevel.scan.meta.Language;

import org.jetbrains.annotations.Nullable;

public class InternalFunMeta extends BuiltinFunMeta {

    @Nullable
    private final BuiltinPassthroughAttribute ptAttr;


    public InternalFunMeta(Language language, String uniqueName, String name, Type returnType, Type[] arguments,
                           IRModifierSet modifiers, boolean isVarArg) {
        // When no attribute is given the field stays null, so callers of
        // getBuiltinPassthroughAttribute must handle null.
        this(language, uniqueName, name, returnType, arguments, modifiers, isVarArg, null);
    }


    public InternalFunMeta(Language language, String uniqueName, String name, Type returnType, Type[] arguments,
                           IRModifierSet modifiers, boolean isVarArg, BuiltinPassthroughAttribute attribute) {
        super(language, uniqueName, name, returnType, arguments, modifiers, isVarArg);
        // Stored as given, with no null check.
        this.ptAttr = attribute;
    }


    @Nullable
    public BuiltinPassthroughAttribute getBuiltinPassthroughAttribute() {
        return ptAttr;
    }
}
