// Stand-in for the AIR runtime (FlashRuntimeExtensions), which no registry serves: not AIR itself.
// ActionScript calls a function of the context's map by name, with its arguments.
package com.adobe.fre;

public interface FREFunction
{
	FREObject call( FREContext context, FREObject[] args );
}
