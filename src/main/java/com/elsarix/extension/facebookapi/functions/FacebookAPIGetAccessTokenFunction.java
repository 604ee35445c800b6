package com.elsarix.extension.facebookapi.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIContext;
import com.facebook.Session;

/**
 * AIR function returning the open session's access token, or an empty string when no session is
 * open.
 */
public class FacebookAPIGetAccessTokenFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext freContext, FREObject[] freArgv )
	{
		FREObject result = null;
		try
		{
			Session session = ((FacebookAPIContext) freContext).getSession();
			// getSession creates a session when none is active, so this may load a cached token;
			// not opened gives "" rather than null.
			result = FREObject.newObject( session.isOpened() ? session.getAccessToken() : "" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Null when anything above throws.
		return result;
	}
}
