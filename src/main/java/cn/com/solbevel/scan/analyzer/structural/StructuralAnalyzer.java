/*
 * Matches structural and string-match rules against the program model's functions and types and
 * collects each match as a StructuralVulnerability. Per function, analyze(FunMeta) runs body-node,
 * symbol and function-level matches plus regex string matches on the function body; complete()
 * then walks every type in the name table and checks type, field and function-level rules. It
 * skips functions already in the universe. Every match goes through addIssue, which keeps one
 * issue per strong ID in a concurrent map that worker threads share. complete() is the final step:
 * it sorts the surviving issues, assigns instance IDs, publishes them to the backend results and
 * drops the map contents and the rule cache.
 */
package cn.com.solbevel.scan.analyzer.structural;

import cn.com.solbevel.java.progress.ProgressUtil;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StringMatchRule;
import cn.com.solbevel.java.rules.StructuralRule;
import cn.com.solbevel.java.structural.StringMatch;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.SingleVisitAnalyzer;
import cn.com.solbevel.scan.analyzer.vuln.StructuralVulnerability;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * StructuralAnalyzer checks the intermediate representation for a number of structural issues.  The ir is checked to see if
 * it matches certain patterns that are indicative of security issues.
 * <p>
 * The code is organized so that structural issues can be checked as method declarations are visited, or types.
 */
public class StructuralAnalyzer extends SingleVisitAnalyzer
{
    /**
     * Counter that complete() moves by the number of issues left after deduplication by strong ID.
     */
    public static final String ISSUE_COUNTER = "StructuralAnalyzer.issues";

    /**
     * Per-language cache of filtered rule lists, filled lazily by getRules; it is a concurrent map
     * because functions may be analyzed on several threads, and it is not final because complete()
     * sets it to null.
     */
    private Map<Language, Collection<StructuralRule>> mainRuleMap = new ConcurrentHashMap<>();

    /**
     * Best issue seen so far for each strong ID; only addIssue writes here, and complete() reads
     * and clears it.
     */
    private final Map<String, StructuralVulnerability> strongIDs = new ConcurrentHashMap<>();

    public StructuralAnalyzer(ProgressUtil.Proportion phaseProportion, @NotNull FSet<FunMeta> universe)
    {
        super(phaseProportion, universe);
    }

    @Override @NotNull
    public String getName()
    {
        return "StructuralAnalyzer";
    }

    @Override @NotNull
    public String getDirective()
    {
        return "structural";
    }

    @Override @NotNull
    protected String getPoolSize()
    {
        return "StructuralAnalyzer";
    }

    /**
     * Expires program-model data tagged with the structural-analysis lifetime.
     */
    @Override
    public void expireProgramModelData() { backend.getProgramModel().expire(Lifetime.STRUCTURAL_ANALYSIS); }

    @Override
    public void threadExceptionHandler(Throwable e, FunMeta meta)
    {
        // Reports a failure for one function with message code 1011 and the function's canonical
        // name as argument.
        MessageManager.error(1011, e, new Object[] { meta.getCanonicalName() });
    }

    public Collection<StructuralRule> getRules(Language language)
    {
        // Computed once per language: C# and ASPX keep only rules flagged for them, so four rules
        // with two flagged for C# give a cached C# list of two; every other language shares the
        // full list unfiltered.
        return mainRuleMap.computeIfAbsent(language, key -> {
            List<StructuralRule> rules = Rules.getRuleSet().getAllStructuralRules();
            if(key == Language.CSHARP)
            {
                return rules.stream().filter(rule -> rule.isMatchCSharp()).collect(Collectors.toList());
            }
            else if(key == Language.ASPX)
            {
                return rules.stream().filter(rule -> rule.isMatchAspx()).collect(Collectors.toList());
            }
            else
            {
                return rules;
            }

        });
    }

