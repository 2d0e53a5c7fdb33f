/*
 * Serializes an object graph, writing shared model objects as small handles that the reading side
 * turns back into live objects. The checks run in a fixed order and the first match wins, so an
 * object matching several kinds gets the earliest handle. Objects matching none go to the
 * superclass replacement.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.Sink;
import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.util.memory.FunDeclRef;
import cn.com.solbevel.scan.metadata.NameTableData;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.model.AccessPath;

import java.io.IOException;
import java.io.OutputStream;

/** Used to serialize an object graph. */
public class SCAObjectOutputStream extends CircularityTolerantOutputStream {
    protected final BackEnd world;
    /**
     * When true, placed labels are written as themselves instead of as handles; the two-argument
     * constructor leaves it false.
     */
    private boolean remoteModel=false;

    public SCAObjectOutputStream(OutputStream out, BackEnd world) throws IOException {
        // The two- and three-argument constructors always pass true as the circularity flag; only
        // the four-argument one lets the caller choose.
        super(out,true);
        enableReplaceObject(true);
        this.world = world;
    }

    public SCAObjectOutputStream(OutputStream out, BackEnd world, boolean remoteModel)
            throws IOException {
        this(out,world);
        this.remoteModel=remoteModel;
    }

    public SCAObjectOutputStream(OutputStream out, BackEnd world,
                                 boolean completeCircularities, boolean remoteModel) throws IOException {
        super(out,completeCircularities);
        enableReplaceObject(true);
        this.world = world;
        this.remoteModel=remoteModel;
    }

    /** replace shared model objects with Handles */
    protected Object replaceObject(Object obj) throws IOException{
        if( obj instanceof NameTableData )
            return new NameTableDataHandle( (NameTableData)obj, world );
        if( obj instanceof Namespace )
            return new NamespaceHandle( (Namespace)obj, world );
        if( obj instanceof SKYRule )
            return new SCARuleHandle( (SKYRule)obj);
        if( obj instanceof AccessPath )
            return new AccessPathHandle( (AccessPath)obj);
        if( obj instanceof FunDeclRef )
            return new FunDeclRefHandle( (FunDeclRef)obj, world );
        if( obj instanceof Sink )
        {
            return new SinkRuleSinkHandle((Sink)obj);
        }
        // Only outside a remote model do placed labels become handles; with remoteModel true they
        // fall through to the superclass replacement.
        if( obj instanceof PlacedLabel &&!remoteModel)
        {
            return new PlacedLabelHandle((PlacedLabel)obj);
        }
        if(obj instanceof RuleSet) {
            return new RuleSetHandle((RuleSet)obj);
        }
        return super.replaceObject(obj);
    }
}
