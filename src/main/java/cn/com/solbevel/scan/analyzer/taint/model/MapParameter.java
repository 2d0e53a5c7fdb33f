package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.analyzer.alias.AliasAnalyzer;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.analyzer.util.Location;
import cn.com.solbevel.scan.analyzer.util.NstSpliceSsi;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.ForcedGlobalFieldMeta;
import cn.com.solbevel.scan.metadata.SingletonMeta;
import cn.com.solbevel.scan.metadata.StaticFieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.Parameter.Positional;
import cn.com.solbevel.scan.model.ParameterLocation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static cn.com.solbevel.scan.model.AccessPath.DEREFERENCE;
import static cn.com.solbevel.scan.model.AccessPath.IDENTITY;
import static cn.com.solbevel.scan.model.Parameter.GLOBALS;
import static cn.com.solbevel.scan.model.Parameter.THIS;
import static cn.com.solbevel.util.Util.cast;

/**
 * Pointer to external data used for predicated summary resolution.
 */
public abstract class MapParameter implements Serializable {

    /**
     * Create a MapParameter from a ParameterLocation.
     * @param param ParameterLocation to turn into a MapParameter
     * @return MapParameter denoting the same location
     */
    public static MapParameter mk(ParameterLocation param) {
        // A null input gives null rather than a MapParameter, so callers must check the result.
        if (param == null) {
            return null;
        }
        return new MapParamLoc(param);
    }

    /**
     * Create a MapParameter from a Location.
     * @param loc Location to turn into a MapParameter
     * @return MapParameter denoting the same location
     */
    public static MapParameter mk(Location loc) {
        if (loc == null) {
            return null;
        }
        return new MapParamGlob(loc);
    }

    /**
     * Create a MapParameter from the components of a Location.
     * @param globalBase Base for a global storage location, as in Location#base
     * @param path Path from the global, as in Location#accessPath
     * @return Corresponding MapParameter
     */
    public static MapParameter mk(NstSpliceSsi.BaseLoc globalBase, AccessPath path) {
        return new MapParamGlob(globalBase, path);
    }

    /**
     * The base location. For MapParamLoc it holds the whole path, because suffix is always
     * IDENTITY.
     */
    protected final ParameterLocation pl;
    /**
     * The path beyond pl. MapParamGlob keeps the global's access path here. IDENTITY is compared
     * by reference throughout.
     */
    protected final AccessPath suffix;

    protected MapParameter(ParameterLocation pl, AccessPath suffix) {
        this.pl = pl;
        this.suffix = suffix;
    }

    /**
     * Get ParameterLocation represented by this location.
     * @return Encoded ParameterLocation
     */
    public final ParameterLocation asParameterLocation() {
        return asPL(suffix);
    }

    /**
     * Get the ParameterLocation of the element represented by this location in a Map.
     * @param key Map key to look up
     * @return ParameterLocation representing the requested element
     */
    public final ParameterLocation asMapParameterLocation(ConstantValue key) {
        return asPL(mkMapPath(suffix, key));
    }

    /**
     * Get the ParameterLocation of the key set of the Map represented by this location.
     * @return ParameterLocation representing the requested key set
     */
    public final ParameterLocation asKeysetParameterLocation() {
        return asPL(mkKeysetPath(suffix));
    }

    /**
     * With an IDENTITY path pl itself is returned; otherwise path is appended after pl's own
     * access path.
     */
    private ParameterLocation asPL(AccessPath path) {
        return path == IDENTITY ? pl :
                new ParameterLocation(pl.parameter, AccessPath.compose(pl.accessPath, path));
    }

    /**
     * Get the Location represented by this location at a given call site.
     * @param call Call site to resolve at
     * @return Location pointed to by this location at the call site
     */
    public final Location locAtCallsite(IRFunCall call, AliasAnalyzer aa) {
        return loc(call, aa, suffix);
    }

    /**
     * Get Location of the element represented by this location in a Map.
     * @param key Map key to look up
     * @return Location representing the requested element, if known
     */
    public final Location locAtCallsite(IRFunCall call, AliasAnalyzer aa, ConstantValue key) {
        return loc(call, aa, mkMapPath(suffix, key));
    }

    /**
     * Get the Location of the key set of the Map represented by this location.
     * @return Location representing the requested key set, if known
     */
    public final Location keysetLocAtCallsite(IRFunCall call, AliasAnalyzer aa) {
        return loc(call, aa, mkKeysetPath(suffix));
    }

    /**
     * Returns null when the location cannot be determined at this call site.
     */
    protected abstract @Nullable Location loc(IRFunCall call, AliasAnalyzer aa, AccessPath path);

