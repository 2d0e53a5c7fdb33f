/*
 * Runs after every compilation unit is loaded and adds implied methods: for a user-defined class
 * with more than one superclass, an abstract method of an interface or abstract supertype that the
 * class does not override, but that a concrete supertype's hierarchy implements, gets a generated
 * method in the class. The generated FunMeta is added to the name table and to the class, and its
 * IR body calls the inherited implementation non-virtually and returns its result. runFixups
 * performs only this pass.
 */
package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRClassDecl;
import cn.com.solbevel.scan.ir.nodes.IRCompilationUnit;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGeneratedFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRValueReturn;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Things we do to our NST AFTER we've loaded the world into it.
 *
 */
public class BackEndNameTableFixups
{
	public static void runFixups(BackEndNameTable nameTable, FList<IRCompilationUnit> allCus)
	{
		addImpliedMethods(nameTable, allCus);
	}

	public static void addImpliedMethods(BackEndNameTable nameTable, FList<IRCompilationUnit> allCus)
	{
		Collection<TypeMeta> allTypes = nameTable.getAllTypes();
		for (TypeMeta cls : allTypes)
		{
			if (!cls.isUserDefined())
				continue;
			FSet<TypeMeta> supers = cls.getSuperClasses();
			// Classes with zero or one superclass are skipped; the search only runs where several
			// supertypes are combined.
			if (supers.size() <= 1)
				continue;
			for (TypeMeta supcls : supers)
			{
				if (!(supcls.isInterface() || supcls.isAbstract()))
					continue;
				addImpliedMethods1(cls, supers, supcls, nameTable, allCus);
			}
		}
	}

	private static void addImpliedMethods1(TypeMeta cls, FSet<TypeMeta> supers, TypeMeta supcls, BackEndNameTable nameTable, FList<IRCompilationUnit> allCus)
	{
		final Map<String, FList<FunMeta>> clsMethods = cls.getFunctions();
		final Set<TypeMeta> supclsAncestors = supcls.getAllSupers();
		for (TypeMeta supsup : supclsAncestors)
		{
			final Map<String, FList<FunMeta>> absMethods = supsup.getFunctions();
			for (Map.Entry<String, FList<FunMeta>> entry : absMethods.entrySet())
			{
				final FList<FunMeta> clsImplCandidates = clsMethods.get(entry.getKey());
				for (FunMeta absMethod : entry.getValue())
				{
					// Ignore constructors -- can't inherit them
					if (absMethod.isConstructor())
						continue;
					if (!absMethod.isAbstract())
						continue;
					// findOverrider checks the class's own methods stored under the same key; a
					// non-null result means the class implements the method itself.
					final FunMeta clsImpl = absMethod.findOverrider(clsImplCandidates);
					if (clsImpl != null)
						continue; // Not an implied method

					FunMeta inheritedImpl = null;
					for (TypeMeta supcls2 : supers)
					{
						// The implementation is searched for only in non-interface supertypes.
						if (supcls2.isInterface())
							continue;
						// Will be handled later or in superclass
						if (containsAny(supcls2.getAllSupers(), supclsAncestors))
							continue;

						for (TypeMeta sup1sup : supcls2.getAllSupers())
						{
							FList<FunMeta> methods = sup1sup.getLocalFunctions();
							FunMeta supImpl = absMethod.findOverrider(methods);
							// The first non-abstract overrider found ends both loops, so the order
							// of supers and of getAllSupers decides which implementation is
							// forwarded.
							if (supImpl != null && !supImpl.isAbstract())
							{
								inheritedImpl = supImpl;
								break;
							}
						}
						if (inheritedImpl != null)
							break;
					}
					if (inheritedImpl != null)
					{
						constructImpliedMethod(cls, inheritedImpl, absMethod, nameTable, allCus);
					}
				}
			}
		}
	}

	private static <T> boolean containsAny(Set<T> s1, Set<T> s2)
	{
		for (T elt: s2)
		{
			if (s1.contains(elt))
				return true;
		}
		return false;
	}

