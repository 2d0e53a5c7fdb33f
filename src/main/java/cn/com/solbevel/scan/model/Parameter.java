package cn.com.solbevel.scan.model;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRLateBoundFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An object that represents a logical function parameter, without specifying its position.
 */
public abstract class Parameter implements Comparable<Parameter>, Serializable {

	/**
	 * the this pointer of a function
	 */
	public static final Parameter THIS = new This();
	/**
	 * the return value of a function
	 */
	public static final Parameter RETURN = new Return();
	/**
	 * the implicit globals argument of a function
	 */
	public static final Parameter GLOBALS = new Globals();
	/**
	 * the implicit outer this argument of a function
	 */
	public static final Parameter OUTER_THIS = new OuterThis();
	/**
	 * pseudo parameter representing the variable (rest) arguments of a function
	 */
	public static final Parameter VAR_ARG = new VarArg();

	/**
	 * Canonical Positional instances, indexed by position, so every Parameter can be compared with
	 * ==. The list grows on demand and is guarded by its own lock.
	 */
	private static final ArrayList<Positional> POSITIONALS = new ArrayList<Positional>();

	/**
	 * Gets the parameter representing a positional argument.
	 *
	 * @param i the index of the positional argument (0-indexed, explicit and implicit arguments are distinct)
	 * @return the parameter
	 */
	@ThreadSafe
	public static Parameter getPositional(final int i) {
		synchronized (POSITIONALS) {
			// Fills every position up to i, so the list index always equals the stored position. A
			// negative i skips the loop and fails in the get below.
			while (i >= POSITIONALS.size()) {
				POSITIONALS.add(new Positional(POSITIONALS.size()));
			}
			return POSITIONALS.get(i);
		}
	}

	/**
	 * Gets the parameter representing the given parameter declaration.
	 * 
	 * @param decl the parameter declaration
	 * @return the parameter
	 */
	public static Parameter forParameterDecl(IRVarDecl decl) {
		// Matches by identity. If decl is absent, i ends at plist.size().
		IRFunDecl funDecl = (IRFunDecl) decl.getParent();
		List<IRVarDecl> plist = funDecl.getParamList();
		int i = 0;
		while (i < plist.size() && plist.get(i) != decl) i++;
		return forParameterIndex(funDecl.findFunMeta(), i);
	}

	/**
	 * Gets the parameter representing an indexed argument to the given function metadata.
	 * 
	 * @param fm the function metadata
	 * @param i the parameter index (0-indexed, explicit and implicit arguments are distinct)
	 * @return the parameter
	 */
	public static Parameter forParameterIndex(FunMeta fm, int i) {
		return forParameterIndex(fm, i, true);
	}

	/**
	 * Gets the parameter representing an indexed argument to the given function metadata.
	 * 
	 * @param fm the function metadata
	 * @param i the parameter index (0-indexed, explicit and implicit arguments are distinct)
	 * @param throwOutOfRange throw exception if i is outside the numeric range of fm
	 * @return the parameter
	 */
	public static Parameter forParameterIndex(FunMeta fm, int i, boolean throwOutOfRange) {
		if (fm == null) throw new NullPointerException("fm");

		if (throwOutOfRange && (i < 0 || i >= fm.getParameterTypes().length)) {
			throw new IllegalStateException("Parameter index out of range");
		}

		// Implicit slots are consumed in the fixed order this, globals, outer this before
		// positional numbering starts. With implicit this and globals, index 3 gives
		// Positional(1). A negative i, possible only when the range is not checked, ends in
		// getPositional and fails there.
		if (fm.hasImplicitThisArg() && i-- == 0) return This.THIS;
		if (fm.hasImplicitGlobalsArg() && i-- == 0) return Globals.GLOBALS;
		if (fm.hasImplicitOuterThisArg() && i-- == 0) return OuterThis.OUTER_THIS;
		return getPositional(i);
	}

