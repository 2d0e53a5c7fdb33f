/*
 * Checks a function's IR for null-pointer dereferences by dataflow over its basic blocks, driven
 * by a BasicBlockTraverser that calls setIncoming, beginBasicBlock, the node visits, endBasicBlock
 * and getOutgoing for each block. The per-block NullnessMap records dereferences, null assignments
 * and null comparisons; at an if or while it is split into a SplitStateMap so one branch learns
 * the tested expression is null and the other that it is non-null. Boolean variables assigned a
 * null comparison or an instanceof call are remembered as surrogates, keyed by value number, so a
 * later test of such a variable refines the state like the original comparison. A timer flag and
 * out-of-memory errors abort the function and blacklist it with the analyzer.
 */
package cn.com.solbevel.scan.analyzer.stateful.nullptr;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.TimeLimitExceededException;
import cn.com.solbevel.scan.analyzer.constants.BooleanConstant;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.BasicBlockTraverser;
import cn.com.solbevel.scan.analyzer.stateful.BasicBlockVisitor;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Bean;
import cn.com.solbevel.scan.util.TimeLimit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TimeLimitedJob so TimeLimit can call timeExpired while a function is being analysed.
 */
public class NullPtrVisitor extends BasicBlockVisitor implements TimeLimit.TimeLimitedJob
{
    /**
     * Receives reported issues and holds the blacklist, the time budget and the interprocedural
     * setting.
     */
    private final NullPtrAnalyzer analyzer;
    private final Map<NullPtrAnalyzer.RuleType,VulnerabilityRule> rules;
    /**
     * Issues from addIssue are filed under this constructor-supplied metadata, not under the
     * metadata looked up in visit(IRFunDecl).
     */
    private final FunMeta funMeta;

    /** State tracking whether localized variables might be null. */
    private NullnessMap localState;
    /** If the state is split on the outgoing edges, then splitMap will hold a state for each edge. */
    private SplitStateMap splitMap;
    /** Set if the analysis timed out */
    private boolean timeExpired = false;

    /** Assigns integer value numbers to locations, used as keys for surrogates. */
    private ValueNumberSource keyFactory;

    /**
     * Maps the value number of a boolean variable to what it tests; written by addSurrogate and
     * read by getSurrogate while checkForNullCompare peels a predicate.
     */
    private Map<Integer,Surrogate> surrogates = new HashMap<Integer,Surrogate>();

    public NullPtrVisitor(NullPtrAnalyzer analyzer,
                          Map<NullPtrAnalyzer.RuleType,VulnerabilityRule> rules,
                          FunMeta fm)
    {
        this.analyzer = analyzer;
        this.rules = rules;
        this.funMeta = fm;
    }

    /**
     * Returns null when no rule is registered for the type.
     */
    public VulnerabilityRule getRule(NullPtrAnalyzer.RuleType type)
    {
        return this.rules.get(type);
    }

    @Override
    public void timeExpired()
    {
        // Only sets a flag; the analysis stops at the next block boundary, not in the middle of a
        // block.
        this.timeExpired = true;
    }

    @Override
    public void beginBasicBlock(BasicBlock bb)
    {
        if (this.timeExpired)
        {
            // Unwinds through the traverser to visit(IRFunDecl), which blacklists the function as
            // TIME.
            throw new TimeLimitExceededException(null);
        }
        this.localState.beginBlock(bb);
    }

    @Override
    public void endBasicBlock(BasicBlock bb)
    {
        // splitMap is non-null only if visitConditional ran since setIncoming reset it, that is,
        // this block ended in a conditional.
        if (this.splitMap != null)
        {
            // We already split the state in this block. Propagate the state
            // down the outgoing edges.
            this.splitMap.registerOutgoingEdges(bb);
        }
        else
        {
            // There's supposed to be at most one outgoing edge. Everything
            // converges.
            assert bb.getSuccs().size() <= 1;
            // A block with no successors, such as the function exit, passes its state nowhere.
            if (!bb.getSuccs().isEmpty())
            {
                this.localState.registerSingleEdge(bb, bb.getSuccs().get(0));
            }
        }
    }

