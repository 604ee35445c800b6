package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.extension.facebookapi.functions.FacebookAPIDialogFunction;
import com.elsarix.extension.facebookapi.functions.FacebookAPIGetAccessTokenFunction;
import com.elsarix.extension.facebookapi.functions.FacebookAPIGetSDKVersionFunction;
import com.elsarix.extension.facebookapi.functions.FacebookAPIIsMessageDialogSupportedFunction;
import com.elsarix.extension.facebookapi.functions.FacebookAPIOpenSessionWithPermissionsFunction;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's context: the functions ActionScript calls, the Facebook session they share, and
 * the status events sent back.
 */
public class FacebookAPIContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A new map on each call; these six names are the ones ActionScript calls, and the
		// extension test checks the exact set.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put( "getSDKVersion", new FacebookAPIGetSDKVersionFunction() );
		functions.put( "isMessageDialogSupported", new FacebookAPIIsMessageDialogSupportedFunction() );
		functions.put( "getAccessToken", new FacebookAPIGetAccessTokenFunction() );
		functions.put( "openSessionWithPermissions", new FacebookAPIOpenSessionWithPermissionsFunction() );
		// The same function class serves both dialogs; only the activity started and the prefix of
		// its extras differ.
		functions.put( "dialog", new FacebookAPIDialogFunction( FacebookAPIDialogActivity.class, FacebookAPIDialogActivity.extrasId ) );
		functions.put( "messageDialog", new FacebookAPIDialogFunction( FacebookAPIMessageDialogActivity.class, FacebookAPIMessageDialogActivity.extrasId ) );
		return functions;
	}

	@Override
	public void dispose()
	{
	}

	/**
	 * The active session, which the login activities and the SDK's helpers share; a new one for the
	 * AIR activity (loading any cached token) when there is none or it is closed.
	 */
	public Session getSession()
	{
		Session session = Session.getActiveSession();
		// A closed session is never handed out, so callers always get one that is not closed.
		if ( session == null || session.isClosed() )
		{
			session = new Session( getActivity() );
			Session.setActiveSession( session );
		}
		return session;
	}

	/**
	 * Closes the active session; clearToken also clears the cached token.
	 */
	public void closeSession( boolean clearToken )
	{
		Session session = Session.getActiveSession();
		// Unlike getSession, this never creates a session; with none active there is nothing to
		// close or clear.
		if ( session != null )
		{
			if ( clearToken )
			{
				session.closeAndClearTokenInformation();
			} else {
				session.close();
			}
		}
	}

	public boolean isStage3D()
	{
		// Fixed at false.
		return false;
	}

	public String getPreferredDialogType()
	{
		// Fixed at the native type.
		return FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE;
	}

	public void dispatchEvent( String code, String data )
	{
		dispatchEvent( code, data, null, null );
	}

	/**
	 * Sends one status event whose level is a JSON object with the data, error and callback that
	 * are not null.
	 */
	public void dispatchEvent( String code, String data, String error, String callback )
	{
		JSONObject level = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so a null data, error or callback is
			// absent from the level, not null in it.
			level.put( "data", data ).put( "error", error ).put( "callback", callback );
		}
		catch ( JSONException e )
		{
			// On failure the event is still sent, with whatever keys were put before it.
			e.printStackTrace();
		}
		// The event is queued, so ActionScript receives it after this call returns.
		dispatchStatusEventAsync( code, level.toString() );
	}
}
