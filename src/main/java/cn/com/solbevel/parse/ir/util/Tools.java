package cn.com.solbevel.parse.ir.util;

import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.parse.metadata.FrontEndNameTable;
import cn.com.solbevel.parse.metadata.FunMeta;
import cn.com.solbevel.parse.metadata.Namespace;
import cn.com.solbevel.parse.metadata.Type;
import cn.com.solbevel.parse.metadata.TypeMeta;
import cn.com.solbevel.parse.translator.java.TypeSystem;
import cn.com.solbevel.parse.translator.nodes.STBlock;
import cn.com.solbevel.parse.translator.nodes.STClassDecl;
import cn.com.solbevel.parse.translator.nodes.STDecl;
import cn.com.solbevel.parse.translator.nodes.STFieldDecl;
import cn.com.solbevel.parse.translator.nodes.STFunDecl;
import cn.com.solbevel.parse.translator.nodes.STIndex;
import cn.com.solbevel.parse.translator.nodes.STLiteralExp;
import cn.com.solbevel.parse.translator.nodes.STNode;
import cn.com.solbevel.parse.translator.nodes.STType;
import cn.com.solbevel.parse.translator.nodes.STVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tools {
	//---------------------------------------------------------------------
	// Types
	//---------------------------------------------------------------------

	public static String getCanonicalTypeName(STClassDecl type) {
		Language sourceType = type.getCompilationUnit().getSourceLanguage();
		if (sourceType.isC() || sourceType == Language.JSP) {
			String ns = type.getNamespace().getNamespaceName();
			String ln = type.getNamespaceLocalName();
			if (ns == null || ns.isEmpty())
				return ln;

			String delim = sourceType.getNamespaceSeparator();
			return ns + delim + ln;
		} else if (sourceType == Language.PLSQL && type.getCanonicalName() != null) {
			return type.getCanonicalName();
		}
		return type.getName();
	}

	private static List<STType> convertTypeArgumentsToSTType(List<TypeSystem.Type> types) {
		List<STType> out = new ArrayList<STType>();

		if (types != null) {
			for (TypeSystem.Type type : types) {
				out.add(TypeSystem.Utils.convertToSTType(type));
			}
		} else {
			return out;
		}

		return out;
	}

	private static List<TypeSystem.Type> convertTypeArguments(List<STType> types) {
		List<TypeSystem.Type> out = new ArrayList<TypeSystem.Type>();

		if (types != null) {
			for (STType type : types) {
				out.add(convertToType(type));
			}
		} else {
			return out;
		}

		return out;
	}

	public static Type sttypeToType(FrontEndNameTable nt, STType type) {
		if (type == null) {
			return null;
		} else if (type.isWild()) {
			if (type.getKind() == STType.Kind.WILD) {
				return Type.getWildcard();
			}
			STType nonWild = (STType) type.clone();
			nonWild.setKind(STType.Kind.NORMAL);

			Type.Wildcard.Kind kind = null;

			switch (type.getKind()) {
				case EXTENDS:
					kind = Type.Wildcard.Kind.EXTENDS;
					break;
				case SUPER:
					kind = Type.Wildcard.Kind.SUPER;
					break;
				default:
					break;
			}

			return Type.getWildcard(kind, sttypeToType(nt, nonWild));
		} else if (type.isNamedType() && type.isTypeVariable()) {
			return Type.getTypeVariable(type.getNamedType()).applyIndirection(type.getArrayDimensions(), 0,
					type.getStaticDimSizes());
		} else if (type.isPrimitiveType()) {
			return Type.get(type.getPrimitiveType()).applyIndirection(type.getArrayDimensions(), type.getPointerDepth(),
					type.getStaticDimSizes());
		} else if (type.isNamedType()) {
			return Type.get(nt.getType(type.getNamedType()), convertTypeArguments(null)).applyIndirection(
					type.getArrayDimensions(), type.getPointerDepth(), type.getStaticDimSizes());
		} else if (type.isFunPtr()) {
			Type rt = sttypeToType(nt, type.getReturnType());
			STType[] tat = type.getFunArgs();
			Type[] at = new Type[tat.length];

			for (int i = 0; i < at.length; i++)
				at[i] = sttypeToType(nt, tat[i]);

			return Type.get(rt, at);
		} else if (type.isUnresolvedType()) {
			return null;
		} else
			return null;
	}

	public static String primitiveTypeToString(PrimitiveType pt) {
		return pt.getDisplayName();
	}

	//---------------------------------------------------------------------
	// Handling entire string literals
	//---------------------------------------------------------------------

	public static String trimDelimiterAndUnescape(String s) {
		return unescape(s.substring(1, s.length() - 1));
	}

	//---------------------------------------------------------------------
	// Handling escaped characters in a string
	//---------------------------------------------------------------------

	//Takes a string literal and converts into a string where any escape sequence is converted
	// to the corresponding character

	public static String unescape(String s) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		int j;

		while ((j = s.indexOf('\\', i)) > -1) {
			//Append the portion of the string up until this point
			result.append(s.substring(i, j));
			char next = s.charAt(++j);
			i = j + 1;
			switch (next) {
				default:
					if (next >= '0' && next <= '7') {
						//Octal notation
						if (s.length() > j + 1 && s.charAt(j + 1) >= '0' && s.charAt(j + 1) <= '7') {
							if (s.length() > j + 2 && s.charAt(j + 2) >= '0' && s.charAt(j + 2) <= '7' && next <= '3') {
								//3-digit octal number
								result.append((char) Integer.parseInt(s.substring(j, j + 3), 8));
								i = j + 3;
							} else {
								//2-digit octal number
								result.append((char) Integer.parseInt(s.substring(j, j + 2), 8));
								i = j + 2;
							}
						} else {
							//1-digit octal number
							result.append((char) Integer.parseInt(s.substring(j, j + 1), 8));
							i = j + 1;
						}
						break;
					} else {
						//Keep the \ since C doesn't have an escape code for this character
						result.append('\\').append(next);
						break;
					}
				case 'n':
					result.append('\n');
					break;
				case 'a':
					result.append('\u0007'); //alert
					break;
				case 'b':
					result.append('\b');
					break;
				case 't':
					result.append('\t');
					break;
				case 'f':
					result.append('\f');
					break;
				case 'r':
					result.append('\r');
					break;
				case 'v':
					result.append('\u000B'); //vertical tab
					break;
				case '\'':
					result.append('\'');
					break;
				case '"':
					result.append('"');
					break;
				case '\\':
					result.append('\\');
					break;
				case '?':
					result.append('?');
					break;
			} //switch
		} //end while

		//Append remaining portion of the string
		if (i < s.length()) {
			result.append(s.substring(i));
		}

		return result.toString();
	}

	//---------------------------------------------------------------------
	// Converting STTypes to and from types
	//---------------------------------------------------------------------

	private static TypeSystem.Type convertToType(STType type) {
		List<TypeSystem.Type> bounds = new ArrayList<TypeSystem.Type>();
		if (!type.isWild()) {
			TypeSystem.Type out = null;
			if (type.isTypeVariable()) {
				out = TypeSystem.Type.createVariable(type.getNamedType());
			} else if (type.isPrimitiveType()) {
				out = TypeSystem.Type.createType(type.getPrimitiveType().getDisplayName(), bounds);
			} else if (type.isNamedType()) {
				out = TypeSystem.Type.createType(type.getNamedType(), bounds);
			}
			if (out != null) {
				out.setArrayDimensions(type.getArrayDimensions());
				return out;
			}
		}

		if (type.getKind() == STType.Kind.WILD) {
			return TypeSystem.Type.createWildcard();
		}
		STType nonWild = (STType) type.clone();
		nonWild.setKind(STType.Kind.NORMAL);
		TypeSystem.Type.Kind kind = null;
		switch (type.getKind()) {
			case EXTENDS:
				kind = TypeSystem.Type.Kind.EXTENDS;
				break;
			case SUPER:
				kind = TypeSystem.Type.Kind.SUPER;
				break;
			default:
				break;
		}
		return TypeSystem.Type.createWildcard(convertToType(nonWild), kind);
	}

	// Builds the FunMeta describing the given function declaration
	public static FunMeta createFunMeta(FrontEndNameTable types, STFunDecl fd) {
		String simpleName = fd.getName();
		String uname = fd.getUniqueName();
		Type rtype = Tools.sttypeToType(types, fd.getReturnType());

		//Create the argument list
		STVarDecl[] al = fd.getArglist();
		Type[] args = new Type[al.length];
		for (int j = 0; j < al.length; j++)
			args[j] = al[j].getType(types);

		Map<String, TypeSystem.TypeParameter> generics = new LinkedHashMap<String, TypeSystem.TypeParameter>();
		TypeMeta enclosingType = null;
		STNode parent = fd.getParent();
		if (parent instanceof STClassDecl) {
			enclosingType = types.getType(((STClassDecl) parent).getName());
		}

		Type[] exceptionTypes = null;
		Set<STType> exceptions = fd.getExceptions();
		if (exceptions != null) {
			int i = 0;
			exceptionTypes = new Type[exceptions.size()];
			for (STType type : exceptions) {
				exceptionTypes[i++] = sttypeToType(types, type);
			}
		}

		FunMeta fm;
		if (enclosingType == null) {
			String namespaceName = fd.getNamespace();
			Language srcLang = fd.getCompilationUnit().getSourceLanguage();

			Namespace ns;
			if (namespaceName == null) {
				// no namespace name, use appropriate default for the language
				ns = Namespace.getDefaultNamespace(srcLang);
			} else {
				//find the namespace with the given name in the namespace table
				ns = Namespace.getNamespace(namespaceName, srcLang);
			}

			fm = new FunMeta(uname, simpleName, ns, rtype, args, fd.getModifiers(), fd.isVarArg(), fd, generics);
		} else {
			if (fd.getLanguage().isJava() || fd.getLanguage().isDotnet()) {
				if (simpleName.equals("init^")) {
					simpleName = enclosingType.getTrueSimpleName();
				} else if (simpleName.equals("clinit^")) {
					simpleName = "<static>";
				}
			}
			fm = new FunMeta(enclosingType, // associated class
					uname, // unique name
					simpleName, // simple name
					rtype, // return type
					args, // array of argument types for this function
					fd.getModifiers(), // modifiers
					fd.isVarArg(), fd, generics);

		}
		fm.setExceptions(exceptionTypes);
		return fm;
	}


	//---------------------------------------------------------------------
	// Functions for identifying names to storage
	//---------------------------------------------------------------------

	/**
	 * Returns the storage designator for the given instance name.
	 */
	public static STDecl resolveStorage(String instance, STNode context, FrontEndNameTable fnt) {
		STDecl result = null;
		FrontendSymbolTable st;
		if (context instanceof FrontendSymbolTable) {
			st = (FrontendSymbolTable) context;
		} else {
			st = context.getEnclosingTable();
		}
		boolean isJava = context.getCompilationUnit() == null
				|| context.getCompilationUnit().getSourceLanguage() == Language.JAVA;
		for (; st != null; st = st.getEnclosingTable()) {
			result = st.getStorageDecl(instance);
			if (result == null)
				continue;

			if (isTempVarName(instance))
				return result;

			if (!isJava)
				return result;

			if (result instanceof STFieldDecl || !(st instanceof STBlock))
				return result;

			//A Java local found in an enclosing block is only visible if it is declared no later
			//  than the reference; otherwise keep searching the outer scopes
			if (result.getSourceInfo().getLineStart() > context.getSourceInfo().getLineStart()) {
				continue;
			} else {
				return result;
			}

		} //for st = ...
		//If nothing was found, resolve against the global symbol table
		if (result == null && fnt != null) {
			return fnt.resolveGlobal(instance);
		} else
			return result;
	}

	public static boolean isTempVarName(String name) {
		return name.startsWith("~t");
	}

	/* Utility method to escape the contents of target string so that it's content represent valid Java String
	 * This method do not add double quotes around the content
	 */
	public static String addEscapes(String targetString) {
		return addEscapes(targetString, false);
	}

	public static String addEscapes(String targetString, boolean escapeApostrophe) {
		final int len = targetString.length();
		StringBuffer sb = null;
		int i;

		for (i = 0; i < len; i++) {
			char c = targetString.charAt(i);

			String stringToAppend = null;
			switch (c) {
				case '\b':
					stringToAppend = "\\b";
					break;
				case '\n':
					stringToAppend = "\\n";
					break;
				case '\r':
					stringToAppend = "\\r";
					break;
				case '\f':
					stringToAppend = "\\f";
					break;
				case '\t':
					stringToAppend = "\\t";
					break;
				case '\\':
					stringToAppend = "\\\\";
					break;
				case '\'':
					if (escapeApostrophe) {
						stringToAppend = "\\'";
					} else {
						if (sb != null) {
							sb.append(c);
						}
						continue;
					}
					break;
				case '"':
					stringToAppend = "\\\"";
					break;
				default:
					// Unicode escaping
					if ((c < 0x20) || (c > 0x7e)) {
						String tmp = "0000" + Integer.toString(c, 16);
						stringToAppend = "\\u" + tmp.substring(tmp.length() - 4, tmp.length());
						break;
					} else if (sb != null) {
						sb.append(c);
					}

					continue;

			} //switch(c)

			if (sb == null) {
				sb = new StringBuffer();
				if (i > 0) {
					sb.append(targetString.substring(0, i));
				}
			}
			sb.append(stringToAppend);

		} //for

		if (sb != null) {
			return sb.toString();
		} else {
			return targetString;
		}
	}

	/**
	 * Returns true if sub is a subtype of sup.
	 */
	public static boolean isSubType(TypeMeta sub, TypeMeta sup) {
		if (sup == sub) {
			return true;
		} else {
			TypeMeta[] supers = sub.getSupers();
			if (supers == null) {
				return false;
			}
			for (int i = supers.length; i-- > 0; ) {
				if (supers[i] == sup || isSubType(supers[i], sup)) {
					return true;
				}
			}

			return false;
		}
	}

	public static STType typeToSTType(Type type) {
		STType n = new STType();

		if (type == null) {
			n.setNamedType("ANYTYPE");
			return n;
		}

		Type cur = type;
		outer:
		while (true) {
			if (cur instanceof Type.Defined) { //==========
				n.setNamedType(((Type.Defined) cur).def.getUniqueName());
				Type.Defined defined = (Type.Defined) cur;
				break;
			} else if (cur instanceof Type.Primitive) { //==========
				n.setPrimitiveType(((Type.Primitive) cur).def);
				break;
			} else if (cur instanceof Type.Array.Variable) { //==========
				Type.Array.Variable array = (Type.Array.Variable) Util.cast(cur);
				n.setArrayDimensions(n.getArrayDimensions() + 1);
				cur = array.element;
				continue;
			} else if (cur instanceof Type.Array.Fixed) { //==========
				Type.Array.Fixed array = (Type.Array.Fixed) Util.cast(cur);
				int dim = n.getArrayDimensions();
				n.setArrayDimensions(dim + 1);

				STIndex sizeIndex = new STIndex();
				sizeIndex.setExpression(STLiteralExp.create(null, array.numElements));
				n.setArrayDimSize(dim, sizeIndex);
				cur = array.element;
				continue;
			} else if (cur instanceof Type.Pointer) { //==========
				Type.Pointer p = (Type.Pointer) Util.cast(cur);
				n.setPointerDepth(n.getPointerDepth() + 1);
				cur = p.target;
				continue;
			} else if (cur instanceof Type.Function) { // ==========
				Type.Function f = (Type.Function) Util.cast(cur);
				n = new STType.STFunPtrType(typeToSTType(f.ret));
				for (Type param : f.params) {
					n.addChild(typeToSTType(param));
				}
				break outer;
			} else if (cur instanceof Type.Variable) { // ==========
				Type.Variable variable = (Type.Variable) cur;
				n.setTypeVariable(true);
				n.setNamedType(variable.getName());
				break;
			} else if (cur instanceof Type.Unknown) { //==========
				break;
			} else {
				Util.assertBadType(cur);
				break;
			}
		} //while (true)
		return n;
	}
}
