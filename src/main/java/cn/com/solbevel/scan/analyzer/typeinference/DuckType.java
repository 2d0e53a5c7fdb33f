/*
 * Describes a type by the set of attribute names it exposes, so types can be matched by shape, and
 * links it to type metadata through getTypeMeta. Each change reassigns the attribute set to the
 * result of with or union. QuasiDuckType holds a namespace and name whose metadata is supplied
 * later; ConcreteDuckType wraps metadata given at construction.
 */
package cn.com.solbevel.scan.analyzer.typeinference;

import cn.com.solbevel.scan.metadata.Quasi;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.Serializable;

public abstract class DuckType implements Serializable
{
  private FHashSet<String> attributes;

  public DuckType()
  {
    this.attributes = FHashSet.emptySet();
  }

  public abstract TypeMeta getTypeMeta();

  public FSet<String> getAttributes()
  {
    return attributes;
  }

  public void addAttribute(String name)
  {
    attributes = attributes.with(name);
  }

  public void addSupertypeAttributes(DuckType dt)
  {
    // Merges in every attribute of the given supertype.
    attributes = attributes.union(dt.attributes);
  }

  public static class QuasiDuckType extends DuckType
  {
    private Quasi.TypeMeta quasiType;
    private String name;
    private String namespace;

    public QuasiDuckType(String namespace, String name)
    {
      super();
      // A null namespace falls back to the QUASI_TYPE default.
      if (namespace == null)
        this.namespace = "QUASI_TYPE";
      else
        this.namespace = namespace;
      this.name = name.intern();
      quasiType = null;
    }

    public String getNamespace()
    {
      return namespace;
    }

    public String getName()
    {
      return name;
    }

    void setTypeMeta(Quasi.TypeMeta quasiTypeMeta)
    {
      this.quasiType = quasiTypeMeta;
    }

    @Override
    public TypeMeta getTypeMeta()
    {
      // Null until setTypeMeta has been called.
      return quasiType;
    }
  }

  public static class ConcreteDuckType extends DuckType
  {
    private TypeMeta type;

    public ConcreteDuckType(TypeMeta tm)
    {
      type = tm;
    }

    @Override
    public TypeMeta getTypeMeta()
    {
      return type;
    }
  }
}
