/*
 * Drives the sketch extension end to end outside the AIR runtime and prints each result. main
 * passes its two arguments to the Robolectric-run test method through system properties. run then
 * makes an artwork, a stroke builder and two damage collectors that share the artwork's jid. It
 * draws, undoes and redoes, saves and reloads, renders pixels, runs a drawing task, and reads the
 * collectors' sums. Last it writes a zip, reads EXIF tags and shares a file. Every context comes
 * from one Host, which disposes of them all at the end.
 */
package com.adobe.sketch.example;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the extension as its runtime would, with Robolectric as the Android host, and prints what
 * each call gives: Example FOLDER JPEG (the saved files and the zip go into FOLDER).
 */
@RunWith( RobolectricTestRunner.class )
public class Example
{
	public static void main( String[] args )
	{
		// Exit code 2 marks a usage error; 1 is kept for a failed run.
		if ( args.length < 2 )
		{
			System.err.println( "usage: Example FOLDER JPEG" );
			System.exit( 2 );
		}

		// Robolectric runs the example in its own class loader; the arguments reach it as properties.
		System.setProperty( "example.folder", args[ 0 ] );
		System.setProperty( "example.jpeg", args[ 1 ] );

		// JUnitCore runs this class's single @Test method inside Robolectric's sandbox, so the
		// Android classes it touches resolve.
		Result result = new JUnitCore().run( Example.class );

		for ( Failure failure : result.getFailures() )
			System.err.println( failure.getTrace() );

		// The process exit code reflects the test outcome: 0 only when run finished without a
		// failure.
		System.exit( result.wasSuccessful() ? 0 : 1 );
	}

	/**
	 * A result whose ActionScript class is the extension's error class gets a "SketchError "
	 * prefix, so failed calls stand out in the printed log.
	 */
	private static void print( String step, FREObject result )
	{
		System.out.println( step + ": " + ( Host.isError( result ) ? "SketchError " : "" ) + result );
	}

	/**
	 * child is passed through to all three calls. For the child collector it is the layer index;
	 * the singular collector is called with none. callForRectangle appends a rectangle that getSum
	 * fills, read back as x, y, width, height.
	 */
	private static String sumOf( FREContext collector, Object... child ) throws Exception
	{
		return "sum " + Arrays.toString( Host.callForRectangle( collector, "getSum", child ) ) + ", touches " + Host.call( collector, "getNumTouches", child )
			+ ", root touches " + Host.call( collector, "getNumRootTouches", child );
	}

