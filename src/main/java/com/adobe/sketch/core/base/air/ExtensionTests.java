/*
 * Provides diagnostic functions the ActionScript side can call to check the native bridge: a fixed
 * string reply, a native throw, native unit tests, the context's ActionScript data, the registry
 * size and status event dispatch. Unlike DrawingTask it keeps no native handle, so Init only
 * returns the registry jid and dispose just deregisters. A failure in any function comes back as
 * the error object built by PeerObject.translate.
 */
package com.adobe.sketch.core.base.air;

import android.app.Activity;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class ExtensionTests extends PeerObject
{	
	// @formatter:off  
	static class Init		implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args ) 
    	{
    		FREObject result;
    		
    		try
    		{
    			ExtensionTests ext = ( ExtensionTests ) ctxt;
    			
    			result = FREObject.newObject( ext.jid() );
    		}
    		
    		catch ( Exception e ) { result = PeerObject.translate( e ); }
    		
    		return result;
        }
    }

    static class TestHello	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args ) 
	{
		FREObject result;
		
		try
		{
			result = FREObject.newObject( "hello" );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
    } }

    static class TestThrow	implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )  
	{
		// Starts null, so this function yields null when testThrow returns normally and the
		// translated error object when it throws.
		FREObject result = null;
		
		try
		{
			ExtensionTests ext = ( ExtensionTests ) ctxt;
			
			ext.testThrow();
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
    } }
    
    static class TestUnits implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args ) 
   	{
   		FREObject result;
   		
   		try
   		{
   			ExtensionTests ext = ( ExtensionTests ) ctxt;
   			
   			String regex = args[0].getAsString();
   			
   			// The activity is passed to native code as an Android Context, regex is passed
   			// unchanged, and the int that testUnits returns is handed back as the result.
   			Activity activity = ext.getActivity();
   			
   			int cnt = ext.testUnits( activity, regex );
   			
   			result = FREObject.newObject( cnt );
   		}
   		
   		catch ( Exception e ) { result = PeerObject.translate( e ); }
   		
   		return result;
	} }

    static class TestActionScriptData implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
    {
    	FREObject result;
    	
    	try
    	{
    		ExtensionTests ext = ( ExtensionTests ) ctxt;
    		
    		FREObject obj = ext.getActionScriptData();
    		
    		// Yields true only when the context's ActionScript data reads as the string "test";
    		// data that cannot be read as a string throws and is translated.
    		result = FREObject.newObject( obj.getAsString().equals( "test" ) );
    	}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
    } }
    
    static class CountPeers implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{
		FREObject result;
		
		try
		{
			// Counts every live peer across all contexts, because the registry is static and
			// shared.
			int count = PeerRegistry.size();
			
			result = FREObject.newObject( count );
		}
		
		catch ( Exception e ) { result = PeerObject.translate( e ); }
		
		return result;
	} }
    
    static class TestDispatchStatusEvent implements FREFunction { public FREObject call( FREContext ctxt, FREObject[] args )
	{
		FREObject result = null;
		
		try
		{
			ExtensionTests ext = ( ExtensionTests ) ctxt;
			
			// Goes through PeerObject.dispatchStatusEvent, which calls a dispatchStatusEvent
			// method on the ActionScript data object and swallows its own failures; this function
			// returns null.
			ext.dispatchStatusEvent( "test" );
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
		
		map.put( "init"							, new Init() );
		map.put( "testHello"					, new TestHello() );
		map.put( "testThrow"					, new TestThrow() );
		map.put( "testUnits"					, new TestUnits() );
		map.put( "testActionScriptData"			, new TestActionScriptData() );
		map.put( "countPeers"					, new CountPeers() );
		map.put( "testDispatchStatusEvent"		, new TestDispatchStatusEvent() );

		return map;
	}
	// @formatter:on

	@Override
    public void dispose()
    {
		super.dispose();
    }

	private native void testThrow() throws Exception;
	private native int testUnits( Context context, String regex ) throws Exception;
}
