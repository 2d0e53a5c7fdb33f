/*
 * Wraps a confidence factor whose value depends only on the number of candidates.
 */
package cn.com.solbevel.scan.analyzer.vuln;

/**
 * Confidence of a target of a call bound by name at run time: each of the n candidates gets 1/n.
 */
public class LateBoundCallConfidence extends ConfidenceFactor {

    public LateBoundCallConfidence(int familySize) {
        // Math.max keeps the divisor at least 1: 0 candidates gives 1.0, 4 gives 0.25.
        super(1.0f / Math.max(familySize, 1));
    }
}
