/*
 * Wraps a VarMeta as a global storage symbol, forwarding name, type, location, namespace, modifier
 * and kind queries to it. The wrapped variable is held in a transient field, so it travels only
 * through the second serialization pass, after the superclass's own pass-2 data. Modifiers can be
 * checked and read through this wrapper but not changed.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.Modifiable;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.meta.SymbolKind;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.Timer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GlobalVarMeta extends AbstractStorageMeta implements Modifiable, Annotatable {
    private transient VarMeta varMeta; // written and read in the second serialization pass



    public GlobalVarMeta(VarMeta varMeta) {
        Timer.registerObject(this, "GlobalVarMeta");
        this.varMeta = varMeta;
    }



    // Symbol requirements:

    public String getCanonicalName() { return varMeta.getCanonicalName(); }
    /**
     * A global variable has no alternate canonical name, and getEnclosingType below likewise
     * always returns null.
     */
    public String getAltCanonicalName() { return null; }
    public SourceInfo getSourceLocation() { return varMeta.getSourceLocation(); }
    public Type getType() { return varMeta.getType(); }
    public TypeMeta getEnclosingType() { return null; }
    public String getSimpleName() { return varMeta.getSimpleName(); }
    public String getAltSimpleName() { return varMeta.getAltSimpleName(); }
    public Namespace getNamespace() { return varMeta.getNamespace(); }

    /**
     * Modifiers belong to the wrapped VarMeta, so both mutators throw
     * UnsupportedOperationException instead of altering them.
     */
    public void setModifiers(IRModifiers... modifiers) { throw new UnsupportedOperationException(); }
    public void clearModifiers(IRModifiers... modifiers) { throw new UnsupportedOperationException(); }
    public boolean checkModifiers(IRModifiers... modifiers) { return varMeta.checkModifiers(modifiers); }
    public IRModifierSet getModifiers() { return varMeta.getModifiers(); }
    public SymbolKind getSymbolKind() { return varMeta.getSymbolKind(); }
    /**
     * The language is taken from the variable's namespace, not from the variable itself.
     */
    public Language getSourceLanguage() { return varMeta.getNamespace().getSourceLanguage(); }


    public String toString() { return new StringBuilder("{").append(varMeta.getCanonicalName()).append("}").toString(); }




    // Serialization:
    public void writeObjectPass2(ObjectOutputStream oos) throws IOException {
        // Superclass data is written first, and readObjectPass2 reads in the same order, so the
        // two methods must stay in step.
        super.writeObjectPass2(oos);
        oos.writeObject(varMeta);
    }

    public void readObjectPass2(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        super.readObjectPass2(ois);
        varMeta = (VarMeta) ois.readObject();
    }


    public VarMeta getVarMeta() { return varMeta; }

    public void setVarMeta(VarMeta varMeta) { this.varMeta = varMeta; }
}
