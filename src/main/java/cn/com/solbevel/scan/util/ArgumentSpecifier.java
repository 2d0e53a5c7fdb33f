/*
 * Parses comma-separated argument specifications such as "0,2.f.g,this" into interned specifiers
 * that answer which call arguments, receiver, globals or return value are selected. Selection is a
 * bit set: bits 0 to 28 are positional arguments, with every index from 28 up folded into bit 28,
 * and the top three bits stand for globals, this and return, while allAfter adds an open tail.
 * Field paths after a dot become Member objects tagged with their position's bit and are later
 * turned into access paths. The internal-index methods shift past implicit this, globals and
 * outer-this slots reported by FunMeta.
 */
package cn.com.solbevel.scan.util;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indicates if certain function arguments match a criterion. <code>this</code>
 * or <code>return</code> or <code>globals</code> are also supported.
 */
public class ArgumentSpecifier
        implements Comparable<ArgumentSpecifier>, Serializable {

    /**
     * Highest positional bit; argument indices above it are clamped to it, so for example
     * arguments 28 and 35 share bit 28 and cannot be told apart.
     */
    private static final int MAX_ARG = 28;

    /**
     * Bits 29 to 31 sit above every positional bit, so they never collide with an argument index;
     * RETURN_MASK is the sign bit and makes matches negative.
     */
    private static final int GLOBALS_MASK = 0x20000000;
    private static final int THIS_MASK = 0x40000000;
    private static final int RETURN_MASK = 0x80000000;

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ArgumentSpecifier))
            return false;
        final ArgumentSpecifier other = (ArgumentSpecifier) o;
        return this.matches == other.matches
                && this.allAfter == other.allAfter
                && Util.eq(this.members, other.members);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 39).add(this.matches).add(this.allAfter).add(this.members).build();
    }

    /**
     * Private so that instances come only through getSpec, which interns them; the assert requires
     * at least one position to be selected, either by a bit or by an open tail.
     */
    private ArgumentSpecifier(final int matches, final int allAfter, final Member[] members) {
        this.matches = matches;
        this.allAfter = allAfter;
        this.members = members;
        assert matches != 0 || allAfter != -1;
    }

    private static ArgumentSpecifier getSpec(final int matches, final int allAfter,
                                             final Member[] members) {
        return getCached(new ArgumentSpecifier(matches, allAfter, members));
    }

    /**
     * Interns by value: the first specifier seen for a given bit set, tail and member array is
     * stored and returned for every later equal one, and the freshly built candidate is then
     * dropped. The map is a plain HashMap with no locking.
     */
    private static ArgumentSpecifier getCached(final ArgumentSpecifier spec) {
        ArgumentSpecifier result = INSTANCE_CACHE.get(spec.cacheID);
        if (result == null)
            INSTANCE_CACHE.put(spec.cacheID, result = spec);
        return result;
    }

    /**
     * Plain parse with no selector appended to the members.
     */
    public static ArgumentSpecifier getSpec(@NotNull String specString) {
        return getExtendedPathSpec(specString, null);
    }


    /**
     * Parses a <code>,</code>-separated list of parts:
     * <ul>
     * <li> <code>return</code>, <code>this</code> or <code>globals</code>,
     * optionally followed by <code>.field.field...</code> to select members
     * <li> an argument number, optionally followed by <code>.field...</code>
     * <li> a range of argument numbers such as <code>1-3</code>
     * <li> <code>N...</code> for all arguments from <code>N</code> on
     * </ul>
     *
     * @param specString String specifying matching.
     * @param extension Selector appended to each member's access path, or
     *                  <code>null</code>.
     */
    public static ArgumentSpecifier getExtendedPathSpec(String specString, AccessPath.Selector extension) {

        // Example: "0,2.f.g,this" yields singles [0, 2], one Member with fields [f, g] tagged
        // 1<<2, and matchesThis, giving matches 0x40000005 and allAfter -1.
        String[] parts = specString.split(",");
        List<Integer> singles = new ArrayList<Integer>();
        List<int[]> ranges = new ArrayList<int[]>();
        List<Member> members = new ArrayList<Member>();

        boolean matchesThis = false;
        boolean matchesReturn = false;
        boolean matchesGlobals = false;
        int allAfter = -1;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Keyword prefixes are tested before the numeric forms; a dotted suffix such as
            // "return.x" is passed on to addMember as field names.
            if (part.startsWith("return")) {
                matchesReturn = true;
                addMember(members, part, RETURN_MASK, extension);

            } else if (part.startsWith("this")) {
                matchesThis = true;
                addMember(members, part, THIS_MASK, extension);
            } else if (part.startsWith("globals")) {
                matchesGlobals = true;
                addMember(members, part, GLOBALS_MASK, extension);
            } else if (part.indexOf('-') != -1) {
                String[] split = part.split("-");
                int[] range = new int[] { Integer.parseInt(split[0]), Integer.parseInt(split[1]) };
                ranges.add(range);
            } else if (part.contains("...")) {
                String arg = part.substring(0, part.indexOf('.'));
                allAfter = Integer.parseInt(arg);
            } else {
                // A single index optionally followed by fields: "2.f.g" gives index 2 and the
                // member path f.g, and the member's tag is clamped the same way as the bit set
                // below.
                int dotIdx = part.indexOf('.');
                final Integer single;
                if (dotIdx != -1) {
                    single = Integer.valueOf(part.substring(0, dotIdx));
                } else {
                    single = Integer.valueOf(part);
                }
                singles.add(single);
                addMember(members, part, (1 << Math.min(single.intValue(), MAX_ARG)), extension);
            }
        }

        int matches = 0;

        if (matchesThis)
            matches |= THIS_MASK;
        if (matchesGlobals)
            matches |= GLOBALS_MASK;
        if (matchesReturn)
            matches |= RETURN_MASK;

        for (final Integer single : singles) {
            final int s = Math.min(single.intValue(), MAX_ARG);
            matches |= (1 << s);
        }
        // Each range sets every bit from its start to its end, capped at MAX_ARG; "30-40" starts
        // at 28 and sets only bit 28, while "5-2" sets nothing.
        for (final int[] range : ranges) 
            for (int s = Math.min(range[0], MAX_ARG); s <= MAX_ARG && s <= range[1]; s++)
                matches |= (1 << s);
        // No members are stored as null rather than as an empty array, which is what
        // getMembersByMask and isSingle test for.
        final Member[] membersArray =
                members.isEmpty() ? null : members.toArray(new Member[members.size()]);
        return getSpec(matches, allAfter, membersArray);
    }

    /**
     * Four cases: fields with an extension give an ExtendedMember carrying both, fields alone give
     * a plain Member, an extension alone gives an ExtendedMember with no fields, and a bare part
     * such as "this" or "3" adds nothing.
     */
    private static void addMember(final List<Member> accum, final String spec, final int mask, final AccessPath.Selector extension) {
        final boolean hasFields = spec.indexOf('.') != -1;
        if (hasFields && extension != null)
            accum.add(new ExtendedMember(spec, mask, extension));
        else if (hasFields)
            accum.add(new Member(spec, mask));
        else if (extension != null)
            accum.add(new ExtendedMember(mask, extension));
    }

    /** For the <code>this</code> location */
    public boolean matchesThis() {
        return (this.matches & THIS_MASK) == THIS_MASK;
    }

    /** For the <code>return</code> location */
    public boolean matchesReturn() {
        return (this.matches & RETURN_MASK) == RETURN_MASK;
    }

    /** For the <code>globals</code> location */
    public boolean matchesGlobals() {
        return (this.matches & GLOBALS_MASK) == GLOBALS_MASK;
    }

    /**
     * Whether this specifier matches any argument of a given function's which
     * is not <code>this</code>.
     * @param arg An argument index in which 0 indicates the first <i>non-this</i>
     *            argument (i.e. if there's an implicit <code>this</code> argument
     *            it's not counted for).
     */
    public boolean matchesArg(int arg) {
        // Clamping mirrors parsing, so any index from 28 up tests bit 28; the open tail also
        // covers every index at or after allAfter, so with "2..." index 7 matches.
        arg = Math.min(arg, MAX_ARG);
        if( (this.matches & (1 << arg)) != 0 ){
            return true;
        }
        else if((this.allAfter >= 0) && (arg >= this.allAfter)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Nullable
    private List<Member> getMembersByMask(final int mask) {
        if (this.members == null)
            return null;
        if (mask != 0) {
            List<Member> result = null;
            for (int i = 0; i < this.members.length; i++) {
                final Member member = this.members[i];
                if ((member.matches & mask) != 0) {
                    if (result == null)
                        result = new ArrayList<Member>();
                    result.add(member);
                }
            }
            return result;
        }

        assert false;
        return null;
    }

    @Nullable
    public List<Member> getThisMembers() {
        return getMembersByMask(THIS_MASK);
    }

    @Nullable
    public List<Member> getReturnMembers() {
        return getMembersByMask(RETURN_MASK);
    }

    @Nullable
    public List<Member> getGlobalsMembers() {
        return getMembersByMask(GLOBALS_MASK);
    }

    @Nullable
    public List<Member> getMembers(final int argNo) {
        // Uses the same clamp as parsing, so fields given for argument 30 come back for any index
        // from 28 up.
        return getMembersByMask(1 << Math.min(argNo, MAX_ARG));
    }

    @Nullable
    public Member getSingleMember() {
        // Returns the only member, or null when there is none; more than one member already fails
        // isSingle.
        assert isSingle();
        if (this.members != null && this.members.length == 1)
            return this.members[0];
        return null;
    }

    /**
     * Returns <tt>true</tt> if the given <em>internal</em> argument index
     * matches in the given function. In comparison to {@link #matchesArg(int)},
     * this number is now in internal form, i.e. 0 indicates <code>this</code>
     * if present.
     */
    public boolean checkInternalArgNo(final FunMeta fm, int arg) {
        // Internal indices count implicit slots first, in the order this, globals, outer this.
        // Example: with implicit this and globals, internal index 1 asks matchesGlobals and index
        // 2 becomes matchesArg(0); the outer-this slot never matches.
        int offset = 0;
        if (fm.hasImplicitThisArg()) {
            if (arg == offset)
                return matchesThis();
            offset++;
        }
        if (fm.hasImplicitGlobalsArg()) {
            if (arg == offset)
                return matchesGlobals();
            offset++;
        }
        if (fm.hasImplicitOuterThisArg()) {
            if (arg == offset)
                return false;
            offset++;
        }
        return matchesArg(arg - offset);
    }

    @Nullable
    public List<Member> getInternalArgMembers(final FunMeta fm, int arg) {
        // Same slot walk as checkInternalArgNo, returning the field members for the resolved slot;
        // the outer-this slot has none.
        int offset = 0;
        if (fm.hasImplicitThisArg()) {
            if (arg == offset)
                return getThisMembers();
            offset++;
        }
        if (fm.hasImplicitGlobalsArg()) {
            if (arg == offset)
                return getGlobalsMembers();
            offset++;
        }
        if (fm.hasImplicitOuterThisArg()) {
            if (arg == offset)
                return null;
            offset++;
        }
        return getMembers(arg - offset);
    }

    /**
     * Once we know that this function specifier only matches one parameter  of
     * the given function call, we can resolve that parameter and return the
     * respective argument number.
     *
     * @param fc The function call to analyze
     * @return Either the number of the argument as it appears at the call site
     *         ({@link Parameter#getArgumentIndex}),
     *         -1 if we're dealing with the return value, or -2 if resolution
     *         failed.
     */
    public int getInternalSingleArgNo(IRFunCall fc) {
        assert isSingle();
        // Return is tested first because it has no argument position; other selections resolve
        // through toParameter and Parameter.getArgumentIndex, and a missing argument becomes -2.
        if (matchesReturn())
            return -1;
        try {
            return Parameter.getArgumentIndex(fc,
                            toParameter(fc.getLanguage()));
        } catch (Parameter.NoSuchArgumentException nsa) {
            return -2;
        }
    }

    public boolean isSingle() {
        // Single means at most one member and exactly one bit in matches; the open tail is not
        // examined here.
        if (!(this.members == null || this.members.length <= 1)
                || !exactlyOneBitIsSet(this.matches))
            return false;
        return true;
    }

    private static boolean exactlyOneBitIsSet(final int bits) {
        // Subtracting one clears the lowest set bit, so the AND is zero only for a power of two: 4
        // & 3 is 0, while 6 & 5 is 4.
        return bits != 0 && (bits & (bits - 1)) == 0;
    }

    /**
     * Writes the base once when it has no members, else once per member as base.fields; every
     * entry ends in a comma that toString trims afterwards.
     */
    private static void toStringPart(final StringBuilder buf, final String base, final List<Member> members) {
        if (members == null) {
            buf.append(base);
            buf.append(',');
            return;
        }
        for (final Member m : members) {
            buf.append(base);
            buf.append('.');
            buf.append(m);
            buf.append(',');
        }
    }

    @Override
    public String toString() {
        // Output order is return, this, globals, positional arguments, then the tail, so
        // "0,2.f.g,this" prints as "this,0,2.f.g"; positions at or beyond allAfter are not listed
        // and appear only as the "N..." entry.
        final StringBuilder buf = new StringBuilder();
        if (matchesReturn())
            toStringPart(buf, "return", getReturnMembers());
        if (matchesThis())
            toStringPart(buf, "this", getThisMembers());
        if (matchesGlobals())
            toStringPart(buf, "globals", getGlobalsMembers());
        for (int i=0; i <= MAX_ARG && (this.allAfter < 0 || i < this.allAfter); i++) {
            if (matchesArg(i))
                toStringPart(buf, String.valueOf(i), getMembers(i));
        }
        if (this.allAfter > -1)
            buf.append(this.allAfter).append("...,");
        assert buf.length() > 0;
        // Drops the comma left by the last entry.
        if(buf.length() > 0) buf.setLength(buf.length()-1);
        return buf.toString();
    }

    public Parameter toParameter() {
        return toParameter(null);
    }

    /**
     * Converts this argument specifier which needs to be a single one to
     * a parameter equivalent.
     *
     * @param lang May be <code>null</code>.
     */
    public Parameter toParameter(final Language lang) {
        // Resolution order is this, globals, return, then the lowest positional bit; with isSingle
        // holding, exactly one of these is set.
        if (!isSingle())
            throw new IllegalStateException(toString());
        if (matchesThis())
            return Parameter.THIS;
        if (matchesGlobals())
            return Parameter.GLOBALS;
        if (matchesReturn())
            return Parameter.RETURN;
        for (int i = 0; i <= MAX_ARG; i++)
            if (matchesArg(i))
                return Parameter.getPositional(i);
        throw new IllegalStateException(toString());
    }

    /**
     * Converts this argument specifier which needs to be a single one to its
     * parameter-location equivalent.
     */
    public ParameterLocation toParameterLocation(final Language language) {
        // The single member, if present, supplies the path; otherwise the location is the bare
        // parameter with the identity path.
        AccessPath ap = AccessPath.IDENTITY;
        final Member m = getSingleMember();
        if (m != null)
            ap = m.toAccessPath(language);
        return new ParameterLocation(toParameter(language), ap);
    }

    public static boolean insertDerefs(final Language language) {
        // Dereference selectors are placed between fields for every language except C, including
        // when no language is given.
        if (language != null && language.isC())
            return false;
        return true;
    }

    @Override
    public int compareTo(final ArgumentSpecifier other) {
        // Orders by the difference of the bit sets, then of the tails, then a null or empty member
        // array before a non-empty one, then by member count.
        if (this.matches != other.matches)
            return this.matches - other.matches;
        if (this.allAfter != other.allAfter)
            return this.allAfter - other.allAfter;
        if (this.members == null || this.members.length == 0)
            return other.members == null || other.members.length == 0 ? 0 : -1;
        if (other.members == null || other.members.length == 0)
            return 1;
        if (this.members.length != other.members.length)
            return this.members.length - other.members.length;
        // The members themselves are not compared
        return 0;
    }

    /**
     * Field path under one selected position: fields holds the names after the position, and
     * matches is that position's bit, which getMembersByMask uses to attribute the member.
     */
    public static class Member implements Serializable {

        private Member(final String[] fields, final int matches) {
            this.fields = fields;
            this.matches = matches;
            assert matches != 0;
        }

        private Member(final String specifierString, final int matches) {
            // Keeps everything after the first dot and splits on literal dots, so "2.f.g" gives
            // fields [f, g].
            this(specifierString.substring(specifierString.indexOf('.')+1).split("\\."), matches);
        }


        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder();
            for (int i = 0; i < this.fields.length; i++) {
                result.append(this.fields[i]);
                if (i + 1 < this.fields.length)
                    result.append('.');
            }
            return result.toString();
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Member))
                return false;
            final Member member = (Member) o;
            // matches is part of equality, so the same fields under different arguments
            // compare unequal.
            return this.matches == member.matches && Arrays.equals(this.fields, member.fields);
        }

        @Override
        public int hashCode() {
            // Hashes fields only; equal members share their fields, so leaving out the tag keeps
            // hashCode consistent with equals.
            int hashCode = 0;
            for (final String field : this.fields)
                hashCode = hashCode * 28 + field.hashCode();
            return hashCode;
        }

        public AccessPath toAccessPath(final Language language) {
            // Builds one field access per name; for non-C languages a dereference goes before each
            // field after the first, so [f, g] becomes f, dereference, g, while C yields f, g.
            AccessPath ap = AccessPath.IDENTITY;
            final boolean d = insertDerefs(language);
            for (final String field : this.fields) {
                if (d && ap != AccessPath.IDENTITY)
                    ap = AccessPath.compose(ap, AccessPath.DEREFERENCE);
                ap = AccessPath.compose(ap, new AccessPath.FieldAccess(field, language));
            }
            return ap;
        }

        public final String[] fields;

        private final int matches;


    }

    /**
     * Member with a selector appended after its fields; with no fields its path is just the
     * selector.
     */
    private static class ExtendedMember extends Member {
        private ExtendedMember(final String specifierString, final int matches, final AccessPath.Selector extension) {
            super(specifierString, matches);
            this.extension = extension;
        }

        private ExtendedMember(final int matches, final AccessPath.Selector extension) {
            super(EMPTY_FIELDS, matches);
            this.extension = extension;
        }

        @Override
        public AccessPath toAccessPath(final Language language) {
            // For non-C languages a dereference separates the field path from the extension,
            // except when the field path is empty.
            AccessPath ap = super.toAccessPath(language);
            if (insertDerefs(language) && ap != AccessPath.IDENTITY)
                ap = ap.compose(AccessPath.DEREFERENCE);
            return ap.compose(this.extension);
        }

        @Override
        public String toString() {
            // Renders as fields.extension, or only the extension when there are no fields.
            String s = super.toString();
            if (!s.isEmpty())
                s = s + '.';
            return s + this.extension.toString();
        }

        @Override
        public boolean equals(final Object o) {
            // Requires the base equality and, on an ExtendedMember, an equal extension.
            return super.equals(o) && o instanceof ExtendedMember && this.extension.equals(((ExtendedMember) o).extension);
        }

        @Override
        public int hashCode() {
            return super.hashCode() ^ this.extension.hashCode();
        }

        private static final String[] EMPTY_FIELDS = new String[0];
        private final AccessPath.Selector extension;
    }

    /**
     * Intern table keyed by CacheID, whose equality is value equality of the outer specifier's bit
     * set, tail and member array.
     */
    private final static Map<CacheID, ArgumentSpecifier> INSTANCE_CACHE = new HashMap<CacheID, ArgumentSpecifier>();

    private final int matches;
    private final int allAfter;
    private final Member[] members;

    /**
     * Key view over this instance, created with it; it compares and hashes the outer fields
     * instead of holding copies of them.
     */
    private final transient CacheID cacheID = new CacheID();

    private final class CacheID {
        private ArgumentSpecifier forArgumentSpecifier() {
            return ArgumentSpecifier.this;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || !(o instanceof CacheID))
                return false;
            final ArgumentSpecifier other = ((CacheID)o).forArgumentSpecifier();
            return ArgumentSpecifier.this.allAfter == other.allAfter
                    && ArgumentSpecifier.this.matches == other.matches
                    && Arrays.equals(ArgumentSpecifier.this.members, other.members);
        }

        @Override
        public int hashCode() {
            // Mixes the bit set, the tail and each non-null member's hash with a multiplier of 28;
            // a null member array adds nothing after the tail.
            int result = ArgumentSpecifier.this.matches;
            result = 4*7 * result + ArgumentSpecifier.this.allAfter;
            result *= 4*7;
            if (ArgumentSpecifier.this.members != null)
                for (int i = 0; i < ArgumentSpecifier.this.members.length; i++)
                    if (ArgumentSpecifier.this.members[i]!= null)
                        result = result * 4 * 7 + ArgumentSpecifier.this.members[i].hashCode();
            return result;
        }
    }

}
