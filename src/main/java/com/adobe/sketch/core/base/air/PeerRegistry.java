package com.adobe.sketch.core.base.air;

import java.util.HashMap;
import java.util.Random;

public class PeerRegistry
{
	/**
	 * jids are random ints, negatives included. The loop below draws again on a collision.
	 */
	private static Random						_generator	= new Random();
	private static HashMap<Integer, PeerObject>	_jidMap		= new HashMap<Integer,PeerObject>();
	public static int size()
	{
		return _jidMap.size();
	}
	
	public static void insert( PeerObject object )
	{
		int i;
		
		do
		{
			i = _generator.nextInt();
			
			Integer key = new Integer( i );
			
			if ( !_jidMap.containsKey( key )  )
			{
				_jidMap.put( key, object );
				object._jid = i;
				break;
			}
		}
		
		while ( true );
	}
	
	public static void remove( PeerObject object )
	{
		// A jid of 0 is treated as not registered.
		if ( object._jid != 0 )
		{
			Integer key = new Integer( object._jid );
			
			_jidMap.remove( key );
		}
	}
	
	public static PeerObject getPeer( int jid )
	{
		Integer key = new Integer( jid );
		
		PeerObject value = _jidMap.get( key );
		
		return value;
	}
}
