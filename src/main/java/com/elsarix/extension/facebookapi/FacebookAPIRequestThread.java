package com.elsarix.extension.facebookapi;

import android.net.Uri;
import android.os.Bundle;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

/**
 * Runs one Graph request with the context's session on its own thread; for the login call it
 * reports the finished login with the user's fields.
 */
public class FacebookAPIRequestThread extends Thread
{
	private final FacebookAPIContext _context;
	private final String _graphPath;
	private final Bundle _params;
	private final String _httpMethod;
	private final String _callback;
	private final boolean _isLogin;

	public FacebookAPIRequestThread( FacebookAPIContext context, String graphPath, Bundle params,
			String httpMethod, String callback, boolean isLogin )
	{
		_context = context;
		_graphPath = graphPath;
		_params = params;
		_httpMethod = httpMethod;
		_callback = callback;
		_isLogin = isLogin;
	}

	@Override
	public void run()
	{
		// The SDK appends its own query to the path, so a query in the path goes into the parameters.
		Uri path = Uri.parse( _graphPath );
		// Copied so the caller's bundle is not changed; null gives an empty one.
		Bundle parameters = _params == null ? new Bundle() : new Bundle( _params );
		// A query value replaces a parameter of the same name; "me?fields=id,email" becomes path
		// "me" with fields "id,email".
		for ( String name : path.getQueryParameterNames() )
		{
			parameters.putString( name, path.getQueryParameter( name ) );
		}

		// valueOf needs the exact enum name, such as "GET"; executeAndWait blocks, hence this
		// thread.
		Response response = new Request( _context.getSession(), path.getPath(), parameters,
				HttpMethod.valueOf( _httpMethod ) ).executeAndWait();
		FacebookRequestError error = response.getError();

		// Only the login call reports; other requests send no event.
		if ( _isLogin )
		{
			if ( error != null )
			{
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_ERROR, null, error.getErrorMessage(), _callback );
			} else {
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPENED,
						response.getGraphObject().getInnerJSONObject().toString(), null, _callback );
			}
		}
	}
}
