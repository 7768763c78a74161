// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

/**
 * A function of a context, called by name from ActionScript.
 */
public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
