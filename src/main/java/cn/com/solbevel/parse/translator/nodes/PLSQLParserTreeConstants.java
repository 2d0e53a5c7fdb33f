/*
 * Integer kinds for PL/SQL parse tree nodes, numbered 0 to 19 without gaps and named in the JJTree
 * convention. Node constructors that take an int id, such as STBlock(int), ignore the value.
 */
package cn.com.solbevel.parse.translator.nodes;

public interface PLSQLParserTreeConstants
{
    public int JJTSTFUNCALL = 0;
    public int JJTSTBLOCK = 1;
    public int JJTSTCLASSDECLSTATEMENT = 2;
    public int JJTSTFUNDECLSTATEMENT = 3;
    public int JJTVOID = 4;
    public int JJTSTCLASSDECLPLSQL = 5;
    public int JJTSTVARDECL = 6;
    public int JJTSTNOOPSTMT = 7;
    public int JJTSTASSIGNMENTSTMT = 8;
    public int JJTSTIFELSE = 9;
    public int JJTSTOPEXP = 10;
    public int JJTSTFUNDECL = 11;
    public int JJTSTGOTO = 12;
    public int JJTSTWHILESTMT = 13;
    public int JJTSTVARACCESS = 14;
    public int JJTSTEMPTYSTATEMENT = 15;
    public int JJTSTFIELDDECL = 16;
    public int JJTSTRETURNSTMT = 17;
    public int JJTSTCALLSTMT = 18;
    public int JJTSTCOMPILATIONUNIT = 19;


}
