/*
 * Writes debug traces of function profiles to text files. A Visit collects trace lines and tainted
 * globals while one function is walked. Visit.render then opens a file in the configured debug
 * directory and passes it to the outer render. That method prints the trace first, then issue
 * roots, a summary header, sinks, sources and passthroughs, and finally the tainted globals. Every
 * recording and rendering method does nothing unless the on flag is set.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Debug rendering of {@link FunctionProfile}s. A {@link Visit} records trace lines while a function is walked and
 * writes them out together with the function's profile.
 */
public final class Debug {

    /**
     * When true, def and taint lines are dropped, while info and entry lines are still recorded.
     */
    private static final boolean SUPPRESS_DEFS = false; // Suppresses def and taint trace lines.
    private static final boolean VERBOSE = true; // Renders node details.
    /** Comparison mode leaves timestamps out. */
    private static final boolean COMPARISON_MODE = false;

    /**
     * The only constructor sets this to false. Every Visit method and both render methods check it
     * before doing any work.
     */
    private final boolean on;
    private static final String INDENT = "  ";

    Debug() {

        this.on = false;
    }

    public boolean isOn() {

        return this.on;
    }

    public boolean isVerbose() {

        return VERBOSE;
    }

    private void render(PrintStream out, FunMeta method, FunctionProfile profile, int indentLevel, Visit visit) {

        if (!on) {
            return;
        }
        // The trace lines recorded during the visit are printed first, ahead of any profile data.
        visit.renderVisit(out);

        // Render the issue roots, if any.
        Collection<TaintModel.Issue> roots = profile.getRootsForRender();
        if (!roots.isEmpty()) {
            out.println("Issue Roots: " + roots.size());
            for (TaintModel.Issue root : roots) {
                out.println(method.getSimpleName() + " : " + root);
            }
        }
        // Render the profile summary.
        indent(out, indentLevel);
        // The header gives the canonical name and the parameter count, for example "Profile
        // Summary: pkg.Foo.bar(2) : (...)", followed by the timestamp.
        out.println("Profile Summary: " + method.getCanonicalName() + "(" + method.getParameterTypes().length + ") : ("
            + getTimestamp() + ")");
        out.println(profile.getRenderSummary());
        // Sinks, sources and passthroughs are listed one level deeper than the summary header, and
        // each entry is nested one level further.
        indentLevel++;

        // Sinks
        List<Pair<ParameterLocation, Node>> sinks = profile.getSinksForRender();
        if (!sinks.isEmpty()) {
            indent(out, indentLevel);
            out.println("Sinks: " + sinks.size());
            for (Pair<ParameterLocation, Node> sink : sinks) {
                indent(out, indentLevel + 1);
                renderThing(out, sink.getLeft());
                out.println();
                if (VERBOSE) {
                    // Unfold the links of generated nodes.
                    if (sink.getRight() instanceof GeneratedFunctionProfile.NodeImpl) {
                        // A generated node is printed first, and then each Link it iterates over,
                        // all at the same depth. Other node types are printed only through their
                        // toString.
                        indent(out, indentLevel + 2);
                        out.println(sink.getRight());
                        for (Link lnk : (GeneratedFunctionProfile.NodeImpl) sink.getRight()) {
                            indent(out, indentLevel + 2);
                            out.println(lnk);
                        }
                    } else {
                        indent(out, indentLevel + 2);
                        out.println(sink.getRight());
                    }
                }
            }
        }

        // Sources
        List<Pair<ParameterLocation, Node>> sources = profile.getSourcesForRender();
        if (!sources.isEmpty()) {
            indent(out, indentLevel);
            out.println("Sources: " + sources.size());
            for (Pair<ParameterLocation, Node> source : sources) {
                indent(out, indentLevel + 1);
                renderThing(out, source.getLeft());
                out.println();
                if (VERBOSE) {
                    // Ditto above.
                    if (source.getRight() instanceof GeneratedFunctionProfile.NodeImpl) {
                        indent(out, indentLevel + 2);
                        out.println(source.getRight());
                        for (Link lnk : (GeneratedFunctionProfile.NodeImpl) source.getRight()) {
                            indent(out, indentLevel + 2);
                            out.println(lnk);
                        }
                    } else {
                        indent(out, indentLevel + 2);
                        out.println(source.getRight());
                    }
                }
            }
        }

        // Passthroughs
        List<Pair<Twin<ParameterLocation>, PassthroughNode>> passes = profile.getPassthroughsForRender();
        if (!passes.isEmpty()) {
            indent(out, indentLevel);
            out.println("Passthroughs: " + passes.size());
            for (Pair<Twin<ParameterLocation>, PassthroughNode> pass : passes) {
                indent(out, indentLevel + 1);
                renderThing(out, pass.getLeft().left);
                out.print(" -> ");
                renderThing(out, pass.getLeft().right);
                // Each passthrough prints as "from -> to", followed by "[a]" when it aliases, and
                // then its flag operations.
                if (pass.getRight().isAliasing()) {
                    out.print("  [a]");
                }
                out.println("  " + pass.getRight().getFlagOps());
                if (VERBOSE) {
                    indent(out, indentLevel + 2);
                    out.println(pass.getRight());
                }
            }
        }

        // Finally.
        visit.renderTaintedGlobals(out, indentLevel);
    }

