/*
 * Describes a field of a type: its name, optional alternative name, type, modifiers, source
 * location, annotations and constant values. Static fields get a StorageMeta registered with the
 * backend during construction, and instance fields can later get one through forceGlobal. Reaching
 * types accumulate by replacing the set with the result of union. For JavaScript, each addition is
 * also merged into the same-named field of the global dynamic type, and reads come from that
 * shared field. Type, enclosing type, storage and reaching types are transient and travel through
 * the second serialization pass.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.java.cache.HandleSerializerJSONType;
import cn.com.solbevel.java.rules.GlobalFieldRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFieldDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.serialization.Handle;
import cn.com.solbevel.scan.util.serialization.NameTableDataHandle;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@HandleSerializerJSONType
public class FieldMeta implements Symbol, Modifiable, Annotatable, NameTableData
{
    private final @NotNull String name;
    private final IRModifierSet modifiers;
    private String altName;
    private transient Type type;
    private transient TypeMeta enclosingType;
    private transient StorageMeta storage;
    /**
     * Starts empty and is only ever replaced in this class, never changed in place;
     * addReachingTypes detects change by comparing references.
     */
    private transient volatile FSet<TypeRange> reachingTypes = FLinkedHashSet.emptySet();
    /**
     * For JavaScript, getReachingTypes returns null once the shared set holds more than this many
     * entries, that is 101 or more.
     */
    private static final int MAX_REACHINGTYPES = 100;

    /**
     * Builds a field with no alternative name, source location or initial constant.
     */
    protected FieldMeta(TypeMeta enclosingType, @NotNull String name, Type type, IRModifierSet modifiers)
    {
        this(enclosingType, name, type, modifiers, null, null);
    }

    public FieldMeta(TypeMeta enclosingType, @NotNull String name, String altName, Type type, IRModifierSet modifiers, IRRef<IRFieldDecl> nst, IRLiteralExp lit)
    {
        this(enclosingType, name, type, modifiers, nst, lit);
        this.altName = altName;
    }

    /**
     * Only static fields get storage here; a literal initializer becomes the storage's first
     * constant value, while instance fields keep storage null until forceGlobal.
     */
    public FieldMeta(TypeMeta enclosingType, @NotNull String name, Type type, IRModifierSet modifiers, IRRef<IRFieldDecl> nst, IRLiteralExp lit)
    {
        Timer.registerObject(this, "FieldMeta");
        annotations = FHashSet.emptySet();
        this.enclosingType = enclosingType;
        this.name = name;
        this.type = type;
        this.modifiers = modifiers;
        // The source location stays null when there is no declaration reference or it yields no
        // node.
        if (nst != null) {
            IRFieldDecl decl = nst.getNode();
            if (decl != null) {
                this.sourceLocation = decl.getSourceInfo();
            }
        }

        if (isStatic()) {
            createStorageMeta(null);
            if (lit != null)
                storage.addConstantValue(ConstantValueResolver.createConstantValue(lit));
        } else
            storage = null;
    }

    /**
     * Wraps the field as ForcedGlobalFieldMeta when a rule is given, otherwise as StaticFieldMeta,
     * and keeps whatever the backend's addStorage returns.
     */
    public void createStorageMeta(GlobalFieldRule rule) {
        setStorageMeta(NameTable.getBACKEND().addStorage(rule != null ? new ForcedGlobalFieldMeta(this, rule) : new StaticFieldMeta(this)));
    }

    /**
     * Meant for instance fields; if storage already exists, the call neither logs nor replaces it,
     * so the first rule stays.
     */
    public synchronized void forceGlobal(GlobalFieldRule rule) {
        assert !isStatic();
        if (this.storage == null) {
            MessageManager.log("Field " + this + " forced global by rule " + rule.getRuleID());
            createStorageMeta(rule);
        }
    }

    public boolean isStatic()
    {
        return checkModifiers(IRModifiers.STATIC);
    }

    /**
     * For C, the field must be const and its type must have no indirection; for Java and .NET,
     * final is enough; every other language yields false.
     */
    public boolean isRuntimeConstant() {
        Language lang = getEnclosingType().getSourceLanguage();
        if (lang.isC())
        {
            if (checkModifiers(IRModifiers.CONST) && !type.hasIndirection())
                return true;
        }
        else if (lang.isJava() || lang.isDotnet())
        {
            if (checkModifiers(IRModifiers.FINAL))
                return true;
        }
        return false;
    }

    @ThreadSafe
    public boolean isToolGenerated() {
        // Tool-generated fields are recognised by the "~throws" suffix, and because the name
        // contains '~' they also count as artificial.
        return name.endsWith("~throws");
    }

    public synchronized StorageMeta getStorageMeta()
    {
        return storage;
    }

    synchronized public void setStorageMeta(StorageMeta storage)
    {
        this.storage = storage;
    }

    /**
     * Copies only the source location from the old field, leaving type, storage and everything
     * else unchanged.
     */
    public void adjustNSTRef(FieldMeta old)
    {
        this.sourceLocation = old.sourceLocation;
    }

    public Type getType()
    {
        return type;
    }

    public TypeMeta getEnclosingType()
    {
        return enclosingType;
    }

    public Namespace getNamespace() {
        // currently only support namespace for type and function symbols
        // so returning null
        return null;
    }

    public void setType(Type t)
    {
        this.type = t;
    }

    /**
     * Modifiers are fixed at construction, so both this method and clearModifiers throw.
     */
    public void setModifiers(IRModifiers... modifiers)
    {
        throw new RuntimeException("Unsupported method");
    }

    public void clearModifiers(IRModifiers... modifiers)
    {
        throw new RuntimeException("Unsupported method");
    }

    public boolean checkModifiers(IRModifiers... modifiers)
    {
        return this.modifiers.contains(modifiers);
    }

    public IRModifierSet getModifiers()
    {
        return modifiers;
    }

    /**
     * For a field x of type T whose namespace separator is "::", this builds "T::x"; a field of
     * the magic global type gets just "x".
     */
    public String getCanonicalName()
    {
        StringBuilder result = new StringBuilder();
        if (!enclosingType.isMagicGlobalType()) {
            result.append(enclosingType.getCanonicalName());
            result.append(enclosingType.getNamespace().getNamespaceSeparator());
        }
        result.append(name);
        return result.toString();
    }

    /**
     * Returns null unless the enclosing type or the field has an alternative name, and always for
     * the magic global type. Each missing alternative falls back to the ordinary name, so
     * alternative type A with field name x gives A, the separator, then x.
     */
    public String getAltCanonicalName() {
        String altTypeName = enclosingType.getAltCanonicalName();
        if (!enclosingType.isMagicGlobalType() && (altTypeName != null || this.altName != null)) {
            StringBuilder result = new StringBuilder();
            result.append(altTypeName != null ? altTypeName : enclosingType.getCanonicalName());
            result.append(enclosingType.getNamespace().getNamespaceSeparator());
            result.append(this.altName != null ? this.altName : name);
            return result.toString();
        }
        return null;
    }

    public String getSimpleName()
    {
        return name;
    }

    public String getAltSimpleName() {
        return altName;
    }

    public @NotNull String getTrueSimpleName()
    {
        return getSimpleName(); //A field corresponds to a single name
    }

    public String toString()
    {
        if(enclosingType!=null){
            return enclosingType.toString() + "." + name;
        }
        else{
            return name;
        }
    }

    public boolean isArtificialField() {
        if(name.indexOf('~')>=0){//All the artificial field names contain '~' according to the naming convention.
            return true;
        }
        else{
            return false;
        }
    }

    public SourceInfo getSourceLocation()
    {
        return sourceLocation;
    }

    public void setEnclosingType(TypeMeta enclosingType)
    {
        this.enclosingType = enclosingType;
    }

    public SymbolKind getSymbolKind() { return SymbolKind.FIELD; }

    public Language getSourceLanguage()
    {
        return getEnclosingType().getSourceLanguage();
    }

    /**
     * A null or empty set is ignored, so annotations can't be cleared through this method; a
     * non-empty set is stored by reference, not copied.
     */
    synchronized public void setAnnotations(Set<? extends Annotation> annotations)
    {
        if ((annotations == null) || (annotations.isEmpty()))
            return;
        this.annotations = annotations;
    }

    synchronized public Set<? extends Annotation> getAnnotations()
    {
        return annotations;
    }

    private SourceInfo sourceLocation;
    private Set<? extends Annotation> annotations;

    /**
     * Must write in the order readObjectPass2 reads: type, enclosing type, storage, reaching
     * types.
     */
    public void writeObjectPass2(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(this.type);
        oos.writeObject(this.enclosingType);
        oos.writeObject(this.storage);
        oos.writeObject(this.reachingTypes);
    }

    public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        this.type = (Type) ois.readObject();
        this.enclosingType = (TypeMeta) ois.readObject();
        this.storage = (StorageMeta) ois.readObject();
        this.reachingTypes = (FSet<TypeRange>) ois.readObject();
    }

    public Handle getHandle(BackEnd backEnd)
    {
        return new NameTableDataHandle(this, backEnd);
    }

    public int compareTo(@NotNull Object o) {
        if (this == o) return 0;
        int cmp;
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) return cmp;
        // Reached only when both objects have the same class name, so the cast holds; equal
        // canonical names give 0.
        if ((cmp = Util.compare(getCanonicalName(), ((FieldMeta)o).getCanonicalName(), 1)) != 0) return cmp;
        return 0;
    }

    /**
     * For JavaScript, reads the set of the same-named field on the global dynamic type, creating
     * that field if needed, and ignores this field's own set; it gives null above
     * MAX_REACHINGTYPES.
     */
    public synchronized FSet<TypeRange> getReachingTypes()
    {
        if (this.getSourceLanguage().isJavaScript()) {
            DynamicTypeMeta globalType = DynamicTypeMeta.getGlobalDynamicType(getSourceLanguage());
            FieldMeta fm = globalType.getLocalFieldNoLoad(getSimpleName());
            return fm.reachingTypes.size() > MAX_REACHINGTYPES ? null : fm.reachingTypes;
        }
        else {
            return reachingTypes;
        }
    }

    /**
     * Locks this field, then the global field. The merge into the global JavaScript field is
     * skipped when this field already belongs to the global type and never affects the result.
     * True means union produced a new set instance for this field; a null argument returns false.
     */
    public synchronized boolean addReachingTypes(Set<TypeRange> reachingTypes) {
        if (reachingTypes != null) {
            FSet<TypeRange> was = this.reachingTypes;
            this.reachingTypes = this.reachingTypes.union(reachingTypes);
            if (getSourceLanguage().isJavaScript()) {
                DynamicTypeMeta globalType = DynamicTypeMeta.getGlobalDynamicType(getSourceLanguage());
                if (globalType != this.getEnclosingType()) {
                    FieldMeta fm = globalType.getLocalFieldNoLoad(getSimpleName());
                    synchronized (fm) {
                        FSet<TypeRange> fmWas = fm.reachingTypes;
                        fm.reachingTypes = fmWas.union(reachingTypes);
                    }
                }
            }
            if (was != this.reachingTypes)
                return true;
        }
        return false;
    }

    /**
     * A value is returned only when exactly one constant is known; none or several give null.
     */
    public synchronized ConstantValue getConstantValue()
    {
        if (constantValues == null)
            return null;
        if (constantValues.size() != 1)
            return null;
        return constantValues.iterator().next();
    }

    /**
     * Null until the first addConstantValue, and the live set is returned rather than a copy.
     */
    public synchronized Set<ConstantValue> getConstantValues()
    {
        return constantValues;
    }

    /**
     * The set is created on first use, keeps insertion order and does not store a duplicate twice.
     */
    public synchronized void addConstantValue(ConstantValue constantValue)
    {
        if (constantValues == null)
            constantValues = new LinkedHashSet<ConstantValue>();
        constantValues.add(constantValue);
    }

    private Set<ConstantValue> constantValues = null;
}