    @Override
    public void setIncoming(State state)
    {
        // The cast relies on the traverser handing back NullnessMap states like those created in
        // visit(IRFunDecl); clearing splitMap keeps a previous block's split from leaking into
        // this one.
        this.localState = (NullnessMap)state;
        this.splitMap = null;
    }

    @Override
    public StateMap getOutgoing()
    {
        // With no split, the one state is wrapped under the same "NullPtr" label the traverser was
        // created with.
        return this.splitMap != null ? this.splitMap : new SingleStateMap(this.localState.copyState(), "NullPtr");
    }

    public void addIssue(NullPtrIssue issue)
    {
        this.analyzer.addIssue(this.funMeta, issue);
    }

    @Override
    public Void visit(IRFunDecl node, Void data)
    {
        FunMeta currentMeta = node.findFunMeta();
        // Blacklisted functions are skipped entirely, including the summary update.
        if (this.analyzer.checkBlacklist(currentMeta))
        {
            return null;
        }

        try
        {
            // The timer starts before any state is built, and endVisit in the finally block stops
            // it on every exit path.
            this.startVisit();
            // A fresh value-number source per function; both starting states share it so their
            // keys agree.
            this.keyFactory = new ValueNumberSource(node);
            NullnessMap startState     = new NullnessMap(this, this.keyFactory);
            NullnessMap emptyState     = new NullnessMap(this, this.keyFactory);
            BasicBlockTraverser bbt    = new BasicBlockTraverser(this, "NullPtr");
            bbt.visitFunctionBody(node.getBody(), startState, emptyState);
        }
        catch (OutOfMemoryError oom)
        {
            // Issues reported before the failure have already gone to the analyzer; only the rest
            // of the walk is abandoned.
            this.analyzer.blacklist(currentMeta, NullPtrAnalyzer.Blacklist.MEMORY);
        }
        catch (TimeLimitExceededException tle)
        {
            this.analyzer.blacklist(currentMeta, NullPtrAnalyzer.Blacklist.TIME);
        }
        finally
        {
            this.endVisit();
        }

        this.updateFunctionSummary();
        return null;
    }

    private void startVisit()
    {
        TimeLimit.startTask(this, this.analyzer.getMaxFunctionTime());
    }

    private void endVisit()
    {
        TimeLimit.endTask(this, true);
    }

    private void updateFunctionSummary()
    {

    }

    /**
     * A location without a value number is not recorded, and a second surrogate for the same key
     * replaces the first.
     */
    private void addSurrogate(IRExpression expr, IRLocation location, boolean nullWhenTrue, boolean fromInstanceOf)
    {
        Integer key = this.keyFactory.getValueNumber(location);
        if (key != null)
        {
            this.surrogates.put(key, new Surrogate(expr, nullWhenTrue, fromInstanceOf));
        }
    }

    private Surrogate getSurrogate(IRExpression maybeSurrogate)
    {
        // Only a location can name a surrogate; any other expression returns null, which ends the
        // surrogate chase in checkForNullCompare.
        if (maybeSurrogate instanceof IRLocation)
        {
            Integer key = this.keyFactory.getValueNumber(maybeSurrogate);
            if (key != null)
            {
                return this.surrogates.get(key);
            }
        }
        return null;
    }

    private void visitConditional(IRConditional cond)
    {
        IRExpression pred = cond.getPredicate();
        // The predicate is visited before the split, so dereferences and comparisons inside it
        // land in the state both branches inherit.
        pred.accept(this, null);

        // Create a SplitStateMap to split the state on the outgoing edges.
        this.splitMap = new SplitStateMap(cond, this.localState);

        // The macro flag of the whole predicate is passed along with both branch registrations.
        boolean fromMacro = pred.isFromMacro();
        Bean<Boolean> inversionHolder = new Bean<Boolean>();
        Bean<Boolean> fromInstanceOf = new Bean<Boolean>(false);
        IRExpression compareExpr = checkForNullCompare(pred, inversionHolder, fromInstanceOf);

        if (compareExpr != null)
        {
            NullnessMap nullBranch;
            NullnessMap nonNullBranch;

            // For if (p != null) one inversion makes this false, so the null state goes to the
            // false branch and the non-null state to the true branch.
            boolean nullOnTrueBranch = inversionHolder.getValue();

            if (nullOnTrueBranch)
            {
                nullBranch = this.splitMap.getStateForBranch(true);
                nonNullBranch = this.splitMap.getStateForBranch(false);
            }
            else
            {
                nullBranch = this.splitMap.getStateForBranch(false);
                nonNullBranch = this.splitMap.getStateForBranch(true);
            }

            nonNullBranch.registerNullCompare(compareExpr, false, fromMacro);

            // Don't register the null branch for an instanceof check:
            if (fromInstanceOf.getValue() == false)
            {
                // A successful instanceof proves non-null, but a failed one does not prove null,
                // so only the non-null side is recorded.
                nullBranch.registerNullCompare(compareExpr, true, fromMacro);
            }
        }
    }