    private void renderThing(PrintStream out, ParameterLocation location) {

        out.print(location.parameter);
        // The access path is printed only when it differs from IDENTITY, so a location on the
        // whole parameter shows just the parameter.
        if (!location.accessPath.equals(AccessPath.IDENTITY)) {
            out.print('.');
            out.print(location.accessPath.toString());
        }
    }

    private void indent(PrintStream out, int level) {

        // Each level adds two spaces, so level 3 gives six spaces.
        for (int j = 0; j < level; j++) {
            out.append(INDENT);
        }
    }

    private String getTimestamp() {

        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads. In comparison mode an empty string is returned, so output from
        // different runs can be compared line by line.
        SimpleDateFormat dateFmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return COMPARISON_MODE ? "" : dateFmt.format(new Date());
    }

    /** The visiting of function profiles. */
    public final class Visit {

        /** Globals noted as tainted during the visit. */
        private final HashSet<StorageMeta> taintedGlobals = new LinkedHashSet<>();

        /** Trace lines recorded during the visit. */
        private FList<String> text = FTreeList.emptyList();

        public boolean isOn() {

            return Debug.this.on;
        }

        public void noteTaintedGlobal(StorageMeta sm) {

            if (Debug.this.on) {
                // Adding the same global again has no effect, because the collection is a set.
                taintedGlobals.add(sm);
            }
        }

        public void enter(FunMeta fm) {

            if (Debug.this.on) {
                // FList is used persistently: withLast returns a new list, so the result must be
                // assigned back to text or the line is lost.
                text = text.withLast("Entering " + fm.getCanonicalName() + "(" + fm.getParameterTypes().length + ") ("
                    + getTimestamp() + ")");
            }
        }

        public void def(String s) {

            if (Debug.this.on && !SUPPRESS_DEFS) {
                text = text.withLast(s);
            }
        }

        public void def(Supplier<String> s) {

            if (Debug.this.on && !SUPPRESS_DEFS) {
                // The supplier is called only when tracing is active, so an expensive message is
                // never built when it would be thrown away.
                String toAdd = s.get();
                text = text.withLast(toAdd);
            }
        }

        public void info(String s) {

            if (Debug.this.on) {
                text = text.withLast(s);
            }
        }

        public void info(Supplier<String> s) {

            if (Debug.this.on) {
                String toAdd = s.get();
                text = text.withLast(toAdd);
            }
        }

        public void taint(String s) {

            if (Debug.this.on && !SUPPRESS_DEFS) {
                text = text.withLast(s);
            }
        }

        public void taint(Supplier<String> s) {

            if (Debug.this.on && !SUPPRESS_DEFS) {
                String toAdd = s.get();
                text = text.withLast(toAdd);
            }
        }

        public void render(FunMeta method, FunctionProfile profile, int indentLevel, int count) {

            if (!on) {
                return;
            }
            // The file name comes from the method and the count, so separate renders of one method
            // can go to different files. try-with-resources closes the stream. If the file cannot
            // be created, the error is logged and nothing is written.
            try (PrintStream out = new PrintStream(new FileOutputStream(
                SkyCSharpConfig.getTaintDataDebugPath() + "/"
                    + DebugUtil.getMethodFileName(method, "txt", count)))) {
                Debug.this.render(out, method, profile, indentLevel, this);
            } catch (FileNotFoundException ex) {
                LoggerUtil.getLogger().error("创建cfgData文件", ex);
            }
        }

        private void renderVisit(PrintStream out) {

            text.forEach(line -> {
                out.println(line);
            });
        }

        private void renderTaintedGlobals(PrintStream out, int indent) {

            if (taintedGlobals.isEmpty()) {
                return;
            }

            TaintModel model = TaintModel.getInstance();

            indent(out, indent);
            out.println("Globals tainted: " + taintedGlobals.size());
            for (StorageMeta sm : taintedGlobals) {
                // The taint held for each global is fetched from the TaintModel singleton when
                // rendering, not at the time it was noted.
                Map<AccessPath, ? extends Node> taint = model.getTaintForGlobal(sm);
                for (AccessPath path : taint.keySet()) {
                    indent(out, indent + 2);
                    out.println(sm + " . " + path);
                    if (VERBOSE) {
                        // The stored node is cast to LinkedNode so that its links can be listed,
                        // each with its depth.
                        for (Link lnk : (LinkedNode) taint.get(path)) {
                            indent(out, indent + 3);
                            out.println("depth = " + lnk.getDepth() + " : " + lnk);
                        }
                    }
                }
            }
        }
    }
}
