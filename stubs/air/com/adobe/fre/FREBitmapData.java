// Stand-in for the AIR runtime (FlashRuntimeExtensions), which no registry serves: not AIR itself.
// An ActionScript BitmapData: 32-bit ARGB pixels, one native-order int each, row by row.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FREBitmapData extends FREObject
{
	private final int _width;
	private final int _height;

	public FREBitmapData( int width, int height, int[] argb )
	{
		super( ByteBuffer.allocate( argb.length * 4 ).order( ByteOrder.nativeOrder() ) );
		((ByteBuffer) value).asIntBuffer().put( argb );
		_width = width;
		_height = height;
	}

	/**
	 * Empty here; AIR needs it before reading the bits.
	 */
	public void acquire()
	{
	}

	public void release()
	{
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public ByteBuffer getBits()
	{
		return ((ByteBuffer) value).duplicate().order( ByteOrder.nativeOrder() );
	}
}
