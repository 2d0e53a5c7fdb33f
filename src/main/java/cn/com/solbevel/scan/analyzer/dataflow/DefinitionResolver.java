/*
 * Finds the definition chains that reach a use in one function's SSI form. Each chain starts at a
 * terminal and gains Compose, Extract and KillField links as the value passes through partial
 * stores and reads. A read goes from resolve(IRLocation) to resolveDefs(Var), which caches per
 * variable and handles loops through inProgress, partial and cutAt. From there it goes to
 * resolveDefsI, which follows joins, forks and assignments back to their sources. Results pass
 * through filter to drop duplicates, and a chain with no value at the use is dropped when the
 * shared NoFlowException is thrown inside a ChainNodeBuilder.
 */
package cn.com.solbevel.scan.analyzer.dataflow;

import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.analyzer.util.Ssi;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Resolves a use to the definitions that reach it, over the SSI form of one function. Each result
 * is a chain of nodes: a terminal (a value the subclass knows, an input of the function, a
 * declaration without a definition, or the default "unresolved" node), then the extractions,
 * compositions and kills met on the way from that definition to the use. Subclasses decide what
 * the expressions they understand resolve to.
 */
public abstract class DefinitionResolver {

    /** Shared instance thrown when a chain cannot carry a value to the use. */
    public static final NoFlowException NFE = new NoFlowException();

    /** Rounds of re-resolution for a loop in fixed-point mode. */
    private static final int MAX_FIXED_POINT_ROUNDS = 8;

    protected final NstSpliceSsi ssi;
    protected final IRFunDecl func;
    /** A list holding only the subclass's default terminal. */
    protected final List<DefChainNode> defaultDef;

    /**
     * Finished results per variable. Only results that did not lean on an enclosing variable still
     * in progress are stored, so an entry here is final.
     */
    private final Map<Ssi.Var, List<DefChainNode>> cache = new HashMap<Ssi.Var, List<DefChainNode>>();
    /**
     * The variables being resolved on the current call stack, each with its nesting depth: the map
     * size when it was entered, so 0 for the outermost.
     */
    private final Map<Ssi.Var, Integer> inProgress = new HashMap<Ssi.Var, Integer>();
    /**
     * During fixed-point rounds, holds the previous round's result for the looping variable; inner
     * reads of that variable receive it.
     */
    private final Map<Ssi.Var, List<DefChainNode>> partial = new HashMap<Ssi.Var, List<DefChainNode>>();
    /** Smallest depth of an in-progress variable that a loop reached during the current resolution. */
    private int cutAt = Integer.MAX_VALUE;

    public DefinitionResolver(NstSpliceSsi ssi, IRFunDecl func) {
        this.ssi = ssi;
        this.func = func;
        // getDefaultDef runs inside this superclass constructor, so a subclass override sees its
        // own fields not yet initialised.
        this.defaultDef = Collections.singletonList((DefChainNode) getDefaultDef());
    }

    /** The terminal standing for a value that cannot be resolved. */
    protected DefChainTerminalNode getDefaultDef() {
        // Each call makes a new node whose equality is Object identity, so chains compare equal
        // only when they share this resolver's defaultDef node.
        return new DefChainTerminalNode() {
            @Override
            public String toString() {
                return "Unresolved";
            }
        };
    }

    /** The constant resolver used to evaluate array indices on access paths. */
    protected ConstantValueResolver getCvr() {
        return func.getConstantValueResolver();
    }

    /**
     * Whether a loop in the definitions is resolved again until its result stops growing, rather
     * than cut where it closes.
     */
    protected boolean useFixedPointResolution() {
        return true;
    }

    /** Called before each variable is resolved; subclasses may abandon the search here. */
    protected void resolveDefsHook(Ssi.Var var) {
    }

