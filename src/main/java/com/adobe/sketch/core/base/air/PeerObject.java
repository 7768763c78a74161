/*
 * Base class for each extension context. Construction registers it under a random jid, cid holds a
 * native handle that subclasses set, and status strings are passed to a method on the context's
 * ActionScript data object.
 */
package com.adobe.sketch.core.base.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

public abstract class PeerObject extends FREContext 
{
	public static FREObject translate( Exception e )
	{
		FREObject result = null;
		
		try
		{
			// The exception itself is dropped: each error becomes a SketchError built with
			// argument 1, or null if that object cannot be created.
			FREObject[] args = { FREObject.newObject( 1 ) };
			
			result = FREObject.newObject( "com.adobe.sketch.core.base.air.SketchError", args );
		}
		
		catch ( Exception f ) {}
		
		return result;
	}
	
	public static final String LOGTAG = "SKETCH";
	
	public static void dispatchStatusEvent( int jid, String string )
	{
		PeerObject target = PeerRegistry.getPeer( jid );
		
		if ( target != null )
			target.dispatchStatusEvent( string );
	}
		
	int _jid = 0;
	int _cid = 0;
	
	public PeerObject()
	{
		PeerRegistry.insert( this );
	}
	
	public void setcid( int value )
	{
		_cid = value;
	}
	
	@Override
	public void dispose()
	{
		PeerRegistry.remove( this );
	}
	
	public int jid()
	{
		return _jid;
	}
	
	public int cid()
	{
		return _cid;
	}
	
	public void dispatchStatusEvent( String string )
	{
		try
		{
			FREObject target = this.getActionScriptData();
			
			FREObject[] args = { FREObject.newObject( string ) };
			
			target.callMethod( "dispatchStatusEvent", args );
		}
		
		catch ( Exception e ) {}
	}
}
