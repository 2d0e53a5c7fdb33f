/*
 * Confidence factor built only through mk, from the number of overriders.
 */
package cn.com.solbevel.scan.analyzer.vuln;

/**
 * Confidence of a virtual call target: each of the n overriders that may run gets 1/n.
 */
public class VirtualCallConfidence extends ConfidenceFactor {

    private VirtualCallConfidence(int familySize) {
        // Math.max keeps the divisor at least 1: a family of 0 gives 1.0, 3 gives about 0.333.
        super(1.0f / Math.max(familySize, 1));
    }

    public static VirtualCallConfidence mk(int familySize) {
        return new VirtualCallConfidence(familySize);
    }
}
