/*
 * Holds one compiled, case-insensitive pattern that alternates terms such as admin, role, price
 * and secret.
 */
package cn.com.solbevel.java.rules.script.Definition;

import java.util.regex.Pattern;

public class AspnetMvc_Mass_Assignment
{


	Pattern MASS_ASSIGNMENT_REGEXP = Pattern.compile("manager|admin|role|access|price|cost|secret|priv", Pattern.CASE_INSENSITIVE);


}
