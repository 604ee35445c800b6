/*
 * Runs a Facebook login through the SDK Session and reports the outcome as events on the shared
 * extension context. onCreate reads the requested permissions and a reauthorise flag from the
 * intent extras, then opens a read session. Its status callback calls finishLogin once the session
 * is opened or an error arrives, and the back key calls it with a cancellation exception.
 * onActivityResult hands the login screen's result to the active session. finishLogin picks one
 * event from the flag and the context's session, then always finishes the activity.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAPILoginActivityNew extends Activity
{

	@SuppressWarnings("unused")
	public final static String			TAG			= FacebookAPIExtension.ID + "::" +
														FacebookAPILoginActivityNew.class.getSimpleName();

	/**
	 * Prefix for the extras keys, which callers must set as prefix + ".permissions", ".readOnly"
	 * and ".reauthorise".
	 */
	public static String				extrasId	= "com.elsarix.facebookapi.FacebookLoginActivity";

	private Handler						_delayHandler;

	private FacebookAPIContext			_context	= null;

	private Session.StatusCallback		_statusCallback;

	private List<String>				_permissions = null;
	private boolean						_reauthorise = false;
	
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// The extension context is the only place results can be sent, so without it the activity
		// closes at once.
		_context = (FacebookAPIContext)FacebookAPIExtension.context;
		if (_context == null)
		{
			finish();
		} 
		else 
		{
			Bundle extras = getIntent().getExtras();
			String[] permissionArray = extras.getStringArray(extrasId+".permissions");
			// Copied into a list so the reauthorise branch of finishLogin can test it with
			// containsAll.
			_permissions = new ArrayList<String>(Arrays.asList(permissionArray));
			boolean readOnly = extras.getBoolean(extrasId+".readOnly");
		
			_reauthorise = extras.getBoolean(extrasId+".reauthorise");
			
			openFacebookSession();
		}
	}
	
	//Open session to start the auth process
	private void openFacebookSession()
	{
		openActiveSession(this, true, Arrays.asList("basic_info","email"), new Session.StatusCallback() {

		    // callback will be called when the session state changes.
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		        
		    	if (exception != null)
		    	{
		    		Log.d(TAG, exception.getMessage());
		    	}
		    	
		    	// The callback fires on every state change, so intermediate states such as OPENING
		    	// are only logged here and end nothing.
		    	Log.d(TAG, "Session State: " + session.getState());
		    	
		    	// The outcome is reported once the session opens or the login fails.
		    	if (session.isOpened() || exception != null)
		    	{
		    		finishLogin(exception);
		    	}
		    }
		});
	}
	
	/**
	 * Builds a fresh session and makes it active only if a cached token was loaded or login UI is
	 * allowed; otherwise returns null without opening it.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, List permissions, Session.StatusCallback callback) {
	    //Create a session with default settings
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	    //Only open a new session if token is obtained via cache or access sanctioned by user explicitly
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	    } else {
	        return null;
	    }
	    return session;
	};
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The login UI reports back through this activity, so the active session must receive the
		// result to finish opening and fire its status callback.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean result = false;

		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			onBackPressed();
			result = true;
		}
		else
		{
			result = super.onKeyUp( keyCode, event );
		}

		return result;
	}
	
	@Override
	public void onBackPressed()
	{
		// A cancellation exception makes finishLogin report a cancel rather than an error.
		finishLogin( new FacebookOperationCanceledException() );
	}
	
	
	private void finishLogin( Exception e )
	{
		Log.d(TAG,"Called FinishLogin");
		if ( e != null ) e.printStackTrace();
		if ( _context == null )
		{
			Log.d(TAG, "finishLogin : Extension context is null!");
			finish();
			return;
		}

		Session session = _context.getSession();
		String message = null;
		// instanceof is false for null, so a null e never counts as cancelled.
		Boolean cancelled = e instanceof FacebookOperationCanceledException;
		

		if (_reauthorise)
		{
			// Success requires every requested permission to be granted; for example, requesting
			// [email, user_likes] with [basic_info, email] granted falls through to the error or
			// cancel events.
			if (session.getPermissions().containsAll(_permissions))
			{
				message = "Permissions granted";
				_context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_COMPLETED, message );
			} else 
			{
				if (e != null && !cancelled)
				{
					_context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_ERROR, null, e.getMessage(), null );
				} else 
				{
					 // Reached on a cancel and also when no exception came with the missing
					 // permissions.
					 _context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_CANCELLED, null, "User cancelled", null);
				}
				
			}
		} else 
		{
			// An opened session counts as success even if an exception was also passed.
			if( session.isOpened() )
			{
				Log.d(TAG, "Session Opened!");
				message = "Session opened";
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPENED, message );
			} 
			else if ( cancelled ) 
			{
				Log.d(TAG, "Was cancelled, closing session...");
				// The session is closed before the cancel event is sent.
				_context.closeSession(false);
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_CANCELLED, null, "User cancelled", null);
			}
			else if ( e != null )
			{
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_ERROR, null, e.getMessage(), null );
			}
		}
		
		// Every path that gets past the null-context check ends here.
		finish();
	}
	
	/**
	 * Called if we completed the login correctly 
	 */
	private void finishLogin()
	{
		finishLogin( null );
	}

	
}
