/*
 * Lists source-language operators, and every constant overrides the two abstract string methods.
 * prettyString gives the source-like spelling, and nstString gives the normalized form, which
 * wraps a symbol in colons, for example ADD becomes ":+:". toString returns prettyString, so a
 * printed constant shows its source spelling rather than its name. isUnary and isPostfix default
 * to false. Only BWCOMPLEMENT, REF, ARRAYLEN and NOT set isUnary, and ARRAYLEN alone sets
 * isPostfix.
 */
package cn.com.solbevel.parse.ir;

/**
 * IR operators are used to represent source language operators.
 */
public enum IROperators {
	/**
	 * Both forms are a single space, not an empty string, so callers that join operators with
	 * operands still get a separator.
	 */
	Empty {
		@Override public String prettyString() { return " "; }
		@Override public String nstString() { return " "; }
	},
	ADD {
		@Override public String prettyString() { return "+"; }
		@Override public String nstString() { return ":+:"; }
	},
	SUBTRACT {
		@Override public String prettyString() { return "-"; }
		@Override public String nstString() { return ":-:"; }
	},
	MULTIPLY {
		@Override public String prettyString() { return "*"; }
		@Override public String nstString() { return ":*:"; }
	},
	DIVIDE {
		@Override public String prettyString() { return "/"; }
		@Override public String nstString() { return ":/:"; }
	},
	MOD {
		@Override public String prettyString() { return "%"; }
		@Override public String nstString() { return ":%:"; }
	},
	AND {
		@Override public String prettyString() { return "&"; }
		@Override public String nstString() { return ":&:"; }
	},
	OR {
		@Override public String prettyString() { return "|"; }
		@Override public String nstString() { return ":|:"; }
	},
	XOR {
		@Override public String prettyString() { return "^"; }
		@Override public String nstString() { return ":^:"; }
	},
	LSHIFT {
		@Override public String prettyString() { return "<<"; }
		@Override public String nstString() { return ":<<:"; }
	},
	RSHIFT {
		@Override public String prettyString() { return ">>"; }
		@Override public String nstString() { return ":>>:"; }
	},
	BWRSHIFT {
		@Override public String prettyString() { return ">>>"; }
		@Override public String nstString() { return ":>>>:"; }
	},
	EQUAL {
		@Override public String prettyString() { return "=="; }
		@Override public String nstString() { return ":==:"; }
	},
	NOT_EQUAL {
		@Override public String prettyString() { return "!="; }
		@Override public String nstString() { return ":!=:"; }
	},
	LESS_THAN {
		@Override public String prettyString() { return "<"; }
		@Override public String nstString() { return ":<:"; }
	},
	GREATER_THAN {
		@Override public String prettyString() { return ">"; }
		@Override public String nstString() { return ":>:"; }
	},
	LESS_THAN_EQUAL {
		@Override public String prettyString() { return "<="; }
		@Override public String nstString() { return ":<=:"; }
	},
	GREATER_THAN_EQUAL {
		@Override public String prettyString() { return ">="; }
		@Override public String nstString() { return ":>=:"; }
	},
	/**
	 * IN and LIKE share EQUAL's normalized form ":==:", so an nstString value does not map back to
	 * a unique constant.
	 */
	IN {
		@Override public String prettyString() { return "in"; }
		@Override public String nstString() { return ":==:"; }
	},
	/**
	 * Shares NOT_EQUAL's normalized form ":!=:" while keeping its own pretty spelling.
	 */
	BETWEEN {
		@Override public String prettyString() { return "between"; }
		@Override public String nstString() { return ":!=:"; }
	},
	LIKE {
		@Override public String prettyString() { return "like"; }
		@Override public String nstString() { return ":==:"; }
	},
	/**
	 * Normalizes to ":+:", the same as ADD.
	 */
	CONCATENATE {
		@Override public String prettyString() { return "||"; }
		@Override public String nstString() { return ":+:"; }
	},
	IS {
		@Override public String prettyString() { return "is"; }
		@Override public String nstString() { return ":is:"; }
	},
	
	EXPONENT {
		@Override public String prettyString() { return "*"; }
		@Override public String nstString() { return ":*:"; }
}, 
	
	BWCOMPLEMENT {
		@Override public boolean isUnary() { return true; }
	  @Override public String prettyString() { return "~"; }
	  @Override public String nstString() { return ":~:"; }
	},
	/**
	 * Has the same pretty and normalized strings as binary AND. Within this enum the two differ
	 * only in isUnary returning true here.
	 */
	REF {
		@Override public boolean isUnary() { return true; }
	  @Override public String prettyString() { return "&"; }
	  @Override public String nstString() { return ":&:"; }
	},
	/**
	 * The only constant whose isPostfix returns true; its pretty form is ".length".
	 */
	ARRAYLEN {
		@Override public boolean isUnary() { return true; }
		@Override public boolean isPostfix() { return true; }
		@Override public String prettyString() { return ".length"; }
		@Override public String nstString() { return ":`:"; }
	}, 
	NOT {
		@Override public boolean isUnary() { return true; }
	  @Override public String prettyString() { return "!"; }
	  @Override public String nstString() { return ":!:"; }
	},
	/**
	 * COALESCE and AS keep the default isUnary of false, so they count as binary.
	 */
	COALESCE {
		  @Override public String nstString() { return ":??:"; }
		  @Override public String prettyString() { return "??"; }
	},
	
	AS {
		  @Override public String nstString() { return ":as:"; }
		  @Override public String prettyString() { return "as"; }
	};
	
	/**
	 * Returns true to indicate a unary operator.
	 * @return default: false
	 */
	public boolean isUnary() { return false; }
	
	/**
	 * Returns true to indicate a postfix operator.
	 * @return default: false
	 */
	public boolean isPostfix() { return false; }

	/**
	 * The operator representation in normalized form.
	 *
	 * @return a normalized form
	 */
	public abstract String nstString();

	/**
	 * Abstract, so each constant must supply it; toString delegates here.
	 */
	public abstract String prettyString();
	
	/**
	 * Replaces Enum's default, so string concatenation yields "+" rather than "ADD"; name() still
	 * returns the identifier.
	 */
	@Override
	public String toString() { return prettyString(); }

}
