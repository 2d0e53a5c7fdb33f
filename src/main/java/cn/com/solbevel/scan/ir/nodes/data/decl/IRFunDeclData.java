package cn.com.solbevel.scan.ir.nodes.data.decl;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRTypeParameter;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.List;
import java.util.Map;

/**
 * Plain data holder for a function declaration. No setter validates or copies its argument, so
 * every field stays null, or false, until it is set.
 */
public class IRFunDeclData extends IRNodeData {
    /**
     * Name of the function
     */
    private String name;

    /**
     * Alternative name of the function
     */
    private String altName;

    /**
     * Unique name of the function
     */
    private String uniqueName;

    /**
     * The (fully qualified) name of the class where the function is defined
     */
    private String className;

    /**
     * Namespace where the function is defined
     */
    private String namespace;

    /**
     * Language in which this function is written
     */
    private Language language;

    /**
     * Meta properties related to the fundecl
     */
    private FunMeta meta;

    /**
     * Does function accept variable number of arguments?
     */
    private boolean isVarArg;

    /**
     * Modifiers of the function
     */
    private IRModifierSet modifiers;

    /**
     * Return type abstraction of the function
     */
    private IRType returnType;

    /**
     * Generic type parameters of the function
     */
    private List<IRTypeParameter> typeParameters;

    /**
     * List of formal arguments of the function
     */
    private List<IRVarDecl> paramList;

    /**
     * List of functions (unique names) the function overrides
     */
    private List<String> overrides;

    /**
     * Program statements of the function body
     */
    private IRBlock body;

    /**
     * Declared exceptions (throws) of the function
     */
    private List<IRType> exceptions;

    /**
     * Maps name of storage declarations to actual declarations
     */
    private Map<String, IRVarDecl> storageMap;

    /**
     * Mapping of label declaration statements (identified by name) in the function to actual statements
     */
    private Map<String, IRStatement> labelMap;

    /**
     * Unique identifier for serialization and deserialization
     */
    private Integer serializeID;

    /**
     * Nodes ordered by their serialization ID
     */
    private List<IRNode> nodesByID;

    /**
     * Reference to the function declaration
     */
    private FunDeclRef declRef;

    /**
     * Only stored here. Nothing in this class reads it, so its meaning is kept by the code that
     * sets it.
     */
    private boolean isTransformed;

    /**
     * Nothing in this class clears the flag once it is set, so whoever sets it must also reset it.
     */
    private boolean callTargetsReset;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public FunMeta getMeta() {
        return meta;
    }

    public void setMeta(FunMeta meta) {
        this.meta = meta;
    }

    public boolean isVarArg() {
        return isVarArg;
    }

    public void setVarArg(boolean varArg) {
        isVarArg = varArg;
    }

    public IRModifierSet getModifiers() {
        return modifiers;
    }

    public void setModifiers(IRModifierSet modifiers) {
        this.modifiers = modifiers;
    }

    public IRType getReturnType() {
        return returnType;
    }

    public void setReturnType(IRType returnType) {
        this.returnType = returnType;
    }

    public List<IRTypeParameter> getTypeParameters() {
        return typeParameters;
    }

    public void setTypeParameters(List<IRTypeParameter> typeParameters) {
        this.typeParameters = typeParameters;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made by a caller change this
     * declaration.
     */
    public List<IRVarDecl> getParamList() {
        return paramList;
    }

    public void setParamList(List<IRVarDecl> paramList) {
        this.paramList = paramList;
    }

    public List<String> getOverrides() {
        return overrides;
    }

    public void setOverrides(List<String> overrides) {
        this.overrides = overrides;
    }

    public IRBlock getBody() {
        return body;
    }

    public void setBody(IRBlock body) {
        this.body = body;
    }

    public List<IRType> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<IRType> exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * The map is returned as stored. Adding to it changes which declaration a storage name
     * resolves to for every holder of this data.
     */
    public Map<String, IRVarDecl> getStorageMap() {
        return storageMap;
    }

    public void setStorageMap(Map<String, IRVarDecl> storageMap) {
        this.storageMap = storageMap;
    }

    public Map<String, IRStatement> getLabelMap() {
        return labelMap;
    }

    public void setLabelMap(Map<String, IRStatement> labelMap) {
        this.labelMap = labelMap;
    }

    /**
     * Boxed, so an ID that was never assigned reads as null, not 0.
     */
    public Integer getSerializeID() {
        return serializeID;
    }

    public void setSerializeID(Integer serializeID) {
        this.serializeID = serializeID;
    }

    /**
     * Returned as stored, not copied. It stays null until setNodesByID is called.
     */
    public List<IRNode> getNodesByID() {
        return this.nodesByID;
    }

    public void setNodesByID(List<IRNode> nodesByID) {
        this.nodesByID = nodesByID;
    }

    public FunDeclRef getDeclRef() {
        return declRef;
    }

    public void setDeclRef(FunDeclRef declRef) {
        this.declRef = declRef;
    }

    public boolean isTransformed() {
        return isTransformed;
    }

    public void setTransformed(boolean transformed) {
        isTransformed = transformed;
    }

    public boolean isCallTargetsReset() {
        return callTargetsReset;
    }

    /**
     * The parameter is named resetCallTargets, but it is stored in callTargetsReset.
     */
    public void setCallTargetsReset(boolean resetCallTargets) {
        this.callTargetsReset = resetCallTargets;
    }
}
