package com.adobe.sketch;

import static com.adobe.sketch.example.Host.call;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.sketch.core.base.air.PeerObject;
import com.adobe.sketch.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in one Robolectric sandbox, with the extension loaded by a Host in an Activity and
 * an artwork and a stroke builder made.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class HostTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Activity activity;
	protected Host host;
	protected FREContext artwork;
	protected FREContext builder;

	@Before
	public void setUp() throws Exception
	{
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		host = new Host( activity );
		artwork = peer( "artwork.Artwork" );
		builder = peer( "operators.StrokeBuilder" );
	}

	@After
	public void tearDown()
	{
		host.dispose();
	}

	/** A new context for key, after its "init". */
	protected FREContext peer( String key ) throws Exception
	{
		FREContext context = host.createContext( key );
		call( context, "init" );
		return context;
	}

	protected static int jid( FREContext peer )
	{
		return ( ( PeerObject ) peer ).jid();
	}

	protected static double[] artBox( FREContext artwork ) throws Exception
	{
		return Host.callForRectangle( artwork, "getArtBox" );
	}

	/** A brush stroke of width 2 in colour (1, 0.5, 0, 1) through the points x, y, x, y... */
	protected static void brush( FREContext builder, FREContext artwork, double... xy ) throws Exception
	{
		call( builder, "beginBrush", jid( artwork ), xy[ 0 ], xy[ 1 ], 1.0, 0.5, 0.0, 1.0, 2.0 );

		for ( int i = 2; i < xy.length; i += 2 )
			call( builder, "addSample", jid( artwork ), xy[ i ], xy[ i + 1 ], 2.0 );

		call( builder, "endStroke", jid( artwork ), 0.0 );
	}

	protected static void assertError( FREObject result )
	{
		assertTrue( String.valueOf( result ), Host.isError( result ) );
	}

	/** Fails unless bytes is released: its bytes can be had only while it is acquired. */
	protected static void assertReleased( FREObject bytes )
	{
		assertThrows( IllegalStateException.class, ( ( FREByteArray ) bytes )::getBytes );
	}
}
