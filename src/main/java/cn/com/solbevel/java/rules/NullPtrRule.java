/*
 * Base for null-pointer rules that reads an optional MethodDefinition identifier and provides
 * checkArg. Subclasses call checkArg from checkRule to log arguments that match this on a static
 * method, or match the return where that is not allowed.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class NullPtrRule extends AbstractRule implements FunctionRule{
	static private final Logger LOG = Logger.getLogger(NullPtrRule.class);
	
	protected Identifier functionIdentifier;
	
	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}
	
	public NullPtrRule(Element element) {
		super(element);
		
		Element functionIdentifierElement = RuleReader.getChildElementByTagName(element, "MethodDefinition");
		// Without MethodDefinition the identifier stays null until setMethodIdentifier is called.
		if(functionIdentifierElement != null){
			functionIdentifier = RuleReader.parserFunctionIdentifier(functionIdentifierElement);
		}
	}

	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}
	
	/**
	 * Empty hook that subclasses call at the end of their own constructors, because during this
	 * constructor their argument fields are still null.
	 */
	protected void checkRule(){
		
	}
	
	protected void checkArg(ArgumentSpecifier arg,String fieldName,boolean returnLegal){
		// the argument element is optional
		if(arg == null){
			return;
		}
		// The static test needs modifiers, so only IdentifierImpl identifiers are checked; a null
		// or other identifier skips it.
		if(functionIdentifier instanceof IdentifierImpl){
			if(((IdentifierImpl) functionIdentifier).hasModifiers(IRModifiers.STATIC) && arg.matchesThis()){
				LOG.error(fieldName + "错误的匹配this");
			}
		}
		
		// Problems are only logged; the rule is still built.
		if(!returnLegal && arg.matchesReturn()){
			LOG.error(fieldName + "错误的匹配return");
		}
	}
	
}
