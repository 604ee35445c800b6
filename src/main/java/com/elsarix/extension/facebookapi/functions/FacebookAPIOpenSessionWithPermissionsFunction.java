/*
 * Starts the login activity with the permission names and the readOnly and reauthorise flags as
 * extras under its extrasId. The outcome arrives later as one status event, and this call returns
 * null even when it fails.
 */
package com.elsarix.extension.facebookapi.functions;

import android.content.Intent;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPILoginActivity;

/**
 * AIR function openSessionWithPermissions(permissions, readOnly, reauthorise): starts the login
 * activity, which reports the outcome as one event.
 */
public class FacebookAPIOpenSessionWithPermissionsFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext freContext, FREObject[] freArgv )
	{
		try
		{
			String extrasId = FacebookAPILoginActivity.extrasId;
			Intent intent = new Intent( freContext.getActivity(), FacebookAPILoginActivity.class );
			intent.putExtra( extrasId + ".permissions", toStrings( (FREArray) freArgv[0] ) );
			intent.putExtra( extrasId + ".readOnly", freArgv[1].getAsBool() );
			intent.putExtra( extrasId + ".reauthorise", freArgv[2].getAsBool() );
			freContext.getActivity().startActivity( intent );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies an ActionScript array of strings into a Java array, in order; an empty array gives an
	 * empty result. The dialog function also uses it for its keys.
	 */
	static String[] toStrings( FREArray array )
	{
		String[] strings = new String[(int) array.getLength()];
		for ( int i = 0; i < strings.length; i++ )
		{
			strings[i] = array.getObjectAt( i ).getAsString();
		}
		return strings;
	}
}