	private static void constructImpliedMethod(TypeMeta cls, FunMeta inheritedImpl, FunMeta absMethod, BackEndNameTable nameTable, FList<IRCompilationUnit> allCus)
	{
		SourceInfo clsSi = cls.getSourceLocation();
		// For a class with unique name C and an implementation named B~m, the name is
		// "Implied~C~~B~m".
		final String uniqueName = "Implied~" + cls.getUniqueName() + "~~" + inheritedImpl.getUniqueName();
		// The name comes from the abstract method; return type, parameters, modifiers and varargs
		// come from the inherited implementation; the location is the class's.
		FunMeta newMethod = new FunMeta(cls, uniqueName,
			// simple name:
			absMethod.getSimpleName(),
			// return type:
			inheritedImpl.getReturnType(),
			// arg names, types:
			inheritedImpl.getParameterNames(), inheritedImpl.getParameterTypes(),
			// flags:
			inheritedImpl.getModifiers(), inheritedImpl.isVarArg(),
			// source loc:
			clsSi, null);
		final IRFunDecl inhDecl = inheritedImpl.getDecl();
		IRCompilationUnit cu = null;
		// The unit that receives the generated body is the implementation's unit, else the class's
		// unit, else the first non-null unit of the class's language; with none found, no method
		// is added.
		if (inhDecl != null)
		{
			cu = inhDecl.getCompilationUnit();
		}
		else
		{
			final IRClassDecl clsDecl = cls.getDecl();
			if (clsDecl == null)
			{
				// There's no source for the class ==> use any compilation unit of the same language (for the dummy code)
				for (IRCompilationUnit tcu: allCus)
				{
					if (tcu != null && tcu.getSourceLanguage() == cls.getSourceLanguage())
					{
						cu = tcu;
						break;
					}
				}
			}
			else
			{
				cu = clsDecl.getCompilationUnit();
			}
		}
		if (cu != null)
		{
			// The FunMeta returned by addFunction is the one added to the class and given a body.
			newMethod = nameTable.addFunction(newMethod);
			cls.addFun(newMethod);
			MessageManager.log("Adding inherited impl for " + uniqueName);
			final IRGeneratedFunDecl funDecl = constructImpliedMethod(newMethod, inheritedImpl);
			cu.addGeneratedFunDecl(newMethod, funDecl);
			newMethod.setBodyLocation(clsSi);
		}
	}

	private static IRGeneratedFunDecl constructImpliedMethod(FunMeta newMethod, FunMeta inheritedImpl)
	{
		final SourceInfo si = newMethod.getSourceLocation();
		final IRGeneratedFunDecl decl = new IRGeneratedFunDecl(si, inheritedImpl.getSourceLanguage());
		decl.setUniqueName(newMethod.getUniqueName());
		decl.setName(newMethod.getSimpleName());

		final IRType retType = new IRType(si, newMethod.getReturnType());
		decl.addChild(retType);

		final List<IRVarDecl> params = new ArrayList<IRVarDecl>();
		int paramIndex = 0;
		for (Type paramType: newMethod.getParameterTypes())
		{
			// Parameters are named p0, p1, … in order, not after the inherited names.
			final String paramName = "p" + (paramIndex++);
			final IRVarDecl vd = new IRVarDecl(si, paramName, new IRType(si, paramType));
			params.add(vd);
			decl.addChild(vd);
		}

		// The function call expression
		FList<IRLocation> args = new FTreeList<IRLocation>();
		for (IRVarDecl vd: params)
		{
			args = args.withLast(new IRVarAccess(vd));
		}
		final IRFunCall fc = new IRFunCall(si);
		// The call is resolved directly to inheritedImpl and not dispatched, so it always reaches
		// the inherited body.
		fc.setVirtual(false); // Precalculated
		fc.resolve(inheritedImpl);
		fc.setArgs(args);

		// The body
		final IRBlock body = new IRBlock(si);

		// VOID is compared by identity: a void method calls and returns; any other type stores the
		// call result in a local and returns that.
		if (newMethod.getReturnType() == Type.VOID)
		{
			body.addChild(new IRCallStmt(si, fc));
			body.addChild(new IRReturnStmt(si));
		}
		else
		{
			final IRVarDecl rvDecl = new IRVarDecl(si, "~t~return~value~", new IRType(si, newMethod.getReturnType()));
			body.addChild(new IRDeclStatement(rvDecl));
			final IRAssignmentStmt rvAssign = new IRAssignmentStmt(si, new IRVarAccess(rvDecl), fc);
			body.addChild(rvAssign);
			final IRValueReturn ret = new IRValueReturn(si);
			ret.setExpression(new IRVarAccess(rvDecl));
			body.addChild(ret);
		}
		decl.addChild(body);
		return decl;
	}
}
