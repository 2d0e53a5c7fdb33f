/*
 * Models a built-in function as a FunMeta that lives in the default namespace of the given
 * language, with the name, signature, modifiers and variadic flag supplied by the caller.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.meta.Language;

/**
 * A function to stand in for built-in functions
 */
public class BuiltinFunMeta extends FunMeta
{
    public BuiltinFunMeta(Language lang,
                          String canName,
                          String simpleName,
                          Type returnType,
                          Type[] paramTypes,
                          IRModifierSet mods,
                          boolean isVarArgs)
    {
        // The namespace comes from the language alone, and the three slots with no matching
        // parameter are passed as null.
        super(canName,
              simpleName,
              Namespace.getDefaultNamespace(lang),
              returnType,
              null,
              paramTypes,
              mods,
              isVarArgs,
              null,
              null);
    }
}