    /**
     * Resolve this MapParameter at a given call site to determine the referenced nST variable.
     * @param call Call site to resolve at
     * @return nST variable referenced by the call site, if any, as an IRLocation
     * @throws Parameter.NoSuchArgumentException if there is no such parameter at the call site
     */
    public final @NotNull IRLocation nstLocAtCallsite(IRFunCall call) throws Parameter.NoSuchArgumentException {
        return Parameter.getArgument(call, pl.parameter);
    }

    /**
     * Resolve this MapParameter at a given call site.  If the call in question has an alternative call as
     * might result from a MapSummary, wrapper aliasing might require its parameter to be pointed to a
     * different position in order to map from the alternative call to the real call.
     * @param tgt CallTarget to resolve at
     * @return Resolved MapParameter as it would be represented at the call site
     * @throws Parameter.NoSuchArgumentException if there is no such parameter at the call site
     */
    public abstract @NotNull MapParameter resolveAt(CallTarget tgt) throws Parameter.NoSuchArgumentException;

    /**
     * Determine whether this MapParameter points to a constant value.  If the current call target has an
     * alternative call as might result from a MapSummary, this should <em>not</em> be resolved at the
     * alternative call.
     * @param tgt CallTarget to resolve at
     * @return The constant this points to
     */
    public abstract ConstantValue constValue(CallTarget tgt);

    /**
     * Returns null when the location cannot be expressed in terms of the calling function.
     */
    public abstract MapParameter unwindToWrapper(IRFunCall call, AliasAnalyzer aa);

    /**
     * Determine if this is an access to a global.
     * @return true if this is any kind of global access
     */
    public final boolean isGlobal() {
        // Globals are encoded with the GLOBALS parameter, as the SingletonMeta constructor of
        // MapParamGlob builds them.
        if (pl.parameter == GLOBALS) return true;
        else return false;
    }

    /**
     * Determine if this is an access to a function parameter as opposed to local storage or a global.
     * @return true iff this accesses a positional function parameter
     */
    public final boolean isPositionalParameter() {
        return pl.parameter instanceof Positional;
    }

    /**
     * Determine whether this is the return value of a function.
     * @return true iff this represents the function's return value
     */
    public final boolean isReturn() {
        return pl.isReturn();
    }

    /**
     * The exact runtime class must match, so a MapParamLoc never equals a MapParamGlob with the
     * same pl and suffix.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;
        MapParameter otherParam = cast(other);
        if (!pl.equals(otherParam.pl)) return false;
        if (!suffix.equals(otherParam.suffix)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pl == null) ? 0 : pl.hashCode());
        result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
        return result;
    }

    @Override
    public String toString() {
        String ret = pl.toString();
        if (suffix != IDENTITY) ret += "." + suffix.toString();
        return ret;
    }

    /**
     * Dereferences the map held at ap, then selects the element for key.
     */
    private static AccessPath mkMapPath(AccessPath ap, ConstantValue key) {
        return ap.compose(DEREFERENCE, AccessPath.getMapKey(key));
    }

    /**
     * Dereferences the map held at ap, then selects its key set instead of an element.
     */
    private static AccessPath mkKeysetPath(AccessPath ap) {
        return ap.compose(DEREFERENCE, AccessPath.MAP_KEY_SET);
    }

    /**
     * Carries control from convertThisAtAltcall to resolveAt when 'this' maps to a singleton's
     * storage. The type is kept so resolveAt can build a MapParamGlob.
     */
    private static class GlobalStorageException extends Exception {

        private final TypeMeta singletonType;

        public GlobalStorageException(TypeMeta sm) {
            singletonType = sm;
        }

        public TypeMeta getType() {
            return singletonType;
        }
    }

    /**
     * A location relative to a parameter of the call. Its suffix is always IDENTITY.
     */
    public static final class MapParamLoc extends MapParameter {

        private MapParamLoc(ParameterLocation p) {
            super(p, IDENTITY);
        }

        @Override
        public ConstantValue constValue(CallTarget tgt) {
            // Only a bare argument can be a constant; any path into it gives null.
            if (pl.accessPath != IDENTITY) return null;

            try {
                // resolveAt has already moved pl to its position at the real call. A missing
                // argument yields null (unknown constant) rather than an exception.
                return Parameter.getArgument(tgt.getCallSite(), pl.parameter).getConstantValue();
            } catch (Parameter.NoSuchArgumentException e) {
                return null;
            }
        }

