/*
 * Tests the extension's entry points through the Host bridge. It checks which keys create contexts
 * and the ExtensionTests context's own checks. It checks the version printer and that bad
 * arguments, wrong peers and disposed contexts all come back as SketchError results rather than
 * exceptions.
 */
package com.adobe.sketch;

import static com.adobe.sketch.example.Host.call;
import static org.junit.Assert.*;

import air.com.adobe.ideas.GetVersionCode;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.sketch.example.Host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class ExtensionTest extends HostTest
{
	@Test
	public void createContextGivesOneContextPerKey()
	{
		String[] keys = { "artwork.Artwork", "artwork.DrawingTask", "graphics.damage.ChildCollector",
			"graphics.damage.SingularCollector", "operators.StrokeBuilder", "util.filesystem.ZipOutputStream",
			"util.media.ExifInterface", "util.social.FileShare", "base.air.ExtensionTests" };

		for ( String key : keys )
			assertTrue( key, host.createContext( key ).getClass().getName().endsWith( key ) );

		assertNull( host.createContext( "artwork.Unknown" ) );
	}

	@Test
	public void extensionTestsRunThroughTheBridge() throws Exception
	{
		FREContext tests = host.createContext( "base.air.ExtensionTests" );
		// The peer count is read before init so the later check sees exactly one more peer.
		int peers = call( tests, "countPeers" ).getAsInt();

		// init answers the context's own jid.
		assertEquals( jid( tests ), call( tests, "init" ).getAsInt() );
		assertEquals( "hello", call( tests, "testHello" ).getAsString() );
		assertError( call( tests, "testThrow" ) );
		// The argument is a regular expression picking unit tests; the answer is how many matched,
		// and an invalid pattern is an error.
		assertEquals( 3, call( tests, "testUnits", ".*" ).getAsInt() );
		assertEquals( 2, call( tests, "testUnits", "^artwork\\." ).getAsInt() );
		assertError( call( tests, "testUnits", "(" ) );

		// testActionScriptData accepts string data and fails on a number.
		tests.setActionScriptData( FREObject.newObject( "test" ) );
		assertTrue( call( tests, "testActionScriptData" ).getAsBool() );
		tests.setActionScriptData( FREObject.newObject( 7 ) );
		assertError( call( tests, "testActionScriptData" ) );

		host.createContext( "artwork.Artwork" );
		// Creating a context without init still adds a peer.
		assertEquals( peers + 1, call( tests, "countPeers" ).getAsInt() );

		List<String> events = new ArrayList<String>();
		tests.setActionScriptData( Host.statusListener( events::add ) );
		assertNull( call( tests, "testDispatchStatusEvent" ) );
		assertEquals( List.of( "test" ), events );
	}

	@Test
	public void getVersionCodePrintsTheVersion()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints and restored in finally even if main
		// throws.
		System.setOut( new PrintStream( printed ) );

		try
		{
			GetVersionCode.main( new String[ 0 ] );
		}

		finally
		{
			System.setOut( out );
		}

		assertEquals( "1.5", printed.toString().trim() );
	}

	@Test
	public void badPeersAndArgumentsGiveSketchErrors() throws Exception
	{
		FREContext task = peer( "artwork.DrawingTask" );

		// Each call has a wrongly typed or out-of-range argument: a number for a path, a string
		// for a layer, layer 3, or the builder's own jid where an artwork's is needed.
		assertError( call( artwork, "load", 1 ) );
		assertError( call( artwork, "setLayerVisibility", "0", true ) );
		assertError( call( artwork, "undoCount", 3 ) );
		assertError( call( builder, "beginBrush", jid( builder ), 0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0 ) );

		int disposed = jid( artwork );
		artwork.dispose();
		// A disposed artwork's jid no longer resolves, and calls on the disposed context itself
		// fail too.
		assertError( call( task, "capture", disposed, 0, null ) );
		assertError( call( artwork, "countLayers" ) );
	}
}
