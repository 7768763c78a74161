// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One context of the extension. The host hands in the Activity and reads the status events.
 */
public abstract class FREContext
{
	private Activity _activity;
	private FREObject _actionScriptData;
	private final LinkedBlockingQueue<String[]> _statusEvents = new LinkedBlockingQueue<String[]>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _activity;
	}

	/** Host side: the Activity that the contexts run in. */
	public void setActivity( Activity activity )
	{
		_activity = activity;
	}

	public FREObject getActionScriptData() throws FREWrongThreadException
	{
		return _actionScriptData;
	}

	public void setActionScriptData( FREObject data ) throws FREWrongThreadException
	{
		_actionScriptData = data;
	}

	/** Queues the event for the host; callable from any thread. */
	public void dispatchStatusEventAsync( String code, String level )
	{
		_statusEvents.add( new String[] { code, level } );
	}

	/** Host side: the next status event { code, level }, or null when none comes within the wait. */
	public String[] takeStatusEvent( long millis ) throws InterruptedException
	{
		return _statusEvents.poll( millis, TimeUnit.MILLISECONDS );
	}
}
