/*
 * Root node of one parsed file. It holds a language code plus the top-level declarations that
 * arrive through the DeclContainer add method, kept in the order they were added.
 */
package cn.com.solbevel.java.bean;

import cn.com.solbevel.java.bean.decl.DeclBean;

import java.util.ArrayList;
import java.util.List;

public class CompilationUnitBean extends NodeBean implements DeclContainer{

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    /**
     * A plain int, so it reads 0 until it is set.
     */
    private int language;

    public List<DeclBean> getDecls() {
        return decls;
    }

    public void setDecls(List<DeclBean> decls) {
        this.decls = decls;
    }

    /**
     * Starts empty. setDecls swaps in the caller's list and later add calls append to that list,
     * so a null list makes add throw.
     */
    private List<DeclBean> decls=new ArrayList<>();


    @Override
    public void add(DeclBean decl) {
        decls.add(decl);
    }
}
