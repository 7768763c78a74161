/*
 * Tests the artwork context through the Host bridge. The FXG and native save formats are
 * round-tripped, and the image reference is set and cleared. Pixels are rendered through a small
 * flushing buffer, and undo groups are driven to completion, revert, abort and clear. Strokes come
 * from the inherited brush helper, and art boxes are read by passing a rectangle for the call to
 * fill.
 */
package com.adobe.sketch;

import static com.adobe.sketch.example.Host.call;
import static org.junit.Assert.*;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.sketch.example.Host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class ArtworkTest extends HostTest
{
	/**
	 * A flash.geom.Matrix given as name, value pairs: identity scale with translation 5, 6. All
	 * six entries are needed; a matrix with only "a" makes setImage fail.
	 */
	private static final Object[] MATRIX_PROPERTIES = { "a", 1.0, "b", 0.0, "c", 0.0, "d", 1.0, "tx", 5.0, "ty", 6.0 };

	@Test
	public void saveAndLoadKeepTheArtAndClearTheChangedFlag() throws Exception
	{
		brush( builder, artwork, 2, 2, 8, 2 );
		call( artwork, "setLayerVisibility", 2, false );
		// Hiding a layer and setting an image both mark the artwork changed, as the next assertion
		// expects.
		call( artwork, "setImage", "/photos/my art.jpg", Host.object( "flash.geom.Matrix", MATRIX_PROPERTIES ) );
		assertTrue( call( artwork, "changed" ).getAsBool() );

		String path = folder.newFile( "art.sketch" ).getPath();
		assertEquals( 0, call( artwork, "save", path ).getAsInt() );
		assertFalse( call( artwork, "changed" ).getAsBool() );

		FREContext copy = peer( "artwork.Artwork" );
		// The copy is marked changed first so the test shows that load itself clears the flag.
		call( copy, "setChanged", true );
		assertEquals( 0, call( copy, "load", path ).getAsInt() );
		assertFalse( call( copy, "changed" ).getAsBool() );
		// A width-2 stroke from (2, 2) to (8, 2) grows by half its width on each side: x 1 to 9
		// and y 1 to 3, giving box 1, 1, 8, 2.
		assertArrayEquals( new double[] { 1, 1, 8, 2 }, artBox( copy ), 0 );
		// Two of three layers remain visible, so layer visibility survives the save.
		assertEquals( 2, call( copy, "countVisibleLayers" ).getAsInt() );
		assertEquals( "/photos/my art.jpg", call( copy, "getImage" ).getAsString() );
		assertError( call( copy, "load", path + ".missing" ) );
	}

	@Test
	public void fxgRoundTripKeepsLayersAndEraserPaths() throws Exception
	{
		call( artwork, "beginUndoGroup", 1, true );
		brush( builder, artwork, 0, 0, 10, 0 );
		// An eraser with a single sample is enough to write an erase path into the FXG.
		call( builder, "beginEraser", jid( artwork ), 5.0, -3.0, 2.0 );
		call( builder, "endStroke", jid( artwork ), 0.0 );
		call( artwork, "endUndoGroup", 1 );
		call( artwork, "setLayerOpacity", 1, 0.25 );

		File fxg = folder.newFile( "art.fxg" );
		assertEquals( 0, call( artwork, "saveAsFXG", fxg.getPath() ).getAsInt() );
		assertTrue( Files.readString( fxg.toPath() ).contains( "blendMode=\"erase\"" ) );

		FREContext copy = peer( "artwork.Artwork" );
		assertEquals( 0, call( copy, "loadFromFXG", fxg.getPath() ).getAsInt() );
		assertEquals( 3, call( copy, "countLayers" ).getAsInt() );
		assertEquals( 0.25, call( copy, "layerOpacity", 1 ).getAsDouble(), 0 );
		assertArrayEquals( artBox( artwork ), artBox( copy ), 0 );
		// The copy's pixels on layer 1 must match byte for byte, so the FXG reload keeps the
		// erased area.
		assertArrayEquals( draw( artwork, 1, true ), draw( copy, 1, true ) );
	}

	@Test
	public void theImageIsSetAndCleared() throws Exception
	{
		assertFalse( call( artwork, "hasImage" ).getAsBool() );
		call( artwork, "setImage", "/photos/a.jpg", Host.object( "flash.geom.Matrix", MATRIX_PROPERTIES ) );
		assertTrue( call( artwork, "hasImage" ).getAsBool() );
		assertEquals( "/photos/a.jpg", call( artwork, "getImage" ).getAsString() );
		call( artwork, "clearImage" );
		assertFalse( call( artwork, "hasImage" ).getAsBool() );
		assertNull( call( artwork, "getImage" ) );
		assertError( call( artwork, "setImage", "/photos/a.jpg", Host.object( "flash.geom.Matrix", "a", 1.0 ) ) );
	}

	/** Draws layer's art box through a small buffer, so that it takes several flushes. */
	private static byte[] draw( FREContext artwork, int layer, boolean rgba8888 ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 10 by 4 rectangle at 4 bytes per pixel is 160 bytes; the 60-byte buffer makes the draw
		// flush three times (60, 60, 40).
		assertEquals( 0, call( artwork, "draw", layer, Host.bitmap( 60, out ), Host.rectangle( 0, 0, 10, 4 ), 0, rgba8888 ).getAsInt() );
		return out.toByteArray();
	}

	private static int pixel( byte[] pixels, int x, int y )
	{
		// Rows are 10 pixels wide, matching the rectangle in draw; the four bytes are packed high
		// to low in buffer order.
		int at = 4 * ( y * 10 + x );
		return ( pixels[ at ] & 255 ) << 24 | ( pixels[ at + 1 ] & 255 ) << 16 | ( pixels[ at + 2 ] & 255 ) << 8 | pixels[ at + 3 ] & 255;
	}

	@Test
	public void drawPaintsStrokesErasesAndScalesAlpha() throws Exception
	{
		brush( builder, artwork, 2, 2, 8, 2 );
		call( builder, "beginEraser", jid( artwork ), 5.0, 0.0, 2.0 );
		call( builder, "addSample", jid( artwork ), 5.0, 4.0, 2.0 );
		call( builder, "endStroke", jid( artwork ), 0.0 );
		call( artwork, "setLayerOpacity", 0, 0.5 );

		byte[] rgba = draw( artwork, 0, true );
		assertEquals( 10 * 4 * 4, rgba.length );
		// With rgba8888 true the bytes are R, G, B, A. 0xFF800080 is the brush colour (1, 0.5, 0)
		// with alpha halved by the layer's 0.5 opacity.
		assertEquals( 0xFF800080, pixel( rgba, 2, 2 ) );
		// The eraser down x = 5 clears that pixel to all zero.
		assertEquals( 0, pixel( rgba, 5, 2 ) );
		assertEquals( 0, pixel( rgba, 2, 0 ) );
		// With rgba8888 false the same colour comes out alpha first, as 0x80FF8000.
		assertEquals( 0x80FF8000, pixel( draw( artwork, 0, false ), 7, 1 ) );
		assertEquals( 0, pixel( draw( artwork, 1, true ), 2, 2 ) );
		FREObject bitmap = Host.bitmap( 60, new ByteArrayOutputStream() );
		// Layer 3 does not exist, so draw fails, yet the bitmap's buffer must still be released.
		assertError( call( artwork, "draw", 3, bitmap, null, 0, true ) );
		assertReleased( bitmap.getProperty( "buffer" ) );
	}

	private void assertCounts( int undo, int redo ) throws Exception
	{
		assertEquals( undo, call( artwork, "undoCount", 1 ).getAsInt() );
		assertEquals( redo, call( artwork, "redoCount", 1 ).getAsInt() );
	}

	@Test
	public void undoGroupsTakeBackAndRedoStrokes() throws Exception
	{
		call( artwork, "beginUndoGroup", 1, true );
		brush( builder, artwork, 0, 0, 10, 0 );
		// Undo calls answer null on success.
		assertNull( call( artwork, "endUndoGroup", 1 ) );
		assertCounts( 1, 0 );

		assertNull( call( artwork, "undoChanges", 1 ) );
		assertCounts( 0, 1 );
		assertArrayEquals( new double[ 4 ], artBox( artwork ), 0 );
		assertNull( call( artwork, "redoChanges", 1 ) );
		assertCounts( 1, 0 );
		assertArrayEquals( new double[] { -1, -1, 12, 2 }, artBox( artwork ), 0 );

		// A group begun with false is later reverted in part: revertUndoGroup drops the stroke at
		// x 20 to 30 but keeps later strokes.
		call( artwork, "beginUndoGroup", 1, false );
		brush( builder, artwork, 20, 0, 30, 0 );
		call( artwork, "revertUndoGroup", 1 );
		brush( builder, artwork, 0, 5, 1, 5 );
		call( artwork, "endUndoGroup", 1 );
		assertArrayEquals( new double[] { -1, -1, 12, 7 }, artBox( artwork ), 0 );
		// After this undo the test expects counts of 1 and 0, and the later art box check shows
		// the y = 5 stroke gone.
		call( artwork, "undoChanges", 1 );
		assertCounts( 1, 0 );

		call( artwork, "beginUndoGroup", 1, true );
		brush( builder, artwork, 20, 0, 30, 0 );
		// Aborting drops the group's stroke and leaves the counts and art box as before the group.
		call( artwork, "abortUndoGroup", 1 );
		assertCounts( 1, 0 );
		assertArrayEquals( new double[] { -1, -1, 12, 2 }, artBox( artwork ), 0 );

		call( artwork, "undoChanges", 1 );
		// clearUndoRedo empties both stacks, so the following redo has nothing to restore.
		call( artwork, "clearUndoRedo", 1 );
		assertCounts( 0, 0 );
		call( artwork, "redoChanges", 1 );
		assertArrayEquals( new double[ 4 ], artBox( artwork ), 0 );
	}
}
