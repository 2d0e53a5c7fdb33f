/*
 * Treats a function named exactly Main as an entry point and reports only its first real
 * parameter, which it finds through the function's metadata. Any other name, missing metadata or
 * an empty parameter list gives an empty list.
 */
package cn.com.solbevel.java.taint.impl.entrypoint;

import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 查找类型\.Main\(string\[\] args\)
 */
public class EntrypointStructuralMatchD261179FC6C240AAB19C33587510D988 extends EntrypointStructuralMatch {

    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        List<IRVarDecl> varDecls = new ArrayList<>();
        String name = funDecl.getName();
        // StringUtils.isEmpty is true for both null and "", so either case ends here with an empty
        // list.
        if (StringUtils.isEmpty(name)) {
            return varDecls;
        }
        if (!"Main".equals(name)) {
            return varDecls;
        }
        FunMeta funMeta = funDecl.findFunMeta();
        if (funMeta == null) {
            return varDecls;
        }
        List<IRVarDecl> realParams = getRealParams(funMeta);
        if (realParams.isEmpty()) {
            return varDecls;
        }
        // For Main(string[] args) this is args; any further parameters are ignored.
        varDecls.add(realParams.get(0));
        return varDecls;
    }

    @Override
    public String getRuleID() {
        return "D261179F-C6C2-40AA-B19C-33587510D988";
    }
}
