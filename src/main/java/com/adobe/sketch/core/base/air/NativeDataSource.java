/*
 * Lends the bytes of an ActionScript byte array to native code that writes in chunks and hands
 * each filled chunk to an ActionScript target. Calls must run in order: open first, then any
 * number of flush, then close. Close releases the array that open acquired.
 */
package com.adobe.sketch.core.base.air;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.nio.ByteBuffer;

public class NativeDataSource
{
	private ByteBuffer	_buffer;
	private FREByteArray	_bytes;
	private FREObject	_target;
	
	public ByteBuffer open( FREObject target,FREByteArray bytes ) throws IllegalStateException, FREInvalidObjectException, FREWrongThreadException
	{
		_target = target;
		_bytes  = bytes;
		
		_bytes.acquire();
		_buffer = _bytes.getBytes();
		
		return _buffer;
	}
	
	public void close() throws IllegalStateException, FREInvalidObjectException, FREWrongThreadException
	{
		_bytes.release();
		_buffer = null;
		_bytes  = null;
		_target = null;
	}
	
	/**
	 * len is passed unchanged as the single argument of the target's flush method.
	 */
	public ByteBuffer flush( int len )
	{
		try
		{
			if ( _target != null )
			{
				// Released around the ActionScript call and then re-acquired, even when the call
				// fails, so that close releases it once. Callers must switch to the returned
				// buffer, which may differ from the old one.
				_bytes.release();
				
				try
				{
					FREObject[] args = { FREObject.newObject( len ) };
					
					_target.callMethod( "flush", args );
				}
				
				finally { _bytes.acquire(); }
				
				_buffer = _bytes.getBytes();
				
				return _buffer;
			}
		}
		
		catch ( IllegalStateException e ) { System.out.println( e.toString() ); }
		catch ( FRETypeMismatchException e ) { System.out.println( e.toString() ); }
		catch ( FREInvalidObjectException e ) { System.out.println( e.toString() ); }
		catch ( FREASErrorException e ) { System.out.println( e.toString() ); }
		catch ( FRENoSuchNameException e ) { System.out.println( e.toString() ); }
		catch ( FREWrongThreadException e ) { System.out.println( e.toString() ); }
		
		// Callers get null both when there is no target and when a listed exception was caught and
		// printed, so null alone does not say which happened.
		return null;
	}
}