    /** Removes duplicate chains. Subclasses may cap or reject large results. */
    protected Collection<Identity> filter(List<DefChainNode> in) {
        // The LinkedHashSet keeps the first of each group of equal chains, in the original order.
        Collection<Identity> result = new LinkedHashSet<Identity>();
        for (DefChainNode node : in) {
            result.add(new Identity(node));
        }
        return result;
    }

    private List<DefChainNode> filtered(List<DefChainNode> in) {
        List<DefChainNode> result = new ArrayList<DefChainNode>();
        for (Identity id : filter(in)) {
            result.add(id.node);
        }
        return result;
    }

    /** The definitions reaching the expression, without duplicates. */
    public List<DefChainNode> resolveDefs(IRExpression e) {
        // The expression itself is resolved afresh on every call; only the variables it reads are
        // cached.
        return filtered(resolve(e));
    }

    /**
     * The definitions reaching the SSI variable. Results are cached, and a variable met again
     * while it is being resolved (a loop) contributes what is known of it so far.
     */
    public synchronized List<DefChainNode> resolveDefs(Ssi.Var var) {
        // A missing variable resolves to the unresolved node instead of failing.
        if (var == null) {
            return defaultDef;
        }
        // The hook runs before the cache is checked, so it is also called for variables already
        // resolved.
        resolveDefsHook(var);
        List<DefChainNode> done = cache.get(var);
        if (done != null) {
            return done;
        }
        Integer depth = inProgress.get(var);
        // Meeting a variable already on the stack closes a loop. The depth the loop reaches back
        // to is recorded, and the previous round's result is returned, or an empty list in the
        // first round.
        if (depth != null) {
            cutAt = Math.min(cutAt, depth);
            List<DefChainNode> known = partial.get(var);
            return known != null ? known : Collections.<DefChainNode>emptyList();
        }
        // The depth is the number of variables already in progress. The caller's cutAt is saved so
        // this search starts with no loop recorded and the caller's value can be restored
        // afterwards.
        int myDepth = inProgress.size();
        int outerCut = cutAt;
        inProgress.put(var, myDepth);
        try {
            cutAt = Integer.MAX_VALUE;
            List<DefChainNode> result = filtered(resolveDefsI(var));
            // Only the variable where a loop closes reruns it. Example: a (depth 0) reads b (depth
            // 1), which reads a again. cutAt becomes 0, so b is not cached; back in a, cutAt
            // equals 0, so a stores its result in partial and resolves again, letting b see that
            // result. Rounds stop when a round yields no more chains than the previous one, whose
            // result is kept, or after MAX_FIXED_POINT_ROUNDS.
            if (cutAt == myDepth && useFixedPointResolution()) {
                for (int round = 0; round < MAX_FIXED_POINT_ROUNDS; round++) {
                    partial.put(var, result);
                    cutAt = Integer.MAX_VALUE;
                    List<DefChainNode> next = filtered(resolveDefsI(var));
                    if (next.size() <= result.size()) {
                        break;
                    }
                    result = next;
                }
            }
            // A result that leaned on an enclosing variable still in progress is incomplete.
            if (cutAt >= myDepth) {
                cache.put(var, result);
            }
            // A loop that reaches further out than this variable is passed up, combined with what
            // the caller had already seen. A loop closed at this depth or deeper ends here, and
            // the caller gets its own value back.
            cutAt = cutAt < myDepth ? Math.min(outerCut, cutAt) : outerCut;
            return result;
        } finally {
            // These entries are removed even when resolution throws, so a later call does not
            // mistake this variable for a loop.
            partial.remove(var);
            inProgress.remove(var);
        }
    }

    /** The definitions reaching var through the given use. */
    protected List<DefChainNode> resolveDefs(Ssi.UseC use, Ssi.Var var) {
        // The use is ignored here, so an override can resolve differently at each use site.
        return resolveDefs(var);
    }

    /** Resolves the definition of var, without caching. */
    protected List<DefChainNode> resolveDefsI(Ssi.Var var) {
        return resolveDefsI(var.def, var);
    }

