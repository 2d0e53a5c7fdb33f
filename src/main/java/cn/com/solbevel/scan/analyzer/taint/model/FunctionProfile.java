package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * Conceptually, a function profile indicates a taint rule for a function.
 * <p>
 * A rule describes the relationship between the taint observed in given
 * arguments to the function, and the taint resulting from calling the function.
 */
public abstract class FunctionProfile {
	/**
	 * Identifies the taint sinks produced by the application of this
	 * {@link FunctionProfile} to a {@link IRFunCall}.
	 */
	public abstract List<Pair<ParameterLocation, Node>> getSinks(
			IRFunCall invocation);

	/**
	 * Identifies the taint sources produced by the application of this
	 * {@link FunctionProfile} to a {@link IRFunCall}.
	 */
	public abstract List<Pair<ParameterLocation, Node>> getSources(
			IRFunCall invocation);

	/**
	 * Identifies the passthroughs produced by the application of this
	 * {@link FunctionProfile} to a {@link IRFunCall}.
	 */
	public abstract List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughs(
			IRFunCall invocation);

	/**
	 * Retrieves the comment to be used to identify elements of this profile added
	 * as method summaries.
	 *
	 * <p>
	 * By default this is the empty string.
	 *
	 * @return the rendered summary
	 */
	public String getRenderSummary() {
		// Subclasses that tag method summaries override this. The empty string means no comment.
		return "";
	}

	/**
	 * Identifies the sink entry points produced for the purpose of present summary
	 * to {@link FunctionProfile}.
	 *
	 * By default this path returns nothing.
	 */
	public List<Pair<ParameterLocation, Node>> getSinksForRender() {
		// The shared empty list is immutable, so callers must not add to it. Subclasses override
		// this to expose their sinks.
		return Collections.emptyList();
	}

	/**
	 * Identifies the source points produced for the purpose of present summary to
	 * {@link FunctionProfile}.
	 *
	 * <p>
	 * By default this path returns nothing.
	 */
	public List<Pair<ParameterLocation, Node>> getSourcesForRender() {
		return Collections.emptyList();
	}

	/**
	 * Identifies the passthroughs produced for the purpose of present summary to
	 * {@link FunctionProfile}.
	 *
	 * <p>
	 * By default this path returns nothing.
	 */
	public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughsForRender() {
		// Passthroughs are keyed by a pair of parameter locations, which may be a from and to
		// pair.
		return Collections.emptyList();
	}

	/**
	 * Identifies the entry points corresponding to issues directly associated with
	 * this summary, for the purpose of presenting summary to
	 * {@link FunctionProfile}.
	 *
	 * <p>
	 * By default this path returns nothing.
	 */
	public Collection<TaintModel.Issue> getRootsForRender() {
		// Only profiles that own issues override this. Otherwise nothing is rendered as a root.
		return Collections.emptyList();
	}

	/**
	 * Identifies the entry points of the given function declaration.
	 */
	public abstract List<EntryPoint> getEntryPoints(IRFunDecl fun);

	/**
	 * Determines the set of cleanses applied to this invocation.
	 */
	public abstract List<Pair<ParameterLocation, PassthroughNode>> getCleanses(
			IRFunCall invocation);

	/**
	 * @return True if this profile contains a map rule, false if it does not.
	 */
	public boolean hasMapRule() {
		// Keep this consistent with getMapRuleProfile. Returning true here while that returns null
		// would hand callers null.
		return false;
	}

	/**
	 * Get the map rule profile attached to this profile.
	 *
	 * @return The attached map rule profile or null.
	 */
	public MapFunctionProfile getMapRuleProfile() {
		// Null whenever hasMapRule is false, so check that first.
		return null;
	}

	/**
	 * Whether these taint rules were generated.
	 */
	public boolean isGenerated() {
		// Hand-written profiles keep false. Subclasses produced by analysis override this.
		return false;
	}
}
