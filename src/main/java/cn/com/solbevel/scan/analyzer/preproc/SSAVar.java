package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * One SSA version of a local variable or of a field on a given instance var. Local versions carry
 * a declaration; field versions carry fieldMeta and fieldInstance. A version is defined by an
 * access, by a phi, or by neither.
 */
public class SSAVar implements Comparable<Object> {

    // Variable information.
    private IRVarAccess definition;
    private IRVarDecl declaration;
    private SSAPhi phi;
    private FieldMeta fieldMeta;
    private SSAVar fieldInstance;
    private IRFieldAccess fieldAccess;
    private int index;
    /**
     * Filled by VarInfo.getVar during renaming, including uses by phis.
     */
    private List<SSAUse> uses = new ArrayList<>();

    /** constructor for computing a var, with a specified VarAccess  and Declaration */
    private SSAVar(IRVarAccess access, IRVarDecl decl, int index) {
        this.definition = access;
        this.declaration = decl;
        this.phi = null;
        this.index = index;
    }

    /** constructor for computing for phi,  i.e with a specified decl */
    private SSAVar(SSAPhi phi, IRVarDecl decl, int index) {
        this.definition = null;
        this.declaration = decl;
        this.phi = phi;
        this.index = index;
    }

    /** constructor for computing a var, with a specified FieldAccess  and PhiKey */
    private SSAVar(IRFieldAccess access, SSAGen.PhiKey key, int index) {
        this.definition = null;
        this.declaration = null;
        this.phi = null;
        this.fieldMeta = key.getMeta();
        this.fieldInstance = key.getVar();
        this.fieldAccess = access;
        this.index = index;
    }

    /** constructor for computing for phi,  i.e with a specified key */
    private SSAVar(SSAPhi phi, SSAGen.PhiKey key, int index) {
        this.definition = null;
        this.declaration = null;
        this.phi = phi;
        this.fieldMeta = key.getMeta();
        this.fieldInstance = key.getVar();
        this.index = index;
    }

    /* === MAPPING BETWEEN SSAVAR'S ABSTRACT SYNTAX TREE === */

    /** get the definition (IRVarAccess) of this SSAVar */
    @ThreadSafe
    public IRVarAccess getDefinition() {
        return definition;
    }

    /** get the declaration (IRVarDecl) of this SSAVar */
    public IRVarDecl getDeclaration() {
        return declaration;
    }

    /** get the phi element associated with this var, null if none */
    public SSAPhi getPhi() {
        return phi;
    }

    /**
     * return the field meta associated with this var and the field access and
     * var which define the field's instance (may be 'this')
     */
    public FieldMeta getFieldMeta() {
        return fieldMeta;
    }

    public SSAVar getFieldInstance() {
        return fieldInstance;
    }

    /** return the field access associated with this var */
    public IRFieldAccess getFieldAccess() {
        return fieldAccess;
    }

    /* === SSAVAR INDIVIDUAL INFORMATION === */

    /** get the index of this SSAVar */
    public int getIndex() {
        return index;
    }

    /** get the basic block that this var is defined in */
    public BasicBlock getDefBasicBlock() {
        if (phi != null) {
            return phi.getBasicBlock();
        } else if (definition != null) {
            if (definition.getEnclosingStatement() != null) {
                return definition.getEnclosingStatement().getBasicBlock();
            }
        } else if (fieldAccess != null) {
            return fieldAccess.getEnclosingStatement().getBasicBlock();
        }
        return null;
    }

    /** add a use to the use list */
    private void addUse(SSAUse use) {
        uses.add(use);
    }

    /** get the list of SSAUse's that refer to this var */
    public List<SSAUse> getUseList() {
        return uses;
    }

    /**
     * get a unique name for this def based on the declaration
     * and the SSAVar index
     */
    public String getUniqueName() {

        String base;
        if (declaration != null) {
            base = declaration.getUniqueName();
        } else if (fieldMeta != null) {
            // Field names nest through the instance var. Instance p:2 and field f at index 3 give
            // p:2.f:3.
            base = new StringBuilder(String.valueOf(fieldInstance.getUniqueName()))
                    .append(".")
                    .append(fieldMeta.getSimpleName())
                    .toString();
        } else {
            assert false;
            base = "<unknown SSA var>";
        }

        return new StringBuilder(String.valueOf(base)).append(':').append(index).toString();
    }

