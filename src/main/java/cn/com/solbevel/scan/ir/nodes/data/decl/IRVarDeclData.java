package cn.com.solbevel.scan.ir.nodes.data.decl;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.analyzer.callgraph.TypeRange;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.annotations.Annotation;

import java.util.Set;

/**
 * Variable declaration data.
 */
public class IRVarDeclData extends IRNodeData {
    /**
     * Original full name (may be dotted) of the symbol
     */
    private String name;

    /**
     * The local name of the symbol, that is, name after removing leading qualifiers
     */
    private String namespaceLocalName;

    /**
     * Namespace(s) where the variable is declared
     */
    private String namespace;

    /**
     * Type declared for the symbol
     */
    private IRType typeNode;

    /**
     * Type abstraction of the symbol
     */
    private volatile Type type;

    /**
     * A symbol corresponding to the declaration
     */
    private Symbol sym;

    /**
     * Modifiers of the variable
     */
    private IRModifierSet modifiers;

    /**
     * Annotations of this declaration
     */
    private Set<? extends Annotation> annotations;

    /**
     * Did we see an address-of expression for this symbol?
     */
    private boolean hadAddressTaken;

    /**
     * Initialization literal, if any
     */
    private IRLiteralExp initLiteral;

    /**
     * Reaching Type Ranges of the symbol
     */
    private Set<TypeRange> reachingTypes;

    /**
     * Original full name (may be dotted) of the symbol
     */
    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * The local name of the symbol, that is, name after removing leading qualifiers
     */
    public String getNamespaceLocalName() {
        return namespaceLocalName;
    }

    public void setNamespaceLocalName(String namespaceLocalName) {
        this.namespaceLocalName = namespaceLocalName;
    }

    /**
     * Namespace(s) where the variable is declared
     */
    public String getNamespace() {
        return this.namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Type declared for the symbol
     */
    public IRType getTypeNode() {
        return typeNode;
    }

    public void setTypeNode(IRType typeNode) {
        this.typeNode = typeNode;
    }

    /**
     * Type abstraction of the symbol
     */
    public Type getType() {
        // type is the only volatile field here, so a write through setType is seen by other
        // threads without locking. The other fields have no such guarantee.
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * A symbol corresponding to the declaration
     */
    public Symbol getSym() {
        return sym;
    }

    public void setSym(Symbol sym) {
        this.sym = sym;
    }

    /**
     * Modifiers of the variable
     */
    public IRModifierSet getModifiers() {
        return modifiers;
    }

    public void setModifiers(IRModifierSet modifierSet) {
        modifiers = modifierSet;
    }

    /**
     * Annotations of this declaration
     */
    public Set<? extends Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * The parameter is named tree, but it is the annotation set, and it is kept as given, not
     * copied.
     */
    public void setAnnotations(Set<? extends Annotation> tree) {
        this.annotations = tree;
    }

    /**
     * False until setHadAddressTaken(true) is called. Nothing here sets it back once it is set.
     */
    public boolean isHadAddressTaken() {
        return this.hadAddressTaken;
    }

    public void setHadAddressTaken(boolean value) {
        this.hadAddressTaken = value;
    }

    /**
     * Null when no initialization literal was recorded.
     */
    public IRLiteralExp getInitLiteral() {
        return initLiteral;
    }

    public void setInitLiteral(IRLiteralExp initialization) {
        this.initLiteral = initialization;
    }

    /**
     * Null until setReachingTypes is called. The set is returned as stored, so later changes to it
     * show through.
     */
    public Set<TypeRange> getReachingTypes() {
        return reachingTypes;
    }

    public void setReachingTypes(Set<TypeRange> reachingTypes) {
        this.reachingTypes = reachingTypes;
    }
}
