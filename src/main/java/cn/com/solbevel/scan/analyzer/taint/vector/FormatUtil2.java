/*
 * Chinese counterpart of FormatUtil: RETURN becomes the word for return value, a positional
 * parameter becomes a one-based ordinal phrase (position 0 gives 第1个参数), other parameters prefix
 * their own text, and null yields an empty string.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.scan.model.Parameter;

public class FormatUtil2 {
    public static String format(Parameter parameter) {
        if (parameter == null) {
            return "";
        }

        if (parameter == Parameter.RETURN) {
            return "返回值";
        } else if (parameter instanceof Parameter.Positional) {
            Parameter.Positional positional = (Parameter.Positional) parameter;
            int position = positional.getPosition();
            return String.format("第%d个参数", position + 1);
        } else {
            return String.format("%s参数", parameter.toString());
        }
    }

}
