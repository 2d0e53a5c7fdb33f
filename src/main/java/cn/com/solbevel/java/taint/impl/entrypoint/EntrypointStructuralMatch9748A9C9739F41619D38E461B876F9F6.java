/*
 * Never reports entry points: matchFunDecl returns a new empty list for every function, and
 * getRuleID supplies the rule's identifier.
 */
package cn.com.solbevel.java.taint.impl.entrypoint;

import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

import java.util.ArrayList;
import java.util.List;

public class EntrypointStructuralMatch9748A9C9739F41619D38E461B876F9F6 extends EntrypointStructuralMatch {


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        return new ArrayList<>();
    }

    @Override
    public String getRuleID() {
        return "9748A9C9-739F-4161-9D38-E461B876F9F6";
    }
}
