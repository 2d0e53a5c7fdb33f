package cn.com.solbevel.scan.analyzer.callgraph.util;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.SKYFile;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.List;

/**
 * @exclude
 */
public class AdHocFunMetaFactory
{
	// Required arguments
	private final TypeMeta enclosingType;
	private final String   simpleName;
	private final Type returnType;
	private final List<Type> parameterTypes;

	// Optional arguments with defaults
	private SKYFile file = null;
	private SourceInfo sourceInfo = null;
	private boolean isVarArgs     = false;
	/**
	 * Default modifiers; setModifiers can only add to these.
	 */
	private IRModifierSet modifiers = new IRModifierSet( IRModifiers.PUBLIC, IRModifiers.VIRTUAL );

	/**
	 * @return The TypeMeta of the class enclosing the new function.
	 */
	public TypeMeta getEnclosingType() {
		return this.enclosingType;
	}

	/**
	 * @return The simple name of the function that this factory will create. A simple name
	 * 		is any name that is not either the canonical or unique name, e.g. a simple name
	 * 		is "myMethod" as opposed to full class path plus argument types "org.foo.bar.X.myMethod+int+char"
	 */
	public String getSimpleName() {
		return this.simpleName;
	}

	/**
	 * @return The Type class created to represent the return type of the function that this
	 * 		factory will create.
	 */
	public Type getReturnType() { return this.returnType; }

	/**
	 * @return The list of types of parameters that were added as a result of calling
	 * 		{@link #addParameterType(cn.com.solbevel.scan.metadata.Type)}.
	 */
	public List<Type> getParameterTypes() { return this.parameterTypes; }

	/**
	 * @return An array, obtained by calling {@link java.util.List#toArray(Object[])} on the list of added
	 * 		parameter types as given by {@link #getParameterTypes()}.
	 */
	public Type[] getParameterTypesAsArray() {
		// Returns a new array, so changing it does not change the factory's parameter list.
		return this.parameterTypes.toArray( new Type[this.parameterTypes.size()] );
	}

	/**
	 * @return The {@link cn.com.solbevel.parse.ir.IRModifierSet} of modifiers to be applied
	 * 		to the new function. By default it is the modifiers {@link cn.com.solbevel.parse.ir.IRModifiers#PUBLIC}
	 * 		and {@link cn.com.solbevel.parse.ir.IRModifiers#VIRTUAL} but may be modified with
	 * 		{@link #setModifiers(cn.com.solbevel.parse.ir.IRModifiers ...)}.
	 * @see #setModifiers(cn.com.solbevel.parse.ir.IRModifiers ...)
	 */
	public IRModifierSet getModifiers() { return this.modifiers; }

	/**
	 * Adds the given modifiers to the existing set of modifiers for the new function.
	 * By default, the new function has the modifiers {@link cn.com.solbevel.parse.ir.IRModifiers#PUBLIC} and
	 * {@link cn.com.solbevel.parse.ir.IRModifiers#VIRTUAL} but this method can be called to add more.
	 *
	 * <p>
	 * There is no method to remove modifiers.
	 *
	 *
	 * @param modifiers The modifiers to be applied to the new function.
	 */
	public void setModifiers( IRModifiers... modifiers ) {
		// Calls accumulate: each one extends the current set, so the defaults and earlier
		// additions stay.
		this.modifiers = this.modifiers.add( modifiers );
	}

	/**
	 * @return True if the new function should represent a variable-arity argument list.
	 */
	public boolean getVarArgs() { return this.isVarArgs; }

	/**
	 * <p>
	 *  Makes the new function variable-arity.
	 * </p>
	 *
	 * @param isVarArgs Set to true if you want the new function variable-arity.
	 */
	public void setVarArgs( boolean isVarArgs ) {
		this.isVarArgs = isVarArgs;
	}

	/**
	 * @return The source information to be associated with the new function or null if
	 * 		no source information has been explicitly assigned to it.
	 *
	 * @see #setSourceInfo(cn.com.solbevel.parse.ir.SourceInfo)
	 */
	public SourceInfo getSourceInfo() { return this.sourceInfo; }

	/**
	 * <p>
	 *  Sets the SourceInfo of the new function.
	 * </p>
	 *
	 * @param sourceInfo The SourceInfo of the new function.
	 */
	public void setSourceInfo( SourceInfo sourceInfo ) {
		this.sourceInfo = sourceInfo;
	}

	/**
	 * <p>
	 *  Returns the SKYFile that will be associated with the new function.
	 *  <b>ONLY set if the new function will <i>actually</i> be associated with some
	 *  source file.</b>

	 * </p>
	 *
	 * @return The SKYFile that will be associated with the new function.
	 */
	public SKYFile getFile() {
		return this.file;
	}

	/**
	 * <p>
	 *  Associates the given SKYFile with the new function.
	 * </p>
	 *
	 * @param file The SKYFile that will be associated with the new function.
	 */
	public void setFile( SKYFile file ) {
		this.file = file;
	}

	/**
	 * <p>
	 *  Constructs an AdHocFunMetaFactory that will construct a FunMeta for a function
	 *  with the given enclosing type, simple name, and return type. After construction,
	 *  other parameters of the function's signature and others aspects of the function
	 *  can be adjusted but the (enclosing type, simple name, return type) triple cannot.
	 * </p>
	 * <p>
	 *  Note that every instance method is expected to have the first argument be the
	 *  "this" pointer which is a pointer to the enclosing type; thus, any signature
	 *  created by this method will automatically have a single argument of a pointer
	 *  to the enclosing type indicating that the function is a member function of that
	 *  enclosing type.
	 * </p>
	 *
	 * @param enclosingType The TypeMeta of the enclosing type for the new function.
	 * @param simpleName The simple name that the new function is to have. No other function
	 *        representing an instance method may have the same enclosing type and
	 *        simple name.
	 * @param returnType The Type of the return type of the new function.
	 */
	public AdHocFunMetaFactory( TypeMeta enclosingType, String simpleName, Type returnType ) {
		this.enclosingType = enclosingType;
		this.simpleName = simpleName;
		this.returnType = returnType;
		this.parameterTypes = new ArrayList<Type>();
		// Every signature starts with a pointer to the enclosing type, so the parameter list is
		// never empty and added types always follow it.
		this.parameterTypes.add( enclosingType.getType().getPointer() );
	}