    /**
     * Resolves one definition: joins and forks follow their inputs, parameters are input points,
     * variables without a definition are declarations, assignments resolve their value (a partial
     * one placed at its path, over what the earlier value keeps). Anything else is unresolved.
     */
    protected List<DefChainNode> resolveDefsI(Ssi.Def d, Ssi.Var base) {
        // A join merges the chains of all its inputs in input order; filtered removes duplicates
        // afterwards.
        if (d instanceof Ssi.JoinDef) {
            List<DefChainNode> result = new ArrayList<DefChainNode>();
            for (Ssi.Var input : ((Ssi.JoinDef) d).join.getInputVars()) {
                result.addAll(resolveDefs(input));
            }
            return result;
        }
        if (d instanceof Ssi.ForkDef) {
            return resolveDefs(((Ssi.ForkDef) d).fork.getInput());
        }
        if (d instanceof NstSpliceSsi.ParamDef) {
            return Collections.<DefChainNode>singletonList(new InputPoint(((NstSpliceSsi.ParamDef) d).decl));
        }
        if (d instanceof NstSpliceSsi.Undefined) {
            return Collections.<DefChainNode>singletonList(new Declaration((NstSpliceSsi.Undefined) d));
        }
        // Only assignments whose value is an IR expression are followed; other assignments reach
        // the unresolved result at the end.
        if (d instanceof NstSpliceSsi.Assign && ((NstSpliceSsi.Assign<?>) d).value instanceof IRExpression) {
            NstSpliceSsi.Assign<?> assign = (NstSpliceSsi.Assign<?>) d;
            List<DefChainNode> value = resolve((IRExpression) assign.value);
            // With an empty path the write replaces the whole variable, so the earlier value is
            // not consulted.
            if (assign.getPath().length == 0) {
                return value;
            }
            final AccessPath path = convertSsiAccessPath(assign.getPath(), getCvr(), assign.lhs.getLanguage());
            // The new value is placed at path inside the variable, so each of its chains gains a
            // Compose link.
            List<DefChainNode> result = new ComposeBuilder(path).apply(value);
            if (assign.getPrevious() != null) {
                List<DefChainNode> previous = resolveDefs(assign.getPrevious());
                // A weak update leaves the earlier chains as they are, beside the new ones.
                if (isWeakUpdate(path)) {
                    result.addAll(previous);
                } else {
                    // A strong update keeps only what the write leaves of each earlier chain. If
                    // the write covers where that chain's value sits, the chain is dropped. If the
                    // write lands inside that value, a KillField marks the overwritten part.
                    // Otherwise the chain is unchanged. The surviving chains are appended after
                    // the new ones.
                    new ChainNodeBuilder() {
                        @Override
                        public DefChainNode build(DefChainNode prev) throws NoFlowException {
                            if (kills(path, prev.getComposition())) {
                                throw NFE;
                            }
                            return isMoreSpecificPath(path, prev.getComposition()) ? new KillField(prev, path) : prev;
                        }
                    }.apply(previous, result);
                }
            }
            return result;
        }
        return defaultDef;
    }

    /** Dispatches on the kind of expression. */
    protected List<DefChainNode> resolve(IRExpression e) {
        if (e instanceof IRLiteralExp) {
            return resolve((IRLiteralExp) e);
        }
        if (e instanceof IROpExp) {
            return resolve((IROpExp) e);
        }
        if (e instanceof IRFunCall) {
            return resolve((IRFunCall) e);
        }
        if (e instanceof IRAllocation) {
            return resolve((IRAllocation) e);
        }
        if (e instanceof IRLocation) {
            return resolve((IRLocation) e);
        }
        // Expression kinds not listed here resolve to the unresolved node, as do the four kinds
        // below unless a subclass overrides them.
        return defaultDef;
    }

    protected List<DefChainNode> resolve(IRLiteralExp e) {
        return defaultDef;
    }

