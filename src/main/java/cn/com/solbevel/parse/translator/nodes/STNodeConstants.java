/*
 * Integer kind ids for the translator's node classes, one constant per kind. Interface fields are
 * implicitly public static final, so these are compile-time constants. The values cover 0 through
 * 32 with no two alike.
 */
package cn.com.solbevel.parse.translator.nodes;

/**
 * Node type constants. Not all of these will be actual jjtree nodes, since
 * some things could be represented better by normal class members.
 */
public interface STNodeConstants {
	public final int JJTSTCOMPILATIONUNIT = 0;

	public final int JJTSTCLASSDECL = 1;

	public final int JJTSTVOID = 2;

	public final int JJTSTDECLSTATEMENT = 3;

	public final int JJTSTVARDECL = 4;

	public final int JJTSTINDEX = 5;

	public final int JJTSTUNRESOLVEDLOCATION = 6;

	public final int JJTSTASSIGNMENTSTMT = 7;

	public final int JJTSTFUNDECL = 8;

	public final int JJTSTBLOCK = 9;

	public final int JJTSTRETURNSTMT = 10;

	public final int JJTSTFUNCALL = 11;

	public final int JJTSTCALLSTMT = 12;

	public final int JJTSTIFELSE = 13;

	public final int JJTSTWHILESTMT = 14;

	public final int JJTSTOPEXP = 15;

	public final int JJTSTLOCATION = 16;

	public final int JJTSTARRAYACCESS = 17;

	public final int JJTSTTYPE = 18;

	/**
	 * Declared out of order; it takes 32, one past the highest of the others, which is 31.
	 */
	public final int JJTSTFIELDDECL = 32;

	public final int JJTSTALLOCATION = 19;

	public final int JJTSTNOOPSTMT = 20;

	public final int JJTSTFIELDACCESS = 21;

	public final int JJTSTGOTO = 22;

	public final int JJTSTIMPLEMENTSLIST = 23;

	public final int JJTSTVARACCESS = 24;

	public final int JJTSTSWITCH = 25;

	public final int JJTSTCASE = 26;

	public final int JJTSTBREAK = 27;

	public final int JJTSTCONTINUE = 28;

	public final int JJTSTEXTENDSLIST = 29;

	public final int JJTSTUNRESOLVEDTYPE = 30;

	public final int JJTSTTHROW = 31;
}
