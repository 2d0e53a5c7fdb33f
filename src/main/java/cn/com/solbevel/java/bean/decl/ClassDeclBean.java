/*
 * Class declaration node: a name, namespace parts, supertype lists, and the fields and functions
 * the class holds. Members arrive through add, which sorts each one into the field list or the
 * function list by its runtime type. setTrueSimpleName checks against namespaceLocalName, so the
 * local name must be set first or the simple name is never kept.
 */
package cn.com.solbevel.java.bean.decl;

import cn.com.solbevel.java.bean.DeclContainer;
import cn.com.solbevel.java.bean.TypeBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClassDeclBean extends DeclBean implements DeclContainer {


    /**
     * Null unless setTrueSimpleName has accepted a value.
     */
    private String trueSimpleName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;

    private List<TypeBean> extendsList;

    private List<TypeBean> implementsList;

    public List<TypeBean> getExtendsList() {
        return extendsList;
    }

    public void setExtendsList(List<TypeBean> extendsList) {
        this.extendsList = extendsList;
    }

    public List<TypeBean> getImplementsList() {
        return implementsList;
    }

    public void setImplementsList(List<TypeBean> implementsList) {
        this.implementsList = implementsList;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public String getNamespaceLocalName() {
        return namespaceLocalName;
    }

    public void setNamespaceLocalName(String namespaceLocalName) {
        this.namespaceLocalName = namespaceLocalName;
    }


    public String getTrueSimpleName() {
        return trueSimpleName;
    }

    /**
     * Keeps the value only when namespaceLocalName is set, differs from the value, and ends with
     * "$" plus the value. For example, with local name Outer$Inner the value Inner is stored,
     * while Outer$Inner or Other is ignored. A rejected call leaves any earlier value in place.
     */
    public void setTrueSimpleName(String trueSimpleName) {
        if (!StringUtils.equals(trueSimpleName, this.namespaceLocalName)
                && this.namespaceLocalName != null && this.namespaceLocalName.endsWith("$" + trueSimpleName)) {
            this.trueSimpleName = trueSimpleName;
        }
    }

    private String namespaceName;
    private String namespaceLocalName;


    public List<FieldDeclBean> getFieldDecls() {
        return fieldDecls;
    }

    public void setFieldDecls(List<FieldDeclBean> fieldDecls) {
        this.fieldDecls = fieldDecls;
    }

    public List<FunDeclBean> getFunDecls() {
        return funDecls;
    }

    public void setFunDecls(List<FunDeclBean> funDecls) {
        this.funDecls = funDecls;
    }

    /**
     * Both lists start empty and keep the order in which add was called.
     */
    private List<FieldDeclBean> fieldDecls = new ArrayList<>();
    private List<FunDeclBean> funDecls = new ArrayList<>();


    /**
     * Routes by instanceof: a FieldDeclBean goes to fieldDecls and a FunDeclBean goes to funDecls.
     */
    @Override
    public void add(DeclBean decl) {
        if (decl instanceof FieldDeclBean) {

            FieldDeclBean fieldDecl = (FieldDeclBean) decl;

            fieldDecls.add(fieldDecl);

        } else if (decl instanceof FunDeclBean) {

            FunDeclBean funDecl = (FunDeclBean) decl;

            funDecls.add(funDecl);

        } else {

            // Any other declaration kind fails here only when assertions are enabled; otherwise it
            // is dropped without error.
            assert false;
        }
    }

}
