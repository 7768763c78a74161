/*
 * Tests the stroke builder, the drawing task and the two damage collectors against one artwork.
 * The builder's fitting and cancel rules are checked first. The task's yielded bytes are then
 * compared with a direct draw. Last, what each collector sums and reports after update and reset
 * is checked. Each context refers to the artwork by its jid.
 */
package com.adobe.sketch;

import static com.adobe.sketch.example.Host.call;
import static org.junit.Assert.*;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.sketch.example.Host;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** StrokeBuilder, DrawingTask and the damage collectors on one artwork. */
public class DrawingTest extends HostTest
{
	@Test
	public void endStrokeKeepsSamplesApartByTheFittingTolerance() throws Exception
	{
		// The fitting parameters set here decide how many of the stroke's five samples endStroke
		// keeps.
		assertEquals( 0, call( builder, "setFittingParameters", 2.0, 0.5, 0.5, 3 ).getAsInt() );
		call( builder, "beginBrush", jid( artwork ), 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 2.0 );

		for ( double x : new double[] { 1, 3, 4, 6 } )
			call( builder, "addSample", jid( artwork ), x, 0.0, 2.0 );

		// Five samples at x 0, 1, 3, 4 and 6 fit to three points. The art box spans the width-2
		// stroke: x -1 to 7, y -1 to 1.
		assertEquals( 3, call( builder, "endStroke", jid( artwork ), 0.0 ).getAsInt() );
		assertArrayEquals( new double[] { -1, -1, 8, 2 }, artBox( artwork ), 0 );

		call( builder, "beginEraser", jid( artwork ), 20.0, 0.0, 4.0 );
		// After cancelStroke there is no open stroke, so further samples and endStroke fail and
		// the art box is unchanged.
		call( builder, "cancelStroke", jid( artwork ) );
		assertError( call( builder, "addSample", jid( artwork ), 1.0, 1.0, 1.0 ) );
		assertError( call( builder, "endStroke", jid( artwork ), 0.0 ) );
		assertArrayEquals( new double[] { -1, -1, 8, 2 }, artBox( artwork ), 0 );
	}

	@Test
	public void drawingTaskYieldsWhatDrawPaints() throws Exception
	{
		brush( builder, artwork, 2, 2, 8, 2 );
		ByteArrayOutputStream drawn = new ByteArrayOutputStream();
		call( artwork, "draw", 0, Host.bitmap( 1000, drawn ), null, 0, true );

		FREContext task = peer( "artwork.DrawingTask" );
		// begin before capture is an error.
		assertError( call( task, "begin" ) );
		assertEquals( 0, call( task, "capture", jid( artwork ), 0, null ).getAsInt() );
		call( task, "begin" );
		FREByteArray chunk = FREByteArray.newByteArray( 40 );
		ByteArrayOutputStream yielded = new ByteArrayOutputStream();

		// Each yield writes n bytes into the 40-byte chunk, which must be acquired to copy them
		// out; 0 means the task is done.
		for ( int n; ( n = call( task, "yield", chunk ).getAsInt() ) > 0; )
		{
			byte[] bytes = new byte[ n ];
			chunk.acquire();
			chunk.getBytes().get( bytes );
			chunk.release();
			yielded.write( bytes );
		}

		assertArrayEquals( drawn.toByteArray(), yielded.toByteArray() );
		// The art box is 8 by 2 pixels at 4 bytes each, 64 bytes.
		assertEquals( 8 * 2 * 4, yielded.size() );

		// begin again restarts the task; cancel ends it, so the next yield answers 0.
		call( task, "begin" );
		assertEquals( 40, call( task, "yield", chunk ).getAsInt() );
		call( task, "cancel" );
		assertEquals( 0, call( task, "yield", chunk ).getAsInt() );
		// yield on a task that was never initialised fails, and the chunk is still left released.
		assertError( call( host.createContext( "artwork.DrawingTask" ), "yield", chunk ) );
		assertReleased( chunk );
	}

	@Test
	public void collectorsSumTouchesAndReportUpdates() throws Exception
	{
		List<String> events = new ArrayList<String>();
		FREContext children = peer( "graphics.damage.ChildCollector" );
		FREContext single = peer( "graphics.damage.SingularCollector" );
		children.setActionScriptData( Host.statusListener( events::add ) );
		single.setActionScriptData( Host.statusListener( text -> events.add( "single " + text ) ) );
		assertNull( call( children, "watchArtwork", jid( artwork ) ) );
		assertNull( call( single, "watchArtwork", jid( artwork ), 1 ) );

		brush( builder, artwork, 2, 2, 8, 2 );
		call( artwork, "setLayerVisibility", 1, false );
		call( children, "update" );
		call( single, "update" );
		// Each collector dispatches exactly one "update" event per update call.
		assertEquals( List.of( "update", "single update" ), events );
		assertArrayEquals( new double[] { 1, 1, 8, 2 }, Host.callForRectangle( children, "getSum", 0 ), 0 );
		assertEquals( 1, call( children, "getNumTouches", 0 ).getAsInt() );
		assertEquals( 0, call( children, "getNumRootTouches", 0 ).getAsInt() );
		// Layer 1 was hidden, which counts as a root touch on that layer rather than a touch.
		assertEquals( 1, call( children, "getNumRootTouches", 1 ).getAsInt() );
		assertArrayEquals( new double[] { 1, 1, 8, 2 }, Host.callForRectangle( single, "getSum" ), 0 );
		assertEquals( 0, call( single, "getNumTouches" ).getAsInt() );
		assertEquals( 1, call( single, "getNumRootTouches" ).getAsInt() );

		brush( builder, artwork, 20, 2, 30, 2 );
		call( single, "update" );
		// After a second stroke, another singular update adds no event, so the list stays at two.
		assertEquals( 2, events.size() );
		call( children, "reset" );
		assertArrayEquals( new double[ 4 ], Host.callForRectangle( children, "getSum", 0 ), 0 );
		assertEquals( 0, call( children, "getNumTouches", 0 ).getAsInt() );
	}
}
