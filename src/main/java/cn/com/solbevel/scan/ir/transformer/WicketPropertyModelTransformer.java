/*
 * Rewrites Java calls to Apache Wicket PropertyModel and CompoundPropertyModel constructors, or
 * constructors of their subclasses, into explicit field-access chains built from string property
 * paths, so later analysis sees which fields the model reaches. transformFunction resolves the
 * library types once into static fields and then walks the function, and visit(IRFunCall) sends
 * each constructor call to one of two handlers by its enclosing type. The PropertyModel handler
 * splits a constant property expression on dots and replaces argument 1 with the matching chain.
 * The CompoundPropertyModel handler reads dotted paths from labels on the enclosing WebPage type
 * and replaces the call statement with a block of PropertyModel constructor calls, one per
 * resolvable chain. The instance fields changed and counter are shared across calls, so
 * transformFunction is synchronized.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRDecl;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WicketPropertyModelTransformer extends TransformingVisitorAdapter<Object>
                                                implements IRTransformer
{
    /**
     * Static caches shared by every instance, filled on the first Java function and never reset;
     * the fill is keyed only on stringTM being null.
     */
    private static TypeMeta        stringTM = null;
    private static TypeMeta        wicketWebPageTM = null;
    private static TypeMeta        wicketPropertyModelTM = null;
    private static FunMeta         wicketPropertyModelCtorFM = null;
    private static TypeMeta        wicketCompoundPropertyModelTM = null;

    /**
     * Suffix for the temporary's name, so each rewritten CompoundPropertyModel call gets a
     * distinct temporary within this instance.
     */
    private int         counter = 0;
    /**
     * Reset at the start of each transformFunction and returned by it; set by either handler when
     * it edits the tree.
     */
    private boolean     changed = false;

    /**
     * Page labels that start with this prefix carry a dotted field path after it, e.g.
     * "WicketWebPageAccessPath~.a.b" gives the path ["a", "b"].
     */
    private static String      labelPrefix = "WicketWebPageAccessPath~.";
    /**
     * String.split takes a regex, and an unquoted "." would match every character, so the dot is
     * quoted.
     */
    private String             pointMatch = Pattern.quote(".");

    @Override
    public boolean willVisit(IRFunDecl function)
    {
        return function.getCompilationUnit().getSourceLanguage().isJava();
    }
    @Override
    @NotNull
    public String getName()
    {
        return "WicketPropertyModel";
    }
    @Override
    public synchronized boolean transformFunction(IRFunDecl function)
    {
        changed = false;
        if (function.getCompilationUnit().getSourceLanguage().isJava())
        {
            // Resolves all five library members together the first time a Java function arrives.
            if (stringTM == null)
            {
                stringTM = NameTable.getBACKEND().getType("java.lang.String", Language.JAVA);
                wicketWebPageTM = NameTable.getBACKEND().getType("org.apache.wicket.markup.html.WebPage", Language.JAVA);
                wicketPropertyModelTM = NameTable.getBACKEND().getType("org.apache.wicket.model.PropertyModel", Language.JAVA);
                wicketCompoundPropertyModelTM = NameTable.getBACKEND().getType("org.apache.wicket.model.CompoundPropertyModel", Language.JAVA);
                // The first local overload named after the class is used as the constructor that
                // CompoundPropertyModel rewrites call; with no overload the field stays null and
                // nothing is visited.
                FList<FunMeta> ovlees =  wicketPropertyModelTM.getLocalFunctions("PropertyModel");
                wicketPropertyModelCtorFM = ovlees.isEmpty() ? null : ovlees.first();
            }
            if (wicketPropertyModelCtorFM != null)
            {
                function.accept(this, null);
            }
        }
        return changed;
    }
    @Override
    protected void defaultVisit(IRNode node, Object data)
    {
        node.childrenAccept(this, data);
    }

    @Override
    public IRNode visit(IRFunCall fc, Object data)
    {
        visitExpressionTypeCast(fc, data);
        IRNode result = null;
        FunMeta    funFM = fc.getPrimaryFunResolution();
        TypeMeta      enclosingType = funFM.getEnclosingType();
        // A call counts as a constructor when the function's simple name equals its enclosing
        // type's simple name.
        if (enclosingType.getSimpleName().equals(funFM.getSimpleName()))
        {
            FSet<TypeMeta>  supers = enclosingType.getSupers();
            // CompoundPropertyModel is tested first, so a type whose supers include both models
            // takes the compound path.
            if (enclosingType == wicketCompoundPropertyModelTM ||
                supers.contains(wicketCompoundPropertyModelTM))
            {
                result = processCompoundPropertyModelCtor(fc, funFM, enclosingType);
            }
            else if (enclosingType == wicketPropertyModelTM ||
                     supers.contains(wicketPropertyModelTM))
            {
                result = processPropertyModelCtor(fc, funFM, enclosingType);
            }
        }
        // Both handlers edit the tree in place and return null, so this visit always yields null.
        return result;
    }


    private IRNode processPropertyModelCtor(IRFunCall fc,
                                            FunMeta    nstFM,
                                            TypeMeta   enclosingType) {
        List<IRLocation> arglist = fc.getArglist();
        // Only the three-argument form is handled: argument 1 is the object whose fields are read,
        // argument 2 the property expression.
        if (arglist == null || arglist.size() != 3)
        {
            return null;
        }
        // the property expression argument must be a String
        Type     argType = arglist.get(2).getTypeAsWritten(true);
        // With no known static type there is no TypeMeta to test against String, so the call is
        // left alone.
        if (argType instanceof Type.Unknown) {
            return null;
        }
        TypeMeta argTM = argType.getTypeMeta();
        if (! argTM.getAllSupers().contains(stringTM)) {
            return null;
        }
        // build selection expression
        {
            // Each constant the expression may hold is tried in turn; the first that resolves to a
            // full field chain replaces argument 1 and the rest are ignored, and with no constants
            // nothing changes. For example "address.city" on a base whose type has field address,
            // whose type has field city, yields base.address.city.
            Set<ConstantValue> constValues =
                    arglist.get(2).getConstantValues(false);
            for (ConstantValue constVal : constValues) {
                String access = constVal.toString();
                IRLocation newArg = buildSelectionExpr(arglist.get(1), access);
                if (newArg == null) {
                    continue;
                }
                fc.setArg(1, newArg);
                // The new argument is linked back to the call so parent navigation from it reaches
                // fc.
                newArg.setParent(fc);
                changed = true;
                break;
            }
        }
        return null;
    }

    private IRLocation buildSelectionExpr(IRLocation base, String accessPath)
    {
        String      pointMatch = Pattern.quote(".");
        String []   fldnames = accessPath.split(pointMatch);
        if (fldnames == null)
        {
            return null;
        }
        // split drops trailing empty strings, so a path made only of dots, such as "..", yields an
        // empty array; the whole string is then tried as one field name.
        if (fldnames.length == 0)
        {
            fldnames = new String[] { accessPath };
        }
        return constructSelectionPath(fldnames, 0, base);
    }

    @Nullable
    private static IRLocation constructSelectionPath(String []     fldnames,
                                                     int           i,
                                                     IRLocation    base    )
    {
        // Starts from a copy of base and its static type, then for each name from index i onward
        // wraps the current chain in a dereference and a field access. If any name fails to
        // resolve against the current type, the whole path yields null. For ["a","b","c"] with i =
        // 1 the result is base.b.c.
        IRLocation       result = base.clone();
        TypeMeta         resultTM = base.getTypeAsWritten(true).
                                             getTypeMeta();
        while (i < fldnames.length)
        {
            FieldMeta   selecteeFM = IRFieldAccess.
                                        resolveFieldAccess(resultTM, fldnames[i]);
            if (selecteeFM instanceof UnknownFieldMeta)
            {
                return null;
            }
            result = new IRNonstaticFieldAccess(base,
                                                new IRDereference(base, result),
                                                selecteeFM);
            // The next name is looked up in the declared type of the field just selected.
            resultTM = selecteeFM.getType().getTypeMeta();
            i++;
        }
        return result;
    }

    private IRNode processCompoundPropertyModelCtor(IRFunCall    fc,
                                                    FunMeta      funFM,
                                                    TypeMeta     enclosingTM)
    {
        List<IRLocation>     arglist = fc.getArglist();
        if (arglist == null)
        {
            return null;
        }
        // Two arguments are expected: argument 0, whose static type must be exactly the enclosing
        // type, and argument 1, the model object whose fields the chains read.
        if (arglist.size() != 2)
        {
            return null;
        }
        Type              thisType = arglist.get(0).getTypeAsWritten(true);
        TypeMeta          thisTM = thisType.getTypeMeta();
        if (thisTM != enclosingTM)
        {
            return null;
        }
        if (!thisTM.getAllSupers().contains(wicketCompoundPropertyModelTM))
        {
            return null;
        }
        // The enclosing function's owner type must descend from WebPage, because that type's
        // labels supply the access paths.
        IRDecl     uglyNST = fc.getTopmostDecl();
        assert uglyNST instanceof IRFunDecl : "@@@@  topmost decl of NSTFunCall node is "
                 + uglyNST.getClass().getName();
        IRFunDecl     topNST = (IRFunDecl)uglyNST;
        TypeMeta      topTM = topNST.findFunMeta().getEnclosingType();
        if (!topTM.getAllSupers().contains(wicketWebPageTM))
        {
            return null;
        }
        // Only a call that stands alone as a statement directly inside a block is rewritten,
        // because the whole statement is later swapped for a new block.
        if (!(fc.getParent() instanceof IRCallStmt))
        {
            return null;
        }
        IRCallStmt     callStmt = (IRCallStmt)fc.getParent();
        if (!(callStmt.getParent() instanceof IRBlock))
        {
            return null;
        }
        IRBlock        block = callStmt.getEnclosingBlock();
        // Labels attached to the page type are read, and only those with labelPrefix are turned
        // into field-name paths.
        LabelSet       webPageLabels =
                         BackEnd.getInstance().getLabels().getLabels(topTM, this);
        List<String[]>           webPagePathsOfFldnames =
                   matchingLabelsToPathsOfFldnames(webPageLabels, labelPrefix);
        List<MaximalAccessPath>  maxAccessPaths = new ArrayList<>();

        // Each label path is tried against the model object, producing every suffix of the path
        // that resolves.
        for (String []   path : webPagePathsOfFldnames)
        {
            maxAccessPaths.add(new MaximalAccessPath(path, arglist.get(1)));
        }
        List<IRLocation>       chains = new ArrayList<>();
        for (MaximalAccessPath   maxpath : maxAccessPaths)
        {
            chains.addAll(maxpath.getChains());
        }
        // If no chain resolves, the original call statement stays as it is and changed is not set.
        if (! chains.isEmpty())
        {
            IRBlock    newBlock = new IRBlock(callStmt.getSourceInfo());
            // One temporary holding the empty string is shared by every generated call; counter
            // keeps its name unique per rewrite.
            IRLocation emptyStringArg =
                        IRUtil.introduceTemp(callStmt,
                                             IRLiteralExp.create(callStmt, ""),
                                             "~t~wicketCPM~", counter++);
            // Each chain becomes a call to the PropertyModel constructor with a copy of argument
            // 0, the chain and the empty-string temporary.
            for (IRLocation  chain : chains)
            {
                IRCallStmt     newCallStmt =
                        IRUtil.newCallStmt(callStmt.getSourceInfo(),
                                           wicketPropertyModelCtorFM,
                                           fc.getArg(0).clone(),
                                           chain,
                                           emptyStringArg);
                newCallStmt.getCall().getArglist();
                newBlock.addChild(newCallStmt);
            }
            changed = true;
            // The original statement is swapped only after the new block is fully built, so the
            // block's statements stand in its place.
            block.replaceChild(callStmt, newBlock);
        }
        return null;
    }

    /**
     * Keeps, in the set's iteration order, the TypeMeta of each type whose supers include
     * CompoundPropertyModel.
     */
    private List<TypeMeta> customMapFilter(Set<Type>     types)
    {
        ArrayList<TypeMeta>      result = new ArrayList<>(types.size());
        for (Type   type : types)
        {
            TypeMeta   tm = type.getTypeMeta();
            if (tm.getAllSupers().contains(wicketCompoundPropertyModelTM))
            {
                result.add(tm);
            }
        }
        return result;
    }


    private List<String[]> matchingLabelsToPathsOfFldnames(LabelSet     labelSet,
                                                           String       labelPrefix)
    {
        List<String[]>      result = new ArrayList<>();
        Iterator<PlacedLabel>   itor = labelSet.iterator();
        while (itor.hasNext())
        {
            String    lbl = itor.next().getLabelName();
            if (lbl.startsWith(labelPrefix))
            {
                // Removes the prefix and splits the rest on dots, e.g. "a.b" after the prefix
                // gives ["a","b"]; labels without the prefix are skipped.
                lbl = lbl.substring(labelPrefix.length());

                String []   pathFlds = lbl.split(pointMatch);
                result.add(pathFlds);
            }
        }
        return result;
    }

    /**
     * For a path of n names, tries every suffix against the model object: ["a","b","c"] tries
     * pojo.a.b.c, pojo.b.c and pojo.c. Slot i holds the chain starting at name i, or null when
     * that suffix does not resolve.
     */
    private static class MaximalAccessPath
    {
        private class AccessPath
        {
            /**
             * Index of the first path name used by this chain.
             */
            public final int             head;
            public final IRLocation      selectChain;

            AccessPath(int head, IRLocation chain)
            {
                this.head = head;
                this.selectChain = chain;
            }
        }
        private AccessPath [] accessPaths;
        private final IRLocation   pojo;
        private final String []    fldnames;

        MaximalAccessPath(String[]   fldnames, IRLocation pojo)
        {
            this.fldnames = fldnames;
            this.pojo = pojo;
            accessPaths = new AccessPath[fldnames.length];
            int   num = 0;
            for (int i = 0; i < fldnames.length; i++)
            {
                IRLocation   chain = constructSelectionPath(fldnames, i, pojo);
                accessPaths[i] = (chain == null) ? null : new AccessPath(i, chain);
                if (chain != null)
                {
                    num++;
                }
            }
        }
        /**
         * Returns the chains that resolved, ordered by their starting index; unresolved slots are
         * skipped.
         */
        public List<IRLocation>  getChains()
        {
            List<IRLocation>   result = new ArrayList<>();
            for (int i = 0; i < fldnames.length; i++)
            {
                if (accessPaths[i] != null)
                {
                    result.add(accessPaths[i].selectChain);
                }
            }
            return result;
        }
        /**
         * Hands out the internal array itself, so changes made through it are seen by getChains.
         */
        public AccessPath[] getAccessPaths()
        {
            return accessPaths;
        }
        public void setAccessPaths(AccessPath[] accessPaths)
        {
            this.accessPaths = accessPaths;
        }
        public IRLocation getPojo()
        {
            return pojo;
        }
        public String []  getFldnames()
        {
            return fldnames;
        }
    }
}