    /**
     * Check whether the expression implements a null-check.  In a valid null-check,
     * a local var is compared against null, or a local var that is equivalent to
     * calling a null-check method.  This can subsume other boolean predicates (e.g.,
     * <code>if (!b)) { x.f(); }</code>)
     */
    private IRExpression checkForNullCompare(IRExpression pred, Bean<Boolean> nullWhenTrue, Bean<Boolean> fromInstanceOf)
    {
        // Peel off negations, comparisons with null and comparisons with boolean
        // literals, counting how often the sense of the test is inverted.
        int inversions = 0;
        // Set once a null literal or a surrogate is found; without it the method returns null even
        // if negations were peeled.
        boolean comparedWithNull = false;
        // Example: (x != null) == false peels the literal false (one inversion), then != null
        // (second inversion), leaving x with an even count, so nullWhenTrue is true.
        loop:
        while (pred instanceof IROpExp)
        {
            IROpExp opExp = (IROpExp)pred;
            switch (opExp.getOperator())
            {
                case EQUAL:
                    // Fall through
                case NOT_EQUAL:
                {
                    // EQUAL and NOT_EQUAL share this case; only NOT_EQUAL flips the sense.
                    if (opExp.getOperator() == IROperators.NOT_EQUAL)
                    {
                        ++inversions;
                    }
                    if (isNullLiteral(opExp.getRhs()))
                    {
                        pred = opExp.getLhs();
                        comparedWithNull = true;
                    }
                    else if (isNullLiteral(opExp.getLhs()))
                    {
                        pred = opExp.getRhs();
                        comparedWithNull = true;
                    }
                    else
                    {
                        Boolean litValue;
                        // Comparing with a true literal keeps the sense and with false flips it;
                        // in zeroIsFalse languages b == 0 counts as comparing with false.
                        if ((litValue = getBooleanValue(opExp.getRhs())) != null)
                        {
                            pred = opExp.getLhs();
                            if (!litValue.booleanValue())
                            {
                                ++inversions;
                            }
                        }
                        else if ((litValue = getBooleanValue(opExp.getLhs())) != null)
                        {
                            pred = opExp.getRhs();
                            if (!litValue.booleanValue())
                            {
                                ++inversions;
                            }
                        }
                        else
                        {
                            // Two non-literal operands stop the peeling with pred left at the
                            // comparison, which is not a location, so no surrogate is found for
                            // it.
                            break loop;
                        }
                    }
                    break;
                }
                case NOT:
                {
                    ++inversions;
                    // For !(x == null) this adds one inversion, then the EQUAL case strips ==
                    // null, giving x with nullWhenTrue false.
                    pred = opExp.getLhs();
                    break;
                }
                default:
                {
                    // Maybe it's a surrogate?
                    break loop;
                }
            }
        }

        // Follow surrogate variables back to the expression they stand for.
        Surrogate surrogate;
        // For b = (x == null) followed by c = !b, testing c peels the NOT, then follows c's
        // surrogate to x; the chain continues while the stored expression is itself a surrogate.
        while ((pred != null) && ((surrogate = getSurrogate(pred)) != null))
        {
            pred = surrogate.expr;
            if (surrogate.nullWhenTrue == false)
            {
                ++inversions;
            }
            comparedWithNull = true;

            // The flag reflects the last surrogate followed, so an instanceof surrogate suppresses
            // the null-branch registration in visitConditional.
            if (fromInstanceOf != null)
            {
                fromInstanceOf.setValue(surrogate.fromInstanceOf);
            }
        }

        // An even count means the predicate is true exactly when pred is null.
        nullWhenTrue.setValue((inversions % 2) == 0);
        // Null means the predicate is not a recognised null test, for example if (b) with b not a
        // surrogate.
        return comparedWithNull ? pred : null;
    }