	/**
	 * Gets the parameter representing the given call site argument.
	 * 
	 * @param arg the call site argument
	 * @return the parameter
	 */
	public static Parameter forArgument(IRLocation arg) {
		IRFunCall call = (IRFunCall) arg.getParent();
		List<IRLocation> alist = call.getArglist();
		int i = alist.indexOf(arg);
		// The argument must be one of the call's own arguments, found by equals.
		if (i == -1) throw new IllegalStateException();

		FunMeta fm = call.getPrimaryFunResolution();

		// Late-bound calls are always treated as passing an implicit this. Outer this is only
		// known from resolved metadata.
		boolean hasImplicitThisArg = fm != null && fm.hasImplicitThisArg()
				|| call instanceof IRFunctionPointerCall && ((IRFunctionPointerCall) call).hasImplicitThisArg()
				|| call instanceof IRLateBoundFunCall;

		if (hasImplicitThisArg && i-- == 0) {
			return This.THIS;
		}

		boolean hasImplicitGlobalsArg = fm != null && fm.hasImplicitGlobalsArg()
				|| call instanceof IRFunctionPointerCall && ((IRFunctionPointerCall) call).hasImplicitGlobalsArg();

		if (hasImplicitGlobalsArg && i-- == 0) return Globals.GLOBALS;
		if (fm != null && fm.hasImplicitOuterThisArg() && i-- == 0) return OuterThis.OUTER_THIS;
		return getPositional(i);
	}

	/**
	 * Gets the parameter declaration for a parameter.
	 * 
	 * @param funDecl the function declaration
	 * @param parameter the parameter
	 * @return the parameter declaration
	 */
	public static IRVarDecl getParamDecl(IRFunDecl funDecl, Parameter parameter) throws NoSuchArgumentException {
		FunMeta fm = funDecl.findFunMeta();
		List<IRVarDecl> params = funDecl.getParamList();
		int rawIndex = getRawIndex(fm, parameter);
		return params.get(rawIndex);
	}

	/**
	 * Gets the raw index of a parameter for a given function.
	 * 
	 * @param fun the function
	 * @param p the parameter
	 * @return the 0-based raw index
	 * @throws NoSuchArgumentException if the parameter is Return, or beyond the end of the argument list
	 */
	@ThreadSafe
	public static int getRawIndex(final FunMeta fun, final Parameter p) throws NoSuchArgumentException {
		return getRawIndex(fun, p, fun.getParameterTypes().length);
	}

	/**
	 * Gets the raw index of a parameter for a given function.
	 * 
	 * @param fun the function
	 * @param p the parameter
	 * @param paramCount an exclusive upper limit for the range of the parameter index
	 * @return the 0-based raw index
	 * @throws NoSuchArgumentException if the parameter is Return, or out of range
	 */
	@ThreadSafe
	public static int getRawIndex(final FunMeta fun, final Parameter p, final int paramCount)
			throws NoSuchArgumentException {
		return getRawIndex(
				p,
				fun.hasImplicitThisArg(),
				fun.hasExplicitThisArg(),
				fun.hasImplicitGlobalsArg(),
				fun.hasImplicitOuterThisArg(),
				paramCount);
	}

	/**
	 * Gets the raw index of a parameter for a given function.
	 * 
	 * @param p the parameter
	 * @param paramCount an exclusive upper limit for the range of the parameter index
	 * @return the 0-based raw index
	 * @throws NoSuchArgumentException if the parameter is Return, or out of range
	 */
	@ThreadSafe
	private static int getRawIndex(
			final Parameter p, 
			final boolean hasImplicitThisArg,
			final boolean hasExplicitThisArg,
			final boolean hasImplicitGlobalsArg,
			final boolean hasImplicitOuterThisArg,
			final int paramCount) throws NoSuchArgumentException {
		int index = getRawIndex(
				p, 
				hasImplicitThisArg,
				hasExplicitThisArg,
				hasImplicitGlobalsArg,
				hasImplicitOuterThisArg);
		// The exception carries the computed index, so a caller can still test it against a
		// different bound.
		if (index >= paramCount) {
			throw new NoSuchArgumentException(index);
		}
		return index;
	}
	
