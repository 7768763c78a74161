// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * An ActionScript value: a number, a boolean or a string, or an object of a named class with
 * properties and methods that the host supplies.
 */
public class FREObject
{
	private final Object _value;
	private final String _className;
	private final FREObject[] _constructorArgs;
	private final Map<String, FREObject> _properties = new HashMap<String, FREObject>();
	private final Map<String, Function<FREObject[], FREObject>> _methods = new HashMap<String, Function<FREObject[], FREObject>>();

	private FREObject( Object value )
	{
		_value = value;
		_className = null;
		_constructorArgs = null;
	}

	protected FREObject( String className, FREObject[] constructorArgs )
	{
		_value = null;
		_className = className;
		_constructorArgs = constructorArgs;
	}

	public static FREObject newObject( int value ) throws FREWrongThreadException
	{
		return new FREObject( Integer.valueOf( value ) );
	}

	public static FREObject newObject( double value ) throws FREWrongThreadException
	{
		return new FREObject( Double.valueOf( value ) );
	}

	public static FREObject newObject( boolean value ) throws FREWrongThreadException
	{
		return new FREObject( Boolean.valueOf( value ) );
	}

	public static FREObject newObject( String value ) throws FREWrongThreadException
	{
		return new FREObject( value );
	}

	/** An object of the ActionScript class className, holding its constructor arguments. */
	public static FREObject newObject( String className, FREObject[] constructorArgs ) throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException
	{
		return new FREObject( className, constructorArgs );
	}

	private <T> T as( Class<T> type ) throws FRETypeMismatchException
	{
		if ( !type.isInstance( _value ) )
			throw new FRETypeMismatchException( this + " is not a " + type.getSimpleName() );

		return type.cast( _value );
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as( Number.class ).intValue();
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as( Number.class ).doubleValue();
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as( Boolean.class );
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as( String.class );
	}

	public FREObject getProperty( String name ) throws FRETypeMismatchException, FREInvalidObjectException, FRENoSuchNameException, FREWrongThreadException, IllegalStateException
	{
		if ( !_properties.containsKey( name ) )
			throw new FRENoSuchNameException( name );

		return _properties.get( name );
	}

	public void setProperty( String name, FREObject value ) throws FRETypeMismatchException, FREInvalidObjectException, FRENoSuchNameException, FREWrongThreadException, IllegalStateException
	{
		_properties.put( name, value );
	}

	/** Runs the method that the host supplied; an error it throws comes back as FREASErrorException. */
	public FREObject callMethod( String name, FREObject[] args ) throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException, IllegalStateException
	{
		Function<FREObject[], FREObject> method = _methods.get( name );

		if ( method == null )
			throw new FRENoSuchNameException( name );

		try
		{
			return method.apply( args );
		}

		catch ( RuntimeException e )
		{
			throw new FREASErrorException( e.toString() );
		}
	}

	/** Host side: supplies the method that callMethod runs under that name. */
	public void setMethod( String name, Function<FREObject[], FREObject> method )
	{
		_methods.put( name, method );
	}

	/** Host side: the ActionScript class of an object made by newObject(className, args), else null. */
	public String getClassName()
	{
		return _className;
	}

	@Override
	public String toString()
	{
		return _className == null ? String.valueOf( _value ) : _className + Arrays.toString( _constructorArgs );
	}
}