    protected List<DefChainNode> resolve(IROpExp e) {
        return defaultDef;
    }

    protected List<DefChainNode> resolve(IRFunCall c) {
        return defaultDef;
    }

    protected List<DefChainNode> resolve(IRAllocation a) {
        return defaultDef;
    }

    /**
     * A location is read from the SSI variable of its base, then its path is extracted from what
     * reaches that variable.
     */
    protected List<DefChainNode> resolve(IRLocation loc) {
        NstSpliceSsi.Read read = ssi.getRead(loc);
        // A location with no recorded read, or a read without a base variable, cannot be followed.
        if (read == null || read.numberOfBases() == 0) {
            return defaultDef;
        }
        // The read itself is passed as the use, so a subclass overriding the two-argument
        // resolveDefs receives it.
        List<DefChainNode> defs = resolveDefs(read, read.getBase());
        AccessPath path = convertSsiAccessPath(read.getPath(), getCvr(), loc.getLanguage());
        // Extract drops the chains whose value holds nothing at the path.
        return path.size() == 0 ? defs : new ExtractBuilder(path).apply(defs);
    }

    /**
     * A write at path leaves the earlier value in place when an index on it is unknown, or in C
     * when it ends in a dereference.
     */
    public boolean isWeakUpdate(AccessPath path) {
        // Any element index without a known value makes the write weak, wherever it sits on the
        // path.
        for (AccessPath.Selector sel : (Iterable<? extends AccessPath.Selector>) path) {
            if (sel instanceof AccessPath.ElementSelector && !((AccessPath.ElementSelector) sel).isKnown()) {
                return true;
            }
        }
        // Otherwise the write is weak only in a C function, for a non-empty path that ends in
        // DEREFERENCE. A path of fields and known indices alone is a strong update.
        return path.size() > 0 && path.getTail() == AccessPath.DEREFERENCE && func.getLanguage().isC();
    }

    /** Whether a write at defPath replaces all of a value stored at composition. */
    public static boolean kills(AccessPath defPath, AccessPath composition) {
        // True when the value sits exactly at the written path or below it.
        return composition.equals(defPath) || composition.isChildOf(defPath);
    }

    /** Whether a write at defPath replaces only a part of a value stored at composition. */
    public static boolean isMoreSpecificPath(AccessPath defPath, AccessPath composition) {
        return defPath.isChildOf(composition);
    }

    public static Location mkLoc(IRLocation loc, ConstantValueResolver cvr) {
        return mkLoc(loc, cvr, NstSpliceSsi.GlobalFieldDecider.NONE);
    }

    /** The base and access path of a location, or null when it has no trackable base. */
    public static Location mkLoc(IRLocation loc, ConstantValueResolver cvr, NstSpliceSsi.GlobalFieldDecider gfd) {
        NstSpliceSsi.FullLoc fullLoc = NstSpliceSsi.FullLoc.mk(loc, gfd);
        if (fullLoc == null) {
            return null;
        }
        return new Location(fullLoc.base, convertSsiAccessPath(fullLoc.path, cvr, loc.getLanguage()));
    }

