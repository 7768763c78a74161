// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

public class FREASErrorException extends Exception
{
	public FREASErrorException( String message )
	{
		super( message );
	}
}
