/*
 * Holds the key/value entries read from one properties source, each tagged with the line number
 * given when it was added, in insertion order. Lookups scan that list in order, so duplicate keys
 * are all kept and get returns the first one added.
 */
package cn.com.solbevel.java.config.property;

import cn.com.solbevel.util.SourceFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertiesResult {
	private SourceFile sourceFile;

	public SourceFile getSourceFile() {
		return sourceFile;
	}

	private List<PropertyEntry> properties = new ArrayList<>();

	public PropertiesResult(SourceFile sourceFile) {
		this.sourceFile = sourceFile;
	}

	public void addProperty(String key, String value, int line) {
		PropertyEntry pe = new PropertyEntry(key, value, line);
		properties.add(pe);
	}

	public static class PropertyEntry {
		private String key;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getLine() {
			return line;
		}

		public void setLine(int line) {
			this.line = line;
		}

		private String value;
		private int line;

		private PropertyEntry(String key, String value, int line) {
			this.key = key;
			this.value = value;
			this.line = line;
		}
	}

	public List<PropertyEntry> getPropertyEntries() {
		// A read-only view: callers cannot add or remove entries, but later addProperty calls show
		// through it.
		return Collections.unmodifiableList(properties);
	}

	/**
	 * key must not be null because equals is called on it. Returns null when no entry matches.
	 */
	public String get(String key, boolean caseInsensitive) {
		if (caseInsensitive) {
			for (PropertyEntry entry : properties) {
				if (key.equalsIgnoreCase(entry.key)) {
					return entry.value;
				}
			}
		} else {
			for (PropertyEntry entry : properties) {
				if (key.equals(entry.key)) {
					return entry.value;
				}
			}
		}
		return null;
	}
}
