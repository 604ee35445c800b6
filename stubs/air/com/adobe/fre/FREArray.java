// Stand-in for the AIR runtime (FlashRuntimeExtensions), which no registry serves: not AIR itself.
// An ActionScript Array.
package com.adobe.fre;

public class FREArray extends FREObject
{
	public FREArray( FREObject... items )
	{
		super( items );
	}

	public long getLength()
	{
		return ((FREObject[]) value).length;
	}

	public FREObject getObjectAt( long index )
	{
		return ((FREObject[]) value)[(int) index];
	}
}
