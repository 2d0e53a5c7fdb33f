package cn.com.solbevel.scan.analyzer.callgraph.util;

import cn.com.solbevel.scan.analyzer.callgraph.CallTargetComparator;
import cn.com.solbevel.scan.analyzer.callgraph.IndirectCallTarget;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.Func;
import cn.com.solbevel.util.fset.FList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * cn.com.solbevel.scan.analyzer.callgraph.util
 *
 * Convenience class for holding static methods that perform some sort of utility
 * when dealing with call graph analysis.
 *
 * @exclude
 */
public class CGUtil
{
	/**
	 * Returns true if the given IRFunCall has at least one argument.
	 *
	 * @param funCall The IRFunCall to check.
	 *
	 * @return True if it has at least one argument. False otherwise.
	 */
	public static boolean hasAtLeastOneArgument( IRFunCall funCall )
	{
		List<IRLocation> arguments = funCall.getArglist();
		return !arguments.isEmpty();
	}

	/**
	 * Returns true if the given IRFunCall has at least two arguments.
	 *
	 * @param funCall The IRFunCall to check.
	 *
	 * @return True if it has at least two arguments. False otherwise.
	 */
	public static boolean hasAtLeastTwoArguments( IRFunCall funCall )
	{
		if( funCall.getArgCount() >= 2 )
			return true;

		return false;
	}

	/**
	 * Returns true if the given IRFunCall has at least three arguments.
	 *
	 * @param funCall The IRFunCall to check.
	 *
	 * @return True if it has at least three arguments. False otherwise.
	 */
	public static boolean hasAtLeastThreeArguments( IRFunCall funCall )
	{
		if( funCall.getArgCount() >= 3 )
			return true;

		return false;
	}

	/**
	 * Returns true if the given symbol has the given simple name and returns
	 * false otherwise. If null is given to this method, then false is
	 * returned.
	 *
	 * @param symbol The symbol to check.
	 *
	 * @param simpleName The simple name to check for.
	 *
	 * @return True if symbol is not null and equals the given simpleName. False
	 *          otherwise.
	 */
	public static boolean hasSimpleName( @Nullable Symbol symbol, String simpleName )
	{
		// A null symbol gives false. The comparison is an exact, case-sensitive String.equals.
		if( symbol != null && symbol.getSimpleName().equals( simpleName ) )
			return true;

		return false;
	}

	/**
	 * Searches the name table for the functions whose unique name is built from the
	 * enclosing type and the specified simple name.
	 *
	 * @param enclosingType The type enclosing the function to look up.
	 *
	 * @param simpleName The simple name of the desired function.
	 *
	 * @return The functions registered in the name table under that unique name.
	 */
	public static FList<FunMeta> lookUpFunction( TypeMeta enclosingType, String simpleName ) {
		// Returns whatever the name table gives back for this unique name, which may be null or
		// empty.
		return
			NameTable.getBACKEND().getFunctions( enclosingType.getSourceLanguage(),
                                                 IRUtil.createUniqueName( enclosingType, simpleName ) );
	}

	/**
	 * Returns the function objects for the function whose simple name matches
	 * {@code simpleName}. Note that this will only return the functions that match the
	 * given simple name; it does not make any attempt to determine how that function is
	 * related to the current function.
	 *
	 * @param enclosingType The type enclosing the function to look up.
	 *
	 * @param simpleName The simple name of the desired function.
	 *
	 * @return The list of matching functions if it is non-empty; otherwise, null is returned.
	 */
	public static FList<FunMeta> lookUpPrimaryFunction( TypeMeta enclosingType, String simpleName ) {
		final FList<FunMeta> result = lookUpFunction( enclosingType, simpleName );
		// Folds null and empty into null, so callers need only one check.
		if( result != null && !result.isEmpty() )
			return result;
		else
			return null;
	}

    /**
     * Determines if the given array with elements of type {@code T} is non-null
     * and has a non-zero length, both of which must be true to hold.
     *
     * @param arr The array to check
     * @param <T> The type of the array's elements should not matter to this method. So, T is
     * 			  simply a generifying type.
     * @return True if non-null and non-empty. False otherwise.
     */
    public static <T> boolean isNonEmpty(T[] arr) {
        if( arr != null && arr.length > 0 )
            return true;

        return false;
    }

    /**
     * Takes the comma-separated list of type parameters and returns the equivalent
     * {@link java.util.List} of those types. This function just exists to prevent
     * having to surround the variable arguments with the call to {@link java.util.Arrays#asList(Object[])}.
     *
     * @param arr An array of T instances to be converted to a List.
     * @param <T> The type of objects to be made into a List.
     * @return A list of all objects of type T that were passed to this method.
     */
    public static <T> List<T> list(T ... arr) {
        // Arrays.asList returns a fixed-size list backed by arr. add and remove throw
        // UnsupportedOperationException, and set writes through to the array.
        return Arrays.asList( arr );
    }

