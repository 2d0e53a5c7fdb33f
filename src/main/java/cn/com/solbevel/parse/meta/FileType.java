/*
 * Enumerates known file kinds and tells source-code kinds from the rest. A constant counts as
 * source code unless its own body overrides isSourcecodeFileType to return false, as nine
 * constants here do, among them BYTECODE, ARCHIVE and SWF.
 */
package cn.com.solbevel.parse.meta;

public enum FileType {
	ACTIONSCRIPT, C, CPP, OBJC,
	BITCODE {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	JAVA, JSP, JSPX,
	BYTECODE {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	TLD, SQL, PLSQL, TSQL,
	MSIL {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	CSHARP, VB, ASP, XML, PROPERTIES, HTML,
	ARCHIVE {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	ANDROIDARCHIVE {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	OBJECT {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	IR, JAVASCRIPT, VBSCRIPT, VB6, CFML, COBOL, PHP, INI, PYTHON, ABAP, BSP, MXML,
	SECONDARY {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	SWC {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	SWF {
		@Override
		public boolean isSourcecodeFileType() {
			return false;
		}
	},
	ASPX, WSDD, XMI, XSD, RUBY, SMALI, YAML, Config, Settings, Appxmanifest;

	/**
	 * Lower-cases the constant name, so Config prints as config and ANDROIDARCHIVE as
	 * androidarchive; valueOf still needs the declared spelling.
	 */
	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
	
	/**
	 * Default for constants without a body, so a newly added constant counts as source code unless
	 * it overrides this.
	 */
	public boolean isSourcecodeFileType() {
		return true;
	}
}