    /**
     * Converts an SSI selector path to an access path. Array indices take their constant value
     * from cvr when it has a single one; without cvr they are unknown.
     */
    public static AccessPath convertSsiAccessPath(NstSpliceSsi.Selector[] path, ConstantValueResolver cvr, Language lang) {
        LinkedList<AccessPath.Selector> result = new LinkedList<AccessPath.Selector>();
        // Selectors of any other kind are skipped, so the result can be shorter than the input.
        for (NstSpliceSsi.Selector sel : path) {
            if (sel instanceof NstSpliceSsi.Selector.Field) {
                result.add(new AccessPath.FieldAccess(((NstSpliceSsi.Selector.Field) sel).field));
            } else if (sel instanceof NstSpliceSsi.Selector.FakeField) {
                result.add(new AccessPath.FieldAccess(((NstSpliceSsi.Selector.FakeField) sel).name, lang));
            } else if (sel instanceof NstSpliceSsi.Selector.ArrayIndex) {
                IRExpression index = ((NstSpliceSsi.Selector.ArrayIndex) sel).index;
                result.add(AccessPath.getArrayIndex(cvr == null ? null : cvr.getSingleConstantValue(index)));
            } else if (sel instanceof NstSpliceSsi.Selector.AssociativeIndex) {
                result.add(AccessPath.getMapKey(((NstSpliceSsi.Selector.AssociativeIndex) sel).index));
            } else if (sel instanceof NstSpliceSsi.Selector.Dereference) {
                result.add(AccessPath.DEREFERENCE);
            } else if (sel instanceof NstSpliceSsi.Selector.Reference) {
                result.add(AccessPath.REFERENCE);
            }
        }
        return AccessPath.mk(result, -1);
    }

    /** Thrown when a chain carries no value to the use; the chain is dropped. */
    public static class NoFlowException extends Exception {
        public NoFlowException() {
            // With suppression and the writable stack trace both disabled, the single NFE instance
            // carries no call-site state and can be thrown repeatedly from anywhere.
            super(null, null, false, false);
        }
    }

    /**
     * One link of a definition chain. The value it stands for is the base terminal's value, with
     * getExtraction taken out of it, placed at getComposition, less the paths killed on the way.
     */
    public abstract static class DefChainNode {
        private final DefChainNode prev;

        /**
         * Only terminals use this constructor; every other node passes its getters on through
         * prev, which must then be non-null.
         */
        DefChainNode() {
            this.prev = null;
        }

        protected DefChainNode(DefChainNode prev) throws NoFlowException {
            this.prev = prev;
        }

        public DefChainNode getPrev() {
            return prev;
        }

        public DefChainTerminalNode getBase() {
            return prev.getBase();
        }

        public AccessPath getExtraction() {
            return prev.getExtraction();
        }

        public AccessPath getComposition() {
            return prev.getComposition();
        }

        /** The paths killed in the value, or null when none is. */
        public AccessPath.Trie<Boolean> getPathTrie() {
            // The trie is rebuilt from getKills on every call.
            List<AccessPath> kills = getKills();
            if (kills.isEmpty()) {
                return null;
            }
            AccessPath.Trie<Boolean> trie = AccessPath.Trie.emptyTrie();
            for (AccessPath kill : kills) {
                trie = trie.with(kill, Boolean.TRUE);
            }
            return trie;
        }

        /**
         * Each link type adjusts this list on its way up the chain, so the kills are relative to
         * this node's value.
         */
        List<AccessPath> getKills() {
            return prev.getKills();
        }

        /** A chain that meets an equal node again runs round a loop and carries nothing new. */
        protected void checkForCycles() throws NoFlowException {
            // Compares against every earlier link, so the cost grows with the length of the chain.
            for (DefChainNode n = prev; n != null; n = n.prev) {
                if (n.equals(this)) {
                    throw NFE;
                }
            }
        }
    }

    /** The start of a chain: a value, an input, a declaration or the unresolved node. */
    public abstract static class DefChainTerminalNode extends DefChainNode {

        @Override
        public DefChainTerminalNode getBase() {
            return this;
        }

        @Override
        public AccessPath getExtraction() {
            return AccessPath.IDENTITY;
        }

        @Override
        public AccessPath getComposition() {
            return AccessPath.IDENTITY;
        }

        @Override
        List<AccessPath> getKills() {
            return Collections.emptyList();
        }
    }

    /** The value a parameter of the function has on entry. */
    public static final class InputPoint extends DefChainTerminalNode {
        public final IRVarDecl inputVar;

        public InputPoint(IRVarDecl inputVar) {
            this.inputVar = inputVar;
        }

