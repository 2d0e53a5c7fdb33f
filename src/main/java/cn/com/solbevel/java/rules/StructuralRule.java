/*
 * Holds a rule tied to a StructuralMatch and records which source kinds it applies to, read from
 * the element's match attribute.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.structural.StructuralMatch;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class StructuralRule extends AbstractVulnerabilityRule {
    public boolean isMatchCSharp() {
        return matchCSharp;
    }

    public boolean isMatchAspx() {
        return matchAspx;
    }

    private boolean matchCSharp;
    private boolean matchAspx;



    public StructuralMatch getStructuralMatch() {
        return structuralMatch;
    }

    public void setStructuralMatch(StructuralMatch structuralMatch) {
        this.structuralMatch = structuralMatch;
    }

    private StructuralMatch structuralMatch;


    public StructuralRule(Element element) {
        super(element);
        String language= element.getAttribute("match");
       // A missing or blank attribute selects both kinds.
       if(StringUtils.isBlank(language)){
    	   this.matchCSharp = true;
    	   this.matchAspx = true;
    	   return;
       }
       // These are substring tests, so a value such as "csharp,aspx" selects both kinds, and a
       // value naming neither leaves both false.
       if(language.contains("csharp")){
    	   this.matchCSharp = true;
       }
       if(language.contains("aspx")){
  	          this.matchAspx = true;
        }

    }
}