    public Type getType() {
        Type t = null;
        final IRVarDecl decl = getDeclaration();
        if (decl != null) {
            t = decl.getTypeAsWritten();
        } else {
            final FieldMeta fm = getFieldMeta();
            if (fm != null) {
                t = fm.getType();
            }
        }
        return t;
    }

    public String getSimpleName() {
        if (declaration != null) {
            return declaration.getMetaData().getSimpleName();
        } else if (fieldMeta != null) {
            // Uses the instance var's toString, e.g. p_2.f.
            return fieldInstance + "." + fieldMeta.getSimpleName();
        } else {
            assert false;
            return "<unknown>";
        }
    }

    public Symbol getSymbol() {

        if (declaration != null) {
            return declaration.getMetaData();
        } else if (fieldMeta != null) {
            return fieldMeta;
        } else {
            assert false;
            return null;
        }
    }

    /** get the string representation of this var */
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(getSimpleName())).append("_").append(index).toString();
    }

    /** compare the string representation of this SSAVar with other... */
    @Override
    public int compareTo(Object other) {
        if (other instanceof SSAVar) {
            final SSAVar that = (SSAVar) other;
            // Orders by string form, so x_10 sorts before x_9. Any non-SSAVar argument yields -1.
            return toString().compareTo(that.toString());
        } else {
            return -1;
        }
    }

    /* === MISC FUNCTIONS === */

    /** generate a SSA var */
    protected static SSAVar newVar(IRVarAccess access, BasicBlock block) {
        return SSAVar.newVar(access, access.getResolvedDecl(), block);
    }

    /** generate a SSA to be place inside a phi statement */
    protected static SSAVar newVar(SSAPhi phi, BasicBlock block) {
        final VarInfo info = getVarInfo(phi.getDeclObject());
        final SSAVar var = info.newVar(phi, block);
        phi.setDef(var);
        return var;
    }

    /**
     * Starts a new version of every field keyed on the given instance var. Field values tied to an
     * earlier version of parent are then no longer the current ones. Only keys registered in
     * phiVarInfo are affected.
     */
    protected static void clearChildren(SSAVar parent, BasicBlock block) {

        for (final Map.Entry<SSAGen.PhiKey, VarInfo> entry : phiVarInfo.get().entrySet()) {
            if (parent.equals(entry.getKey().getVar())) {
                final VarInfo vi = entry.getValue();
                vi.newVar((IRFieldAccess) null, block);
            }
        }
    }

    private static VarInfo getVarInfo(Object obj) {

        if (obj instanceof IRVarDecl) {
            return getVarInfo((IRVarDecl) obj);
        } else if (obj instanceof SSAGen.PhiKey) {
            return getVarInfo((SSAGen.PhiKey) obj);
        } else {
            // Declaration holders other than IRVarDecl and PhiKey are rejected.
            throw new ClassCastException();
        }
    }

    /** generate a SSA var for a field access */
    protected static SSAVar newVar(IRFieldAccess access, SSAGen.PhiKey key, BasicBlock block) {
        // VarInfos created here go into both varInfo and phiVarInfo, so clearChildren reaches
        // them.
        VarInfo info = varInfo.get().get(key);
        if (info == null) {
            info = new VarInfo(key);
            varInfo.get().put(key, info);
            phiVarInfo.get().put(key, info);
        }
        return info.newVar(access, block);
    }

    /** generate a SSA var for an IRVarDecl */
    protected static SSAVar newVar(IRVarDecl decl, BasicBlock block) {
        return newVar(null, decl, block);
    }


    /* === POP, PUSH, GET VARIABLE INFORMATION === */

    /** generate a SSA var for an IRVarACcess and IRVarDecl */
    private static SSAVar newVar(IRVarAccess access, IRVarDecl decl, BasicBlock block) {
        // getVarInfo returns null only for a null declaration.
        final VarInfo info = getVarInfo(decl);
        if (info == null) {
            return null;
        }
        return info.newVar(access, block);
    }

    /* === GET VARIABLES BY SPECIFYING THEIR KEYS ==== */

    /** get a SSA var */
    protected static SSAVar getVar(IRVarAccess access, BasicBlock block) {
        final IRVarDecl decl = access.getResolvedDecl();
        VarInfo info = varInfo.get().get(decl);
        if (info == null) {
            // First use with no prior definition creates an initial version. That push is also
            // recorded as a def site of this block.
            newVar(null, decl, block);
            info = varInfo.get().get(decl);
        }
        return info.getVar(new SSAUse.VarAccess(access), block);
    }

    /** get a SSA var */
    protected static SSAVar getVar(SSAPhi phi, BasicBlock block) {
        final SSADeclHolder decl = phi.getDeclObject();
        if (decl == null) {
            return null;
        }
        VarInfo info = varInfo.get().get(decl);
        if (info == null) {
            if (decl instanceof IRVarDecl) {
                newVar(null, (IRVarDecl) decl, block);
                info = varInfo.get().get(decl);
            } else {
                newVar(null, (SSAGen.PhiKey) decl, block);
                info = varInfo.get().get(decl);
            }
        }
        return info.getVar(new SSAUse.Phi(phi), block);
    }

    /** get a SSA var */
    protected static SSAVar getVar(IRFieldAccess access, SSAGen.PhiKey key, BasicBlock block) {
        VarInfo info = varInfo.get().get(key);
        if (info == null) {
            newVar(access, key, block);
            info = varInfo.get().get(key);
        }
        return info.getVar(new SSAUse.FieldAccess(access), block);
    }

    /**
     * retrieve the list of SSAVar generated from the given Declaration,
     * building the SSA form of the enclosing function first
     */
    public static List<SSAVar> getUsesForDecl(IRVarDecl decl) {

        final IRFunDecl fd = decl.getEnclosingFunDecl();
        if (fd != null) {
            fd.buildSSA();
        }

        // Present only after SSA has been built, and never for declarations directly under a
        // compilation unit.
        final VarInfo info = decl.getAnnotation(SSA_VAR_INFO);

        // the decl may have no var info attached
        return info == null ? java.util.Collections.<SSAVar>emptyList() : info.getUses();
    }


    /**
     * A key 'AnnotationKey' to map the SSA var info with the
     * parsed declaration.
     */
    public static final AnnotationKey.TransientAnnotationKey<VarInfo>
            SSA_VAR_INFO =
            new AnnotationKey.TransientAnnotationKey<VarInfo>(
                    AnnotationKey.Identifier.SSA_VAR_INFO);



    private static VarInfo getVarInfo(IRVarDecl decl) {
        VarInfo info;
        if (decl != null) {
            info = varInfo.get().get(decl);
            if (info == null) {
                info = new VarInfo(decl);
                varInfo.get().put(decl, info);
            }
            return info;
        }
        return null;
    }

    private static VarInfo getVarInfo(SSAGen.PhiKey key) {
        VarInfo info;
        if (key != null) {
            info = varInfo.get().get(key);
            if (info == null) {
                info = new VarInfo(key);
                varInfo.get().put(key, info);
                phiVarInfo.get().put(key, info);
            }
            return info;
        }
        return null;
    }


    //
    // Per-thread state used while generating SSA
    //
    private static ThreadLocal<Map<SSADeclHolder, VarInfo>> varInfo =
       new ThreadLocal<>();
    private static ThreadLocal<Map<SSAGen.PhiKey, VarInfo>> phiVarInfo =
       new ThreadLocal<>();
    private static ThreadLocal<Map<BasicBlock, Stack<VarInfo>>> defSites =
       new ThreadLocal<>();


    private static class VarInfo {
        private SSAGen.PhiKey key;
        private IRVarDecl decl;
        /**
         * Renaming stack whose top is the version currently reaching the block walk. uses instead
         * keeps every version ever created, in creation order.
         */
        private final Stack<SSAVar> vars;
        private final List<SSAVar> uses; //include ALL defs, even in phis.
        private int last;

        VarInfo(IRVarDecl decl) {
            this.decl = decl;
            this.vars = new Stack<>();
            this.uses = new LinkedList<>();
            // Indices start at 1 for each variable and grow by one per new version, e.g. x:1, x:2,
            // x:3.
            this.last = 1;

            // Declarations directly in a compilation unit get no annotation, so getUsesForDecl
            // returns an empty list for them.
            if (!(decl.getParent() instanceof IRCompilationUnit)) {
                decl.annotate(SSA_VAR_INFO, this);
            }
        }

        VarInfo(SSAGen.PhiKey key) {
            this.key = key;
            this.vars = new Stack<>();
            this.uses = new LinkedList<>();
            this.last = 1;

        }

        public SSAVar newVar(IRVarAccess access, BasicBlock block) {
            final SSAVar ret = new SSAVar(access, this.decl, this.last++);
            this.vars.push(ret);
            this.uses.add(ret);
            setupDeclStack(block);
            return ret;
        }

        public SSAVar newVar(SSAPhi phi, BasicBlock block) {
            SSAVar ret;
            if (this.decl != null) {
                ret = new SSAVar(phi, this.decl, this.last++);
            } else {
                ret = new SSAVar(phi, this.key, this.last++);
            }
            this.vars.push(ret);
            this.uses.add(ret);
            setupDeclStack(block);
            return ret;
        }

        public SSAVar newVar(IRFieldAccess access, BasicBlock block) {
            final SSAVar ret = new SSAVar(access, this.key, this.last++);
            this.vars.push(ret);
            this.uses.add(ret);
            setupDeclStack(block);
            return ret;
        }

        private void setupDeclStack(BasicBlock block) {
            Stack<VarInfo> declStack = defSites.get().get(block);
            if (declStack == null) {
                declStack = new Stack<VarInfo>();
                defSites.get().put(block, declStack);
            }
            // Records one entry per push in this block. clearBlockVars can then pop exactly as
            // many versions when the block is left.
            declStack.push(this);
        }

        public SSAVar getVar(SSAUse use, BasicBlock block) {

            // The top of the stack is the reaching version, and the use is recorded on it.
            if (!this.vars.empty()) {
                final SSAVar var = this.vars.peek();
                var.addUse(use);
                return var;
            } else {
                // no reaching definition yet: create a fresh var of the matching kind
                boolean isVarAccess;
                if (use instanceof SSAUse.VarAccess) {
                    isVarAccess = true;
                } else if (use instanceof SSAUse.Phi) {
                    // A phi with a declaration is over a local; otherwise it is over a field.
                    isVarAccess = ((SSAUse.Phi) use).getPhi().getDecl() != null;
                } else {
                    assert use instanceof SSAUse.FieldAccess;
                    isVarAccess = false;
                }
                final SSAVar var;
                if (isVarAccess) {
                    // The casts select the overload matching the kind of use.
                    var = newVar((IRVarAccess) null, block);
                } else {
                    var = newVar((IRFieldAccess) null, block);
                }
                var.addUse(use);
                return var;
            }
        }

        /**
         * Pops the most recent version. The block argument is not consulted, so pops must pair
         * with pushes in reverse order.
         */
        public void popVar(BasicBlock bb) {
            this.vars.pop();
        }

        /**
         *
         * @return the list of the uses
         */
        public List<SSAVar> getUses() {
            return this.uses;
        }
    }

    protected static void clearBlockVars(BasicBlock bb) {
        final Stack<VarInfo> decl;
        VarInfo info;
        decl = defSites.get().get(bb);
        if (decl == null) {
            return;
        }
        // Undoes this block's pushes in reverse order, one version per entry.
        while (!decl.empty() && (info = decl.pop()) != null) {
            info.popVar(bb);
        }
    }


    /**
     * Must be paired with endSSAGen on the same thread. The asserts catch a start without a
     * matching end. LinkedHashMap gives a fixed iteration order in clearChildren.
     */
    protected static void startSSAGen() {
        assert varInfo.get() == null : "var info already set in current thread";
        assert phiVarInfo.get() == null : "phi var info already set in current thread";
        assert defSites.get() == null : "def sites already set in current thread";
        varInfo.set(new LinkedHashMap<SSADeclHolder, VarInfo>());
        phiVarInfo.set(new LinkedHashMap<SSAGen.PhiKey, VarInfo>());
        defSites.set(new LinkedHashMap<BasicBlock, Stack<VarInfo>>());
    }

    protected static void endSSAGen() {
        // remove drops the maps so a reused thread does not keep IR reachable.
        varInfo.remove();
        phiVarInfo.remove();
        defSites.remove();
    }
}
