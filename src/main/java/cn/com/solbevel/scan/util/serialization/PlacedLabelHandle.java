/*
 * Refers to a placed label by its symbol and label name, and finds it again through the BackEnd's
 * label store.
 */
package cn.com.solbevel.scan.util.serialization;

import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Symbol;

/**
 * Serialize the label by its symbol and label name.
 *
 * @see Handle
 */
public class PlacedLabelHandle extends Handle<PlacedLabel>
{
    private final Symbol symbol;
    private final String labelName;

    public PlacedLabelHandle(final PlacedLabel label)
    {
        this.symbol=label.getSymbol();
        this.labelName=label.getLabelName();
    }

    public PlacedLabel get(final BackEnd world)
    {
        // The labels for the symbol are fetched first, then the label within them is found by
        // name.
        return world.getLabels().getLabels(symbol, "<deserialize>").getLabel(labelName);
    }
}
