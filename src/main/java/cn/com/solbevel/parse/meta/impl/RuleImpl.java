/*
 * Holds a rule's identifier, category, subcategory and source file path, which setters can change
 * after construction, and writes them in a hand-made serialized form headed by a version number.
 */
package cn.com.solbevel.parse.meta.impl;

import cn.com.solbevel.parse.meta.Rule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RuleImpl implements Rule, Serializable {
	private static final long serialVersionUID = 4150825544517356155L;
	private String ruleID;
	private String category;
	private String subcategory;
	private String sourceFilePath;
	/**
	 * Protected so subclasses can read the format version; set from the shared version at
	 * construction and overwritten from the stream on deserialization.
	 */
	protected int version = MetaTableImpl.version;

	public RuleImpl(String ruleID, String category, String subcategory,
			String sourceFilePath) {
		this.ruleID = ruleID;
		this.category = category;
		this.subcategory = subcategory;
		this.sourceFilePath = sourceFilePath;
	}

	@Override
	public String getRuleID() {
		return ruleID;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public String getSubcategory() {
		return subcategory;
	}

	@Override
	public String getSourceFilePath() {
		return sourceFilePath;
	}

	/**
	 * Field order must match writeObject: the version, then the four strings in declaration order.
	 */
	private void readObject(ObjectInputStream ostr) throws IOException,
			ClassNotFoundException {
		version = ostr.readInt();
		ruleID = (String) ostr.readObject();
		category = (String) ostr.readObject();
		subcategory = (String) ostr.readObject();
		sourceFilePath = (String) ostr.readObject();
		if (version == 1)
			return;
	}

	private void writeObject(ObjectOutputStream ostr) throws IOException {
		ostr.writeInt(version);
		ostr.writeObject(ruleID);
		ostr.writeObject(category);
		ostr.writeObject(subcategory);
		ostr.writeObject(sourceFilePath);
		if (version == 1)
			return;
	}

	public void setRuleID(String ruleID) {
		this.ruleID = ruleID;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSubcategory(String subcategory) {
		this.subcategory = subcategory;
	}

	public void setSourceFilePath(String sourceFilePath) {
		this.sourceFilePath = sourceFilePath;
	}
}
