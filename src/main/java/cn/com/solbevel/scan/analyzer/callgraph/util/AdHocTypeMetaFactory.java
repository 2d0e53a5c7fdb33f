package cn.com.solbevel.scan.analyzer.callgraph.util;

import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

/**
 * <p>
 *  A convenience class for creating new TypeMeta instances. Generates unique name and
 *  canonical names based on the package the type will be in and its simple name. It
 *  also allows for other method calls to be made to change any of these default
 *  values.
 * </p>
 * <p>
 *  Adds the constructed TypeMeta instance to the name table and returns it.
 * </p>
 * <p>
 *  After the TypeMeta is created by the AdHoc factory, normal utility methods such
 *  as addFun can be called on TypeMeta instances.
 * </p>
 *
 * @exclude
 */
public class AdHocTypeMetaFactory
{
	private final String     simpleName;
	private final Language   language;
	private       String     uniqueName;
	private       String     canonicalName;
	/**
	 * Replaced by PUBLIC in the constructor, so EMPTY is never the effective default.
	 */
	private       IRModifierSet modifiers = IRModifierSet.EMPTY;
	private       Namespace  nameSpace;

	public String getSimpleName() { return this.simpleName; }
	public Language getLanguage() { return this.language; }
	public Namespace getNameSpace() { return this.nameSpace; }

	public String getUniqueName() { return this.uniqueName; }
	public void setUniqueName( String uniqueName ) { this.uniqueName = uniqueName; }

	public String getCanonicalName() { return this.canonicalName; }
	public void setCanonicalName( String canonicalName ) { this.canonicalName = canonicalName; }

	public IRModifierSet getModifiers() { return this.modifiers; }
	/**
	 * Calls accumulate: each one extends the current set rather than replacing it.
	 */
	public void setModifiers( IRModifiers ... modifiers ) { this.modifiers = this.modifiers.add( modifiers ); }

	/**
	 * The namespace is resolved once here, for this language. Later setters change only the names
	 * and modifiers.
	 */
	public AdHocTypeMetaFactory( String nameSpace, String simpleName, Language language )
	{
		this.simpleName = simpleName;
		this.language   = language;
		this.nameSpace = Namespace.getNamespace( nameSpace, language );
		// For example, namespace "a.b" and simple name "C" give the unique name "a.b.C".
		this.uniqueName    = nameSpace + "." + simpleName;
		// The canonical name starts equal to the unique name. Either can be changed by its setter
		// before create.
		this.canonicalName = this.uniqueName;
		this.modifiers     = new IRModifierSet( IRModifiers.PUBLIC );
	}

	public TypeMeta create() throws TypeMetaAlreadyExistsException
	{
		// Lookup and add run under TYPE_LOCK, so holders of the same lock cannot add the same type
		// twice.
		synchronized (NameTable.TYPE_LOCK) {
			TypeMeta existingTypeMeta =
					NameTable.getBACKEND().getType(getUniqueName(), getLanguage());
			// Any result other than UnknownTypeMeta means the type is already known. It is
			// returned as is instead of being added again.
			if (!(existingTypeMeta instanceof UnknownTypeMeta))
				return existingTypeMeta;

			TypeMeta newTypeMeta = existingTypeMeta;
			if (!(existingTypeMeta instanceof UnknownTypeMeta)) {
				throw new TypeMetaAlreadyExistsException("Error adding TypeMeta. TypeMeta with the same name space and simple name already exists.", existingTypeMeta);
			} else {
				// Built from the factory's current settings, so setters must be called before
				// create to take effect.
				newTypeMeta = new TypeMeta(this.getUniqueName(), this.getNameSpace(), this.getSimpleName(), this.getCanonicalName(), this.getModifiers(), this.getLanguage());
				NameTable.getBACKEND().addType(newTypeMeta);
			}
			return newTypeMeta;
		}
	}

	/**
	 * <p>
	 *  Returns an existing TypeMeta instance that matches the unique name specified
	 *  by this factory or returns a new one if one does not already exist.
	 * </p>
	 *
	 * @return The existing or newly created TypeMeta.
	 */
	public TypeMeta getOrElseCreate()
	{
		try
		{
			// Returns either the existing known type or a newly added one.
			return this.create();
		}
		catch( TypeMetaAlreadyExistsException e)
		{
			return e.getTypeMeta();
		}
	}

	/**
	 * An exception that <em>may</em> be thrown by {@link #create()} to indicate to callers that
	 * no new TypeMeta was created because others already exist.
	 */
	public static class TypeMetaAlreadyExistsException extends Exception
	{
		private TypeMeta typeMeta;
		public TypeMeta getTypeMeta() { return this.typeMeta; }
		public TypeMetaAlreadyExistsException( String message, TypeMeta typeMeta )
		{
			super(message);
			this.typeMeta = typeMeta;
		}
	}

}