        @Override
        protected @Nullable Location loc(IRFunCall call, AliasAnalyzer aa, AccessPath path) {
            try {
                // pl's own access path goes in front of the requested path.
                path = AccessPath.compose(pl.accessPath, path);
                IRLocation nloc = Parameter.getArgument(call, pl.parameter);
                Location spelling = aa.getSpellingLoc(nloc, path);
                Collection<AliasAnalyzer.AliasByRule<?>> aliases = aa.getForcedGlobalAliasLocs(nloc, path, spelling);
                // A forced-global alias takes precedence over the spelling location. When there
                // are several, only the first is used.
                if (aliases.isEmpty()) return spelling;
                else return aliases.iterator().next().getLoc();
            } catch (Parameter.NoSuchArgumentException e) {
                return null;
            }
        }

        @Override
        public MapParameter unwindToWrapper(IRFunCall call, AliasAnalyzer aa) {
            try {
                // Follows the argument's definitions inside the calling function back to one of
                // its inputs or to a global.
                IRFunDecl enclosing = call.getEnclosingFunDecl();
                ParamResolver pr = new ParamResolver(enclosing.getGenericSsi(), enclosing, aa);
                List<DefinitionResolver.DefChainNode> nodes =
                        pr.new ExtractBuilder(pl.accessPath).apply(pr.resolveDefs(
                                Parameter.getArgument(call, pl.parameter)));

                // only an unambiguous definition can be unwound
                if (nodes.size() > 1) return null;

                // nodes holds zero or one entry here; with none the loop is skipped and null is
                // returned.
                for (DefinitionResolver.DefChainNode n : nodes) {

                    // don't unwind through assignment
                    if ((n.getComposition() == null || n.getComposition() == IDENTITY) &&
                            n.getPathTrie() == null) {

                        // An input of the enclosing function becomes a parameter of the wrapper,
                        // keeping the extracted path.
                        if (n.getBase() instanceof DefinitionResolver.InputPoint) {
                            DefinitionResolver.InputPoint ip = cast(n.getBase());
                            return mk(new ParameterLocation(
                                    Parameter.forParameterDecl(ip.inputVar), n.getExtraction()));
                        } else if (n.getBase() instanceof DefinitionResolver.Declaration) {
                            DefinitionResolver.Declaration decl = cast(n.getBase());
                            NstSpliceSsi.BaseLoc bl = decl.def.loc;
                            // Only global-backed declarations can be named outside the function;
                            // any other local gives null.
                            if (bl instanceof NstSpliceSsi.SingletonLoc ||
                                    bl instanceof NstSpliceSsi.ForcedGlobalFieldLoc ||
                                    bl instanceof NstSpliceSsi.StaticFieldLoc) {
                                return new MapParamGlob(bl, n.getExtraction());
                            }
                        }
                    }
                }

                return null;
            } catch (Parameter.NoSuchArgumentException e) {
                return null;
            }
        }

        @Override
        public @NotNull MapParameter resolveAt(CallTarget tgt) throws Parameter.NoSuchArgumentException {
            // Without an alternative call the parameter positions already match the real call.
            if (tgt.getAlternativeCall() == null) {
                return this;
            } else try {
                Parameter origParam = (pl.parameter instanceof Positional) ?
                        convertPositionalAtAltcall(tgt) : convertThisAtAltcall(tgt);

                if (origParam == pl.parameter) {
                    return this;
                } else {
                    return new MapParamLoc(new ParameterLocation(origParam, pl.accessPath));
                }
            } catch (GlobalStorageException e) {
                // 'this' of a singleton type maps to that singleton's global storage, keeping pl's
                // access path as suffix.
                return new MapParamGlob(e.getType().getSingletonStorage(), pl.accessPath);
            }
        }

        // maps a positional parameter of the alternative call onto the real call site
        private Parameter convertPositionalAtAltcall(CallTarget tgt) throws Parameter.NoSuchArgumentException {
            if (!(pl.parameter instanceof Positional)) return pl.parameter;

            // For example, 3 real arguments and 2 alternative ones give shift 1, so alternative
            // position 0 maps to real position 1.
            int shift = (tgt.getCallSite().getArgCount() - tgt.getAlternativeCall().getArgCount());
            // A negative shift means the alternative call has more arguments than the real one, so
            // no mapping exists.
            if (shift < 0) throw new Parameter.NoSuchArgumentException();
            if (shift == 0) return pl.parameter;

            Positional altParam = cast(pl.parameter);
            return Parameter.getPositional(altParam.getPosition() + shift);
        }

        private Parameter convertThisAtAltcall(CallTarget tgt)
                throws Parameter.NoSuchArgumentException, GlobalStorageException {
            // Only THIS needs converting; every other parameter is returned unchanged.
            if (pl.parameter != THIS) return pl.parameter;

            TypeMeta altType = tgt.getTarget().getEnclosingType();

            // if the actual invocation would be handled as a virtual/interface call
            // we can just leave the 'this' the same
            if (tgt.getCallSite().getPrimaryFunResolution().getEnclosingType().isA(altType)) {
                return THIS;
            }

            // If the real receiver is not an altType, 'this' can still be recovered through
            // singleton storage. With no such storage there is no argument.
            if (altType.getSingletonStorage() != null) {
                throw new GlobalStorageException(altType);
            } else {
                throw new Parameter.NoSuchArgumentException();
            }
        }
    }

