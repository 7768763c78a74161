// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception
{
	public FRENoSuchNameException( String message )
	{
		super( message );
	}
}