        @Override
        public boolean equals(Object o) {
            // It must be the same declaration object, not merely an equal one, matching hashCode's
            // use of identityHashCode.
            return o instanceof InputPoint && ((InputPoint) o).inputVar == inputVar;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(inputVar);
        }

        @Override
        public String toString() {
            return "Input(" + inputVar.getName() + ")";
        }
    }

    /** A location read with no definition in the function: a declaration or a global. */
    public static final class Declaration extends DefChainTerminalNode {
        public final NstSpliceSsi.Undefined def;

        public Declaration(NstSpliceSsi.Undefined def) {
            this.def = def;
        }

        @Override
        public boolean equals(Object o) {
            // Undefined definitions of equal locations count as one declaration, whichever SSI
            // definition each came from.
            return o instanceof Declaration && ((Declaration) o).def.loc.equals(def.loc);
        }

        @Override
        public int hashCode() {
            return def.loc.hashCode();
        }

        @Override
        public String toString() {
            return "Declaration(" + def.loc + ")";
        }
    }

    /** The value placed at path inside a larger one. */
    public class Compose extends DefChainNode {
        private final AccessPath path;

        public Compose(DefChainNode prev, AccessPath path) throws NoFlowException {
            super(prev);
            this.path = path;
        }

        @Override
        public AccessPath getComposition() {
            // path is composed outside the inner composition: a value already at c and placed
            // again at p ends up at p followed by c.
            return AccessPath.compose(path, getPrev().getComposition());
        }

        @Override
        List<AccessPath> getKills() {
            List<AccessPath> result = new ArrayList<AccessPath>();
            for (AccessPath kill : getPrev().getKills()) {
                // Killed parts move with the value, so a kill at k becomes path followed by k.
                result.add(AccessPath.compose(path, kill));
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Compose && ((Compose) o).path.equals(path) && ((Compose) o).getPrev().equals(getPrev());
        }

        @Override
        public int hashCode() {
            return 31 * getPrev().hashCode() + path.hashCode();
        }

        @Override
        public String toString() {
            return getPrev() + " @" + path;
        }
    }

    /**
     * The part at path of a value. Throws NoFlowException when the value holds nothing there:
     * it was stored at an unrelated path, or the path was killed.
     */
    public class Extract extends DefChainNode {
        private final AccessPath path;
        private final AccessPath extraction;
        private final AccessPath composition;

        public Extract(DefChainNode prev, AccessPath path) throws NoFlowException {
            super(prev);
            this.path = path;
            // A read at or below a killed path finds only the value that overwrote it, so this
            // chain carries nothing there.
            for (AccessPath kill : prev.getKills()) {
                if (path.equals(kill) || path.isChildOf(kill)) {
                    throw NFE;
                }
            }
            // Five cases, by where the value sits (stored) relative to a read of a.b. Stored
            // empty: the extraction grows by a.b. Stored a: it grows by b. Stored a.b: the value
            // itself is read. Stored a.b.c: the value is still nested at c. Stored x: unrelated,
            // and the chain is dropped.
            AccessPath stored = prev.getComposition();
            if (stored.size() == 0) {
                extraction = AccessPath.compose(prev.getExtraction(), path);
                composition = AccessPath.IDENTITY;
            } else if (path.equals(stored)) {
                extraction = prev.getExtraction();
                composition = AccessPath.IDENTITY;
            } else if (path.isParentOf(stored)) {
                extraction = prev.getExtraction();
                composition = stored.lessPrefix(path);
            } else if (path.isChildOf(stored)) {
                extraction = AccessPath.compose(prev.getExtraction(), path.lessPrefix(stored));
                composition = AccessPath.IDENTITY;
            } else {
                throw NFE;
            }
        }

        @Override
        public AccessPath getExtraction() {
            return extraction;
        }

        @Override
        public AccessPath getComposition() {
            return composition;
        }