    /**
     * A global storage location. sm is the storage metadata used to rebuild the Location and to
     * read constants.
     */
    private static final class MapParamGlob extends MapParameter {

        private final StorageMeta sm;

        private MapParamGlob(Location loc) {
            super(loc.base.toParameterLocation(), loc.accessPath);
            sm = loc.base.getStorageMeta();
            assert sm != null;
        }

        private MapParamGlob(NstSpliceSsi.BaseLoc base, AccessPath extraction) {
            super(base.toParameterLocation(), extraction);
            sm = base.getStorageMeta();
            assert sm != null;
        }

        private MapParamGlob(SingletonMeta sm, AccessPath path) {
            // Wraps the singleton under GLOBALS with a Global step, so isGlobal holds.
            super(new ParameterLocation(GLOBALS, AccessPath.compose(IDENTITY, new AccessPath.Global(sm))), path);
            this.sm = sm;
            assert sm != null;
        }

        @Override
        public MapParameter unwindToWrapper(IRFunCall call, AliasAnalyzer aa) {
            // A global needs no unwinding; it reads the same in every function.
            return this;
        }

        @Override
        protected @Nullable Location loc(IRFunCall call, AliasAnalyzer aa, AccessPath ap) {
            // Globals do not depend on call or aa; the Location is rebuilt from sm alone.
            if (sm instanceof SingletonMeta) {
                return new Location(new NstSpliceSsi.SingletonLoc(((SingletonMeta)sm).getTypeMeta()), ap);
            } else if (sm instanceof StaticFieldMeta) {
                FieldMeta globalField = ((StaticFieldMeta) sm).getField();
                // ForcedGlobalFieldMeta is tested inside the StaticFieldMeta branch, so it reaches
                // its own Location kind only as a StaticFieldMeta.
                if (sm instanceof ForcedGlobalFieldMeta) {
                    return new Location(new NstSpliceSsi.ForcedGlobalFieldLoc(globalField), ap);
                } else {
                    return new Location(new NstSpliceSsi.StaticFieldLoc(globalField), ap);
                }
            } else {
                // Other storage kinds have no Location form here.
                return null;
            }
        }

        @Override
        public ConstantValue constValue(CallTarget tgt) {
            // A constant is reported only for the whole global, not for a path into it.
            return (suffix == IDENTITY) ? sm.getConstantValue() : null;
        }

        @Override
        public @NotNull MapParameter resolveAt(CallTarget tgt) {
            // A global refers to the same storage at every call site.
            return this;
        }

        @Override
        public boolean equals(Object other) {
            // super.equals already requires the same class; sm must match as well.
            if (!super.equals(other)) return false;
            if (!(other instanceof MapParamGlob)) return false;
            MapParamGlob mpgOther = cast(other);
            return sm.equals(mpgOther.sm);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((sm == null) ? 0 : sm.hashCode());
            return result;
        }
    }

    /**
     * Used by unwindToWrapper. Operations and calls resolve to nothing, so only plain location
     * definitions are followed.
     */
    private static class ParamResolver extends DefinitionResolver {

        private final AliasAnalyzer aa;

        public ParamResolver(NstSpliceSsi ssi, IRFunDecl decl, AliasAnalyzer aa) {
            super(ssi, decl);
            this.aa = aa;
        }

        @Override
        public List<DefChainNode> resolve(IROpExp opExp) {
            return Collections.emptyList();
        }

        @Override
        public List<DefChainNode> resolve(IRFunCall call) {
            return Collections.emptyList();
        }

        @Override
        public List<DefChainNode> resolve(IRLocation loc) {
            Collection<AliasAnalyzer.AliasByRule<?>> forcedGlobalLocs = aa.getForcedGlobalAliasLocs(loc);

            // Only the first forced-global alias is considered. It replaces resolution only when
            // it has no access path.
            if (!forcedGlobalLocs.isEmpty()) {
                AliasAnalyzer.AliasByRule<?> alias = forcedGlobalLocs.iterator().next();
                Location aliasLoc = alias.getLoc();
                if (aliasLoc.accessPath == IDENTITY) {
                    // Presents the alias base as a declaration, so unwinding stops there instead
                    // of following ordinary definitions.
                    return Arrays.<DefChainNode>asList(new Declaration(new NstSpliceSsi.Undefined(aliasLoc.base)));
                }
            }

            // With no forced-global alias, or one that has a path, resolution proceeds normally.
            return super.resolve(loc);
        }
    }
}
