// Stand-in for the extension runtime (com.adobe.fre), which is not served: see README.md.
package com.adobe.fre;

/**
 * What the runtime loads: initialize, then a context for each key ActionScript asks for.
 */
public interface FREExtension
{
	void initialize();

	FREContext createContext( String key );

	void dispose();
}