	@Test
	public void run() throws Exception
	{
		File folder = new File( System.getProperty( "example.folder" ) );
		String jpeg = System.getProperty( "example.jpeg" );
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		Host host = new Host( activity );

		FREContext artwork = host.createContext( "artwork.Artwork" );
		FREContext builder = host.createContext( "operators.StrokeBuilder" );
		FREContext children = host.createContext( "graphics.damage.ChildCollector" );
		FREContext single = host.createContext( "graphics.damage.SingularCollector" );
		// init answers the artwork's jid, the number other contexts use to refer to this artwork.
		FREObject art = Host.call( artwork, "init" );
		print( "artwork", art );
		print( "stroke builder", Host.call( builder, "init" ) );
		int jid = art.getAsInt();

		// Both collectors get an ActionScript data object whose dispatchStatusEvent prints the
		// event text.
		for ( FREContext collector : new FREContext[] { children, single } )
			collector.setActionScriptData( Host.statusListener( text -> System.out.println( "status event: " + text ) ) );

		print( "child collector", Host.call( children, "init" ) );
		Host.call( children, "watchArtwork", jid );
		print( "singular collector", Host.call( single, "init" ) );
		// Unlike the child collector, the singular collector's watchArtwork takes a second
		// argument, here 1.
		Host.call( single, "watchArtwork", jid, 1 );

		// A red brush stroke along y = 10 and an eraser stroke down x = 25, in one undo group on layer 1.
		Host.call( artwork, "beginUndoGroup", 1, true );
		// Arguments after the jid are start x, y, colour r, g, b, a, and stroke width; 1, 0, 0, 1
		// is opaque red, width 6.
		Host.call( builder, "beginBrush", jid, 10.0, 10.0, 1.0, 0.0, 0.0, 1.0, 6.0 );

		for ( double x : new double[] { 20, 30, 40 } )
			Host.call( builder, "addSample", jid, x, 10.0, 6.0 );

		// endStroke answers the number of points kept after fitting, which can be fewer than the
		// samples given.
		print( "brush stroke points", Host.call( builder, "endStroke", jid, 0.0 ) );
		// An eraser takes only position and width, no colour.
		Host.call( builder, "beginEraser", jid, 25.0, 0.0, 4.0 );
		Host.call( builder, "addSample", jid, 25.0, 30.0, 4.0 );
		print( "eraser stroke points", Host.call( builder, "endStroke", jid, 0.0 ) );
		Host.call( artwork, "endUndoGroup", 1 );

		// Undoing the group takes back both strokes as one step; redoing restores them.
		Host.call( artwork, "undoChanges", 1 );
		System.out.println( "after undo: undo " + Host.call( artwork, "undoCount", 1 ) + ", redo " + Host.call( artwork, "redoCount", 1 ) );
		Host.call( artwork, "redoChanges", 1 );
		System.out.println( "after redo: undo " + Host.call( artwork, "undoCount", 1 ) + ", redo " + Host.call( artwork, "redoCount", 1 ) );

		Host.call( artwork, "setLayerVisibility", 2, false );
		Host.call( artwork, "setLayerOpacity", 1, 0.5 );
		System.out.println( "visible layers " + Host.call( artwork, "countVisibleLayers" ) + ", layer 1 opacity " + Host.call( artwork, "layerOpacity", 1 ) );

		File sketch = new File( folder, "art.sketch" );
		File fxg = new File( folder, "art.fxg" );
		print( "save " + sketch, Host.call( artwork, "save", sketch.getPath() ) );
		print( "saveAsFXG " + fxg, Host.call( artwork, "saveAsFXG", fxg.getPath() ) );

		for ( String load : new String[] { "load", "loadFromFXG" } )
		{
			FREContext copy = host.createContext( "artwork.Artwork" );
			Host.call( copy, "init" );
			// Each format is loaded into a fresh artwork so the reloaded layer count and art box
			// can be compared with the original.
			print( load + " into a new artwork", Host.call( copy, load, ( load.equals( "load" ) ? sketch : fxg ).getPath() ) );
			System.out.println( "  layers " + Host.call( copy, "countLayers" ) + ", art box " + Arrays.toString( Host.callForRectangle( copy, "getArtBox" ) ) );
		}

		double[] r = Host.callForRectangle( artwork, "getArtBox" );
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		// A null rectangle draws the whole art box, flushing through a 1024-byte buffer into
		// pixels.
		print( "draw layer 1", Host.call( artwork, "draw", 1, Host.bitmap( 1024, pixels ), null, 0, true ) );
		byte[] p = pixels.toByteArray();
		// The drawn area is taken as the art box rounded out to whole pixels. For an art box at x
		// 7.0, y 7.0, width 36, the row is 43 - 7 = 36 pixels wide. Pixel (15, 10) then sits at
		// byte 4 * ((10 - 7) * 36 + 15 - 7) = 464, four RGBA bytes per pixel, rows first.
		int width = ( int ) Math.ceil( r[ 0 ] + r[ 2 ] ) - ( int ) Math.floor( r[ 0 ] );
		int at = 4 * ( ( 10 - ( int ) Math.floor( r[ 1 ] ) ) * width + 15 - ( int ) Math.floor( r[ 0 ] ) );
		System.out.printf( "  %d bytes flushed; RGBA at (15, 10): %d %d %d %d%n", p.length, p[ at ] & 255, p[ at + 1 ] & 255, p[ at + 2 ] & 255, p[ at + 3 ] & 255 );

		FREContext task = host.createContext( "artwork.DrawingTask" );
		Host.call( task, "init" );
		// capture must come before begin: it fixes the artwork and layer 1, with null for no
		// clipping rectangle.
		Host.call( task, "capture", jid, 1, null );
		Host.call( task, "begin" );
		FREByteArray chunk = FREByteArray.newByteArray( 1000 );
		int total = 0;

		// Each yield fills chunk with up to 1000 bytes and answers how many; 0 ends the loop.
		for ( int n; ( n = Host.call( task, "yield", chunk ).getAsInt() ) > 0; )
			total += n;

		System.out.println( "drawing task on layer 1 yielded " + total + " bytes" );

		// update makes each collector dispatch a status event, printed by the listener set
		// earlier.
		Host.call( children, "update" );
		Host.call( single, "update" );
		System.out.println( "child collector, layer 1: " + sumOf( children, 1 ) );
		System.out.println( "singular collector: " + sumOf( single ) );

		FREContext zip = host.createContext( "util.filesystem.ZipOutputStream" );
		File archive = new File( folder, "art.zip" );
		byte[] data = Files.readAllBytes( sketch.toPath() );
		print( "zip open " + archive, Host.call( zip, "open", archive.getPath() ) );
		// A stored entry takes its bytes and their length in one call.
		print( "putStoredEntry art.sketch", Host.call( zip, "putStoredEntry", "art.sketch", Host.byteArray( data ), data.length ) );
		// A deflated entry stays open so that writeFile can stream the FXG file into it;
		// closeEntry ends it before close.
		print( "putDeflatedEntry art.fxg", Host.call( zip, "putDeflatedEntry", "art.fxg" ) );
		print( "writeFile", Host.call( zip, "writeFile", fxg.getPath() ) );
		print( "closeEntry", Host.call( zip, "closeEntry" ) );
		print( "close", Host.call( zip, "close" ) );
		System.out.println( "  " + archive.length() + " bytes" );

		FREContext exif = host.createContext( "util.media.ExifInterface" );
		print( "exif open " + jpeg, Host.call( exif, "open", jpeg ) );
		print( "Make", Host.call( exif, "getAttribute", "Make" ) );
		// The last argument is the default, returned when the tag is absent.
		print( "Orientation", Host.call( exif, "getAttributeInt", "Orientation", 0 ) );
		print( "XResolution", Host.call( exif, "getAttributeNumber", "XResolution", 0.0 ) );

		FREContext share = host.createContext( "util.social.FileShare" );
		Host.call( share, "init" );
		// sendFile moves the file into the cache folder, so the FXG at fxg.getPath() is gone
		// afterwards.
		print( "sendFile " + fxg, Host.call( share, "sendFile", "Artwork", "A drawing", "application/xml", ".fxg", fxg.getPath(), "Share" ) );
		// Robolectric's shadow records the intent the share started. A chooser carries the actual
		// send intent as its EXTRA_INTENT, so both may be null if nothing was started.
		Intent chooser = Shadows.shadowOf( activity ).getNextStartedActivity();
		Intent inner = chooser == null ? null : chooser.getParcelableExtra( Intent.EXTRA_INTENT );

		if ( inner != null )
			System.out.println( "  chooser's intent: " + inner.getAction() + ", " + inner.getType() + ", " + inner.getParcelableExtra( Intent.EXTRA_STREAM ) );

		host.dispose();
	}
}
