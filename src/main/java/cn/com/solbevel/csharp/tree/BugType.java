/*
 * Fixed set of finding kinds held by BugDetailDescription; it is visible only within this package.
 */
package cn.com.solbevel.csharp.tree;

enum BugType {
    PASSWORD_IN_COMMENT,
    CODE_COMPLEX,
    PUBLIC_FIELD_ACCESS
}