    @Override
    public Void visit(IRIfThen node, Void data)
    {
        this.visitConditional(node);
        return null;
    }

    @Override
    public Void visit(IRWhileStmt node, Void data)
    {
        // Loop conditions split the state on their outgoing edges exactly as if-conditions do.
        this.visitConditional(node);
        return null;
    }

    @Override
    public Void visit(IROpExp node, Void data)
    {
        Bean<Boolean> isNullHolder = new Bean<Boolean>();
        Bean<Boolean> fromInstanceof = new Bean<Boolean>(false);
        IRExpression compareExpr = checkForNullCompare(node, isNullHolder, fromInstanceof);

        // Comparisons reached only through an instanceof surrogate are not registered here.
        if ((compareExpr != null) && !fromInstanceof.getValue())
        {
            boolean nullWhenTrue = isNullHolder.getValue();
            // Always passes true on the unsplit state, recording that the expression was compared
            // with null; the test's sense is used only for the surrogate below.
            this.localState.registerNullCompare(compareExpr, true, node.isFromMacro());

            // *** Watch out for a surrogate ***.
            if (node.getParent() instanceof IRAssignmentStmt)
            {
                // Only a comparison forming the whole right-hand side creates a surrogate: b = (x
                // == null) does, b = (x == null) && y does not, since the comparison's parent is
                // the && expression.
                if (((IRAssignmentStmt)node.getParent()).getRhs() == node)
                {
                    IRLocation surrogate = ((IRAssignmentStmt)node.getParent()).getLhs();
                    this.addSurrogate(compareExpr, surrogate, nullWhenTrue, false);
                }
            }

        }

        // Taking an array length counts as dereferencing the array operand.
        if (node.getOperator() == IROperators.ARRAYLEN)
        {
            this.localState.registerDeref(node.getLhs());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(IRAssignmentStmt node, Void data)
    {
        // Both sides are visited first, so dereferences in them and any surrogate from a
        // comparison on the right are registered before the null assignment.
        node.getRhs().accept(this, null);
        node.getLhs().accept(this, null);
        if (isNullLiteral(node.getRhs()))
        {
            // x = null - x is null
            if(!this.localState.isTrackedObject(node.getRhs()) )
            {
                // A null literal, or 0 where the language treats zero as null, marks the left-hand
                // location as null.
                this.localState.registerNullAssign(node.getLhs());
            }
        }
        return null;
    }

    @Override
    public Void visit(IRFunCall node, Void data)
    {
        // Children are visited before the receiver dereference is recorded.
        Void result = super.visit(node, data);

        Language lang = node.getCompilationUnit().getSourceLanguage();
        // Receiver dereferences are skipped for Objective-C, and for C when the analysis is
        // interprocedural.
        if (!lang.isObjC() && (!lang.isC() || !this.analyzer.isInterprocedural()))
        {
            // Check if all targets are non-static.
            List<FunMeta> metas = node.getFunResolutions();
            if (metas != null)
            {
                boolean isDeref = true;
                for (FunMeta meta : metas)
                {
                    // A single static, constructor or destructor resolution disables the receiver
                    // dereference; an empty resolution list leaves it enabled.
                    isDeref &= ((!meta.isStatic()) && (!meta.isConstructor()) && (!meta.isDestructor()));
                }

                if (isDeref)
                {
                    // The callee will dereference the first (receiver)
                    // argument.
                    List<IRLocation> args = node.getArglist();
                    // With no arguments there is no receiver to mark.
                    if (!args.isEmpty())
                    {
                        this.localState.registerDeref(args.get(0));
                    }
                }
            }
        }

        // For b = instanceof call with x as argument 0, b becomes a surrogate for x that is
        // non-null when true, marked as coming from instanceof.
        if (Tools.isInstanceOf(node.getPrimaryFunResolution())
                && node.getParent() instanceof IRAssignmentStmt)
        {
            if (((IRAssignmentStmt)node.getParent()).getRhs() == node)
            {
                IRLocation surrogate = ((IRAssignmentStmt)node.getParent()).getLhs();
                this.addSurrogate(node.getArg(0), surrogate, false, true);
            }
        }

        if (this.analyzer.isInterprocedural())
        {
            // Interprocedural mode is rejected after the local bookkeeping; visit(IRFunDecl)
            // catches only time-limit and out-of-memory failures, so this propagates.
            throw new UnsupportedOperationException();
        }

        return result;
    }

    @Override
    public Void visit(IRDereference node, Void data)
    {
        // In C, taking the address of a dereference (&*p, &p[i]) does not dereference p.
        boolean isDeref = true;
        if (node.getLanguage().isC())
        {
            IRLocation toCheck = node;
            // For &p[i] the dereference sits under an array access, so the check moves up one
            // level to find the address-of operator.
            if (toCheck.getParent() instanceof IRArrayAccess)
            {
                toCheck = (IRArrayAccess)toCheck.getParent();
            }
            if (toCheck.getParent() instanceof IROpExp && ((IROpExp)toCheck.getParent()).getOperator() == IROperators.REF)
            {
                isDeref = false;
            }
        }
        if (isDeref)
        {
            // The base pointer is what must be non-null, not the dereference result.
            this.localState.registerDeref(node.getBase());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(IRReturnStmt node, Void data)
    {
        Void result = super.visit(node, data);

        if (this.analyzer.isInterprocedural())
        {
            // As for calls, interprocedural mode is rejected once the return statement has been
            // visited.
            throw new UnsupportedOperationException();
        }

        return result;
    }

    @Override
    public Void visit(IRFieldAccess node, Void data)
    {
        // In C a field access is not recorded as a dereference here.
        if (!node.getLanguage().isC())
        {
            this.localState.registerDeref(node.getInstance());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(IRIndexedAccess node, Void data)
    {
        if (!node.getLanguage().isC())
        {
            this.localState.registerDeref(node.getBase());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(IRMapAccess node, Void data)
    {
        if (!node.getLanguage().isC())
        {
            this.localState.registerDeref(node.getBase());
        }
        return super.visit(node, data);
    }

    @Override
    public Void visit(IRBlock node, Void data)
    {
        // Returns without calling super, so nested statements get no registrations from this call.
        return null; /* don't visit statements inside an IRBlock */
    }

    private static boolean isNullLiteral(IRExpression expr)
    {
        ConstantValue constval = expr.getConstantValue();
        if (constval instanceof NullConstant)
        {
            return true;
        }
        Language lang = expr.getCompilationUnit().getSourceLanguage();
        // In languages where zero is null, an integer constant 0, as in p == 0, counts as a null
        // literal.
        if (lang.zeroIsNull())
        {
            if ((constval instanceof IntegerConstant) &&
                (((IntegerConstant)constval).longValue() == 0))
            {
                return true;
            }
        }
        return false;
    }

    private static Boolean getBooleanValue(IRExpression expr)
    {
        ConstantValue constval = expr.getConstantValue();
        if (constval instanceof BooleanConstant)
        {
            return ((BooleanConstant)constval).getValue();
        }
        // In zeroIsFalse languages any nonzero integer is true, e.g. 5 gives true and 0 gives
        // false; null means the expression is no boolean literal.
        if (expr.getLanguage().zeroIsFalse())
        {
            if (constval instanceof IntegerConstant)
            {
                if (((IntegerConstant)constval).longValue() != 0)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        return null;
    }

    /**
     * Records that a boolean variable holds the result of a null test or instanceof on expr, and
     * which truth value means expr is null.
     */
    private static class Surrogate
    {
        /** The expression the surrogate variable stands for. */
        public final IRExpression expr;
        /** true if the surrogate implies that expr == null */
        public final boolean nullWhenTrue;
        /** true if from instanceof */
        public final boolean fromInstanceOf;

        Surrogate(IRExpression expr, boolean nullWhenTrue, boolean fromInstanceOf)
        {
            this.expr = expr;
            this.nullWhenTrue = nullWhenTrue;
            this.fromInstanceOf = fromInstanceOf;
        }
    }

}