	/**
	 * Gets the raw index of a parameter for a given function.
	 * 
	 * @param p the parameter
	 * @return the 0-based raw index
	 * @throws NoSuchArgumentException if the parameter is Return or not available
	 */
	@ThreadSafe
	private static int getRawIndex(
			final Parameter p, 
			final boolean hasImplicitThisArg,
			final boolean hasExplicitThisArg,
			final boolean hasImplicitGlobalsArg,
			final boolean hasImplicitOuterThisArg) throws NoSuchArgumentException {
		// VAR_ARG has no fixed index and must be resolved to a concrete parameter first, as the
		// list-returning getArgument does.
		if (p == Parameter.VAR_ARG) throw new IllegalArgumentException("I'm sorry Dave, I can't do that");
		if (p == Parameter.RETURN) throw new NoSuchArgumentException();

		int i = 0;

		if (hasImplicitThisArg) {
			if (p == Parameter.THIS) return i;
			i++;
		}

		if (hasImplicitGlobalsArg) {
			if (p == Parameter.GLOBALS) return i;
			i++;
		}

		// Explicit this does not advance the index, so THIS and the slot after it share a raw
		// index. With implicit globals and explicit this, GLOBALS is 0, THIS is 1, Positional(0)
		// is 1 and Positional(2) is 3.
		if (hasExplicitThisArg) {
			if (p == Parameter.THIS) return i;
		}

		if (hasImplicitOuterThisArg) {
			if (p == Parameter.OUTER_THIS) return i;
			i++;
		}

		// Reached when the requested implicit parameter is not present in this function.
		if (p == Parameter.THIS || p == Parameter.GLOBALS || p == Parameter.OUTER_THIS) {
			throw new NoSuchArgumentException();
		}

		Parameter.Positional pp = (Parameter.Positional) p;
		i += pp.position;

		return i;
	}

	/**
	 * Gets the argument at a parameter location.
	 * 
	 * @param call the call
	 * @param param the parameter
	 * @return the argument
	 * @throws NoSuchArgumentException if the parameter is beyond the end of the argument list
	 */
	public static IRLocation getArgument(IRFunCall call, Parameter param) throws NoSuchArgumentException {
		return call.getArg(getArgumentIndex(call, param));
	}

	/**
	 * Gets a 0-based argument index given a call and parameter.
	 * 
	 * @param call the call
	 * @param param the parameter
	 * @return the 0-based argument index
	 * @throws NoSuchArgumentException if the parameter is beyond the end of the argument list
	 */
	public static int getArgumentIndex(IRFunCall call, Parameter param) throws NoSuchArgumentException {
		FunMeta fm = call.getPrimaryFunResolution();
		return getArgumentIndex(call, fm, param);
	}

	/**
	 * Gets a 0-based argument index given a call and parameter.
	 * 
	 * @param call the call
	 * @param param the parameter
	 * @return the 0-based argument index
	 * @throws NoSuchArgumentException if the parameter is beyond the end of the argument list
	 */
	private static int getArgumentIndex(IRFunCall call, FunMeta fm, Parameter param) throws NoSuchArgumentException {
		if (param == Parameter.VAR_ARG) throw new IllegalArgumentException("I'm sorry Dave, I can't do that");

		List<IRLocation> argList = call.getArglist();

		int i;

		if (fm != null) {
			try {
				i = getRawIndex(fm, param, call.getArgCount());
			} catch (NoSuchArgumentException nse) {
				// An index of -1 means the parameter has no slot at all. Any other index only
				// exceeded getArgCount(), so it is kept here and checked below against the
				// argument list size instead.
				if (nse.i == -1) throw nse;
				i = nse.i;
			}
		} else if (call instanceof IRFunctionPointerCall) {
			IRFunctionPointerCall fpc = (IRFunctionPointerCall) call;
			// Function pointer calls never carry an outer this argument.
			i = getRawIndex(
					param, 
					fpc.hasImplicitThisArg(),
					fpc.hasExplicitThisArg(),
					fpc.hasImplicitGlobalsArg(),
					false,
					fpc.getArgCount());
		} else if (call instanceof IRLateBoundFunCall) {
			IRLateBoundFunCall late = (IRLateBoundFunCall) call;
			i = getRawIndex(
					param, 
					late.hasImplicitThisArg(),
					late.hasExplicitThisArg(),
					late.hasImplicitGlobalsArg(),
					late.hasImplicitOuterThisArg(),
					call.getArgCount());
		} else {
			// Without metadata, and for calls that are neither function pointer nor late-bound, no
			// implicit arguments are assumed and the position is the argument index.
			if (param == Parameter.THIS || param == Parameter.GLOBALS 
					|| param == Parameter.OUTER_THIS || param == Parameter.RETURN) {
				throw new NoSuchArgumentException();
			}
			i = ((Parameter.Positional) param).position;
		}

		if (i >= argList.size()) {
			throw new NoSuchArgumentException();
		}

		return i;
	}