        @Override
        List<AccessPath> getKills() {
            // Kills outside the read path do not touch the part read and are dropped; kills inside
            // it are made relative, so a kill at a.b.c under a read of a.b becomes c.
            List<AccessPath> result = new ArrayList<AccessPath>();
            for (AccessPath kill : getPrev().getKills()) {
                if (kill.isChildOf(path)) {
                    result.add(kill.lessPrefix(path));
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Extract && ((Extract) o).path.equals(path) && ((Extract) o).getPrev().equals(getPrev());
        }

        @Override
        public int hashCode() {
            return 37 * getPrev().hashCode() + path.hashCode();
        }

        @Override
        public String toString() {
            return getPrev() + " ." + path;
        }
    }

    /** The value with the part at path overwritten by a later partial definition. */
    public class KillField extends DefChainNode {
        private final AccessPath path;

        public KillField(DefChainNode prev, AccessPath path) throws NoFlowException {
            super(prev);
            this.path = path;
        }

        @Override
        List<AccessPath> getKills() {
            // The earlier list is copied, so the previous node's kills stay unchanged.
            List<AccessPath> result = new ArrayList<AccessPath>(getPrev().getKills());
            result.add(path);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof KillField && ((KillField) o).path.equals(path) && ((KillField) o).getPrev().equals(getPrev());
        }

        @Override
        public int hashCode() {
            return 41 * getPrev().hashCode() + path.hashCode();
        }

        @Override
        public String toString() {
            return getPrev() + " -" + path;
        }
    }

    /** Maps each chain to a longer one; chains that throw NoFlowException are dropped. */
    public abstract static class ChainNodeBuilder {
        public abstract DefChainNode build(DefChainNode prev) throws NoFlowException;

        public List<DefChainNode> apply(List<DefChainNode> in) {
            List<DefChainNode> out = new ArrayList<DefChainNode>(in.size());
            apply(in, out);
            return out;
        }

        /**
         * Results are appended to out rather than replacing it, which lets resolveDefsI add the
         * surviving earlier chains after the new ones.
         */
        public void apply(List<DefChainNode> in, List<DefChainNode> out) {
            for (DefChainNode node : in) {
                try {
                    out.add(build(node));
                } catch (NoFlowException e) {
                    // no flow along this chain
                }
            }
        }
    }

    /** Extracts a path from each chain. */
    public class ExtractBuilder extends ChainNodeBuilder {
        private final AccessPath path;

        public ExtractBuilder(AccessPath path) {
            this.path = path;
        }

        @Override
        public DefChainNode build(DefChainNode prev) throws NoFlowException {
            // An empty path adds no link, so the chain is returned unchanged.
            return path.size() == 0 ? prev : new Extract(prev, path);
        }
    }

    /** Places each chain at a path. */
    public class ComposeBuilder extends ChainNodeBuilder {
        private final AccessPath path;

        public ComposeBuilder(AccessPath path) {
            this.path = path;
        }

        @Override
        public DefChainNode build(DefChainNode prev) throws NoFlowException {
            // An empty path adds no link, so the chain is returned unchanged.
            return path.size() == 0 ? prev : new Compose(prev, path);
        }
    }

    /** A chain as a member of a set of results: chains are the same when their nodes are equal. */
    protected static final class Identity {
        private final DefChainNode node;

        Identity(DefChainNode node) {
            this.node = node;
        }

        // Two chains are the same only when they match node by node down to their ends.
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Identity)) {
                return false;
            }
            DefChainNode a = node;
            DefChainNode b = ((Identity) o).node;
            while (a != null && b != null) {
                if (!a.equals(b)) {
                    return false;
                }
                a = a.getPrev();
                b = b.getPrev();
            }
            return a == null && b == null;
        }

        @Override
        public int hashCode() {
            // The hash folds in every link down the chain, consistent with the link-by-link
            // equals.
            int h = 0;
            for (DefChainNode n = node; n != null; n = n.getPrev()) {
                h = 31 * h + n.hashCode();
            }
            return h;
        }
    }
}