	/**
	 * Sorts the given list of indirect call targets based on the ordering provided by a
	 * CallTargetComparator instance and assigns each target its index as family index.
	 *
	 * @param targets the list of indirect call targets to sort
	 */
	public static void sortAndNumberInPlace( List<IndirectCallTarget> targets ) {
		// Numbering must follow the sort so family indices match comparator order. For example,
		// three targets get indices 0, 1, 2.
		Collections.sort( targets, new CallTargetComparator() );
		for( int i = 0; i < targets.size(); ++i )
			targets.get( i ).setFamilyIndex( i );
	}

	/**
	 * Creates a new IndirectCallTarget instance for each function meta in the given collection.
	 * @param associatedCallSite The call site at which the IndirectCallTargets are to be associated with.
	 * @param callTargets the functions with which to create an IndirectCallTarget instance
	 * @param confidence the confidence factor given to each target
	 * @param targetType the kind of the created targets
	 * @return a sorted and numbered list of all the newly created IndirectCallTarget instances
	 */
	public static List<IndirectCallTarget> makeIndirectCallTargets( IRFunCall associatedCallSite,
																	Collection<FunMeta> callTargets,
																	ConfidenceFactor confidence,
																	IndirectCallTarget.Type targetType) {
		List<IndirectCallTarget> newTargets = new ArrayList<IndirectCallTarget>();
		for( FunMeta callBack : callTargets )
			newTargets.add( new IndirectCallTarget( associatedCallSite, callBack, callTargets.size(), confidence, targetType ) );

		sortAndNumberInPlace( newTargets );
		return newTargets;
	}

	/**
	 * Searches the type system for a function with the given fully-qualified class name, function name,
	 * and fully-qualified parameter type names.
	 * @param lang the Language this function uses
	 * @param fqClassName the fully qualified class name of the function's enclosing class
	 * @param simpleMethodName the simple name of the desired method
	 * @param fqParameterTypeNames an array of the fully qualified type names of the function's parameters.
	 * @return a FunMeta representing the method with the specified signature this method could find or null if
	 * 			it could find no such method
	 */
	public static FunMeta find( Language lang, String fqClassName,
								String simpleMethodName, String ... fqParameterTypeNames )
	{
		// An unresolved class name yields UnknownTypeMeta, which means "not found".
		final TypeMeta enclosingClass = Tools.getTypeSymbolSafely( fqClassName );
		if( enclosingClass instanceof UnknownTypeMeta )
			return null;

		final Collection<FunMeta> funMetas = enclosingClass.getFunctions( simpleMethodName );
		// Checked only when assertions are enabled. Otherwise a null would fail at the loop below.
		assert funMetas != null : "Querying a function by its name should at worst return an empty list, not null.";

		// Brute-force search over all candidates with the given simple name.
		FunMeta desiredFunMeta = null; // If no FunMeta matches below, this will remain null

		crawlForOLoop:
		for( Iterator<FunMeta> i = funMetas.iterator(); i.hasNext(); ) {
			final FunMeta			  fm      = i.next();
			final Type[] currParameterTypes = fm.getParameterTypes();

			// If the parameter counts differ, just continue.
			if( fqParameterTypeNames.length != currParameterTypes.length )
				continue;

			int j = 0;
			for( ; j < currParameterTypes.length; ++j ) {
				final TypeMeta paramType = Tools.getTypeSymbolSafely( fqParameterTypeNames[j] );
				// Compared by reference, so a match needs the very same TypeMeta instance on both
				// sides.
				if( paramType != currParameterTypes[j].getClassSymbol() ) {
					// Parameter type mismatch; try the next candidate.
					continue crawlForOLoop;
				}
			}

			// All parameter types matched. We found it.
			desiredFunMeta = fm;
			// The first full match in the collection's iteration order wins. Later overloads with
			// the same signature are not examined.
			break;
		}

		return desiredFunMeta;
	}

	/**
	 *
	 * @param first
	 * @param second
	 * @param <U>
	 * @param <V>
	 *
	 * @return The newly constructed pair composed of <code>first</code> and <code>second</code>.
	 */
	public static <U, V> Pair<U,V> makePair( U first, V second ) {
		return new Pair<U,V>( first, second );
	}

	/**
	 * @exclude
	 */
	public static class Pair<U, V> {

		/**
		 * Pair defines no equals or hashCode, so two pairs with equal contents are distinct in
		 * sets and maps.
		 */
		private U first;
		private V second;

		public U first()  { return this.first;  }
		public V second() { return this.second; }

