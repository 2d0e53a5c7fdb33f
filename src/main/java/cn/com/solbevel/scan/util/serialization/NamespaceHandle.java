/*
 * Refers to a namespace by its name, source language and scope, and gets it back from
 * Namespace.getNamespace using those three values.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.Namespace;

final public class NamespaceHandle extends Handle<Namespace>
{
    private String           name;
    private Language         language;
    private Namespace.Scope scope;

    public String getName()
    {
        return name;
    }

    public Language getLanguage()
    {
        return language;
    }

    public Namespace.Scope getScope()
    {
        return scope;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLanguage(Language language)
    {
        this.language = language;
    }

    public void setScope(Namespace.Scope scope)
    {
        this.scope = scope;
    }

    public NamespaceHandle(final Namespace n, final BackEnd world)
    {
        this.name=n.getNamespaceName();
        this.language=n.getSourceLanguage();
        this.scope=n.getScope();

        // Requires that looking up the three stored values returns this very instance, which is
        // what lets the handle stand in for it.
        assert get(world)==n;
    }

    public Namespace get(final BackEnd world)
    {
        // No BackEnd state is used here; the lookup is static.
        return Namespace.getNamespace(name, language, scope);
    }
}