	/**
	 * <p>
	 *  Adds the given parameter type to the list, ordered by insertion, of types of the
	 *  new function's parameters.
	 * </p>
	 *
	 * @param parameterType The Type of the parameter to be added.
	 */
	public void addParameterType( Type parameterType ) {
		this.parameterTypes.add( parameterType );
	}

	/**
	 * <p>
	 * 	Checks the backend name table to determine if a function with the given
	 * 	unique name exists in the enclosing type's source language.
	 * </p>
	 *
	 * @param enclosingType The type to check.
	 * @param uniqueName    The name to search for.
	 * @return Returns true if and only if a function with that unique name already exists.
	 */
	public static boolean hasFunMeta( TypeMeta enclosingType, String uniqueName) {
		// The lookup is keyed by the enclosing type's source language and the unique name.
		final FList<FunMeta> existing =
				NameTable.getBACKEND().getFunctions(enclosingType.getSourceLanguage(),uniqueName);

		// A null result and an empty list both count as "no such function".
		if( existing == null || existing.isEmpty() )
			return false;
		else
			return true;
	}

	/**
	 * <p>
	 * 	Adds a FunMeta to the name table with the information specified in this factory.
	 * </p>
	 *
	 * @throws cn.com.solbevel.scan.analyzer.callgraph.util.AdHocFunMetaFactory.FunMetasAlreadyExistException
	 * 		if functions with the generated unique name already exist.
	 * @return The FunMeta representing the function represented in this factory.
	 */
	public FunMeta create() throws FunMetasAlreadyExistException {
		// Only the enclosing type and simple name go into the unique name. A second factory with
		// the same pair but different parameter types is rejected below.
		String uniqueName = IRUtil.createUniqueName( this.getEnclosingType(), this.getSimpleName() );
		// The existence check and the add run under one lock. Two creators that both hold
		// FUNCTION_LOCK cannot both pass the check and register the same unique name.
		synchronized (NameTable.FUNCTION_LOCK) {
			final FList<FunMeta> existingFunMeta =
					NameTable.getBACKEND().getFunctions(enclosingType.getSourceLanguage(),uniqueName);

			// Same test as hasFunMeta: only a non-empty list blocks creation.
			if( existingFunMeta != null && !existingFunMeta.isEmpty() )
			{
				final String message = "Error creating FunMeta. A FunMeta of the given unique name already exists in the name table.";
				throw new FunMetasAlreadyExistException(message,existingFunMeta);
			}

			FunMeta newFunMeta =
				new FunMeta( this.getEnclosingType(),
							 uniqueName,
							 this.getSimpleName(),
							 this.getReturnType(),
							 null,
							 this.getParameterTypesAsArray(),
							 this.getModifiers(),
							 this.getVarArgs(),
							 this.getSourceInfo(),
							 this.getFile());
			// Keep the instance returned by the name table, not the one built above. That instance
			// is the one attached to the enclosing type and returned.
			newFunMeta = NameTable.getBACKEND().addFunction(newFunMeta);
			// The function is registered in the name table first, then attached to its enclosing
			// type.
			this.getEnclosingType().addFun(newFunMeta);
			return newFunMeta;
		}
	}

	/**
	 * <p>
	 * 	Basically calls {@link #create()} but if it fails it retrieves the existing FunMeta instances
	 * 	instead.
	 * </p>
	 *
	 * @return An FList of FunMeta that may either be a newly created one or an existing
	 * 		one that matches the unique name generated from this factory.
	 */
	public FList<FunMeta> getOrElseCreate() {
		try
		{
			// A single new FunMeta is wrapped in a one-element list, so both outcomes have the
			// same shape.
			final FList<FunMeta> existingFunMeta =
			new FTreeList<FunMeta>().withLast( this.create() );

			return existingFunMeta;
		}
		catch( FunMetasAlreadyExistException e)
		{
			// create throws only when the list is non-null and non-empty, so this result is never
			// empty.
			return e.getFunMeta();
		}
	}

	/**
	 * <p>
	 *	Calls {@link #getOrElseCreate()} and basically calls {@link java.util.List#get(int)} on its
	 *	return value to get its primary FunMeta.
	 * </p>
	 *
	 * @return The primary FunMeta of the FList returned by {@link #getOrElseCreate()}
	 */
	public FunMeta primaryGetOrElseCreate() {
		// The list from getOrElseCreate is non-empty on both paths, so index 0 always exists.
		return this.getOrElseCreate().get( 0 );
	}

	/**
	 * An exception that <em>may</em> be thrown by {@link #create()} to indicate to callers that
	 * no new FunMeta was created because others already exist.
	 */
	public static class FunMetasAlreadyExistException extends Exception
	{
		/**
		 * The list found in the name table at the moment create refused to add a new function.
		 */
		private FList<FunMeta> existingFunMetas;
		public FunMetasAlreadyExistException( String message, FList<FunMeta> existingFunMetas )
		{
			super(message);
			this.existingFunMetas = existingFunMetas;
		}
		public FList<FunMeta> getFunMeta()
		{
			return this.existingFunMetas;
		}
	}
}
