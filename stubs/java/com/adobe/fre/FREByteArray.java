// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

import java.nio.ByteBuffer;

/**
 * An ActionScript ByteArray: its bytes can be reached only between acquire and release.
 */
public class FREByteArray extends FREObject
{
	private final ByteBuffer _bytes;
	private boolean _acquired;

	private FREByteArray( int length )
	{
		super( "flash.utils.ByteArray", null );
		_bytes = ByteBuffer.allocateDirect( length );
	}

	/** Host side: a byte array of the given length, zero-filled. */
	public static FREByteArray newByteArray( int length )
	{
		return new FREByteArray( length );
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = true;
	}

	public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException, IllegalStateException
	{
		if ( !_acquired )
			throw new IllegalStateException( "byte array not acquired" );

		return _bytes.duplicate();
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = false;
	}
}
