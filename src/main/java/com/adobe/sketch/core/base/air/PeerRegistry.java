/*
 * Static map from random int jids to live peers, filled by PeerObject's constructor and emptied by
 * its dispose.
 */
package com.adobe.sketch.core.base.air;

import java.util.HashMap;
import java.util.Random;

public class PeerRegistry
{
	private static Random						_generator	= new Random();
	private static HashMap<Integer, PeerObject>	_jidMap		= new HashMap<Integer,PeerObject>();
	public static int size()
	{
		return _jidMap.size();
	}
	
	public static void insert( PeerObject object )
	{
		int i;
		
		// Draws random ints until one is unused, so each live peer gets a distinct jid.
		do
		{
			i = _generator.nextInt();
			
			if ( !_jidMap.containsKey( i )  )
			{
				_jidMap.put( i, object );
				object._jid = i;
				break;
			}
		}
		
		while ( true );
	}
	
	public static void remove( PeerObject object )
	{
		if ( object._jid != 0 )
		{
			_jidMap.remove( object._jid );
		}
	}
	
	public static PeerObject getPeer( int jid )
	{
		return _jidMap.get( jid );
	}
}