    @Override
    public void analyze(@NotNull FunMeta fm)
    {
        // Both timers are closed when the block exits, including through the early returns below.
        try
        (
            Timer.Handle ignored = Timer.push("Structural.FunMeta");
            Timer.TaskTimer ignored2 = new Timer.TaskTimer(fm, this);
        )
        {
            ProgressUtil.click();
            Timer.incrementCounter("StructuralAnalyzer.funMetaVisits");

            // Only user-defined functions or file-scope initializers are matched; all others are
            // still counted as visits above before returning.
            if (!fm.userDefined() && !fm.isFileScopeInit())
                return;

            IRFunDecl funDecl = fm.getDecl();
            if (funDecl == null)
                return;

            // Dirty access is allowed only for the matching below; the finally block ends it even
            // when a match throws.
            funDecl.beginAllowDirty();

            try
            {
                Language lang = fm.getSourceLanguage();
                Collection<StructuralRule> ruleset = getRules(lang);
                // Structural rules depend on the source language, while string-match rules are
                // applied to every function regardless of language.
                if (!ruleset.isEmpty())
                    visit(fm, funDecl, ruleset);
                List<StringMatchRule> stringMatchRules = Rules.getRuleSet().getAllStringMatchRules();
                if (!stringMatchRules.isEmpty())
                    visitStringMatchRule(fm, funDecl, stringMatchRules);
            }
            finally
            {
                funDecl.endAllowDirty();
            }
        }
        catch (OutOfMemoryError oom)
        {
            // Out-of-memory errors from matching are handed to the backend instead of propagating
            // to the caller.
            backend.gotOutOfMemoryError(oom);
        }
    }

    private void visitStringMatchRule(@NotNull FunMeta funMeta, IRFunDecl funDecl, List<StringMatchRule> stringMatchRules)
    {
        for (StringMatchRule rule : stringMatchRules)
        {
            String regex = rule.getRegex();
            // A string-match rule with no regex produces no issues; each node whose text matches
            // gives one issue.
            if(regex != null)
            {
                List<? extends IRNode> result = StringMatch.matchBody(funDecl, regex);
                for (IRNode node : result)
                {
                    StructuralVulnerability newVuln = new StructuralVulnerability(rule, node);
                    addIssue(newVuln);
                }
            }
        }
    }


    /**
     * Each rule is tried three ways, on body nodes, on symbols and on the function itself, in
     * separate try blocks. A Throwable other than OutOfMemoryError in one way is dropped, so the
     * other two ways still run for that rule.
     */
    private void visit(FunMeta funMeta, IRFunDecl funDecl, Collection<StructuralRule> ruleset)
    {
        for (StructuralRule rule : ruleset)
        {
            StructuralMatch structuralMatch = rule.getStructuralMatch();
            // A rule without a structural match is skipped for all three ways.
            if (structuralMatch == null) continue;
            try
            {
                List<? extends IRNode> matchNSTNodes = structuralMatch.matchBodyIRNode(funDecl);
                for (IRNode matchNSTNode : matchNSTNodes)
                {
                    StructuralVulnerability newVuln = new StructuralVulnerability(rule, matchNSTNode);
                    addIssue(newVuln);
                }
            }
            catch (OutOfMemoryError oom) { throw oom; }
            catch (Throwable e) { }

            try
            {
                List<? extends Symbol> matchSymbols = structuralMatch.matchBodySymbol(funDecl);
                for (Symbol matchSymbol : matchSymbols)
                {
                    StructuralVulnerability newVuln = new StructuralVulnerability(rule, matchSymbol);
                    addIssue(newVuln);
                }
            }
            catch (OutOfMemoryError oom) { throw oom; }
            catch (Throwable e) { }

            try
            {
                if (structuralMatch.matchFunMeta(funMeta))
                {
                    StructuralVulnerability newVuln = new StructuralVulnerability(rule, funMeta);
                    addIssue(newVuln);
                }
            }
            catch (OutOfMemoryError oom) { throw oom; }
            catch (Throwable e) {}
        }
    }

