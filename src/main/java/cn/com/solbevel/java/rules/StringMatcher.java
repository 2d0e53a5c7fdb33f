/*
 * Matches strings in one of three ways: by literal equality, by regular expression, or
 * unconditionally, all behind one comparable, serializable type. The factories pick the variant: a
 * String builds a literal, a Pattern builds a regex, and matchAll builds the catch-all. The
 * setters never change a matcher; they return a new one of the same kind that keeps the original
 * case or search mode. compareTo orders by class name first, so matchers of different kinds never
 * reach the casts inside each variant.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public abstract class StringMatcher implements Serializable, Comparable<StringMatcher> {

    public abstract boolean matches(String string);


    public static StringMatcher create(String value, boolean caseInsensitive) {
        return new Literal(value, caseInsensitive);
    }

    /**
     * With matchInString true the pattern may match anywhere in the input; otherwise it must cover
     * the whole input.
     */
    public static StringMatcher create(Pattern pattern, boolean matchInString) {
        return new Regex(pattern, matchInString);
    }

    public boolean isLiteral() {
        return this instanceof Literal;
    }

    public boolean isRegex() {
        return this instanceof Regex;
    }

    /**
     * Only valid on a literal; on any other kind the cast throws ClassCastException.
     */
    public StringMatcher setLiteralValue(String value) {
        Literal literal = (Literal) this;
        return new Literal(value, literal.valIgnoreCase);
    }

    /**
     * Recompiles with the old pattern's flags and keeps the search mode. A bad expression throws
     * PatternSyntaxException, and a matcher that is not a regex throws ClassCastException.
     */
    public StringMatcher setRegexValue(String value) {
        Regex regex = (Regex)this;
        Pattern compile = Pattern.compile(value, regex.pattern.flags());
        return new Regex(compile, regex.patternInString);
    }

    public static StringMatcher matchAll() {
        return new All();
    }



    public static class All extends StringMatcher {

        @Override
        public boolean matches(String string) {
            return true;
        }

        @Override
        public String toString() {
            return "ALL";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof All;
        }

        @Override
        public int hashCode() {
            // A constant hash is consistent with equals, which treats every All as equal.
            return 0;
        }

        @Override
        public int compareTo(@NotNull StringMatcher o) {
            if (this == o) { return 0; }

            return Util.compare(this.getClass().getName(), o.getClass().getName(), 1);
        }
    }

    private static class Literal extends StringMatcher {

        private Literal(String value, boolean caseInsensitive) {
            this.value = value;
            this.valIgnoreCase = caseInsensitive;
        }

        @Override
        public boolean matches(String string) {
        	// A null input never matches. With case folding on, "Select" matches "SELECT"; without
        	// it, only "Select" does.
        	if((string!=null)){
        		return valIgnoreCase
        				? value.equalsIgnoreCase(string)
        						: value.equals(string);
        	}
        	return false;

        }

        @Override
        public String toString() {
            return StringEscapeUtils.escapeJava(value);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) { return true; }
            if (!(o instanceof Literal)) { return false; }
            Literal other = (Literal)o;
            return this.valIgnoreCase == other.valIgnoreCase && Util.eq( this.value, other.value );
        }

        @Override
        public int hashCode() {
            // The hash uses the same two fields as equals, so equal literals hash alike.
            return new HashCodeBuilder(19, 31)
                .add(this.valIgnoreCase)
                .add(this.value)
                .build();
        }

        @Override
        public int compareTo(@NotNull StringMatcher o) {
            if (this == o) { return 0; }

            int cmp;
            if ((cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0 ) { return cmp; }

            Literal l = (Literal) o;
            // The value is compared before the case flag, so the flag only breaks ties between
            // equal text.
            if ((cmp = Util.compare(value, l.value, 1)) != 0) { return cmp; }
            if ((cmp = Util.compare(valIgnoreCase, l.valIgnoreCase, 1)) != 0) { return cmp; }

            return 0;
        }

        private String value;
        private boolean valIgnoreCase;

    }

    private static class Regex extends StringMatcher {

        private Regex(Pattern pattern, boolean matchInString) {
            this.pattern = pattern;
            this.patternInString = matchInString;
        }

        @Override
        public boolean matches(String string) {
        	if((string!=null)){
        		// For example, pattern "ab" finds a match in "xaby" but does not match "xaby" as a
        		// whole.
        		return patternInString
        				? pattern.matcher(string).find()
        						: pattern.matcher(string).matches();
        	}
        	return false;

        }

        @Override
        public String toString() {
            // The leading "~" sets regex matchers apart from literals in printed output.
            return "~" + StringEscapeUtils.escapeJava( pattern.pattern() );
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) { return true; }
            if (!(o instanceof Regex)) { return false; }
            Regex other = (Regex)o;
            // Only the pattern text and the search mode count, so Pattern flags such as
            // CASE_INSENSITIVE take no part in equality, hashing or ordering.
            return this.patternInString == other.patternInString
                    && Util.eq( this.pattern.toString(), other.pattern != null ? other.pattern.toString() : null );
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 29)
                .add(this.patternInString)
                .add(this.pattern.toString())
                .build();
        }

        @Override
        public int compareTo(@NotNull StringMatcher o) {
            if (this == o) { return 0; }

            int cmp;
            if ((cmp = Util.compare(this.getClass().getName(), o.getClass().getName(), 1)) != 0 ) { return cmp; }

            Regex r = (Regex) o;
            if ((cmp = Util.compare(pattern.pattern(), r.pattern.pattern(), 1)) != 0) { return cmp; }
            if ((cmp = Util.compare(patternInString, r.patternInString, 1)) != 0) { return cmp; }

            return 0;
        }

        private Pattern pattern;
        private boolean patternInString;

    }
}
