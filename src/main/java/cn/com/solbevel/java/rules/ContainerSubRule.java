package cn.com.solbevel.java.rules;

/**
 * A rule that need to be holded by a rule of type <tt>SKYRule</tt>
 */
public abstract class ContainerSubRule<C extends SKYRule> extends AbstractRule {
    private final C container;

    protected ContainerSubRule(String ruleID, C container) {
        super(ruleID);

        this.container = container;
    }

    public C getContainer() {
        return container;
    }

    /**
     * Label and version always come from the container. This rule keeps only its own ID.
     */
    @Override
    public String getLabel() {
        return container.getLabel();
    }

    @Override
    public String getVersion() {
        return container.getVersion();
    }
}