    /**
     * We may be adding multiple issues with the same strongID, so we need to
     * filter them down to the best one by using these criteria:
     * 1 - if one issue has a non-null context symbol, it is better.
     * 2 - a symbol that is not a synthetic function is better.
     * 3 - a symbol with a source location is better, and a real location beats a pseudo one.
     * 4 - otherwise compare the symbols; if one is "less" it is better.
     * 5 - if the symbols are equal, go with the smaller issue.
     * @param vuln to store, perhaps temporarily
     */
    private void addIssue(@NotNull StructuralVulnerability vuln)
    {
        // The first issue for a strong ID is stored as is; each later one is passed to this
        // function with the stored issue as left, and the returned issue is kept. For example, if
        // left has no context symbol and right has one, right replaces it.
        strongIDs.merge(vuln.getStrongID(), vuln, (left, right) ->
        {
            Symbol leftSym = left.getContextSymbol();
            Symbol rightSym = right.getContextSymbol();
            if (leftSym != null || rightSym != null)
            {
                if (leftSym == null)
                    return right;
                else if (rightSym == null)
                    return left;

                // A synthetic function symbol on the left loses even when the right is also
                // synthetic, since this check runs first.
                if (leftSym instanceof FunMeta && ((FunMeta)leftSym).isSynthetic())
                    return right;
                if (rightSym instanceof FunMeta && ((FunMeta)rightSym).isSynthetic())
                    return left;

                SourceLocation leftLoc = leftSym.getSourceLocation();
                SourceLocation rightLoc = rightSym.getSourceLocation();
                // When neither symbol has a source location, the choice falls through to comparing
                // the symbols themselves.
                if (leftLoc != null || rightLoc != null)
                {
                    if (leftLoc == null)
                        return right;
                    else if (rightLoc == null)
                        return left;

                    // Order by real source before pseudo source
                    if (!leftLoc.isReal() && ! rightLoc.isReal())
                        return left;
                    else if (!leftLoc.isReal())
                        return right;
                    else if (!rightLoc.isReal())
                        return left;
                }
                // The symbol that orders first wins; equal symbols fall through to comparing the
                // issues.
                int cmp = leftSym.compareTo(rightSym);
                if (cmp < 0)
                    return left;
                if (cmp > 0)
                    return right;
            }
            // Reached when both context symbols are null or the symbols compare equal; the smaller
            // issue is kept, and a tie keeps the stored one.
            int cmp = left.compareTo(right);
            if (cmp < 0)
                return left;
            if (cmp > 0)
                return right;
            // At this point, the two issues are equivalent.
            return left;
        });
    }

    /**
     * Runs for each type from complete(); types that are not user defined are counted as visits
     * but not matched.
     */
    private void analyze(@NotNull TypeMeta tm)
    {
        Timer.incrementCounter("StructuralAnalyzer.typeMetaVisits");
        assert tm != null;
        if (!tm.isUserDefined()) return;

        try
            (
                Timer.Handle ignored = Timer.push("Structural.TypeMeta");
                Timer.TaskTimer ignored2 = new Timer.TaskTimer(tm, this);
            )
        {

            Language lang = tm.getSourceLanguage();
            Collection<StructuralRule> ruleset = getRules(lang);
            // Without rules for the type's language, the type's fields and functions are not
            // checked either.
            if (ruleset.isEmpty()) return;
            visitType(tm, ruleset);

        }
        catch (OutOfMemoryError oom)
        {
            backend.gotOutOfMemoryError(oom);
        }
    }

