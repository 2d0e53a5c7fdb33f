/*
 * Represents a lambda expression with a body block and a separate collection of argument
 * declarations. Only the body is linked as a child; the arguments sit outside the child list but
 * still serve as the symbols this node resolves. findReturns and isVoid both walk the body with a
 * local visitor that reacts only to return statements. setBody and setArguments must be called
 * before any lookup or walk, since those methods read the fields without a null check.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.STVisitorAdapter;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;

import java.util.ArrayList;
import java.util.Collection;

public class STLambda extends STExpression implements FrontendSymbolTable {
    /**
     * Same node as the child added in setBody, kept here for direct access.
     */
    private STBlock body;
    /**
     * Not children of this node; lookup by name scans this collection.
     */
    private Collection<STVarDecl> arguments;

    public STLambda() {
    }

    public STLambda(SourceInfoProducer sip) {
        super(sip);
    }

    protected STLambda(STLambda from) {
        super(from);
    }

    public void setBody(STBlock body) {
        this.body = body;
        super.addChild(body);
    }

    public STDecl getStorageDecl(String symbol) {
        // Linear scan in argument order where the first exact name match wins; every argument
        // needs a non-null name, or equals is called on null.
        for (STVarDecl var : arguments) {
            if (var.getName().equals(symbol)) {
                return var;
            }
        }

        return null;
    }

    public Collection<STExpression> findReturns() {
        final Collection<STExpression> returns = new ArrayList<STExpression>();
        class FindReturn extends STVisitorAdapter<Object, Object> {
            /**
             * Each return that carries an expression adds it to the captured list; bare returns
             * are skipped.
             */
            public Object visit(STReturnStmt node, Object data) {
                if (node.getExpression() != null) {
                    returns.add(node.getExpression());
                }

                return null;
            }
        }

        FindReturn find = new FindReturn();
        body.accept(find, null);
        return returns;
    }

    public boolean isVoid() {
        class FindReturn extends STVisitorAdapter<Object, Object> {
            /**
             * Starts true, so a body without any valued return counts as void; one return with an
             * expression makes it false.
             */
            private boolean isVoid = true;

            public Object visit(STReturnStmt node, Object data) {
                if (node.getExpression() != null) {
                    isVoid = false;
                }

                return null;
            }
        }

        FindReturn find = new FindReturn();
        body.accept(find, null);
        return find.isVoid;
    }

    public STBlock getBody() {
        return body;
    }

    public void setArguments(Collection<STVarDecl> arguments) {
        this.arguments = arguments;
    }

    public Collection<STVarDecl> getArguments() {
        return arguments;
    }

    public Collection<STType> getArgumentTypes() {
        Collection<STType> out = new ArrayList<STType>();
        for (STVarDecl argument : arguments) {
            // Gives one entry per argument, in the collection's iteration order.
            out.add(argument.getSTType());
        }

        return out;
    }

    public boolean isExplicitlyTyped() {
        // Only the first argument is checked: if its type is the named type ANYTYPE the lambda
        // counts as implicitly typed, and an empty argument list counts as explicitly typed.
        if (!arguments.isEmpty()) {
            STVarDecl arg = arguments.iterator().next();
            STType varType = arg.getSTType();
            if (varType.isNamedType() && (varType.getNamedType().equals("ANYTYPE"))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public <P, R> R accept(STVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

    @SuppressWarnings("unchecked")
    protected STNode cloneStart(STNode cloneRoot) {
        STLambda result = new STLambda(this);
        if (body != null) {
            // setBody also links the cloned body as a child of the copy.
            result.setBody(
                    (cn.com.solbevel.parse.translator.nodes.STBlock) body.cloneStart(cloneRoot));
        }

        if (arguments != null) {
            // The arguments are cloned into a fresh ArrayList, so the copy does not share the
            // original collection.
            Collection<STVarDecl> out = new ArrayList<STVarDecl>();
            for (STVarDecl var : arguments) {
                out.add((STVarDecl) var.cloneStart(cloneRoot));
            }

            result.setArguments(out);
        }

        nodeCloneStart(cloneRoot, result);
        return result;
    }

    protected void cloneFinish(STNode cloneRoot) {
        if (body != null) {
            body.cloneFinish(cloneRoot);
        }

        if (arguments != null) {
            for (STVarDecl var : arguments) {
                var.cloneFinish(cloneRoot);
            }
        }

        nodeCloneFinish(cloneRoot);
    }

    public void addChild(STNode child) {
        // The body can only be attached through setBody, and the arguments only through
        // setArguments.
        throw new UnsupportedOperationException("Cannot add children");
    }
}
