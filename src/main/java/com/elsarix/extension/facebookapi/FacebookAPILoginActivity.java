/*
 * Opens the shared Facebook session or asks for extra permissions on it, then reports the result
 * as extension events. onCreate reads the permission list and the readOnly and reauthorise flags
 * from the extras. It requests new permissions when reauthorising and some are missing, opens the
 * session when it is not opened, and otherwise finishes at once. Session changes reach
 * SessionStatusCallback, which is set on the request and also added in onStart and removed in
 * onStop, and login results are handed to the session's onActivityResult. Both paths funnel into
 * finishLogin, which dispatches the matching event or starts a profile request and then finishes
 * the activity.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAPILoginActivity  extends Activity
{
	/**
	 * Prefix for the extra keys permissions, readOnly and reauthorise.
	 */
	public static String extrasId = "com.elsarix.extension.social.SocialFacebookLoginActivity";

	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPILoginActivity.class.getSimpleName();
	
	private FacebookAPIContext _context = null;

	private List<String> _permissions = null;
	private boolean _reauthorise = false;
	private Session.StatusCallback _statusCallback;
	private Handler _delayHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_context = (FacebookAPIContext)FacebookAPIExtension.context;
		if ( _context == null ) 
		{
			// no context!
			finish();
			
		} else {
					
			requestWindowFeature( Window.FEATURE_LEFT_ICON );
			
			Bundle extras = getIntent().getExtras();
			// The permissions array must be present; it is copied into a mutable list.
			_permissions = new ArrayList<String>( Arrays.asList( extras.getStringArray( FacebookAPILoginActivity.extrasId+".permissions") ));
			boolean readonly = extras.getBoolean( FacebookAPILoginActivity.extrasId+".readOnly");
			_reauthorise = extras.getBoolean( FacebookAPILoginActivity.extrasId+".reauthorise");
			
			Session session = _context.getSession();
			
			_statusCallback = new SessionStatusCallback();
			
			// When reauthorising and every permission is already granted, control falls to the
			// later checks, so an open session finishes at once with
			// REQUEST_PERMISSIONS_COMPLETED.
			if ( _reauthorise && !session.getPermissions().containsAll(_permissions) )
			{
				Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest( this, _permissions )
						.setCallback(_statusCallback);
				try {
					if ( readonly )
					{
						session.requestNewReadPermissions( permissionsRequest );
					} else {
						session.requestNewPublishPermissions( permissionsRequest );
					}
				}catch(Exception e){
					finishLogin(e);
				}
				
			} else if ( !session.isOpened() )
			{
				Session.OpenRequest openRequest = new Session.OpenRequest( this )
						.setPermissions( _permissions )
						.setCallback(_statusCallback);
				
				Log.d( TAG, "Session opened state is: "+ session.getState().toString() );
				// Any state other than CREATED or CREATED_TOKEN_LOADED gets the session closed and
				// replaced from the context before opening.
				if ( !session.getState().equals(SessionState.CREATED) && 
						!session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ) {
					Log.d( TAG, "Session is not CREATED and not TOKEN LOADED, closing session..." );
					_context.closeSession(true);
					session = _context.getSession();
				}
				
				//	Stage3D apps do not open the session here
				
				if ( !_context.isStage3D() )
				{
					try {
						if ( readonly )
						{
							Log.d( TAG, "Opening session for read" );
							// The session fetched after closeSession is the one opened.
							session.openForRead( openRequest );
							
						} else {
							Log.d( TAG, "Opening session for publish" );
							session.openForPublish( openRequest );
						}	
						
					}catch(Exception e){
						Log.d( TAG, "Caught exception, finishing login..." );
						finishLogin(e);
					}	
				}
				
			} else {
				finishLogin();
			}
			
		}
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if ( _context != null )
		{
			// Added on start and removed on stop, so the callback is registered only while the
			// activity is visible.
			_context.getSession().addCallback(_statusCallback);
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		if ( _context != null )
		{
			_context.getSession().removeCallback(_statusCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ( _context != null )
		{
			_context.getSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean ret = true;
	    // The back key is handled on key-up and routed to onBackPressed, which reports a cancel.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
        	ret = super.onKeyUp(keyCode, event);
        }

	    return ret;
	}
	
	@Override	
	public void onBackPressed() {
		finishLogin(new FacebookOperationCanceledException());
	}
	
	
	private void finishLogin(Exception e) {

		if (e!= null) {
			e.printStackTrace();
		}
		
		
		if ( _context == null )
		{
			// no context!
			Log.d( TAG, "finishLogin : Extension context is null!" );
			finish();
		}
		
		Session session = _context.getSession();
		
		// True only for a cancel exception; a null exception gives false.
		Boolean closed = (e instanceof FacebookOperationCanceledException);
		
		// Reauthorise outcome: all permissions present means completed, even with an exception; a
		// non-cancel exception means an error; otherwise, including no exception, it means
		// cancelled.
		if ( _reauthorise )
		{
			
			List<String> perms = session.getPermissions();
			
			if ( perms.containsAll( _permissions ))
			{
				
				String eventData = "Permissions granted";
				
				_context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_COMPLETED, eventData );

				
			} else if ( e != null && !closed )
			{
				_context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_ERROR,
						null, e.getMessage(), null );
				
			} else {
				_context.dispatchEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_CANCELLED,
						null, "User cancelled", null );
				
			}
			
		} else {
		
			if ( session.isOpened() )
			{
				
				Log.d( TAG, "Session Opened!" );
				
				// Success dispatches nothing directly; a graph request for the user's id, email
				// and names is started on its own thread.
				FacebookAPIRequestThread graphRequest
					= new FacebookAPIRequestThread(	_context,
																				"me?fields=id,email,first_name,last_name",
																				null,
																				"GET",
																				null,
																				true );
				graphRequest.start();	
				
			} else if ( closed )
			{
				Log.d( TAG, "Was cancelled, closing session..." );
				
				_context.closeSession(false);
				
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_CANCELLED,
						null, "User cancelled", null );
				
			} else if ( e != null )
			{
				
				_context.dispatchEvent( FacebookAPIEvent.SESSION_OPEN_ERROR,
						null, e.getMessage(), null );	
				
			}
		}

		finish();
		
	}
	
	private void finishLogin() {
		finishLogin(null);
	}
	
	
	private class SessionStatusCallback implements Session.StatusCallback { 
	
	    @Override 
	    public void call(Session session, SessionState state, Exception exception) {
	    	
	    	Log.d( TAG, "Session status callback called..." );
	    	
	    	// Without reauthorise, intermediate states such as opening with no exception are
	    	// ignored; with reauthorise every call finishes the login.
	    	if ( _reauthorise || session.isOpened() || exception != null )
			{
				finishLogin(exception);
			}
	    }
	}
	
	
}
