/*
 * An expression bean that holds only a function's name, with the "funIdentifierBean" marker key.
 */
package cn.com.solbevel.java.bean.expression;

/**
 * A function named as a value, such as a method group handed to a delegate.
 */
public class FunIdentifierBean extends ExpressionBean {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunIdentifierBean() {
        return funIdentifierBean;
    }

    public void setFunIdentifierBean(String funIdentifierBean) {
        this.funIdentifierBean = funIdentifierBean;
    }

    /**
     * Non-null by default, so the marker key is present whenever the bean is serialized.
     */
    private String funIdentifierBean = "funIdentifierBean";
}
