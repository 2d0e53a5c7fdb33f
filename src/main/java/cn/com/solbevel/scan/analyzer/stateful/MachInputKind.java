package cn.com.solbevel.scan.analyzer.stateful;

/**
 * A MachInputKind represents a class of inputs to a finite
 * state machine
 * 
 */
public enum MachInputKind {
    BRANCH_THEN("Branch.Then"),
    BRANCH_ELSE("Branch.Else"),
    CLOBBER("Clobber"),
    END_FUNCTION("EndFunction"),
    END_SCOPE("EndScope"),
    ESCAPE("Escape"),
    META("Meta"),
    NORMAL("Normal");

    private String txt;
    
    /**
     * Each constant keeps a display label, for example BRANCH_THEN keeps "Branch.Then".
     */
    private MachInputKind(String txt) {
        this.txt = txt;
    }
}
