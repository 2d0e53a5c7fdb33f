/*
 * Turns a Parameter into an English phrase for taint path messages: the return value, an ordinal
 * argument for positional parameters, or the parameter's own text for anything else; null gives an
 * empty string.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.scan.model.Parameter;

public class FormatUtil {
    public static String format(Parameter parameter) {
        if (parameter == null) {
            return "";
        }

        if (parameter == Parameter.RETURN) {
            return parameter.toString() + " value";
        } else if (parameter instanceof Parameter.Positional) {
            Parameter.Positional positional = (Parameter.Positional) parameter;
            int position = positional.getPosition();
            return numberFormat(position) + " argument";
        } else {
            return parameter.toString() + " argument";
        }
    }


    /**
     * Maps a zero-based position to a one-based ordinal, so 0 gives 1st and 3 gives 4th; every
     * position past 2 takes the th suffix.
     */
    public static String numberFormat(int position) {
        if (position == 0) {
            return "1st";
        }
        if (position == 1) {
            return "2nd";
        }
        if (position == 2) {
            return "3rd";
        }
        return (position + 1) + "th";
    }

}
