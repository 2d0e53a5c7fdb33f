/*
 * Flags functions whose simple name is exactly "GetBytes" or "GetChars" when their declaring type
 * has a supertype matching PATTERN_TYPE, as judged by superTypeMetasMatches. PATTERN_TYPE covers
 * Encoder, Encoding, Decoder and Decoding under System.Text.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.regex.Pattern;

public class OftenMisusedEncodingAnalyzer extends StructuralMatch {

    //函数名匹配的  GetChars  GetBytes
    private static final Pattern PATTERN_FUNCTION = Pattern.compile("Get(Byte|Char)s");
    //匹配以下的类
    private static final Pattern PATTERN_TYPE = Pattern.compile("System\\.Text\\.(En|De)cod(er|ing)");

    @Override
    public boolean matchFunMeta(FunMeta funMeta) {
        if (funMeta == null) {
            return false;
        }
        // matches() needs the whole name, so "GetByteCount" or "GetBytesAsync" are rejected.
        if (!PATTERN_FUNCTION.matcher(funMeta.getSimpleName()).matches()) {
            return false;
        }
        TypeMeta typeMeta = funMeta.getEnclosingType();
        if (!superTypeMetasMatches(typeMeta, PATTERN_TYPE)) {
            return false;
        }
        return true;
    }

    @Override
    public String getRuleID() {
        return "6C152160-DB5E-4FB1-B252-77636DC21478";
    }


}
