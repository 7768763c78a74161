/*
 * Entry point of the native extension. Loading the class loads the JNI library, and createContext
 * maps each context type key that the ActionScript side asks for to a new peer object.
 */
package com.adobe.sketch.core.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.sketch.core.artwork.Artwork;
import com.adobe.sketch.core.artwork.DrawingTask;
import com.adobe.sketch.core.base.air.ExtensionTests;
import com.adobe.sketch.core.graphics.damage.ChildCollector;
import com.adobe.sketch.core.graphics.damage.SingularCollector;
import com.adobe.sketch.core.operators.StrokeBuilder;
import com.adobe.util.filesystem.ZipOutputStream;
import com.adobe.util.media.ExifInterface;
import com.adobe.util.social.FileShare;

public class Extension implements FREExtension
{
	static
	{
		try
		{
			// If sketchjni cannot be loaded, sketchjniut is tried; if that fails too, its
			// UnsatisfiedLinkError escapes the static initializer and the class cannot be
			// initialized.
			System.loadLibrary( "sketchjni" );
		}
		
		catch ( UnsatisfiedLinkError e )
		{
			System.loadLibrary( "sketchjniut" );
		}
	}
	
	@Override
	public void initialize() {}
	
	@Override
	public void dispose() {}

	@Override
	public FREContext createContext( String key )
	{
		FREContext ctxt = null;
		
		// Keys are compared exactly, so an unmatched key returns null and a null key throws
		// NullPointerException. Each match builds a fresh context, whose constructor registers it
		// in PeerRegistry.
		if ( key.equals( "artwork.Artwork" ) )
			ctxt = new Artwork();
		
		else if ( key.equals( "artwork.DrawingTask" ) )
			ctxt = new DrawingTask();
		
		else if ( key.equals( "graphics.damage.ChildCollector" ) )
			ctxt = new ChildCollector();
		
		else if ( key.equals( "graphics.damage.SingularCollector" ) )
			ctxt = new SingularCollector();
					
		else if ( key.equals( "operators.StrokeBuilder" ) )
			ctxt = new StrokeBuilder();
					
		else if ( key.equals( "util.filesystem.ZipOutputStream" ) )
			ctxt = new ZipOutputStream();
		
		else if ( key.equals( "util.media.ExifInterface" ) )
			ctxt = new ExifInterface();
		
		else if ( key.equals( "util.social.FileShare" ) )
			ctxt = new FileShare();
		
		else if ( key.equals( "base.air.ExtensionTests" ) )
			ctxt = new ExtensionTests();
		
		return ctxt;
	}

}
