/*
 * Gives a structural label match one fixed rule identifier, which the constructor wraps in a
 * LabelRule stored in the inherited labelRule field.
 */
package cn.com.solbevel.java.rules.label.structural.impl;

import cn.com.solbevel.java.rules.LabelRule;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;

public class LabelStructuralMatchFD0574FDF6BC44AE8E0C8DBC24CB2E9A extends LabelStructuralMatch {
	public LabelStructuralMatchFD0574FDF6BC44AE8E0C8DBC24CB2E9A()
	{
		this.labelRule = new LabelRule("FD0574FD-F6BC-44AE-8E0C-8DBC24CB2E9A");
	}


}
