/*
 * Holds the string lists that scripts read, behind a static instance that setProgram can replace.
 * The getters return the live lists, so callers fill them by adding to what they get back.
 */
package cn.com.solbevel.java.rules.script;

import java.util.ArrayList;
import java.util.List;

public class Program {
    public List<String> getStruts1ActionClassNames() {
        return struts1ActionClassNames;
    }

    private List<String> struts1ActionClassNames = new ArrayList<>();

    /**
     * Created eagerly, so getProgram returns null only after setProgram(null).
     */
    private static Program program = new Program();


    public static Program getProgram() {
        return program;
    }

    public static void setProgram(Program program) {
        Program.program = program;
    }

    public List<String> getStruts1Inputs() {
        return struts1Inputs;
    }

    public List<String> getStruts1PrivateInputs() {
        return struts1PrivateInputs;
    }

    private List<String> struts1Inputs = new ArrayList<>();
    private List<String> struts1PrivateInputs = new ArrayList<>();
}
