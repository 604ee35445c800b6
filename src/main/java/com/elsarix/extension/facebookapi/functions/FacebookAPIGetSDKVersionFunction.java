package com.elsarix.extension.facebookapi.functions;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.Settings;

/**
 * AIR function returning the Facebook SDK version string to ActionScript.
 */
public class FacebookAPIGetSDKVersionFunction implements FREFunction 
{
	
	public static final String	TAG						= FacebookAPIExtension.ID + "::" + FacebookAPIGetSDKVersionFunction.class.getSimpleName();

	
	
	public FacebookAPIGetSDKVersionFunction()
	{
	}
	
	
	
	
	@Override
	public FREObject call(FREContext freContext, FREObject[] freArgv) 
	{
		Log.d( TAG, "Getting SDK version..." );
		FREObject	result	= null;
		
		try
		{
			String value = "";
			// getSession() creates a session when there is none, so the version is given before
			// login too.
			if ( ((FacebookAPIContext)FacebookAPIExtension.context).getSession() != null )
			{
				value = Settings.getSdkVersion();
			}
			
			result	= FREObject.newObject( value );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
