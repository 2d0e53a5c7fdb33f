/*
 * Drops scan results located in files whose name ends in ".aspx" when they carry no real start
 * line or come from the executed_code_after_the_redirect rule set, using the removal loop of
 * AbstractResultFilter.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.util.FilePath;

public class ASPXFileFilter extends AbstractResultFilter {
    @Override
    public String name() {
        return "ASPXFile";
    }
    
    @Override
    protected boolean isFiltered(Vulnerability vuln) {
        SourceLocation loc = vuln.getPrimarySourceLocation();
        // Issues with no location, or no file in their location, are kept.
        if (loc == null) {
            return false;
        }
        FilePath fp = loc.getFile();
        if (fp == null) {
            return false;
        }
        
        // The suffix test is case-sensitive, so "Default.ASPX" is not matched; an .aspx location
        // whose start line is 0 or negative is removed whatever its rule.
        if (fp.getLastComponent().endsWith(".aspx")){
        	if (loc.getLineStart() < 1){
        		return true;
        	}
        	
        	String ruleSetName = vuln.getRule().getRuleSetName();
        	if ("executed_code_after_the_redirect".equals(ruleSetName)) return true;
        }
       
        return false;
    }  
    
}
