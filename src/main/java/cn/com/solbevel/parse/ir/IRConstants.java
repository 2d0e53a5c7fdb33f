/*
 * Holds the string names that mark special functions and variables. They are interface fields, so
 * they are implicitly public static final, and any implementing class can use them without
 * qualification.
 */
package cn.com.solbevel.parse.ir;

public interface IRConstants {
  
  // string identifiers for special functions
  String SQLSTMT_SELECT = "_sql_select";
  String SQLSTMT_UPDATE = "_sql_update";
  String SQLSTMT_INSERT = "_sql_insert";
  String SQLSTMT_DELETE = "_sql_delete";
  String SQLSTMT_EXECUTE = "_sql_execute";
  String SQLSTMT_CREATECURSOR = "_sql_createcursor";
  String SQLSTMT_OPENCURSOR = "_sql_opencursor";
  String SQLSTMT_CLOSECURSOR = "_sql_closecursor";
  String SQLSTMT_FETCH = "_sql_fetch";
  String SQLSTMT_RAISE = "_sql_raise";
  
  /**
   * SQLCURSOR_ names pair with CURSOR_ names for row count, found, not found and is open. Only the
   * SQLCURSOR group adds bulk row count and bulk exceptions.
   */
  String SQLCURSOR_ROWCOUNT = "_sqlcursor_rowcount";
  String SQLCURSOR_FOUND = "_sqlcursor_found";
  String SQLCURSOR_NOTFOUND = "_sqlcursor_notfound";
  String SQLCURSOR_ISOPEN = "_sqlcursor_isopen";
  String SQLCURSOR_BULKROWCOUNT = "_sqlcursor_bulkrowcount";
  String SQLCURSOR_BULKEXCEPTIONS = "_sqlcursor_bulkexceptions";
  String CURSOR_ROWCOUNT = "_cursor_rowcount";
  String CURSOR_FOUND = "_cursor_found";
  String CURSOR_NOTFOUND = "_cursor_notfound";
  String CURSOR_ISOPEN = "_cursor_isopen";
  
  String SQL_PSEUDOFUN = "_sql_pseudofun";

  String PLSQL_BLOCK = "_plsql_block";
  String PLSQL_TRIGGER = "_plsql_trigger_"; // full name is _plsql_trigger_TGNAME
	
  // string identifiers for special variables
  String NST_TMP_PREFIX = "~t";
  /**
   * Built from NST_TMP_PREFIX, giving "~t~cplusplus~exception", so a test for the temporary prefix
   * also matches this name.
   */
  String CPLUSPLUS_EXCEPTION = NST_TMP_PREFIX + "~cplusplus~exception";
  String ANNOTATION_FUNCTION = "~annotation";
}
