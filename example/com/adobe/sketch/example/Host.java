package com.adobe.sketch.example;

import android.app.Activity;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.extension.Extension;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the extension runtime's part: loads the extension, makes its contexts in an Activity, calls
 * their functions by name with ActionScript values, and disposes of them.
 */
public class Host
{
	public static final String SKETCH_ERROR = "com.adobe.sketch.core.base.air.SketchError";

	private final Extension _extension = new Extension();
	private final Activity _activity;
	private final List<FREContext> _contexts = new ArrayList<FREContext>();

	public Host( Activity activity )
	{
		_activity = activity;
		_extension.initialize();
	}

	/** A new context for key, or null for a key the extension does not know. */
	public FREContext createContext( String key )
	{
		FREContext context = _extension.createContext( key );

		if ( context != null )
		{
			context.setActivity( _activity );
			_contexts.add( context );
		}

		return context;
	}

	/** Calls the context's function name with the arguments made into ActionScript values. */
	public static FREObject call( FREContext context, String name, Object... args ) throws Exception
	{
		FREObject[] values = new FREObject[ args.length ];

		for ( int i = 0; i < args.length; i++ )
			values[ i ] = value( args[ i ] );

		return context.getFunctions().get( name ).call( context, values );
	}

	public static FREObject value( Object arg ) throws Exception
	{
		if ( arg instanceof Integer )
			return FREObject.newObject( ( Integer ) arg );

		if ( arg instanceof Number )
			return FREObject.newObject( ( ( Number ) arg ).doubleValue() );

		if ( arg instanceof Boolean )
			return FREObject.newObject( ( Boolean ) arg );

		if ( arg instanceof String )
			return FREObject.newObject( ( String ) arg );

		return ( FREObject ) arg;
	}

	/** An object of the ActionScript class, with the properties given as name, value, name, value... */
	public static FREObject object( String className, Object... properties ) throws Exception
	{
		FREObject object = FREObject.newObject( className, null );

		for ( int i = 0; i < properties.length; i += 2 )
			object.setProperty( ( String ) properties[ i ], value( properties[ i + 1 ] ) );

		return object;
	}

	public static FREObject rectangle( double x, double y, double width, double height ) throws Exception
	{
		return object( "flash.geom.Rectangle", "x", x, "y", y, "width", width, "height", height );
	}

	/** Calls name with the arguments and then a new rectangle, which the call fills; gives x, y, width, height. */
	public static double[] callForRectangle( FREContext context, String name, Object... args ) throws Exception
	{
		FREObject rectangle = rectangle( 0, 0, 0, 0 );
		Object[] all = Arrays.copyOf( args, args.length + 1 );
		all[ args.length ] = rectangle;
		call( context, name, all );
		return rectangleOf( rectangle );
	}

	private static double[] rectangleOf( FREObject rectangle ) throws Exception
	{
		String[] names = { "x", "y", "width", "height" };
		double[] values = new double[ 4 ];

		for ( int i = 0; i < 4; i++ )
			values[ i ] = rectangle.getProperty( names[ i ] ).getAsDouble();

		return values;
	}

	public static FREByteArray byteArray( byte[] data ) throws Exception
	{
		FREByteArray bytes = FREByteArray.newByteArray( data.length );

		bytes.acquire();
		bytes.getBytes().put( data );
		bytes.release();
		return bytes;
	}

	/** A bitmap whose "flush" method appends the bytes written into its buffer to out. */
	public static FREObject bitmap( int length, ByteArrayOutputStream out ) throws Exception
	{
		FREByteArray bytes = FREByteArray.newByteArray( length );
		FREObject bitmap = object( "flash.display.BitmapData", "buffer", bytes );

		bitmap.setMethod( "flush", args -> {
			try
			{
				byte[] chunk = new byte[ args[ 0 ].getAsInt() ];
				bytes.acquire();
				bytes.getBytes().get( chunk );
				bytes.release();
				out.write( chunk, 0, chunk.length );
				return null;
			}

			catch ( Exception e ) { throw new IllegalStateException( e ); }
		} );

		return bitmap;
	}

	/** ActionScript data whose dispatchStatusEvent method hands each event's text to listener. */
	public static FREObject statusListener( Consumer<String> listener ) throws Exception
	{
		FREObject data = object( "Object" );

		data.setMethod( "dispatchStatusEvent", args -> {
			listener.accept( args[ 0 ].toString() );
			return null;
		} );

		return data;
	}

	public static boolean isError( FREObject result )
	{
		return result != null && SKETCH_ERROR.equals( result.getClassName() );
	}

	public void dispose()
	{
		for ( FREContext context : _contexts )
			context.dispose();

		_contexts.clear();
		_extension.dispose();
	}
}
