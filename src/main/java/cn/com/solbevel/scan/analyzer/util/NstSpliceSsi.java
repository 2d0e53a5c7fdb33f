/*
 * Builds and holds a static-single-information form over one function's IR, keyed by base storage
 * locations: local variables, static or forced-global fields, and singleton types. FullLoc.mk
 * splits each accessed IRLocation into a BaseLoc plus a Selector path of field, dereference, array
 * and map steps. UseDefFinder is driven statement by statement from
 * AbstractNstSsiBuilder.processBlock; it turns writes into Assign defs and reads into Read uses,
 * and registers them with the SsiGen tracker, whose VarAssigner callbacks later fill in their Var
 * links. Builder.finish packs the recorded assigns, reads and entry defaults (ParamDef and
 * Undefined) into an NstSpliceSsi alongside the join and fork maps. SsiLoc then names a Var plus a
 * path, shortened by Selector.cut, for later analysis and rendering.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.analyzer.buffer.BufferTools;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constraints.ShadowField;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BlockMap;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.DynamicFieldMeta;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.ForcedGlobalFieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ReachableComparable;
import cn.com.solbevel.util.CollectionUtil;
import cn.com.solbevel.util.Func;
import cn.com.solbevel.util.TriState;
import cn.com.solbevel.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * Result of SSI construction: the inherited join and fork maps, plus three lookup tables keyed by
 * IR node or by base location.
 */
public class NstSpliceSsi extends Ssi<NstSpliceSsi.BaseLoc> {

	/**
	 * Definition recorded for each assigned IRLocation, keyed by the whole left-hand-side node;
	 * values are the Assign.Complete or Assign.Partial objects built in UseDefFinder.assignL.
	 */
	public final Map<IRLocation, DefC> assigns;
	/**
	 * Read use recorded for each node passed to UseDefFinder.read; getRead maps its argument
	 * through BufferTools.getTransitiveBaseLoc before looking it up here.
	 */
	public final Map<IRLocation, Read> reads;
	/**
	 * Entry definition per base location: a ParamDef for each function parameter, or an Undefined
	 * made by the environment factory in createEnvironment.
	 */
	public final Map<BaseLoc, Incoming> defaults;

	/**
	 * Base location for a field that a GlobalFieldDecider chose to treat as a single cell whatever
	 * the instance; the assertion requires its storage meta to be a ForcedGlobalFieldMeta.
	 */
	public static final class ForcedGlobalFieldLoc extends AbstractFieldLoc {
		public ForcedGlobalFieldLoc(FieldMeta field) {
			super(field);
			assert field.getStorageMeta() instanceof ForcedGlobalFieldMeta;
		}
	}

	/**
	 * Base location for a static field, or for a DynamicFieldMeta reached with no instance
	 * expression, which is the case FullLoc.mk builds it for.
	 */
	public static final class StaticFieldLoc extends AbstractFieldLoc {
		public StaticFieldLoc(FieldMeta field) {
			super(field);
			assert (field.isStatic() || field instanceof DynamicFieldMeta);
		}
	}

	/**
	 * Field base location with no assertion on static-ness or storage; because equality also
	 * checks the concrete class, it never equals a StaticFieldLoc or ForcedGlobalFieldLoc over the
	 * same field.
	 */
	public static final class FieldLoc extends AbstractFieldLoc {
		public FieldLoc(FieldMeta field) {
			super(field);
		}
	}

	/**
	 * Shared behaviour for field-based locations: identity, type and both names all come from the
	 * wrapped FieldMeta.
	 */
	private abstract static class AbstractFieldLoc extends BaseLoc {
		public final FieldMeta field;

		public AbstractFieldLoc(FieldMeta field) {
			assert (field != null);
			this.field = field;
		}

		@Override
		public StorageMeta getStorageMeta() {
			return field.getStorageMeta();
		}

		@Override
		public Symbol getSymbol() {
			return field;
		}

		@Override
		public ParameterLocation toParameterLocation() {
			// Fields are reported to callers as a Global step on the field's storage, taken off
			// the GLOBALS parameter; without storage meta there is no parameter location, so null
			// is returned.
			StorageMeta sm = getStorageMeta();
			if (sm == null) {
				return null;
			}
			return new ParameterLocation(Parameter.GLOBALS,
					AccessPath.compose(AccessPath.IDENTITY, new AccessPath.Global(sm)));
		}

		@Override
		public Type getType() {
			return field.getType();
		}

		@Override
		public int hashCode() {
			// Hash uses only the field, while equals also needs the same concrete class, so two
			// location kinds over one field share a hash bucket but stay distinct keys.
			return field.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o.getClass() == getClass() && equals((AbstractFieldLoc) o))
				return true;
			else
				return false;
		}

		public boolean equals(AbstractFieldLoc o) {
			return field.equals(o.field);
		}

		@Override
		public String getFriendlyName() {
			return field.getCanonicalName();
		}