    /**
     * Checks the type itself, then each non-artificial field, then each local function not already
     * in the universe, against every rule. Each rule check has its own try block, so one rule that
     * throws does not stop the remaining rules or members.
     */
    private void visitType(TypeMeta typeMeta, Collection<StructuralRule> ruleset)
    {
        for (StructuralRule rule : ruleset)
        {
            try
            {
                StructuralMatch structuralMatch = rule.getStructuralMatch();
                if (structuralMatch != null && structuralMatch.matchTypeMeta(typeMeta))
                {
                    StructuralVulnerability newVuln = new StructuralVulnerability(rule, typeMeta);
                    addIssue(newVuln);
                }
            }
            catch (OutOfMemoryError oom) { throw oom; }
            catch (Throwable e) { }
        }

        List<FieldMeta> fieldMetaList = getFieldMetaList(typeMeta);
        for (FieldMeta fieldMeta : fieldMetaList)
        {
            for (StructuralRule rule : ruleset)
            {
                try
                {
                    StructuralMatch structuralMatch = rule.getStructuralMatch();
                    if (structuralMatch != null && structuralMatch.matchFieldMeta(fieldMeta))
                    {
                        StructuralVulnerability newVuln = new StructuralVulnerability(rule, fieldMeta);
                        addIssue(newVuln);
                    }
                }
                catch (OutOfMemoryError oom) { throw oom; }
                catch (Throwable e) { }
            }
        }

        List<FunMeta> funMetaList = getFunMetaList(typeMeta);
        for (FunMeta funMeta : funMetaList)
        {
            // skip checking of fun meta if it has already been checked in visit()
            if (universe.contains(funMeta)) continue;
            for (StructuralRule rule : ruleset)
            {
                try
                {
                    StructuralMatch structuralMatch = rule.getStructuralMatch();
                    if (structuralMatch != null && structuralMatch.matchFunMeta(funMeta))
                    {
                        StructuralVulnerability newVuln = new StructuralVulnerability(rule, funMeta);
                        addIssue(newVuln);
                    }
                }
                catch (OutOfMemoryError oom) { throw oom; }
                catch (Throwable e) { }
            }
        }
    }

    /**
     * Copies the type's local functions into a new list for visitType to iterate.
     */
    private List<FunMeta> getFunMetaList(TypeMeta tm)
    {
        List<FunMeta> funMetaList = new ArrayList<>();
        for(FunMeta funMeta : tm.getLocalFunctions())
        {
            funMetaList.add(funMeta);
        }
        return funMetaList;
    }

    private List<FieldMeta> getFieldMetaList(TypeMeta tm)
    {
        List<FieldMeta> fieldMetaList = new ArrayList<>();
        // Artificial fields are left out, so structural rules never report on them.
        for(FieldMeta fm : tm.getFieldMap().values())
        {
            if(!fm.isArtificialField())
                fieldMetaList.add(fm);
        }

        return fieldMetaList;
    }

    private String getSourceInfoFile(SourceLocation si)
    {
        // Gives the file's platform-specific path, or "<unknown>" when either the location or its
        // file is null.
        if(si != null && si.getFile() != null)
        {
            return si.getFile().getPlatformSpecificString();
        }
        else
        {
            return "<unknown>";
        }
    }


    @Override
    public void complete()
    {
        // All types in the name table are visited here, after the per-function analysis has filled
        // the issue map.
        Collection<TypeMeta>  types = backend.getNameTable().getAllTypes();

        ProgressUtil.end();
        // Progress restarts with one unit per type; each callback below clicks once after
        // analyzing its type.
        ProgressUtil.start(ProgressUtil.Proportion.STRUCTURALCOMPLETE, types.size());

        try (Timer.Handle ignored1 = Timer.push("Structural.Complete")) {
            for(TypeMeta tm : types) {
                assert tm != null;
                // Each type's analysis and progress click run through BackEnd.runGuarded, which is
                // given the type and message code 1011.
                BackEnd.runGuarded(4, 1011, tm, () -> {
                    analyze(tm);
                    ProgressUtil.click();
                });
            }
        }

        // finally then add the results
        ArrayList<StructuralVulnerability> sorted = new ArrayList<>(strongIDs.values());
        // Sorting first fixes the order in which instance IDs are generated, so they do not depend
        // on the order in which threads merged issues.
        sorted.sort(StructuralVulnerability::compareTo);
        sorted.forEach(StructuralVulnerability::generateInstanceID);
        backend.getResults().addAll(sorted);

        Timer.changeCounter(ISSUE_COUNTER, sorted.size());

        // Clearing the map and dropping the rule cache releases this state; getRules cannot be
        // used after this point because the cache is null.
        strongIDs.clear();
        mainRuleMap = null;
    }
}