		public Pair( U first, V second ) {
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * Returns a list of the class's functions. It is possible the list may be empty.
	 * This method will never return null.
	 *
	 * @param tm The type from which to retrieve the functions.
	 *
	 * @return A list of functions. (Which may be empty.)
	 */
	public static Collection<FunMeta> getLocallyDefinedFunctions ( final TypeMeta tm )
	{
		final List<FunMeta> memberFunctions = new ArrayList<FunMeta>();
		// A key mapped to null is skipped. Overloads under one key are all added.
		final Map<String,FList<FunMeta>> funMap  = tm.getFunctions();

		for( final String key : funMap.keySet() )
		{
			final List<FunMeta> funMetas = funMap.get( key );
			if( funMetas != null )
				memberFunctions.addAll( funMetas );
		}

		return memberFunctions;
	}

	public static Set<IRFunCall> findCallsWithSimpleName( IRFunDecl decl, final String simpleName )
	{
		final Set<IRFunCall> calls = new HashSet<IRFunCall>();

		// Any exception while examining one call skips that call only, and the traversal
		// continues.
		IRVisitorAdapter<Void,Void> finder =  new IRVisitorAdapter<Void, Void>() {
			@Override
			public Void visit(IRFunCall funCall, Void data)
			{
				try
				{
					// getDecl may yield null. hasSimpleName then returns false instead of
					// throwing.
					if( hasSimpleName( funCall.getDecl(), simpleName ) )
						calls.add(funCall);
				}
				catch( Exception e )
				{
				}

				return null;
			}
		};

		// The set removes duplicates, so a call reached more than once is reported once.
		finder.visit( decl, null );
		return calls;
	}

	/**
	 * Retrieves the {@link java.util.Set} associated with the given key within {@code map}. If
	 * such a set does not already exist it is initialized and associated with the given key in
	 * the given map. The return value of this method will NEVER return null.
	 *
	 * @param map
	 * @param key
	 * @param <K>
	 * @param <V>
	 * @return a non-null set that has been associated with the given key in the given map.
	 */
	public static <K,V> Set<V> getOrElseCreate( Map<K, Set<V>> map, K key ) {
		Set<V> value = map.get( key );
		// The new set is stored before it is returned, so later calls and map readers see the same
		// instance.
		if( value == null ) {
			value = new HashSet<V>();
			map.put( key, value );
		}
		return value;
	}

	/**
	 * Associates all values in the source map with their corresponding keys in the destination map.
	 * @param source the map of keys to values to be copied to the destination map
	 * @param destination the map that will have the key-values of the source map copied to it
	 * @param <K> the key type, determined objectively by the types of objects within the maps
	 * @param <V> the value type, determined obejctively by the types of the objects within the maps
	 */
	public static <K,V> void putAll( Map<K, Set<V>> source, Map<K, Set<V>> destination ) {
		for( Map.Entry<K, Set<V>> entry : source.entrySet() ) {
			final K sourceKey = entry.getKey();
			final Set<V> sourceValues = entry.getValue();
			// Values are merged into the destination's own set. The source's set objects are not
			// put into the destination.
			final Set<V> destinationValues = CGUtil.getOrElseCreate( destination, sourceKey );
			destinationValues.addAll( sourceValues );
		}
	}

	/**
	 * Acts as the "Function1" type we are used to seeing from functional languages
	 * like Scala and such except this interface describes a function that takes one
	 * parameter of type {@code P} and returns a value of type {@code R}
	 *
	 * @param <R> The return type of the function.
	 * @param <P> The type of the only parameter of this function.
	 */
	public static interface Function1<R, P> {
		R apply( P arg );
	}

	/**
	 * An interface for defining a {@code foldLeft} method.
	 * @param <R> the return type
	 * @param <P1> The type of the first parameter of the function.
	 * @param <P2> The type of the second parameter of the function.
	 */
	public static interface Function2<R, P1, P2> {
		R apply( P1 p1, P2 p2 );
	}

	/**
	 * An interface for operations that represent the return type that represents the
	 * fact that there may or may not be a value.
	 *
	 * @param <T> The type of the value that is possibly returned by this entity.
	 */
	public static interface Option<T> {

		/**
		 * Basically, if we are a Some<T>, return our value. If we are a None, throw
		 * an exception.
		 * @return this instance's value if it has one.
		 *
		 * @throws java.lang.IllegalArgumentException If the called Option is a None.
		 */
		T get();

		/**
		 * If we are a None, return {@code alternative}. Otherwise, return the value we have.
		 * @param alternative the value to return if no value exists
		 * @return Our value if we have one. {@code alternative} otherwise.
		 */
		T getOrElse( T alternative );
	};

	/**
	 * To be returned by methods whose return type may or may not have a value.
	 * @param <T> the type of value there possibly is.
	 */
	public static class None<T> implements Option<T> {

		/**
		 * Holds no value, so one shared instance serves every T.
		 */
		private static None singleton;

		public static None getInstance() {
			if( singleton == null )
				singleton = new None<Object>();
			return singleton;
		}

		public T get() {
			throw new IllegalArgumentException( "Do not call get() on a None." );
		}

		public T getOrElse( T alternative ) {
			return alternative;
		}
	}

	/**
	 * To be returned by methods whose return type has an actual value.
	 * @param <T> the type of value this possibly is.
	 */
	public static class Some<T> implements Option<T> {

		private T value;

		/**
		 * Private, so instances come only from code in CGUtil such as makeOption.
		 */
		private Some( T value ) {
			this.value = value;
		}

		public T get() { return this.value; }

		/**
		 * A Some always has a value, so the alternative is ignored.
		 */
		public T getOrElse( T alternative ) { return this.value; }
	}

	/**
	 * Constructs an Option object from its type parameter.
	 *
	 * @param t
	 * @param <T>
	 * @return returns a Some wrapping whatever type is passed to the method if the type is not null.
	 *         If the type is null, a None is returned.
	 */
	public static <T> Option<T> makeOption( T t ) {
		// A null argument gives None, so a Some built here never holds null.
		if( t != null)
			return new Some<T>( t );
		else
			return None.getInstance();
	}

	/**
	 * Determine if t1 is the subclass of t2.  Be a little smart about it.
	 * @param t1 the TypeMeta we may be extending t2
	 * @param t2 the TypeMeta we may be extended by t1
	 *
	 * @return True if and only if we can determine that t1 is a subclass of t2.
	 *
	 * @see UnknownTypeMeta
	 */
	public static boolean isA( TypeMeta t1, TypeMeta t2 ) {
		// An unknown t2 always gives false, and t1.isA is not consulted in that case.
		if( ! (t2 instanceof UnknownTypeMeta ) && t1.isA( t2 ) )
			return true;
		else
			return false;
	}

	/**
	 * For convenience, this method will just search through the functions
	 * for the ones whose names start with "set_", which is done by looking
	 * through the immediate function definitions of the given type.
	 *
	 * @param typeMeta
	 * @return A list of property setters for this class.
	 */
	public static List<FunMeta> getPropertySetters( TypeMeta typeMeta ) {
		Collection<FunMeta> localFunctions = getLocallyDefinedFunctions( typeMeta );
		List<FunMeta> propertySetters = new ArrayList<FunMeta>();
		for( FunMeta member : localFunctions ) {
			// Case-sensitive prefix test on locally defined functions only. Inherited setters are
			// not included.
			if( member.getSimpleName().startsWith( "set_" ) )
				propertySetters.add( member );
		}

		return propertySetters;
	}

	/**
	 * Returns a PrintWriter object for the given File object. The returned PrintWriter will use the platform's default
	 * character encoding (given by calling {@link java.nio.charset.Charset#defaultCharset()} and will be buffered using
	 * a {@link java.io.BufferedOutputStream} of default size. The purpose of this
	 * method is to just generate a new PrintWriter object.
	 *
	 * @param dest the destination of writing from the returned PrintWriter
	 * @return a non-null PrintWriter object for the given file.
	 */
	public static PrintWriter makePrintWriter( File dest ) throws FileNotFoundException {
		// FileOutputStream creates or truncates dest. Output sits in the buffer until the writer
		// is flushed or closed.
		return new PrintWriter( new BufferedOutputStream( new FileOutputStream( dest ) ) );
	}

	/**
	 * Null elements are skipped. Exceptions from next() or from mapFunction end the loop and are
	 * passed to the caller. Results of apply are discarded, so any effect comes only from mapFunction's
	 * side effects.
	 */
	public static <T> void mapInPlaceAssertively( Iterator<T> iter, Func<T, Void> mapFunction ) {
		while (iter.hasNext()) {
			T current = iter.next();
			if (current == null)
				continue;

			mapFunction.apply(current);
		}
	}

	/**
	 * A generic foldLeft method that accumulates a value of type V over a sequence of values of type E.
	 * @param elements The elements over which accumulation takes place, in iteration order.
	 * @param initialValue the initial accumulated value
	 * @param accumulator Defines the logic of accumulating an element to produce an accumulated value
	 * @param <V> the type of the accumulated value
	 * @param <E> The element type
	 * @return the finally accumulated value
	 */
	public static <V, E> V foldLeft( Iterator<E> elements, V initialValue, Function2<V,V,E> accumulator) {
		// An empty iterator returns initialValue unchanged. For example, summing 1, 2, 3 from 0
		// gives ((0+1)+2)+3 = 6.
		V accumulatedValue = initialValue;
		while(elements.hasNext())
			accumulatedValue = accumulator.apply(accumulatedValue, elements.next());
		return accumulatedValue;
	}
}
