/*
 * A class declaration node that keeps naming data, type parameters, supertypes, members, modifiers
 * and a name-to-declaration storage map, mostly in plain fields. Canonical and alternate canonical
 * names are built lazily from the namespace name and namespace-local name, then cached, so later
 * changes to those parts do not refresh a cached value. Members, supertype lists and the storage
 * map are replaced by the new values returned from withLast or with, not changed in place. Child
 * indexes count type parameters first, then members; cloning throws and replaceChild only asserts.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.ir.symbols.SymbolTable;
import cn.com.solbevel.scan.ir.util.memory.ClassDeclRef;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import com.google.common.collect.Lists;

import java.util.List;

public class IRClassDecl extends IRDecl implements SymbolTable {
  private Language language;
  /**
   * Interned by setName.
   */
  private String name = null;
  /**
   * Lazily built cache; setCanonicalName can preset it.
   */
  private String canonicalName = null;
  private String altCanonicalName = null;
  private Namespace namespace = null;
  private String namespaceName = null;
  private String altNamespaceName = null;
  private String namespaceLocalName = null;
  private String altLocalName = null;
  private List<IRTypeParameter> typeParameters = Lists.newArrayList();
  private FList<IRType> extendsList = FTreeList.emptyList();
  private FList<IRType> implementsList = FTreeList.emptyList();
  private FList<IRDecl> members = FTreeList.emptyList();
  private IRModifierSet modifiers = IRModifierSet.EMPTY;
  protected FHashMap<String, IRDecl> storageMap = FHashMap.emptyMap();
  /**
   * -1 until setSize is called.
   */
  private int size = -1;
  private String trueSimpleName;
  private IRNodeData nodeData;

  public IRClassDecl( SourceInfoProducer sip, Language language ) {
    super( sip );
    this.language = language;
  }

  @Override
  public Language getLanguage() {
    return language;
  }

  @Override
  public IRClassDecl clone() {
    throw new UnsupportedOperationException( "Cannot clone NSTClassDecl" );
  }

  public String getName() {
    return name;
  }

  public String getCanonicalName() {
    if( canonicalName == null ) {
      // namespaceLocalName must already be set. For example, namespace "a.b" and local name
      // "Outer$Inner" in Java give "a.b", the language separator, then "Outer.Inner". Other
      // languages keep '$'.
      canonicalName = ( namespaceName != null ) ? namespaceName : "";
      if( !canonicalName.equals( "" ) ) {
        canonicalName += language.getNamespaceSeparator();
      }
      if(language == Language.JAVA)
        canonicalName += namespaceLocalName.replace( '$', '.' );
      else
        canonicalName += namespaceLocalName;
    }
    return canonicalName;
  }
  
  public String getAltCanonicalName(){
    // Returns null unless an alternate namespace or local name was set. Missing parts fall back to
    // the main ones. The separator is added only for a non-empty namespace, and '$' is
    // not replaced here.
    if(altLocalName == null && altNamespaceName == null) return null;
    // Built once; later alternate or main name changes do not rebuild it.
    if( altCanonicalName == null ) {
      altCanonicalName = (altNamespaceName != null) ? altNamespaceName : namespaceName;
      if(altCanonicalName == null) altCanonicalName = "";
      else if(!altCanonicalName.isEmpty()){
        altCanonicalName += language.getNamespaceSeparator();
      }
      altCanonicalName += (altLocalName != null) ? altLocalName : namespaceLocalName;
    }
    return altCanonicalName;
  }

  public void setName( String name ) {
    // A null name throws here. The first name also seeds namespaceLocalName when it is still
    // unset; later calls leave it alone.
    this.name = name.intern();
    if( namespaceLocalName == null )
      setNamespaceLocalName( name );
  }

  public void setCanonicalName( String canonicalName ) {
    // Overrides the built value; setting null makes the next getCanonicalName rebuild it.
    this.canonicalName = canonicalName;
  }

  public Namespace getNamespace() {
    // Resolved once and cached; a later setNamespace changes the name used for canonical names but
    // not this cached Namespace.
    if( namespace == null ) {
      namespace = namespaceName == null ? Namespace.getDefaultNamespace( language ) :
                  Namespace.getNamespace( namespaceName, language );
    }
    return namespace;
  }

  public void setNamespace( String namespaceName ) {
    this.namespaceName = namespaceName;
  }
  
  public void setAltNamespace( String altNamespaceName ) {
    this.altNamespaceName = altNamespaceName;
  }


  public String getNamespaceLocalName() {
    return namespaceLocalName;
  }

  public void setNamespaceLocalName( String namespaceLocalName ) {
    this.namespaceLocalName = ( namespaceLocalName == null ) ? null : namespaceLocalName.intern();
  }

  public String getTrueSimpleName() {
    return trueSimpleName;
  }

  public void setTrueSimpleName( String trueSimpleName ) {
    this.trueSimpleName = trueSimpleName;
  }

  public void setAltLocalName( String altLocalName ){
    this.altLocalName = altLocalName;
  }
  
  public String getAltLocalName(){
    return altLocalName;
  }
  
  public void setExtendsList( List<IRType> el ) {
    // The given list is copied into an FTreeList, and each type gets this declaration as parent.
    extendsList = new FTreeList<>( el );
    for( IRType t : el )
      t.setParent( this );
  }

  public FList<IRType> getExtendsList() {
    return extendsList;
  }

  public void setImplementsList( List<IRType> il ) {
    implementsList = new FTreeList<>( il );
    for( IRType t : il )
      t.setParent( this );
  }
  
  @Override
  public List<IRTypeParameter> getTypeParameters() {
    return typeParameters;
  }
  
  public void setTypeParameters(List<IRTypeParameter> params) {
    // Keeps the caller's list itself, so later addChild calls for type parameters add to that same
    // list.
    this.typeParameters = params;
    for (IRTypeParameter param: params) {
      param.setParent(this);
    }
  }

  public FList<IRType> getImplementsList() {
    return implementsList;
  }

  public int getSize() {
    return size;
  }

  public void setSize( int sz ) {
    size = sz;
  }

  @Override
  public IRDecl getStorageDecl( String name ) {
    return storageMap.get( name );
  }

  @Override
  public void putStorageDecl( String name, IRDecl decl ) {
    // with returns a new map, which replaces the old one.
    storageMap = storageMap.with( name, decl );
  }

  @Override
  public String getSymbol() {
    return namespaceLocalName;
  }

  public TypeMeta findTypeMeta() {
    // Looks up type metadata by the simple name and language, not by the canonical name.
    return NameTable.getBACKEND().getType(name, getLanguage());
  }

  @Override
  public String toString() {
    return super.toString() + "(" + name + ")";
  }

  @Override
  public <P, R> R accept( IRVisitor<P, R> iv, P arg ) {
    return iv.visit( this, arg );
  }

  @Override
  public void setModifiers( IRModifiers... modifiers ) {
    this.modifiers = this.modifiers.add( modifiers );
  }

  public void setModifiers( IRModifierSet modifiers ) {
    this.modifiers = modifiers;
  }

  @Override
  public void clearModifiers( IRModifiers... modifiers ) {
    this.modifiers = this.modifiers.remove( modifiers );
  }

  @Override
  public boolean checkModifiers( IRModifiers... modifiers ) {
    return this.modifiers.contains( modifiers );
  }

  @Override
  public IRModifierSet getModifiers() {
    return modifiers;
  }

  @Override
  public  Symbol getMetaData() {
    return  findTypeMeta();
  }

  public FList<IRDecl> getMembers(){
    return members;
  }

  @Override
  public IRNode getChild( int i ) throws ArrayIndexOutOfBoundsException {
    // With 2 type parameters and 3 members, index 2 maps to members.get(0).
    if( i < typeParameters.size() )
      return typeParameters.get( i );
    i -= typeParameters.size();
    return members.get( i );
  }

  @Override
  public int getChildCount() {
    return typeParameters.size() + members.size();
  }

  @Override
  public int indexOf( IRNode child ) {
    // A type parameter's index comes from its own list, which already matches its child index.
    if( child instanceof IRTypeParameter )
      return typeParameters.indexOf( child );
    int idx = members.indexOf( child );
    if( idx >= 0 )
      idx += typeParameters.size();
    return idx;
  }

  @Override
  public void addChild( IRNode child ) {
    // Anything that is not a type parameter is cast to IRDecl and appended as a member, so other
    // nodes throw ClassCastException.
    if( child instanceof IRTypeParameter )
      typeParameters.add( (IRTypeParameter) child );
    else
      members = members.withLast( (IRDecl) child );
    child.setParent( this );
  }

  @Override
  public void replaceChild( IRNode child, IRNode newOne ) {
    assert false;
  }
  
  @Override
  public synchronized IRRef<IRClassDecl> getRef() {
    // Each call returns a new ClassDeclRef for this declaration.
    return new ClassDeclRef( this );
  }

  @Override
  public void dirty() {
  }

  @Override
  protected void initNodeData() {
    nodeData = new IRNodeData();
  }

  @Override
  public IRNodeData getNodeData() {
    return nodeData;
  }
}
