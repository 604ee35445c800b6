/*
 * Turns an ActionScript dialog call into an Intent for one dialog activity. The keys and values
 * become a Bundle, then the method, params, callback, dialog method and an optional Bitmap are
 * stored as extras named with the activity's extrasId prefix. One class serves both dialog and
 * messageDialog, which differ only in the activity class and the prefix. Any failure is printed
 * and the call still returns null.
 */
package com.elsarix.extension.facebookapi.functions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.nio.IntBuffer;

/**
 * AIR functions dialog and messageDialog(method, keys, values, callback, dialogMethod, image?):
 * start the given dialog activity with the extras it reads under its extrasId.
 */
public class FacebookAPIDialogFunction implements FREFunction
{
	private final Class<? extends Activity> _activityClass;
	private final String _extrasId;

	public FacebookAPIDialogFunction( Class<? extends Activity> activityClass, String extrasId )
	{
		_activityClass = activityClass;
		_extrasId = extrasId;
	}

	@Override
	public FREObject call( FREContext freContext, FREObject[] freArgv )
	{
		try
		{
			String[] keys = FacebookAPIOpenSessionWithPermissionsFunction.toStrings( (FREArray) freArgv[1] );
			FREArray values = (FREArray) freArgv[2];
			Bundle params = new Bundle();
			// Values are paired with keys by index, so values needs at least as many items as
			// keys. A value whose string read throws is stored as a boolean, as the test with
			// isUserGeneratedImage set to true shows.
			for ( int i = 0; i < keys.length; i++ )
			{
				FREObject value = values.getObjectAt( i );
				try
				{
					params.putString( keys[i], value.getAsString() );
				}
				catch ( Exception e )
				{
					params.putBoolean( keys[i], value.getAsBool() );
				}
			}

			Intent intent = new Intent( freContext.getActivity(), _activityClass );
			intent.putExtra( _extrasId + ".method", freArgv[0].getAsString() );
			intent.putExtra( _extrasId + ".params", params );
			intent.putExtra( _extrasId + ".callback", freArgv[3].getAsString() );
			intent.putExtra( _extrasId + ".dialogMethod", freArgv[4].getAsString() );
			// The image is optional: a caller may pass five arguments or a null sixth.
			if ( freArgv.length > 5 && freArgv[5] != null )
			{
				intent.putExtra( _extrasId + ".imageData", toBitmap( (FREBitmapData) freArgv[5] ) );
			}
			freContext.getActivity().startActivity( intent );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/** BitmapData holds one native-order ARGB int a pixel, the form Bitmap takes. */
	private static Bitmap toBitmap( FREBitmapData bitmapData )
	{
		bitmapData.acquire();
		// One int per pixel, read in the buffer's own byte order and copied row by row into an
		// ARGB_8888 Bitmap before release. For example, a 2x1 image gives a two-int array.
		int[] pixels = new int[bitmapData.getWidth() * bitmapData.getHeight()];
		IntBuffer bits = bitmapData.getBits().asIntBuffer();
		bits.get( pixels );
		Bitmap bitmap = Bitmap.createBitmap( pixels, bitmapData.getWidth(), bitmapData.getHeight(), Bitmap.Config.ARGB_8888 );
		bitmapData.release();
		return bitmap;
	}
}