	/**
	 * Gets the values at a parameter location of a call. This function handles
	 * varargs (in the caller) and argument splat/spread.
	 * 
	 * @param parameter the parameter
	 * @param accessPath the access path into the parameter
	 * @param call the call
	 * @param funMeta the function being invoked
	 * @return a list of values, with possible stated access paths
	 * @throws NoSuchArgumentException if the parameter is beyond the end of the argument list
	 */
	public static List<Pair<AccessPath, IRLocation>> getArgument(
			Parameter parameter, AccessPath accessPath, IRFunCall call, FunMeta funMeta)
			throws NoSuchArgumentException {
		// IMPORTANT: this method returns argument with an access path, which is rare
		// so where this method is used, take care to handle non-identity paths correctly
		List<Pair<AccessPath, IRLocation>> locations = new ArrayList<>();
		List<IRLocation> args = call.getArglist();
		// JavaScript spread elements are addressed by string keys, other languages by array
		// indexes.
		boolean useMapKey = call.getLanguage().isJavaScript();
		int callSiteArgCount = args.size();

		// callTargetArgCount is the number of argument positions available in the callee
		// callSiteArgCount is the number of argument positions passed at the caller callsite
		int callTargetArgCount = funMeta.getParameterTypes().length;

		// varArgIndex is the start of the function's rest parameter among all args (varargs and explicit positions)
		int varArgIndex = callTargetArgCount - 1;
		// a rest parameter need not be the last parameter
		if (funMeta.hasRestParameter()) {
			varArgIndex = funMeta.getRestParameterIndex();
		}

		if (parameter == Parameter.VAR_ARG) {
			// resolve a VarArg parameter to a more specific parameter
			if (!funMeta.isVarArg()) throw new NoSuchArgumentException();
			// forParameterIndex throws IllegalStateException if varArgIndex lies outside the
			// parameter types, for example -1 when there are none.
			parameter = forParameterIndex(funMeta,varArgIndex);
		}

		// parameterIndex is the 0-based argument index of the parameter
		int parameterIndex = getRawIndex(
				parameter,
				funMeta.hasImplicitThisArg(),
				funMeta.hasExplicitThisArg(),
				funMeta.hasImplicitGlobalsArg(),
				funMeta.hasImplicitOuterThisArg());

		// if parameter is not positional (this, globals, outer this), add it and return
		if (!(parameter instanceof Parameter.Positional)) {
			locations.add(Pair.of(AccessPath.IDENTITY, args.get(parameterIndex)));
			return locations;
		}

		// A path [deref, key] restricts matching to named arguments with that key's string form.
		// Without a key, every named argument matches. Map spreads are always included. The scan
		// starts at the raw index of Positional(0), so implicit args are skipped.
		if (funMeta.isVarArg() && parameterIndex == funMeta.getRestMapParameterIndex()) {
			// this handles object rest parameters
			// this can possibly match some named arguments

			String argName = null;

			if (accessPath.size() >= 2
					&& accessPath.get(0) == AccessPath.DEREFERENCE
					&& (accessPath.get(1) instanceof AccessPath.MapKey)) {
				argName = accessPath.get(1).toString();
			}

			// start at the first argument of the function
			for (
					int i = getRawIndex(getPositional(0),
							funMeta.hasImplicitThisArg(),
							funMeta.hasExplicitThisArg(),
							funMeta.hasImplicitGlobalsArg(),
							funMeta.hasImplicitOuterThisArg());
					i < args.size();
					i++) {

				IRLocation location = args.get(i);

				String name = location.getAnnotation(IRFunCall.ANN_ARG_NAME);
				if (name != null && (argName == null || name.equals(argName))) {
					// argument has a name and name matches
					locations.add(Pair.of(AccessPath.IDENTITY, location));
				} else if (location.getAnnotation(IRFunCall.ANN_MAP_SPREAD) != null) {
					// argument is a map spread
					locations.add(Pair.of(AccessPath.IDENTITY, location));
				}
			}

			if (locations.isEmpty()) {
				throw new NoSuchArgumentException();
			}

			return locations;
		} else if (funMeta.isVarArg() && parameterIndex == varArgIndex) {
			// check if the access path selects an element of the varargs

			int accessPathIndex = -1;

			if (accessPath.size() >= 2
					&& accessPath.get(0) == AccessPath.DEREFERENCE) {
				if ((accessPath.get(1) instanceof AccessPath.MapKey)) {
					accessPathIndex = ((AccessPath.MapKey) accessPath.get(1)).getKeyValue();
				} else if ((accessPath.get(1) instanceof AccessPath.ArrayIndex)) {
					AccessPath.ArrayIndex arrayIndex = (AccessPath.ArrayIndex) accessPath.get(1);

					// A null index leaves accessPathIndex at -1, so the whole rest is resolved
					// below instead of one element.
					if (arrayIndex.getIndex() != null) accessPathIndex = arrayIndex.getIndex().intValue();
				}
			}

			int spreadIndexStart = 0;						
			if (parameterIndex >= callSiteArgCount) {
				// there aren't enough arguments for the vararg, so the last argument must be a spread

				if (callSiteArgCount == 0) throw new NoSuchArgumentException();
				IRLocation spread = args.get(callSiteArgCount-1);
				if (spread.getAnnotation(IRFunCall.ANN_LIST_SPREAD) == null
						&& spread.getAnnotation(IRFunCall.ANN_MAP_SPREAD) == null) {
					throw new NoSuchArgumentException();
				}

				int position = getRawIndex(funMeta, getPositional(0));
				// For f(a, b, c, ...rest) called as f(x, ...arr) with no implicit args, position
				// is 0, callTargetArgCount 4 and argumentsBeforeSpread 1. So spreadIndexStart is 4
				// - 1 - 0 - 1 = 2, and arr[2] is the first rest element because arr[0] and arr[1]
				// fill b and c.
				int argumentsBeforeSpread = callSiteArgCount - position - 1;

				// offset into the spread argument at which the varargs start
				spreadIndexStart = callTargetArgCount - argumentsBeforeSpread - position - 1;

				// we match the spread array with the spread argument (last argument)
				parameterIndex = callSiteArgCount-1;
			}

			if (accessPathIndex != -1) {
				// we need to handle array destructure, so we iterate through the args
				// from parameterIndex to callSiteArgCount
				// until slotCount is equal to accessPathIndex

				int slotCount = 0;
				for (int j = parameterIndex; j < callSiteArgCount; j++, slotCount++) {
					IRLocation argument = args.get(j);

					if (argument.getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {
						int spreadIndex = spreadIndexStart;

						// Moves the spread index forward by the slots still missing. For f(a, b,
						// ...rest) called as f(a, b, c, ...arr) with path [deref, 3], c is slot 0
						// and the spread is reached at slot 1, so spreadIndex becomes 2 and arr[2]
						// is selected.
						while (slotCount < accessPathIndex) {
							slotCount++;
							spreadIndex++;
						}

						AccessPath.ElementSelector spreadIndexPath = useMapKey
							? new AccessPath.MapKey(spreadIndex+"")
							: new AccessPath.ArrayIndex(spreadIndex); 
						
						locations.add(Pair.of(
								AccessPath.IDENTITY
								.compose(AccessPath.DEREFERENCE, spreadIndexPath),
							argument));
						return locations;
					}

					if (argument.getAnnotation(IRFunCall.ANN_MAP_SPREAD) != null) {
						locations.add(Pair.of(AccessPath.IDENTITY, argument));
						return locations;
					}

					if (accessPathIndex == slotCount) {
						locations.add(Pair.of(AccessPath.IDENTITY, argument));
						return locations;
					}
				}
				throw new NoSuchArgumentException();
			}

			// Only the argument at parameterIndex is returned here, not the trailing arguments.
			if (!funMeta.hasRestParameter()) {
				// no other arguments after the varargs, so the positional arguments
				// can flow into the varargs

				IRLocation argument = args.get(parameterIndex);
				locations.add(Pair.of(AccessPath.IDENTITY, argument));
				return locations;
			}

			// collect list spreads and the unnamed, non-spread arguments
			// from parameterIndex on

			for (
					int j = getRawIndex(getPositional(0),
							funMeta.hasImplicitThisArg(),
							funMeta.hasExplicitThisArg(),
							funMeta.hasImplicitGlobalsArg(),
							funMeta.hasImplicitOuterThisArg());
					j < callSiteArgCount;
					j++) {

				IRLocation argument = args.get(j);

				// List spreads are collected from any position after the implicit args, even
				// before parameterIndex. Plain arguments count only from parameterIndex on, and
				// named or map-spread ones never.
				if (argument.getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {
					locations.add(Pair.of(AccessPath.IDENTITY, argument));
				} else if (j >= parameterIndex) {
					if (argument.getAnnotation(IRFunCall.ANN_ARG_NAME) == null
							&& argument.getAnnotation(IRFunCall.ANN_MAP_SPREAD) == null) {
						locations.add(Pair.of(AccessPath.IDENTITY, argument));
					}
				}
			}

			if (locations.isEmpty()) {
				throw new NoSuchArgumentException();
			}

			return locations;
		}

		// positional argument
		int position = ((Parameter.Positional)parameter).getPosition();
		if (parameterIndex < callSiteArgCount) {
			// there are enough actual positional args
			
			boolean hasNamedArgs = funMeta.getParameterNames() != null;
					
			if (hasNamedArgs) {
				// we have parameter names, so try to find a named argument first
				
				IRLocation arg = getArgumentByParameterName(call, funMeta, parameterIndex);
				if (arg != null) {
					// we found the argument by name
					locations.add(Pair.of(AccessPath.IDENTITY, arg));
					return locations;
				}
			}

			int i = parameterIndex;
			IRLocation argument;
			while (true) {
				if (i >= args.size()) {
					throw new NoSuchArgumentException();
				}
				argument = args.get(i);

				String name = argument.getAnnotation(IRFunCall.ANN_ARG_NAME);
				// A name that matches no parameter of the callee counts as positional. Without
				// parameter names, every argument is positional.
				if (!hasNamedArgs || name == null || !argumentExistsByName(funMeta, name)) {
					// we have a positional argument
					break;
				}

				// named and positional arguments may be intermixed:
				//
				// function foo(a, b, c, d) { }
				// foo(x, e: 2, d: 3, y)				
				//
				// a spread argument just before this one may cover the parameter
				
				Pair<AccessPath,IRLocation> pair = getSpreadArgument(call, funMeta, i-1, position-1);
				if (pair != null) {
					locations.add(pair);
					return locations;
				}
							
				// this is a named argument, skip to the next positional argument
				
				i++;
			}
						
			// A list spread in the parameter's own slot supplies it through element 0.
			if (argument.getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {
				// the argument is a list spread: bar(...one)

				AccessPath.ElementSelector indexPath = useMapKey
					? new AccessPath.MapKey("0")
					: new AccessPath.ArrayIndex(0);
				
				locations.add(Pair.of(
						AccessPath.IDENTITY
						.compose(AccessPath.DEREFERENCE, indexPath),
					argument));
			} else {
				
				// a spread argument just before this one may also cover the parameter
				
				Pair<AccessPath,IRLocation> pair = getSpreadArgument(call, funMeta, i-1, position-1);
				if (pair != null) {
					locations.add(pair);
				}
				locations.add(Pair.of(AccessPath.IDENTITY, argument));
			}
			return locations;
		} 
				
		// there are NOT enough actual positional args

		IRLocation argument = getArgumentByParameterName(call, funMeta, parameterIndex);
		if (argument != null) {
			locations.add(Pair.of(AccessPath.IDENTITY, argument));
			return locations;
		}
		
		// look backwards for a spread argument that can cover the parameter

		for (int i = callSiteArgCount - 1; i >= 0; i--) {
			Pair<AccessPath,IRLocation> pair = getSpreadArgument(call, funMeta, i, position);
			if (pair != null) {
				locations.add(pair);
				return locations;
			} else {
				argument = call.getArg(i);
				if (argument.getAnnotation(IRFunCall.ANN_MAP_SPREAD) != null) {
					pair = getSpreadArgument(call, funMeta, i-1, position-1);
					if (pair != null) {
						locations.add(pair);
					}
					locations.add(Pair.of(AccessPath.IDENTITY, argument));
					return locations;
				}
			}
		}

		throw new NoSuchArgumentException();
	}

	/**
	 * Resolves a list spread argument at index to the element that corresponds
	 * to the parameter at position.
	 * 
	 * @param call the call to be resolved
	 * @param funMeta the callee function metadata
	 * @param index the potential argument index of the list spread argument
	 * @param position the parameter position
	 * @return an access path referring to args[index][position], or null
	 */
	private static Pair<AccessPath,IRLocation> getSpreadArgument(IRFunCall call, FunMeta funMeta, int index, int position) {
		List<IRLocation> args = call.getArglist();
		if (index >= 0 && index < args.size()) {
			IRLocation argument = args.get(index);
			if (argument.getAnnotation(IRFunCall.ANN_LIST_SPREAD) != null) {

				// Each argument before the spread that lands on a positional parameter has already
				// used one element position. For f(a, b, c) called as f(x, ...arr), position 2
				// with the spread at index 1 becomes 1, so c resolves to arr[1]. The scan stops at
				// the first implicit slot. forParameterIndex throws IllegalStateException if an
				// earlier index lies beyond the callee's parameter types.
				for (int pIndex = index-1; pIndex >= 0; pIndex--) {
					Parameter pos = forParameterIndex(funMeta,pIndex);
					if (pos instanceof Positional) {
						position--;
					} else {
						break;
					}
				}

				boolean useMapKey = call.getLanguage().isJavaScript();
				
				AccessPath.ElementSelector indexPath = useMapKey
					? new AccessPath.MapKey(position+"")
					: new AccessPath.ArrayIndex(position);
				
				return Pair.of(AccessPath.IDENTITY
					.compose(AccessPath.DEREFERENCE, indexPath),
					argument);
			}
		}
		return null;
	}

	/**
	 * Finds the argument whose name matches the name of the parameter at parameterIndex.
	 * 
	 * @param call the call to be resolved
	 * @param funMeta the callee function metadata
	 * @param parameterIndex the parameter index of the argument
	 * @return the corresponding argument, or null
	 */
	private static IRLocation getArgumentByParameterName(IRFunCall call, FunMeta funMeta, int parameterIndex) throws NoSuchArgumentException {
		List<String> names = funMeta.getParameterNames();
		// Names are indexed by raw parameter index. A missing or null name means no lookup by
		// name. The first argument carrying the name wins.
		if (names == null || parameterIndex >= names.size()) return null;
		String parameterName = names.get(parameterIndex);
		if (parameterName == null) return null;
		List<IRLocation> args = call.getArglist();
		for (int i = 0; i < args.size(); i++) {
			IRLocation location = args.get(i);
			String argumentName = location.getAnnotation(IRFunCall.ANN_ARG_NAME);
			if (parameterName.equals(argumentName)) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Checks whether the given name is one of the parameter names of the function.
	 * 
	 * @param funMeta the callee function metadata
	 * @param name the string to check if it is a parameter
	 * @return true if the name is a parameter name, false otherwise
	 */
	private static boolean argumentExistsByName(FunMeta funMeta, String name) throws NoSuchArgumentException {
		List<String> names = funMeta.getParameterNames();
		if (names == null || name == null) return false;
		for (int i = 0; i < names.size(); i++) {
			if (name.equals(names.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the this argument for a call.
	 * 
	 * @param call the call
	 * @return the this argument, or null
	 */
	public static IRLocation getArgumentThis(IRFunCall call) {
		try {
			return getArgument(call, Parameter.THIS);
		} catch (NoSuchArgumentException e) {
			// Calls without a this slot, or with too few arguments, yield null.
			return null;
		}
	}

	/**
	 * Gets the name of this parameter, given a particular language.
	 * 
	 * @param lang the language
	 * @return the name of this parameter
	 */
	public abstract String getName(Language lang);

	@Override
	public String toString() {
		return getName(Language.JAVA);
	}

	protected abstract int getCompareIndex();

	/**
	 * Orders return, this, globals and outer this, followed by positionals in order of position.
	 */
	@Override
	public int compareTo(Parameter o) {
		return this.getCompareIndex() - o.getCompareIndex();
	}

	public static final class NoSuchArgumentException extends Exception {
		/**
		 * The raw index that fell out of range, or -1 when the parameter has no slot.
		 */
		private final int i;

		public NoSuchArgumentException() {
			this(-1);
		}

		public NoSuchArgumentException(int i) {
			this.i = i;
		}

		@Override
		public synchronized Throwable fillInStackTrace() {
			return this;
		}
	}

	public static final class Positional extends Parameter {
		/**
		 * the 0-indexed parameter index
		 */
		final int position;

		private Positional(final int pos) {
			position = pos;

			// Only getPositional creates instances, and it never constructs one for a negative
			// position.
			if (pos < 0) {
				throw new IllegalArgumentException();
			}
		}

		public int getPosition() {
			return position;
		}

		@Override
		public String getName(Language ignored) { 
			return Integer.toString(position);
		}

		@Override
		protected int getCompareIndex() {
			return (position + 4);
		}

		/**
		 * Returning the cached instance keeps deserialized positionals identical to those from
		 * getPositional, which the == comparisons in this class rely on.
		 */
		private Object readResolve() {
			return getPositional(position);
		}
	}

	private static final class This extends Parameter {
		@Override
		public String getName(Language lang) { 
			if (lang.isObjC()) return "self";
			return "this";
		}

		@Override
		protected int getCompareIndex() {
			return 1;
		}

		/**
		 * Keeps the singleton identity across deserialization, as == is used throughout.
		 */
		private Object readResolve() {
			return THIS;
		}
	}

	private static final class Return extends Parameter {
		@Override
		public String getName(Language ignored) { 
			return "return";
		}

		@Override
		protected int getCompareIndex() {
			return 0;
		}

		private Object readResolve() {
			return RETURN;
		}
	}

	private static final class Globals extends Parameter {
		@Override
		public String getName(Language ignored) { 
			return "globals";
		}

		@Override
		protected int getCompareIndex() {
			return 2;
		}

		private Object readResolve() {
			return GLOBALS;
		}
	}

	private static final class OuterThis extends Parameter {
		@Override
		public String getName(Language ignored) { 
			return "outer_this";
		}

		@Override
		protected int getCompareIndex() {
			return 3;
		}

		private Object readResolve() {
			return OUTER_THIS;
		}
	}

	private static final class VarArg extends Parameter {
		@Override
		public String getName(Language ignored) { 
			return "...";
		}

		@Override
		protected int getCompareIndex() {
			return 4;
		}

		private Object readResolve() {
			return VAR_ARG;
		}
	}
}
