package cn.com.solbevel.java.rules.label;

import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ModelKey;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.metadata.Annotatable;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * 标签集合
 */
public class LabelSet implements Iterable<PlacedLabel> {

    /** Where the labels are filed */
    static ModelKey<Annotatable,LabelSet> Key = ProgramModel.mkKey("RuleLabels",Lifetime.FOREVER);

    /** The shared empty one; rejects any update. */
    private static LabelSet Empty = new LabelSet(){
        // The shared empty set is handed out to readers and must never change, so any update
        // throws.
        boolean add(String label, Annotatable meta){
            throw new UnsupportedOperationException();
        }
    };

    /** The set that we're filing things into */
    private volatile FMap<String,PlacedLabel> labels = FHashMap.emptyMap();

    /** Adds a label to a symbol
     *  to update this map. */
    @ThreadSafe
    synchronized boolean add(String label, Annotatable meta){
        PlacedLabel already = labels.get(label);
        // Symbols are compared by identity. The same name on the same symbol returns false; on
        // another symbol the entry is replaced.
        if(already != null && already.getSymbol() == meta){
            // We already got this one.
            return false;
        }else{
            // Each add assigns a new map to the field.
            labels = labels.with(label,new PlacedLabel(label,meta));
            return true;
        }
    }

    /** Returns a view of the names */
    public Collection<String> toNames(){
        return labels.keySet();
    }

    /** Checks if a given name is contained */
    public boolean containsLabel(String name){
        return labels.containsKey(name);
    }

    /** Gets the full-fledged label object for a given name */
    public PlacedLabel getLabel(String toCheck){
        return labels.get(toCheck);
    }

    public int size(){
        return labels.size();
    }

    @Override
    public Iterator<PlacedLabel> iterator(){
        return labels.values().iterator();
    }

    /** Gets the singleton empty one. */
    public static LabelSet getEmpty(){
        return Empty;
    }
}