		@Override
		public String getUniqueName() {
			return field.getCanonicalName();
		}
	}

	/**
	 * Base location for a declared variable; expr caches Tools.getSingleUseTempExpression(decl) at
	 * construction, and getType prefers it when it is non-null.
	 */
	public static final class VarLoc extends BaseLoc {
		public final IRVarDecl decl;

		public final IRExpression expr;

		public VarLoc(IRVarDecl decl) {
			assert decl != null;
			this.decl = decl;
			this.expr = Tools.getSingleUseTempExpression(decl);
		}

		@Override
		public StorageMeta getStorageMeta() {
			return decl.getStorageMeta();
		}

		@Override
		public Symbol getSymbol() {
			return decl.getMetaData();
		}

		@Override
		public ParameterLocation toParameterLocation() {
			// Only function parameters map to a caller-visible location, namely the identity path
			// off that parameter; any other local returns null.
			if (!decl.isFunArg()) {
				return null;
			} else {
				return new ParameterLocation(Parameter.forParameterDecl(decl), AccessPath.IDENTITY);
			}
		}

		@Override
		public Type getType() {
			// XXX: better to call decl.getTypeAsWritten?
			if (expr != null) {
				return expr.getTypeAsWritten();
			} else {
				return decl.getTypeAsWritten();
			}
		}

		/**
		 * Equality and hash use the declaration alone, so the separate VarLoc objects created for
		 * one declaration (for example twice in processEntry) act as the same map key.
		 */
		@Override
		public int hashCode() {
			return decl.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o.getClass() == getClass() && equals((VarLoc) o))
				return true;
			else
				return false;
		}

		public boolean equals(VarLoc o) {
			return decl.equals(o.decl);
		}

		@Override
		public String getFriendlyName() {
			return decl.getSimpleName();
		}

		@Override
		public String getUniqueName() {
			return decl.getUniqueName();
		}
	}

	/**
	 * Base location for a type with singleton storage; FullLoc.mk stops at any dereference whose
	 * written type is such a type, so every dereference of it lands on this one location.
	 */
	public static class SingletonLoc extends BaseLoc {
		public final TypeMeta typeMeta;

		public SingletonLoc(TypeMeta tm) {
			assert (tm.getSingletonStorage() != null);
			this.typeMeta = tm;
		}

		@Override
		public StorageMeta getStorageMeta() {
			return typeMeta.getSingletonStorage();
		}

		@Override
		public Symbol getSymbol() {
			return typeMeta;
		}

		@Override
		public ParameterLocation toParameterLocation() {
			// Singleton storage is exposed the same way fields are: a Global step off the GLOBALS
			// parameter, or null when there is no storage meta.
			StorageMeta sm = getStorageMeta();
			if (sm == null) {
				return null;
			}
			return new ParameterLocation(Parameter.GLOBALS,
					AccessPath.compose(AccessPath.IDENTITY, new AccessPath.Global(sm)));
		}

		@Override
		public Type getType() {
			return Type.get(typeMeta);
		}

		@Override
		public int hashCode() {
			return typeMeta.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o.getClass() == getClass() && equals((SingletonLoc) o))
				return true;
			else
				return false;
		}

		public boolean equals(SingletonLoc stl) {
			return typeMeta.equals(stl.typeMeta);
		}

		@Override
		public String getFriendlyName() {
			return typeMeta.getSimpleName();
		}

		@Override
		public String getUniqueName() {
			return typeMeta.getUniqueName();
		}
	}

	/**
	 * Root of every SSI location key; subclasses must keep equals and hashCode consistent, because
	 * these objects key the tracker maps and the defaults map.
	 */
	public static abstract class BaseLoc extends Ssi.LocB {
		public abstract StorageMeta getStorageMeta();

		public abstract Symbol getSymbol();

		public abstract ParameterLocation toParameterLocation();
	}

	/**
	 * A BaseLoc plus the selector path from it to the accessed location, ordered outward from the
	 * base; for example field b of index i of field a of variable v gives VarLoc(v) with path [a,
	 * [i], b].
	 */
	public static final class FullLoc {
		public static FullLoc mk(IRLocation loc) {
			// Convenience overloads: index expressions go to a discarding collection, and no field
			// is forced global unless a decider is supplied.
			return mk(loc, CollectionUtil.DISCARDING_COLLECTION);
		}

		public static FullLoc mk(IRLocation loc, GlobalFieldDecider gfd) {
			return mk(loc, CollectionUtil.DISCARDING_COLLECTION, gfd);
		}

		public static FullLoc mk(IRLocation loc, Collection<? super IRExpression> nested) {
			return mk(loc, nested, GlobalFieldDecider.NONE);
		}

		public static FullLoc mk(BaseLoc base) {
			return new FullLoc(base, new Selector[] {});
		}

		public static FullLoc mk(BaseLoc base, Selector selector) {
			return new FullLoc(base, new Selector[] { selector });
		}

		public static FullLoc mk(FullLoc loc, Selector selector) {
			// Copies the path with one extra slot, so the original FullLoc's array is left
			// untouched.
			Selector[] path = new Selector[loc.path.length + 1];
			System.arraycopy(loc.path, 0, path, 0, loc.path.length);
			path[loc.path.length] = selector;
			return new FullLoc(loc.base, path);
		}

		/**
		 * Reverses the inner-to-outer list that the main mk collects; with three entries, index 2
		 * goes to slot 0 and index 0 to slot 2. A null list means no selector was met and yields
		 * the shared IDENTITY array.
		 */
		private static FullLoc mk(BaseLoc base, ArrayList<Selector> reversePath) {
			final Selector[] path;
			if (reversePath != null) {
				path = new Selector[reversePath.size()];
				int readIndex = reversePath.size() - 1;
				int writeIndex = 0;
				while (writeIndex < reversePath.size()) {
					path[writeIndex] = reversePath.get(readIndex);
					writeIndex++;
					readIndex--;
				}
			} else {
				path = Selector.IDENTITY;
			}
			return new FullLoc(base, path);
		}

		/**
		 * Walks an access down to the node that roots it: a variable access, or a static field
		 * access. Non-static fields follow their instance, and dereferences and IRArrayAccess
		 * follow their base. A non-location instance or any other node kind gives null.
		 * Static-ness is checked before the instance, so a static field access is returned even if
		 * it has an instance expression.
		 */
		public static IRLocation getBase(IRLocation loc) {
			while (true) {
				if (loc instanceof IRVarAccess) {
					return loc;
				} else if (loc instanceof IRFieldAccess) {
					IRFieldAccess fa = Util.cast(loc);
					FieldMeta fieldMeta = fa.getFieldResolution();
					IRExpression instance = fa.getInstance();
					if (fieldMeta.isStatic()) {
						return fa;
					} else if (!(instance instanceof IRLocation)) {
						return null;
					}
					loc = Util.cast(instance);
				} else if (loc instanceof IRDereference) {
					loc = ((IRDereference) loc).getBase();
				} else if (loc instanceof IRArrayAccess) {
					loc = ((IRArrayAccess) loc).getBase();
				} else {
					Util.assertBadType(loc); // just in case
					return null;
				}
			}
		}

		/**
		 * Peels the access from the outside in, adding one selector per step to path (inner to
		 * outer), and stops at the first node that can act as a base. Index expressions of array
		 * and map accesses are added to nested so that the caller can process them as reads. The
		 * result is null for unresolved fields and unrecognised node kinds, and any indices
		 * already added stay in nested.
		 */
		public static FullLoc mk(IRLocation loc, Collection<? super IRExpression> nested, GlobalFieldDecider gfd) {
			ArrayList<Selector> path = null;
			while (true) {
				if (loc instanceof IRVarAccess) {
					IRVarAccess va = Util.cast(loc);
					IRVarDecl varDecl = va.getResolvedDecl();
					return mk(new VarLoc(varDecl), path);
				} else if (loc instanceof IRFieldAccess) {
					IRFieldAccess fa = Util.cast(loc);
					FieldMeta fieldMeta = fa.getFieldResolution();
					IRLocation instance = fa.getInstance();

					// An unresolved field cannot be named as a location, so the whole access
					// yields no FullLoc.
					if (fieldMeta instanceof UnknownFieldMeta) {
						return null;
					}

					// && binds tighter than ||, so this reads as: static, or dynamic with no
					// instance.
					if (fieldMeta.isStatic() || fieldMeta instanceof DynamicFieldMeta && instance == null) {
						return mk(new StaticFieldLoc(fieldMeta), path);
					} else if (gfd.shouldForceGlobal(fieldMeta)) {
						return mk(new ForcedGlobalFieldLoc(fieldMeta), path);
					} else {
						assert (instance != null) : "Non-static field resolution " + fieldMeta.getCanonicalName()
								+ " for FieldAccess with no instance expression: " + loc;
						// The list is created lazily, so an access that is a base at once keeps
						// the shared IDENTITY path.
						if (path == null) path = new ArrayList<Selector>(2);
						path.add(new Selector.Field(fa.getFieldResolution()));
						loc = instance;
					}
				} else if (loc instanceof IRDereference) {
					// Check whether the dereference hits a singleton
					Type type = loc.getTypeAsWritten();
					// Only a Type.Defined whose TypeMeta has singleton storage stops the walk; the
					// selectors gathered so far become the path from that singleton.
					if (type instanceof Type.Defined) {
						TypeMeta tm = ((Type.Defined) type).getDef();
						if (tm.getSingletonStorage() != null) {
							return mk(new SingletonLoc(tm), path);
						}
					}
					IRDereference deref = Util.cast(loc);
					if (path == null) path = new ArrayList<Selector>(2);
					path.add(Selector.DEREFERENCE);
					loc = deref.getBase();
				} else if (loc instanceof IRIndexedAccess) {
					IRIndexedAccess aa = Util.cast(loc);
					IRExpression index = aa.getIndex();
					if (path == null) path = new ArrayList<Selector>(2);
					// The index becomes part of the selector and is also queued in nested, so the
					// finder records reads of whatever the index expression uses.
					path.add(new Selector.ArrayIndex(index));
					nested.add(index);
					loc = aa.getBase();
				} else if (loc instanceof IRMapAccess) {
					IRMapAccess aa = Util.cast(loc);
					IRExpression index = aa.getIndex();
					if (path == null)
						path = new ArrayList<Selector>(2);
					// Only literal keys get a ConstantValue; any other key gives an
					// AssociativeIndex with a null index, and all such null-keyed selectors
					// compare equal, so non-literal keys into one map share a path.
					ConstantValue idx = null;
					if (index instanceof IRLiteralExp)
						idx = ConstantValueResolver.createConstantValue((IRLiteralExp) index);
					path.add(new Selector.AssociativeIndex(idx));
					nested.add(index);
					loc = aa.getBase();
				} else {
					Util.assertBadType(loc); // just in case
					return null;
				}
			}
		}

		public FullLoc(BaseLoc base, Selector[] path) {
			this.base = base;
			this.path = path;
		}

		@Override
		public int hashCode() {
			// Paths compare element by element through Selector.equals, so two ArrayIndex steps
			// match only when their index expression nodes are equal.
			return base.hashCode() ^ Arrays.hashCode(path);
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && getClass().equals(o.getClass()) && equals((FullLoc) o))
				return true;
			else
				return false;
		}

		public boolean equals(FullLoc o) {
			if (base.equals(o.base) && Arrays.equals(path, o.path))
				return true;
			else
				return false;
		}

		public final BaseLoc base;
		public final Selector[] path;

		/**
		 * Process-wide synchronized set, written out by writeState and replaced by readState; the
		 * LinkedHashSet keeps insertion order.
		 */
		private static Set<Pair<String, FunMeta>> UnresolvedWarnList = Collections
				.synchronizedSet(new LinkedHashSet<Pair<String, FunMeta>>());
	}

	/**
	 * Tracker callback for the def side of an assignment: the new Var created for the Assign
	 * becomes its target.
	 */
	private static final SsiGen.Builder.VarAssigner<Assign<?>> VAR_ASSIGNER_ASSIGN = new SsiGen.Builder.VarAssigner<Assign<?>>() {
		@Override
		public void setVar(Assign<?> node, Var var) {
			node.setTarget(var);
		}

		@Override
		public String getName() {
			return "Unknown";
		}
	};

	/**
	 * Tracker callback for the use side of an assignment: the Var reaching the statement is stored
	 * as the Assign's previous version.
	 */
	private static final SsiGen.Builder.VarAssigner<Assign.Read<?>> VAR_ASSIGNER_ASSIGN_READ = new SsiGen.Builder.VarAssigner<Assign.Read<?>>() {
		@Override
		public void setVar(Assign.Read<?> node, Var var) {
			(node.def).setPrevious(var);
		}

		@Override
		public String getName() {
			return "Unknown";
		}
	};

	/**
	 * Tracker callback for plain reads; each call appends to the Read's bases, so one Read can
	 * collect several reaching Vars.
	 */
	private static final SsiGen.Builder.VarAssigner<Read> VAR_ASSIGNER_READ = new SsiGen.Builder.VarAssigner<Read>() {
		@Override
		public void setVar(Read node, Var var) {
			node.setBase(var);
		}

		@Override
		public String getName() {
			return "Unknown";
		}
	};

	public Read getRead(IRExpression loc) {
		// Expressions that are not locations never have a read entry, so null is returned for
		// them.
		if (loc instanceof IRLocation) {
			return reads.get(BufferTools.getTransitiveBaseLoc(loc));
		}
		return null;
	}

	/**
	 * Use of a base location for one IR access. It can carry several selector paths (added with
	 * append) and several base Vars (added with setBase); getBase and getPath return the first of
	 * each and throw when the list is empty.
	 */
	public static class Read extends Ssi.UseC {
		private final List<Selector[]> paths = new LinkedList<Selector[]>();
		private final List<Var> bases = new LinkedList<Var>();
		public final IRLocation access; // Keep track of original access

		public Read(Selector[] path, IRLocation access) {
			paths.add(path);
			this.access = access;
		}

		public boolean containsSelectors(Selector[] path) {
			// Each stored path is tried with element-wise equality until one matches.
			for (Selector[] p : paths) {
				if (Selector.eq(p, path)) return true;
			}
			return false;
		}

		public boolean containsShadowField(ShadowField field) {
			// The shadow field is first turned into its selector path; the value field maps to the
			// empty path, so it matches a stored identity path.
			Selector[] s = Selector.mkSelector(field);
			return containsSelectors(s);
		}

		// Get a non faked path
		public Selector[] getNonFakedPath() {
			// Returns the first stored path whose last selector is not a FakeField, or null if
			// every path ends in one.
			for (Selector[] path : paths) {
				if (!Selector.lastFieldIsFaked(path)) {
					return path;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			// With no bases yet, each path is shown from a <null> placeholder; otherwise every
			// base is paired with every path, so 2 bases and 3 paths give 6 comma-terminated
			// entries.
			if (this.bases.isEmpty()) {
				for (Selector[] p : paths) {
					stringBuilder.append(Selector.getFriendlyName("<null>", p));
					stringBuilder.append(",");
				}
			} else {
				for (Var v : this.bases) {
					for (Selector[] p : paths) {
						stringBuilder.append(Selector.getFriendlyName(v.toString(), p));
						stringBuilder.append(",");
					}
				}
			}
			return stringBuilder.toString();
		}

		public void append(Selector[] path) {
			paths.add(path);
		}

		public void renderAll(List<String> lst) {
			// Adds the same base-by-path cross product as toString, one string per pair, to the
			// caller's list.
			if (this.bases.isEmpty()) {
				for (Selector[] p : paths) {
					lst.add(Selector.getFriendlyName("<null>", p));
				}
			}
			for (Var v : this.bases) {
				for (Selector[] p : paths) {
					lst.add(Selector.getFriendlyName(v.toString(), p));
				}
			}
		}

		public Var getBase() {
			return this.bases.get(0);
		}

		public void setBase(Var var) {
			this.bases.add(var);
		}

		public Selector[] getPath() {
			return paths.get(0);
		}

		public List<Selector[]> getPaths() {
			return paths;
		}

		public int numberOfBases() {
			return bases.size();
		}
	}

	/**
	 * Definitions that exist at function entry rather than at a statement; these are what the
	 * defaults map holds.
	 */
	public static abstract class Incoming extends Ssi.DefC {
	}

	public static final class Undefined extends Incoming {
		public final BaseLoc loc;

		public Undefined(BaseLoc loc) {
			this.loc = loc;
		}
	}

	/**
	 * var is filled in by processEntry with the Var that the tracker returns for the parameter's
	 * VarLoc.
	 */
	public static final class ParamDef extends Incoming {
		public final IRVarDecl decl;
		private Var var;

		public ParamDef(IRVarDecl decl) {
			this.decl = decl;
		}

		public Var getVar() {
			return var;
		}

		public void setVar(Var var) {
			this.var = var;
		}
	}

	/**
	 * Definition made by one assignment statement. target is the new Var and previous the Var
	 * reaching the statement; both are set later by the tracker callbacks, and the renderers read
	 * both.
	 */
	public static abstract class Assign<T> extends Ssi.DefC {

		protected Assign(IRLocation lhs, T value, BaseLoc baseLoc) {
			this.lhs = lhs;
			this.value = value;
			this.baseLoc = baseLoc;
		}

		@Override
		public String toString() {
			return "target:" + target + " lhs:" + lhs + " value:" + value + " previous:" + previous + " baseLoc:"
					+ baseLoc;
		}

		public Var getTarget() {
			return target;
		}

		public void setTarget(Var var) {
			this.target = var;
		}

		public Var getPrevious() {
			return previous;
		}

		public void setPrevious(Var var) {
			this.previous = var;
		}

		/**
		 * Write to the whole base location, so its path is the empty IDENTITY.
		 */
		public static final class Complete<T> extends Assign<T> {
			public Complete(IRLocation lhs, T value, BaseLoc baseLoc) {
				super(lhs, value, baseLoc);
			}

			@Override
			public Selector[] getPath() {
				return Selector.IDENTITY;
			}

			@Override
			public String toString() {
				return "Assign.Complete{" + super.toString() + "}";
			}
		}

		/**
		 * Write to part of the base, recorded with the path to the written part; for example v.a =
		 * x has path [a], and with target index 3 and previous index 2 the renderer prints :{3/2}.
		 */
		public static class Partial<T> extends Assign<T> {
			public Partial(IRLocation lhs, T value, BaseLoc baseLoc, Selector[] path) {
				super(lhs, value, baseLoc);
				this.path = path;
			}

			public final Selector[] path;

			@Override
			public Selector[] getPath() {
				return path;
			}

			@Override
			public String toString() {
				return "Assign.Partial{" + super.toString() + " path:" + Selector.getFriendlyName("", path) + "}";
			}
		}

		/**
		 * Use paired with each assignment so that the tracker reports the Var reaching it; through
		 * VAR_ASSIGNER_ASSIGN_READ that Var becomes the Assign's previous.
		 */
		public static final class Read<T> extends Ssi.UseC {
			public Read(Assign<T> def) {
				this.def = def;
			}

			@Override
			public String toString() {
				return "Assign.Read{" + def.toString() + "}";
			}

			public final Assign<T> def;
		}

		public abstract Selector[] getPath();

		public final IRLocation lhs;
		public final T value;
		private Var target;
		private Var previous;
		public final BaseLoc baseLoc;
	}

	/**
	 * Renders statements with SSI version suffixes. The constructor regroups reads and assigns by
	 * FullLoc.getBase, so the root variable or static field node can find the entries of every
	 * access built on it.
	 */
	public static class BlockRenderer extends SsiBlockRenderer<BaseLoc> {
		public BlockRenderer(NstSpliceSsi ssi) {
			super(ssi);
			mapToBase(baseReads = new LinkedHashMap<IRLocation, List<Read>>(), ssi.reads);
			mapToBase(baseAssigns = new LinkedHashMap<IRLocation, List<DefC>>(), ssi.assigns);
		}

		public final Map<IRLocation, List<Read>> baseReads;
		public final Map<IRLocation, List<DefC>> baseAssigns;

		/**
		 * Accesses with no base node are skipped; entries that share a base are kept in a list in
		 * source-map iteration order.
		 */
		private static <V> void mapToBase(Map<IRLocation, List<V>> target, Map<IRLocation, ? extends V> source) {
			for (Map.Entry<IRLocation, ? extends V> entry : source.entrySet()) {
				IRLocation loc = entry.getKey();
				IRLocation base = FullLoc.getBase(loc);
				if (base == null) continue;
				List<V> ls = target.get(base);
				if (ls == null) target.put(base, ls = new LinkedList<V>());
				ls.add(entry.getValue());
			}
		}

		@Override
		public String renderDereference(IRDereference d) {
			// A dereference renders as its base followed by .*, matching the * selector in unique
			// names.
			String s = super.renderExpression(d.getBase());
			return s + ".*";
		}

		@Override
		public String renderVarAccess(IRVarAccess $) { return INSTANCE.renderVarAccess($); }

		@Override
		public String renderFieldAccess(IRFieldAccess $) {
			// Only static field accesses get a version suffix here; plain variable accesses are
			// rendered without one, unlike in BufferBlockRenderer.
			FieldMeta fm = $.getFieldResolution();
			if (fm.isStatic())
				return renderSsiLocation(INSTANCE.renderFieldAccess($), $);
			else
				return super.renderFieldAccess($);
		}

		/**
		 * Only the first read and the first assign grouped under loc are used. A read prints :n
		 * with its first base Var's index, a complete assign prints :n with its target, and a
		 * partial prints :{target/previous}. When both a read and an assign are present it prints
		 * the error marker; when neither is present, just the base text.
		 */
		public String renderSsiLocation(String base, IRLocation loc) {
			List<? extends Ssi.UseC> reads = baseReads.get(loc);
			List<? extends Ssi.DefC> assigns = baseAssigns.get(loc);
			Ssi.UseC read = (reads == null ? null : (reads.isEmpty() ? null : reads.get(0)));
			Ssi.DefC assign = (assigns == null ? null : (assigns.isEmpty() ? null : assigns.get(0)));
			String append;
			if (read != null && assign != null)
				append = "{*** Error/Both ***}";
			else if (read != null && read instanceof Read) {
				Read read2 = (Read) read;
				append = ":" + read2.getBase().index;
			} else if (assign != null && assign instanceof Assign) {
				Assign<?> assign2 = (Assign<?>) assign;
				int targetIndex = assign2.getTarget().index;
				if (assign instanceof Assign.Partial) {
					Assign.Partial<?> partial = Util.cast(assign);
					int previousIndex = partial.getPrevious().index;
					append = ":{" + targetIndex + "/" + previousIndex + "}";
				} else if (assign instanceof Assign.Complete) {
					append = ":" + targetIndex;
				} else {
					Util.assertBadType(assign);
					append = "{*** Error/Assign ***}";
				}
			} else {
				append = "";
			}
			return base + append;
		}
	}

	/**
	 * Variant that also tags plain variable accesses; its renderSsiLocation takes the first read
	 * as a Read directly, since baseReads holds only Read values.
	 */
	public static class BufferBlockRenderer extends BlockRenderer {
		public BufferBlockRenderer(NstSpliceSsi ssi) {
			super(ssi);
		}

		@Override
		public String renderVarAccess(IRVarAccess $) {
			return renderSsiLocation(BlockRenderer.INSTANCE.renderVarAccess($), $);
		}

		@Override
		public String renderFieldAccess(IRFieldAccess $) {
			FieldMeta fm = $.getFieldResolution();
			if (fm.isStatic())
				return renderSsiLocation(BlockRenderer.INSTANCE.renderFieldAccess($), $);
			else
				return super.renderFieldAccess($);
		}

		@Override
		public String renderSsiLocation(String base, IRLocation loc) {
			List<Read> reads = baseReads.get(loc);
			List<DefC> assigns = baseAssigns.get(loc);
			Read read = (reads == null || reads.isEmpty()) ? null : reads.get(0);
			DefC assign = (assigns == null || assigns.isEmpty()) ? null : assigns.get(0);
			String append;
			if (read != null && assign != null)
				append = "{*** Error/Both ***}";
			else if (read != null) {
				append = ":" + read.getBase().index;
			} else if (assign != null && assign instanceof Assign) {
				Assign<?> assign2 = (Assign<?>) assign;
				int targetIndex = assign2.getTarget().index;
				if (assign instanceof Assign.Partial) {
					Assign.Partial<?> partial = Util.cast(assign);
					int previousIndex = partial.getPrevious().index;
					append = ":{" + targetIndex + "/" + previousIndex + "}";
				} else if (assign instanceof Assign.Complete) {
					append = ":" + targetIndex;
				} else {
					Util.assertBadType(assign);
					append = "{*** Error/Assign ***}";
				}
			} else {
				append = "";
			}
			return base + append;
		}
	}

	// Right now we wrap a path within a loc
	public static class SsiLoc implements Comparable<SsiLoc> {
		/**
		 * The stored path is the given one shortened by Selector.cut against the base location's
		 * type; with no base or no base location the path is emptied, so the SsiLoc names just its
		 * Var.
		 */
		public SsiLoc(Var base, Selector[] path) {
			this.base = base;
			if (base == null || base.loc == null)
				this.path = new Selector[0];
			else
				this.path = Selector.cut(base.loc.getType(), path);
		}

		public String getUniqueName() {
			// Names join the base name and the selector names with dots; for example base v and
			// path [a, *] give v.a.*.
			return Selector.getUniqueName(this.base.getUniqueName(), this.path);
		}

		public String getFriendlyName() {
			return Selector.getFriendlyName(this.base.getFriendlyName(), this.path);
		}

		public static SsiLoc append(SsiLoc loc, Selector[] path) {
			// The concatenated path goes through the constructor's cut again, so the result can be
			// shorter than the two inputs together.
			Selector[] newPath = Selector.concat(loc.path, path);
			return new SsiLoc(loc.base, newPath);
		}

		@Override
		public String toString() {
			return getUniqueName();
		}

		@Override
		public int hashCode() {
			// Hash, equality and ordering all rely on the unique name, so two ArrayIndex steps on
			// distinct nodes with the same literal produce the same name and the same location.
			return base.hashCode() ^ getUniqueName().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o.getClass() == getClass() && equals((SsiLoc) o))
				return true;
			else
				return false;
		}

		public boolean equals(SsiLoc o) {
			return sameLoc(o.base, o.path);
		}

		/**
		 * The candidate path is normalised through a new SsiLoc before the names are compared, so
		 * an uncut path matches its cut form on the same base.
		 */
		public boolean sameLoc(Var base, Selector[] path) {
			if (!this.base.equals(base)) return false;
			if (getUniqueName().equals(new SsiLoc(base, path).getUniqueName()))
				return true;
			else
				return false;
		}

		@Override
		public int compareTo(@NotNull SsiLoc other) {
			return getUniqueName().compareTo(other.getUniqueName());
		}

		/**
		 * Returns the type of the {@link cn.com.solbevel.scan.ir.nodes.IRExpression} associate with the base + path
		 *
		 * @return the type of the expression associated with the loc
		 */
		public Type getType() {
			// The type source depends on how the base was defined: an undefined variable uses its
			// VarLoc type, an Assign uses the base location's type with outer typedefs removed, a
			// parameter uses its declared type, and a join over a variable uses the VarLoc type.
			// Anything else, including undefined fields and singletons, returns null.
			if (base.def instanceof Undefined) {
				Undefined udef = Util.cast(base.def);
				if (udef.loc instanceof VarLoc) {
					VarLoc varLoc = Util.cast(udef.loc);
					Type type = varLoc.getType();
					return Selector.getType(type, path);
				}
			} else if (base.def instanceof Assign) {
				Type type = base.loc.getType();
				return Selector.getType(type.unwrapOuterTypedefs(), path);
			} else if (base.def instanceof ParamDef) {
				ParamDef pd = Util.cast(base.def);
				return Selector.getType(pd.decl.getTypeAsWritten(), path);
			} else if (base.def instanceof Ssi.JoinDef && base.loc instanceof NstSpliceSsi.VarLoc) {
				VarLoc loc = Util.cast(base.loc);
				return Selector.getType(loc.getType().unwrapOuterTypedefs(), path);
			}
			return null;
		}

		public Triple<Integer, Boolean, Boolean> getTypeMatrix() {
			// Returns width, signedness and report-as-signed. A path ending in one of the four
			// shadow-field selectors takes that ShadowField's fixed triple; otherwise the width
			// and both booleans are computed from getType().
			if (Selector.endWith(path, Selector.OFFSET))
				return Triple.of(ShadowField.OFFSET.width, ShadowField.OFFSET.signed, ShadowField.OFFSET.reportAsSigned);
			else if (Selector.endWith(path, Selector.SIZE))
				return Triple.of(ShadowField.SIZE.width, ShadowField.SIZE.signed, ShadowField.SIZE.reportAsSigned);
			else if (Selector.endWith(path, Selector.STRLEN))
				return Triple.of(ShadowField.STRLEN.width, ShadowField.STRLEN.signed, ShadowField.STRLEN.reportAsSigned);
			else if (Selector.endWith(path, Selector.ISNULL))
				return Triple.of(ShadowField.ISNULL.width, ShadowField.ISNULL.signed, ShadowField.ISNULL.reportAsSigned);
			Type type = getType();
			return Triple.<Integer, Boolean, Boolean>of(ShadowField.Value.getBitLength(type),
					ShadowField.Value.isSigned(type), ShadowField.Value.isSigned(type));
		}

		public final Var base;
		public final Selector[] path;
	}

	/**
	 * A Var paired with a shadow field instead of a path; the inherited path is always empty, and
	 * equality and hash use only the base and the field.
	 */
	public static class SsiLocShadow extends SsiLoc {
		public SsiLocShadow(Var base, ShadowField field) {
			super(base, new Selector[0]);
			this.field = field;
		}

		@Override
		public String toString() {
			return this.base.toString() + "." + this.field.toString();
		}

		@Override
		public int hashCode() {
			return this.base.hashCode() ^ (this.field.toString() + "~").hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SsiLocShadow && this.field.equals(((SsiLocShadow) o).field)
					&& this.base.equals(((SsiLocShadow) o).base))
				return true;
			else
				return false;
		}

		public final ShadowField field;

		@Override
		public int compareTo(@NotNull SsiLoc other) {
			return 0;
		}
	}

	/**
	 * One step of an access path. equals and hashCode give exact identity, roughEquals a tri-state
	 * match, and compareTo and reachableCompareTo the looser ordering that TypedSelector relies on
	 * inside cut0's TreeMap.
	 */
	public abstract static class Selector implements ReachableComparable<Selector> {
		/**
		 * Array or pointer indexing by an IR expression; equality compares the index nodes.
		 */
		public static final class ArrayIndex extends Selector {
			public ArrayIndex(IRExpression index) {
				this.index = index;
			}

			@Override
			public int hashCode() {
				return index.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o != null && o.getClass() == getClass() && equals((ArrayIndex) o))
					return true;
				else
					return false;
			}

			public boolean equals(ArrayIndex o) {
				return index.equals(o.index);
			}

			@NotNull
			public String getUniqueName() {
				// A literal index prints its literal text, and any other index prints its
				// expression tree, for example [0] or [i+1].
				if (index instanceof IRLiteralExp) {
					return "[" + ((IRLiteralExp) index).literalString() + "]";
				}
				return "[" + index.treeToString() + "]";
			}

			@NotNull
			public String getFriendlyName() {
				return "[" + index.treeToString() + "]";
			}

			@Override
			public String toString() { return getUniqueName(); }

			public Type getType(Type t) {
				// Indexing an array gives its element type and indexing a pointer its target type;
				// any other type passes through unchanged.
				t = BufferTools.unwrap(t);
				if (t instanceof Type.Array) {
					Type.Array a = Util.cast(t);
					return a.getElement();
				} else if (t instanceof Type.Pointer) {
					Type.Pointer a = Util.cast(t);
					return a.getTarget();
				}
				return t;
			}

			@Override
			public int compareTo(@NotNull Object o) {
				// Every ArrayIndex compares equal whatever its index, and it sorts before any
				// other selector kind, so inside cut0 indices never tell TreeMap keys apart.
				if (o instanceof ArrayIndex)
					return 0;
				return -1;
			}

			@Override
			public int reachableCompareTo(Selector o) {
				return compareTo(o);
			}

			public boolean isToolGenerated() {
				// True only for a literal long 0 whose parent indexed access is itself marked
				// tool-generated.
				if (index instanceof IRLiteralExp.Long && ((IRLiteralExp.Long) index).getLongValue() == 0) {
					if (index.getParent() instanceof IRIndexedAccess
							&& ((IRIndexedAccess) index.getParent()).isToolGenerated()) {
						return true;
					}
				}
				return false;
			}

			public final IRExpression index;
		}

		/**
		 * Map lookup step keyed by a constant; a null index stands for a non-literal key and
		 * equals any other null-keyed step.
		 */
		public static final class AssociativeIndex extends Selector {
			public AssociativeIndex(ConstantValue index) {
				this.index = index;
			}

			@Override
			public int hashCode() {
				return index == null ? 0 : index.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o != null && o.getClass() == getClass() && equals((AssociativeIndex) o))
					return true;
				else
					return false;
			}

			public boolean equals(AssociativeIndex o) {
				return index == null ? o.index == null : index.equals(o.index);
			}

			@NotNull
			public String getUniqueName() {
				// The # marks map keys in unique names, so key k gives [#'k'] while the friendly
				// name is ['k'].
				return "[#'" + index + "']";
			}

			@NotNull
			public String getFriendlyName() {
				return "['" + index + "']";
			}

			@Override
			public String toString() { return "['" + index + "']"; }

			public Type getType(Type t) {
				// Only an array-typed container yields an element type; anything else gives null,
				// which ends Selector.getType.
				t = BufferTools.unwrap(t);
				if (!(t instanceof Type.Array))
					return null;
				Type.Array a = Util.cast(t);
				return a.getElement();
			}

			@Override
			public int compareTo(@NotNull Object o) {
				// Always reports greater, so an AssociativeIndex sorts after every other selector.
				return 1;
			}

			@Override
			public int reachableCompareTo(Selector o) {
				return compareTo(o);
			}

			public final ConstantValue index;
		}

		/**
		 * Synthetic selector naming a shadow property such as size or offset; it has no real type,
		 * so getType returns null.
		 */
		public static final class FakeField extends Selector {
			public final String name;

			public FakeField(String name) {
				this.name = name;
			}

			@Override
			public int hashCode() {
				return name.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o != null && o.getClass() == getClass() && equals((FakeField) o))
					return true;
				else
					return false;
			}

			public boolean equals(FakeField o) {
				return name.equals(o.name);
			}

			@NotNull
			public String getUniqueName() {
				return name;
			}

			@NotNull
			public String getFriendlyName() {
				return name;
			}

			public Type getType(Type t) {
				return null;
			}

			@Override
			public TriState roughEquals(Selector o) {
				return o.getClass().equals(getClass()) ? roughEquals((FakeField) o) : TriState.NO;
			}

			public TriState roughEquals(FakeField o) {
				return TriState.fromBoolean(name.equals(o.name));
			}

			@Override
			public int compareTo(@NotNull Object o) {
				if (o instanceof FakeField) {
					FakeField that = (FakeField) o;
					return name.compareTo(that.name);
				}
				return -1;
			}

			@Override
			public int reachableCompareTo(Selector o) {
				return compareTo(o);
			}

			public static ShadowField toShadowField(Selector s) {
				// Compares with the four shared constants by name; VALUE and any other name give
				// null.
				ShadowField field = null;
				if (SIZE.equals(s))
					field = ShadowField.SIZE;
				else if (OFFSET.equals(s))
					field = ShadowField.OFFSET;
				else if (STRLEN.equals(s))
					field = ShadowField.STRLEN;
				else if (ISNULL.equals(s))
					field = ShadowField.ISNULL;
				return field;
			}

		}

		/**
		 * Non-static field step; the assertion rejects static fields, which FullLoc.mk turns into
		 * base locations instead.
		 */
		public static final class Field extends Selector {
			public Field(FieldMeta field) {
				assert (!field.isStatic());
				this.field = field;
			}

			@Override
			public int hashCode() {
				return field.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				assert (o != null);
				if (o.getClass() == getClass() && equals((Field) o))
					return true;
				else
					return false;
			}

			public boolean equals(Field o) {
				return field.equals(o.field);
			}

			@NotNull
			public String getUniqueName() {
				return field.getSimpleName();
			}

			@NotNull
			public String getFriendlyName() {
				return field.getSimpleName();
			}

			public Type getType(Type t) {
				// Looks the field up by simple name in the unwrapped struct type, or in the
				// pointee when the type is a pointer, so the step also works through an implicit
				// dereference. A missing field gives Type.UNKNOWN, and a different FieldMeta found
				// under the same name supplies its own type.
				t = BufferTools.unwrap(t);
				if (t instanceof Type.Defined) {
					TypeMeta tm = ((Type.Defined) t).getDef();
					FieldMeta expected = field;
					FieldMeta fm = tm.getField(expected.getSimpleName());
					if (fm == expected) {
						return fm.getType();
					} else if (fm == null) {
						return Type.UNKNOWN;
					} else if (!fm.getSimpleName().equals(expected.getSimpleName())) {
						TypeMeta f = fm.getEnclosingType();
						TypeMeta g = expected.getEnclosingType();
						Type f2 = Type.get(f);
						Type g2 = Type.get(g);
						if (f2 != g2) {
							return Type.UNKNOWN;
						}
					}
					return fm.getType();
				} else if (t instanceof Type.Pointer) {
					t = BufferTools.unwrap(((Type.Pointer) t).getTarget());
					if (t instanceof Type.Defined) {
						TypeMeta tm = ((Type.Defined) t).getDef();
						FieldMeta expected = field;
						FieldMeta fm = tm.getField(expected.getSimpleName());
						if (fm == null) {
							return Type.UNKNOWN;
						} else if (fm == expected || fm.getSimpleName().equals(expected.getSimpleName())) {
							// OK
						} else {
							TypeMeta f = fm.getEnclosingType();
							TypeMeta g = expected.getEnclosingType();
							Type f2 = Type.get(f);
							Type g2 = Type.get(g);
							if (f2 != g2) {
								return Type.UNKNOWN;
							}
						}
						return fm.getType();
					}
				}
				return Type.UNKNOWN;
			}

			@Override
			public TriState roughEquals(Selector o) {
				return o.getClass().equals(getClass()) ? roughEquals((Field) o) : TriState.NO;
			}

			public TriState roughEquals(Field o) {
				return TriState.fromBoolean(field.equals(o.field));
			}

			@Override
			public int reachableCompareTo(Selector o) {
				if (getClass() == o.getClass()) return 0;
				return -1;
			}

			@Override
			public int compareTo(@NotNull Object o) {
				if (o instanceof Field) {
					Field that = (Field) o;
					return this.field.getSimpleName().compareTo(that.field.getSimpleName());
				}
				return -1;
			}

			public final FieldMeta field;
		}

		/**
		 * A selector paired with the unwrapped type reached right after it; cut0 uses it as a
		 * TreeMap key to spot the same kind of step repeated at the same type.
		 */
		public static final class TypedSelector implements Comparable<TypedSelector> {
			public final Type type;
			public final Selector field;

			public TypedSelector(Type type, Selector field) {
				this.type = BufferTools.unwrap(type);
				this.field = field;
			}

			@Override
			public int compareTo(@NotNull TypedSelector that) {
				if (this.type == null || that.type == null) return this.field.reachableCompareTo(that.field);
				if (!isTypeEquivalent(this.type, that.type)) {
					return this.type.toString().compareTo(that.type.toString());
				}
				if (!(this.type instanceof Type.PlainPointer)) {
					return this.field.reachableCompareTo(that.field);
				}
				Type.PlainPointer pType = (Type.PlainPointer) this.type;
				Type elmtType = BufferTools.unwrap(pType.getTarget());
				if (!(this.field instanceof FakeField && that.field instanceof FakeField)
						&& !(this.field instanceof Field && that.field instanceof Field)) {
					return this.field.reachableCompareTo(that.field);
				}
				if (!(elmtType instanceof Type.Defined))
					return this.field.reachableCompareTo(that.field);
				TypeMeta tm = ((Type.Defined)elmtType).getDef();
				FieldMeta thisFm = tm.getField(this.field.getUniqueName());
				FieldMeta thatFm = tm.getField(that.field.getUniqueName());
				if (thisFm == null || thatFm == null)
					return this.field.reachableCompareTo(that.field);
				Type thisFieldType = thisFm.getType().unwrapAllTypedefs();
				Type thatFieldType = thatFm.getType().unwrapAllTypedefs();
				Type thisType = this.type.unwrapAllTypedefs();
				if (thisFieldType == null || thatFieldType == null) return this.field.reachableCompareTo(that.field);
				if (isTypeEquivalent(thisFieldType, thatFieldType) && isTypeEquivalent(thisType ,thisFieldType))
					return 0;
				else
					return thisFieldType.toString().compareTo(thatFieldType.toString());
			}

			/**
			 * Pointers and variable arrays count as pointer holders, and so do fixed arrays whose
			 * elements hold pointers, checked recursively; outer typedefs are removed first.
			 */
			public static boolean isPointerHolder(Type t) {
				Type t2 = t.unwrapOuterTypedefs();
				if (t2 instanceof Type.Array.Fixed)
					return isPointerHolder(((Type.Array.Fixed)t2).getElement());
				else if (t2 instanceof Type.Array.Variable)
					return true;
				else if (t2 instanceof Type.Pointer)
					return true;
				else
					return false;
			}
		}

		public static final class Dereference extends _Singleton {
			private Dereference() {
				super("*");
			}

			@Override
			public Type getType(Type t) {
				if (t instanceof Type.PlainPointer
						&& ((Type.PlainPointer) t).getTarget().unwrapOuterTypedefs() instanceof Type.Array.Variable)
					return ((Type.PlainPointer)t).getTarget();
				else
					return t;
			}

			@Override
			public int compareTo(@NotNull Object o) {
				if (o instanceof Dereference) return 0;
				return 1;
			}

			@Override
			public int reachableCompareTo(Selector o) {
				return compareTo(o);
			}
		}

		public static final class Reference extends _Singleton {
			private Reference() {
				super("&");
			}

			@Override
			public Type getType(Type t) {
				return BufferTools.unwrap(t).getPointer();
			}

			@Override
			public int compareTo(@NotNull Object o) {
				if (o instanceof Reference) return 0;
				return 1;
			}

			@Override
			public int reachableCompareTo(Selector o) {
				return compareTo(o);
			}
		}

		/**
		 * Selector kinds with a single shared instance each, so roughEquals compares by identity.
		 */
		public abstract static class _Singleton extends Selector {
			private _Singleton(String name) {
				this.name = name;
			}

			@NotNull
			@Override
			public String getUniqueName() {
				return name;
			}

			@NotNull
			@Override
			public String getFriendlyName() {
				return name;
			}

			@Override
			public TriState roughEquals(Selector o) {
				return TriState.fromBoolean(o == this);
			}

			private final String name;
		}

		@NotNull
		public abstract String getUniqueName();

		@NotNull
		public abstract String getFriendlyName();

		public abstract Type getType(Type t);

		/**
		 * Default rough match: YES when the selectors share a class, NO otherwise.
		 */
		public TriState roughEquals(Selector other) {
			return TriState.fromBoolean(getClass().equals(other.getClass()));
		}

		public static String getUniqueName(String base, Selector[] path) {
			// Each selector gets a leading dot, singletons included; for example base p with path
			// [*, a] gives p.*.a.
			StringBuilder stringBuilder = new StringBuilder(base);
			for (Selector selector : path) {
				stringBuilder.append(".");
				stringBuilder.append(selector.getUniqueName());
			}
			return stringBuilder.toString();
		}

		public static String getFriendlyName(String base, Selector[] path) {
			StringBuilder stringBuilder = new StringBuilder(base);
			for (Selector selector : path) {
				stringBuilder.append(".");
				stringBuilder.append(selector.getFriendlyName());
			}
			return stringBuilder.toString();
		}

		/**
		 * Converts a shadow field to an equivalent
		 * @param field
		 * @return - a {@link Selector}[] if field can be converted
		 * 			 otherwise {@code null}
		 */
		public static Selector[] mkSelector(ShadowField field) {
			// value maps to the empty path, while unbounded and any unknown name give null.
			if (field.name.equals("size")) {
				return new Selector[] { SIZE };
			} else if (field.name.equals("strlen")) {
				return new Selector[] { STRLEN };
			} else if (field.name.equals("offset")) {
				return new Selector[] { OFFSET };
			} else if (field.name.equals("isnull")) {
				return new Selector[] { ISNULL };
			} else if (field.name.equals("value")) {
				return IDENTITY;
			} else if (field.name.equals("unbounded")) {
				return null;
			} else {
				return null;
			}
		}

		public static ShadowField mkShadowField(FakeField field) {
			// Only the four shadow names map to a ShadowField; any other name trips the assertion
			// and returns null.
			if (field.name.equals("size")) {
				return ShadowField.SIZE;
			} else if (field.name.equals("strlen")) {
				return ShadowField.STRLEN;
			} else if (field.name.equals("offset")) {
				return ShadowField.OFFSET;
			} else if (field.name.equals("isnull")) {
				return ShadowField.ISNULL;
			} else {
				assert(false);
				return null;
			}
		}

		public static Selector[] concat(Selector[] first, Selector[] second) {
			Selector[] newPath = new Selector[first.length + second.length];
			int i = 0;
			for (Selector selector : first) {
				newPath[i++] = selector;
			}
			for (Selector selector : second) {
				newPath[i++] = selector;
			}
			return newPath;
		}

		public static boolean lastFieldIsFaked(Selector[] path) {
			// Returns true only when the last selector is a FakeField; an empty path gives false.
			assert (path != null);
			int length = path.length;
			if (length == 0) {
				return false;
			}
			if (path[length - 1] instanceof FakeField) {
				return true;
			} else {
				return false;
			}
		}

		public static boolean endWith(Selector[] path, Selector suffix) {
			// Compares only the final selector with equals; an empty path never matches.
			assert (path != null && suffix != null);
			int length = path.length;
			if (length == 0) {
				return false;
			} else if (path[length - 1].equals(suffix)) {
				return true;
			} else {
				return false;
			}
		}

		public static Selector[] removeLastN(Selector[] path, int n) {
			// Removing every selector returns the shared IDENTITY array; for example a length-3
			// path with n = 1 keeps its first two selectors.
			assert (path.length >= n);
			int length = path.length - n;
			if (length == 0) {
				return Selector.IDENTITY;
			} else {
				Selector[] newPath = new Selector[length];
				System.arraycopy(path, 0, newPath, 0, length);
				return newPath;
			}
		}

		public static boolean eq(Selector[] lhs, Selector[] rhs) {
			// Element-wise equality of two paths of equal length; two empty paths are equal.
			if (lhs.length != rhs.length) return false;
			int i = 0;
			for (Selector selector : lhs) {
				if (!selector.equals(rhs[i++])) return false;
			}
			return true;
		}

		public static boolean isIdentitySelector(Selector[] path) {
			if (path.length == 0) {
				return true;
			} else {
				return false;
			}
		}

		public static boolean endWith(Selector[] path, Selector[] suffix) {
			// Compares from the end backwards; an empty suffix matches any path, and a suffix
			// longer than the path never matches.
			assert (path != null && suffix != null);
			int plength = path.length;
			int slength = suffix.length;
			if (plength < slength) {
				return false;
			}
			for (int i = 1; i <= slength; i++) {
				if (!path[plength - i].equals(suffix[slength - i])) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns the type reached by the path, ignoring a trailing shadow field.
		 * @param baseType
		 * @param path
		 * @return {@code baseType} for an empty path, else the type of the path
		 * without its trailing shadow field
		 */
		public static Type getNonShadowFieldType(Type baseType, Selector[] path) {
			if (path.length <= 0) {
				return baseType;
			} else if (path[path.length - 1] instanceof FakeField) {
				Selector[] newPath = new Selector[path.length - 1];
				System.arraycopy(path, 0, newPath, 0, newPath.length);
				return getType(baseType, newPath);
			} else {
				return getType(baseType, path);
			}
		}

		public static Type getType(Type baseType, Selector[] path) {
			// Applies each selector's getType in turn to the base type; a null reached before the
			// last step returns null, for example after an AssociativeIndex on a non-array.
			Type t = baseType;
			for (Selector s : path) {
				if (t == null) {
					return null;
				}
				t = s.getType(t);
			}
			return t;
		}

		public static FieldMeta getFieldMeta(Type baseType, Selector[] path) {
			// Only a path ending in a Field gives a result: the type reached by the prefix is
			// asked for a field with that name. Any exception while resolving that type or its
			// TypeMeta gives null.
			if (path.length <= 0)
				return null;
			final Selector[] partialPath;
			int i;
			partialPath = new Selector[path.length - 1];
			for (i = 0; i < partialPath.length; i++) {
				partialPath[i] = path[i];
			}
			if (path[i] instanceof Field) {
				Field field = Util.cast(path[i]);
				try {
					Type type = getType(baseType, partialPath);
					if (type == null)
						return null;
					return type.getTypeMeta().getField(field.getUniqueName());
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		}

		public static Selector[] derefMultiIndices(Selector[] path) {
			// Strips only trailing ArrayIndex selectors; for example [a, [i], [j]] becomes [a],
			// while [[i], a] stays as it is.
			LinkedList<Selector> lst = new LinkedList<Selector>();
			for (Selector s : path) {
				lst.addLast(s);
			}
			while (!lst.isEmpty()) {
				Selector s = lst.getLast();
				if (s instanceof ArrayIndex) {
					lst.removeLast();
				} else {
					break;
				}
			}
			Selector[] resultPath = new Selector[lst.size()];
			lst.toArray(resultPath);
			return resultPath;
		}

		public static Selector[] cut(Type baseType, Selector[] path) {
			// A trailing shadow-field selector is set aside, the rest of the path is cut, and the
			// shadow field is appended again so it survives.
			if (lastFieldIsFaked(path)) {
				Selector[] tmpPath = new Selector[path.length - 1];
				System.arraycopy(path, 0, tmpPath, 0, tmpPath.length);
				tmpPath = cut0(baseType, tmpPath);
				return concat(tmpPath, new Selector[] { path[path.length - 1] });
			} else {
				return cut0(baseType, path);
			}
		}

		/**
		 * Collapses repeats through pointer-holding fields. Each selector is typed by walking from
		 * the base type, and the path is then scanned from the end back to the front. A Field
		 * whose TypedSelector matches a later one drops itself and everything between the two. For
		 * example, with p of type Node*, path [next, next, data] becomes [next, data]. Paths
		 * shorter than two, or any exception, return the input unchanged.
		 */
		private static Selector[] cut0(Type baseType, Selector[] path) {
			assert(path != null) : "path is null";
			TreeMap<TypedSelector, Integer> typeLocations = new TreeMap<TypedSelector, Integer>();
			TreeMap<Integer, Selector> remainingSelectors = new TreeMap<Integer, Selector>((left, right) -> left.compareTo(right));
			TypedSelector[] tmpPath = new TypedSelector[path.length];
			Selector[] resultPath = path;
			if (path.length < 2) return path;
			try {
				do {
					Type t;
					if (baseType == null) break;
					t = BufferTools.unwrap(baseType);
					int i = 0;
					for (Selector s : path) {
						t = BufferTools.unwrap(s.getType(t));
						tmpPath[i] = new TypedSelector(t, s);
						i++;
					}
					int rIndexOfNonShadowField = lastFieldIsFaked(path) ? 2 : 1;
					if (path.length > rIndexOfNonShadowField) {
						// Walk backwards; a repeated pointer-holding field drops the selectors between the repeats
						for (i = path.length - rIndexOfNonShadowField; i >= 0; i--) {
							TypedSelector s = tmpPath[i];
							if (TypedSelector.isPointerHolder(s.type) && s.field instanceof Field
									&& typeLocations.containsKey(s)) {
								int start = typeLocations.get(s).intValue() - 1;
								while (start > i)
									remainingSelectors.remove(start--);
								continue;
							}
							typeLocations.put(s, i);
							remainingSelectors.put(i, s.field);
						}
						// The path is rebuilt only when something was dropped; keys are visited in
						// ascending order, so the kept selectors keep their original order, and
						// otherwise the input array itself is returned.
						if (path.length > remainingSelectors.size() && !remainingSelectors.isEmpty()) {
							resultPath = new Selector[remainingSelectors.size()];
							int key = remainingSelectors.firstKey();
							for (i = 0;; i++) {
								resultPath[i] = remainingSelectors.remove(key);
								if (remainingSelectors.isEmpty()) break;
								key = remainingSelectors.firstKey();
							}
						}
					}
				} while (false);
			} catch (Exception e) { return path; }
			assert (resultPath.length <= 20) : "cut cannot reduce the length of \""
									+ getUniqueName("", path) + "\"";
			return resultPath;
		}

		@Override
		public String toString() {
			return getUniqueName();
		}

		/**
		 * Structural type match after all typedefs are removed: fixed arrays need equal lengths
		 * and equivalent elements, structs the same TypeMeta, and references and pointers
		 * equivalent targets, while primitives and functions use plain equality.
		 */
		private static boolean isTypeEquivalent(Type lhs, Type rhs) {
			if (lhs.equals(rhs))
				return true;
			lhs = lhs.unwrapAllTypedefs();
			rhs = rhs.unwrapAllTypedefs();
			if (lhs instanceof Type.Array.Fixed && rhs instanceof Type.Array.Fixed) {
				Type.Array.Fixed lhsa = Util.cast(lhs);
				Type.Array.Fixed rhsa = Util.cast(rhs);
				if (lhsa.getNumElements() == rhsa.getNumElements() &&
						isTypeEquivalent(lhsa.getElement(), rhsa.getElement())) {
					return true;
				} else {
					return false;
				}
			} else if (lhs instanceof Type.Primitive && rhs instanceof Type.Primitive) {
				return lhs.equals(rhs);
			} else if (lhs instanceof Type.Defined && rhs instanceof Type.Defined) {
				Type.Defined lhsd = Util.cast(lhs);
				Type.Defined rhsd = Util.cast(rhs);
				return lhsd.getDef().equals(rhsd.getDef());
			} else if (lhs instanceof Type.CppReference && rhs instanceof Type.CppReference) {
				Type.CppReference lhsr = Util.cast(lhs);
				Type.CppReference rhsr = Util.cast(rhs);
				return isTypeEquivalent(lhsr.getTarget(), rhsr.getTarget());
			} else if (lhs instanceof Type.Function && rhs instanceof Type.Function) {
				return lhs.equals(rhs);
			} else if (lhs instanceof Type.PlainPointer && rhs instanceof Type.PlainPointer) {
				Type.PlainPointer lhsp = Util.cast(lhs);
				Type.PlainPointer rhsp = Util.cast(rhs);
				return isTypeEquivalent(lhsp.getTarget(), rhsp.getTarget());
			} else if (lhs instanceof Type.Pointer && rhs instanceof Type.Pointer) {
				Type.Pointer lhsp = Util.cast(lhs);
				Type.Pointer rhsp = Util.cast(rhs);
				return isTypeEquivalent(lhsp.getTarget(), rhsp.getTarget());
			} else {
				return false;
			}
		}

		/**
		 * Shared shadow-field selectors named after their ShadowField; FakeField equality is by
		 * name, so a new FakeField built from the same name equals these constants.
		 */
		public static final FakeField OFFSET = new FakeField(ShadowField.OFFSET.name);
		public static final FakeField SIZE = new FakeField(ShadowField.SIZE.name);
		public static final FakeField ISNULL = new FakeField(ShadowField.ISNULL.name);
		public static final FakeField STRLEN = new FakeField(ShadowField.STRLEN.name);
		public static final FakeField VALUE = new FakeField(ShadowField.VALUE.name);
		public static final Dereference DEREFERENCE = new Dereference();
		public static final Reference REFERENCE = new Reference();
		/**
		 * Shared empty path returned by many locations, so callers must never write into it.
		 */
		public static final Selector[] IDENTITY = new Selector[] {};
	}

	public NstSpliceSsi(Map<BasicBlock, Map<BaseLoc, Join>> joinMap, Map<BasicBlock, Map<BaseLoc, Fork>> forkMap,
			Map<IRLocation, DefC> assigns, Map<IRLocation, Read> reads, Map<BaseLoc, Incoming> defaults) {
		super(joinMap, forkMap);
		this.assigns = assigns;
		this.reads = reads;
		this.defaults = defaults;
	}

	/**
	 * Keeps the last stored path that does not end in a shadow field, because the loop overwrites
	 * ssiLoc each time, and falls back to the empty path; the read's first base Var is used in
	 * both cases.
	 */
	public SsiLoc getReadSsiLoc(IRLocation loc) {
		SsiLoc ssiLoc = null;
		Read read = getRead(loc);
		if (read == null) {
			return null;
		}
		for (Selector[] path : read.getPaths()) {
			if (!Selector.lastFieldIsFaked(path)) {
				ssiLoc = new SsiLoc(read.getBase(), path);
			}
		}
		if (ssiLoc == null) {
			ssiLoc = new SsiLoc(read.getBase(), Selector.IDENTITY);
		}
		return ssiLoc;
	}

	/**
	 * writeState and readState must be used in matching order on a stream; readState replaces the
	 * shared set with the one it deserializes.
	 */
	public static void writeState(ObjectOutputStream oos) throws IOException {
		oos.writeObject(FullLoc.UnresolvedWarnList);
	}

	public static void readState(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		FullLoc.UnresolvedWarnList = (Set<Pair<String, FunMeta>>) ois.readObject();
	}

	/**
	 * Chooses which fields FullLoc.mk treats as a single global location; it is consulted only for
	 * fields that are neither static nor dynamic without an instance.
	 */
	public interface GlobalFieldDecider {
		public static final NstSpliceSsi.GlobalFieldDecider NONE = new NstSpliceSsi.GlobalFieldDecider() {
			@Override
			public boolean shouldForceGlobal(FieldMeta field) {
				return false;
			}
		};
		/**
		 * Forces exactly those fields whose storage meta is a ForcedGlobalFieldMeta, which is what
		 * the ForcedGlobalFieldLoc assertion requires.
		 */
		public static final NstSpliceSsi.GlobalFieldDecider ANY = new NstSpliceSsi.GlobalFieldDecider() {
			@Override
			public boolean shouldForceGlobal(FieldMeta field) {
				return field.getStorageMeta() instanceof ForcedGlobalFieldMeta;
			}
		};

		boolean shouldForceGlobal(FieldMeta field);
	}

	/**
	 * Common SsiGen builder: processEntry defines the parameters, processBlock feeds each
	 * statement to a use/def finder, and the environment factory records an Undefined default for
	 * any location it is asked about.
	 */
	public abstract static class AbstractNstSsiBuilder<R extends NstSpliceSsi, T>
			implements SsiGen.Builder<R, BaseLoc, T> {

		public AbstractNstSsiBuilder(IRFunDecl func, String name) {
			BigArrayInitFinder.run(func);
			this.funcParams = func.getParamList();
			this.name = name;
		}

		@Override
		public void processBlock(T tracker, BasicBlock bb) {
			NstUseDefFinder finder = getUseDefFinder(tracker);
			for (IRStatement stmt : bb) {
				finder.run(stmt);
			}
		}

		protected abstract NstUseDefFinder getUseDefFinder(T tracker);

		@Override
		public void processEntry(SsiGen.Builder.DefTracker<BaseLoc> tracker) {
			// Null entries in the parameter list are skipped. Each parameter gets a ParamDef
			// holding the Var the tracker creates for it, and is also recorded in defaults under
			// an equal VarLoc.
			for (IRVarDecl paramDecl : funcParams) {
				if (paramDecl == null) continue;
				ParamDef def = new ParamDef(paramDecl);
				def.setVar(tracker.addDef(new VarLoc(paramDecl), def));
				defaults.put(new VarLoc(paramDecl), def);
			}
		}

		@Override
		public void processExit(SsiGen.Builder.UseTracker<BaseLoc> tracker, BasicBlock ei) {
		}

		@Override
		public SsiGen.Environment<BaseLoc> createEnvironment() {
			// Every Undefined the environment asks for is also stored in defaults, so the finished
			// SSI can look up entry values by BaseLoc.
			return new SsiGen.DefaultEnvironment<NstSpliceSsi.BaseLoc>(
					new Func<BaseLoc, DefC>() {
						@Override
						public DefC apply(BaseLoc param) {
							Undefined d = new Undefined(param);
							defaults.put(param, d);
							return d;
						}
					});
		}

		protected final Map<BaseLoc, Incoming> defaults = new LinkedHashMap<BaseLoc, Incoming>();
		private final List<IRVarDecl> funcParams;
		private final String name;

		@Override
		public String getName() {
			return name;
		}

	}

	/**
	 * Concrete builder using the plain SsiGen tracker; mkTracker hands back the nested tracker
	 * unchanged, and finish passes its own maps to the result, so the result shares them with the
	 * builder.
	 */
	public static class Builder extends AbstractNstSsiBuilder<NstSpliceSsi, SsiGen.Builder.Tracker<BaseLoc>> {

		@Override
		protected NstUseDefFinder getUseDefFinder(SsiGen.Builder.Tracker<BaseLoc> tracker) {
			return new UseDefFinder(this, tracker);
		}

		@Override
		public SsiGen.Builder.Tracker<BaseLoc> mkTracker(SsiGen.Builder.Tracker<BaseLoc> nested) {
			return nested;
		}

		@Override
		public NstSpliceSsi finish(BlockMap<Map<BaseLoc, Join>> joinMap, BlockMap<Map<BaseLoc, Fork>> forkMap) {
			return new NstSpliceSsi(joinMap, forkMap, this.assigns, this.reads, this.defaults);
		}

		public Builder(IRFunDecl funDecl, String name) {
			super(funDecl, name);
		}

		protected final Map<IRLocation, Read> reads = new LinkedHashMap<IRLocation, Read>();
		public final Map<IRLocation, DefC> assigns = new LinkedHashMap<IRLocation, DefC>();

	}

	/**
	 * Records every write and read reported by the base NstUseDefFinder into the builder's maps
	 * and the tracker.
	 */
	public static class UseDefFinder extends NstUseDefFinder {
		public final SsiGen.Builder.Tracker<BaseLoc> tracker;

		public UseDefFinder(Builder builder, SsiGen.Builder.Tracker<BaseLoc> tracker) {
			this.builder = builder;
			this.tracker = tracker;
		}

		@Override
		public void assign(IRLocation loc, IRExpression value) {
			// Index expressions inside the target are read after the location is decomposed and
			// before the def is added, so their uses are registered before the assignment's def.
			FullLoc fullLoc = FullLoc.mk(loc, nestedExpressions);
			handleNestedExpressions();
			if (fullLoc != null) assignL(fullLoc, loc, value);
		}

		/**
		 * An empty path gives a whole-location Complete, anything else a Partial. The use is
		 * registered before the def; the use callback fills previous and the def callback fills
		 * target.
		 */
		protected void assignL(FullLoc fullLoc, IRLocation loc, IRExpression value) {
			BaseLoc base = fullLoc.base;
			Selector[] path = fullLoc.path;
			Assign<IRExpression> def;
			if (path.length == 0) {
				def = new Assign.Complete<IRExpression>(loc, value, base);
			} else {
				def = new Assign.Partial<IRExpression>(loc, value, base, path);
			}
			tracker.addUse(base, new Assign.Read<IRExpression>(def), VAR_ASSIGNER_ASSIGN_READ);
			builder.assigns.put(loc, def);
			tracker.addDef(base, def, VAR_ASSIGNER_ASSIGN);
		}

		@Override
		public void read(IRLocation loc) {
			// Follows the same order as assign: the location is decomposed, its queued indices are
			// read, then the Read is recorded.
			FullLoc fullLoc = FullLoc.mk(loc, nestedExpressions);
			handleNestedExpressions();
			if (fullLoc != null) readL(fullLoc, loc);
		}

		protected void readL(FullLoc fullLoc, IRLocation loc) {
			// The Read is keyed by the original access node and registered as a use of the base;
			// its Vars arrive through VAR_ASSIGNER_READ.
			Selector[] path = fullLoc.path;
			Read read = new Read(path, loc);
			builder.reads.put(loc, read);
			tracker.addUse(fullLoc.base, read, VAR_ASSIGNER_READ);
		}

		private void handleNestedExpressions() {
			// The queue is copied and cleared before the reads run, so an index such as b[i] in
			// a[b[i]] can queue i again without disturbing the loop.
			if (nestedExpressions.isEmpty()) return;
			ArrayList<IRExpression> copy = new ArrayList<IRExpression>(nestedExpressions);
			nestedExpressions.clear();
			copy.forEach(nestedExpression -> super.runRead(nestedExpression)); // Might add to nestedExpressions again...
		}

		@Override
		public void call(IRFunCall call) {
			// Calls are not tracked here
		}

		/**
		 * Queue that FullLoc.mk fills and handleNestedExpressions drains right after each mk call.
		 */
		protected final ArrayList<IRExpression> nestedExpressions = new ArrayList<IRExpression>();

		public final Builder builder;
	}
}
