// Stand-in for the AIR runtime (FlashRuntimeExtensions), which no registry serves: not AIR itself.
// The AIR app creates the class that implements this, calls initialize, then createContext.
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext( String contextType );

	void dispose();
}
