/*
 * Exposes a native drawing task to ActionScript as an extension context whose functions each cast
 * the context back to DrawingTask and forward to a native method. Init creates the native task and
 * stores its handle via setcid, and every later call passes that handle as tid, so init must run
 * first because cid is 0 before it. Capture names an Artwork by its registry jid, begin and cancel
 * take only the handle, and yield fills a caller-supplied byte array and returns a length. Each
 * function returns 0 or a value on success and a translated error object on any exception.
 */
package com.adobe.sketch.core.artwork;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.base.air.PeerObject;
import com.adobe.sketch.core.base.air.PeerRegistry;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DrawingTask extends PeerObject
{
	// @formatter:off
	static class Init		implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args ) 
    	{
    		FREObject result;
    		
    		try
    		{
    			DrawingTask task = ( DrawingTask ) ctxt;
    			
    			// The native handle is kept for later calls, while ActionScript receives the
    			// registry jid rather than the handle.
    			task.setcid( task.init() );
    			
    			result = FREObject.newObject( task.jid() );
    		}
    		
    		catch ( Exception e ) { result = PeerObject.translate( e ); }
    		
    		return result;
        }
    }

	static class Capture	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{
		FREObject result;
		
		try
		{
			DrawingTask task        = ( DrawingTask ) ctxt;
			// The Artwork is looked up by jid, so an unknown jid gives null, and the
			// NullPointerException at artwork.cid() is then translated like any other failure.
			Artwork     artwork     = ( Artwork ) PeerRegistry.getPeer( args[0].getAsInt() );
			int         layer       = args[1].getAsInt();
			FREObject   clipRectObj = args[2];
			
			float[] clipRect = null;
			
			// A null third argument leaves clipRect null for the native call; otherwise a
			// rectangle with x 10, y 20, width 100 and height 50 becomes the floats [10, 20, 100,
			// 50].
			if ( clipRectObj != null )
			{
				clipRect = new float[ 4 ];
				
				clipRect[ 0 ] = ( float ) clipRectObj.getProperty( "x"      ).getAsDouble();
				clipRect[ 1 ] = ( float ) clipRectObj.getProperty( "y"      ).getAsDouble();
				clipRect[ 2 ] = ( float ) clipRectObj.getProperty( "width"  ).getAsDouble();
				clipRect[ 3 ] = ( float ) clipRectObj.getProperty( "height" ).getAsDouble();
			}
			
			task.capture( task.cid(), artwork.cid(), layer, clipRect );
			
			result = FREObject.newObject( 0 );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
	} }
	
	static class Begin	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{
		FREObject result;
		
		try
		{
			DrawingTask task = ( DrawingTask ) ctxt;
			
			task.begin( task.cid() );
			
			result = FREObject.newObject( 0 );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
	} }

	static class Cancel	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{
		FREObject result;
	
		try
		{
			DrawingTask task = ( DrawingTask ) ctxt;
			
			task.cancel( task.cid() );
			
			result = FREObject.newObject( 0 );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
	} }
	
	static class Yield	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{	
		FREObject result;
		
		try
		{
			DrawingTask task   = ( DrawingTask ) ctxt;
			FREByteArray bytes = ( FREByteArray ) args[0];
			
			// The buffer is only usable between acquire and release, so the native call runs
			// inside that window, and the finally releases it even when yield throws.
			bytes.acquire();
			
			int len;
			
			try
			{
				ByteBuffer buf = bytes.getBytes();
				
				len = task.yield( task.cid(), buf );
			}
			
			finally { bytes.release(); }
			
			result = FREObject.newObject( len );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
	} }
	// @formatter:on
	
	// @formatter:off
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		
		map.put( "init" 		, new Init() );
		map.put( "capture"		, new Capture() );
		map.put( "begin"		, new Begin() );
		map.put( "cancel"		, new Cancel() );
		map.put( "yield"		, new Yield() );
		
		return map;
	}
	// @formatter:on

	@Override
    public void dispose()
    {
		// The native task is freed before super.dispose removes this peer from the registry.
		dispose( cid() );
		super.dispose();
    }
	
	private native void dispose( int cid );

	// @formatter:off
	private native int init() throws Exception;
	private native void capture( int tid, int aid, int layer, float[] clipRect ) throws Exception;
	private native void begin( int tid ) throws Exception;
	private native void cancel( int tid ) throws Exception;
	private native int yield( int tid, ByteBuffer bb ) throws Exception;
	// @formatter:on
}
