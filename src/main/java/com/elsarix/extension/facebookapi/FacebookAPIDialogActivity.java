/*
 * Presents a Facebook feed share, Open Graph story or app-request dialog described by intent
 * extras, and reports the outcome to the extension context as a dialog event tagged with the
 * caller's callback id. onCreate picks the UI from the context's preferred dialog type, which a
 * non-empty per-request dialogMethod extra overrides. It then falls back to the web UI for app
 * requests or when the native dialog cannot be presented. Native dialogs run through a
 * UiLifecycleHelper, which needs every lifecycle call and the activity result forwarded so the
 * pending call resolves into the callback in onActivityResult. Web dialogs report through
 * onComplete, and each outcome handler dispatches one event and then finishes the activity.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookAPIDialogActivity extends Activity implements WebDialog.OnCompleteListener
{
	/**
	 * These values are compared case-insensitively; native and osIntegrated both select the native
	 * UI, and any unrecognised value leaves both flags false, which ends in the web branch.
	 */
	static public String DIALOG_TYPE_NATIVE = "fbDialogType:native";
	static public String DIALOG_TYPE_WEB = "fbDialogType:web";
	static public String DIALOG_TYPE_OS_INTEGRATED = "fbDialogType:osIntegrated";
	
	
	/**
	 * Prefix for the intent extra keys read in onCreate: method, params, callback, dialogMethod
	 * and imageData.
	 */
	public static String extrasId = "com.elsarix.extension.facebookapi.FacebookAPIDialogActivity";

	public static final String TAG = FacebookAPIExtension.ID + "::" + FacebookAPIDialogActivity.class.getSimpleName();
	
	private FacebookAPIContext _context = null;

	/**
	 * Request type, one of feed, opengraph or apprequests; the UI choice compares it ignoring
	 * case, but building the dialog needs an exact match.
	 */
	private String _method;
	private String _dialogMethod;
	private WebDialog _webDialog;
	private UiLifecycleHelper _uiHelper;
	private Session.StatusCallback _uiDialogCallback;
	private FacebookDialog _shareDialog;
	private Boolean _isWebDialog = false;
	/**
	 * Passed unchanged to every dispatchEvent so the caller can match the result to its request.
	 */
	private String _callback;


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

			_dialogMethod = _context.getPreferredDialogType();

			// The intent must carry extras with a params bundle, since both are dereferenced
			// without a check.
			Bundle extras = getIntent().getExtras();
			_method = extras.getString( FacebookAPIDialogActivity.extrasId+".method" );
			Bundle params = extras.getBundle( FacebookAPIDialogActivity.extrasId+".params" );
			_callback = extras.getString( FacebookAPIDialogActivity.extrasId+".callback" );
			String dMethod = extras.getString( FacebookAPIDialogActivity.extrasId+".dialogMethod" );
			
			String to = params.getString( "to" ); 

			// Empty unless friends is given; "1,2" splits to ["1","2"], with no trimming, so "1,
			// 2" keeps a leading space on the second id.
			List<String> friends = Arrays.asList();
			if (params.getString( "friends" ) != null) {

				String[] friendIds = params.getString( "friends" ).split(",");
				friends = Arrays.asList(friendIds);
			}


			Boolean useWebUI = _dialogMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_WEB );
			Boolean useNativeUI = (_dialogMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE )
					|| _dialogMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_OS_INTEGRATED ));
			
			// Example: preferred type web with dialogMethod "fbDialogType:native" gives useWebUI
			// false and useNativeUI true.
			if (dMethod !=null && dMethod.length()>0) {
				
				useWebUI = dMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_WEB );
				useNativeUI = (dMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_NATIVE )
						|| dMethod.equalsIgnoreCase( FacebookAPIDialogActivity.DIALOG_TYPE_OS_INTEGRATED ));
			}
			
			
			Log.i( TAG, "Dialog activity requested, current request type: "+ _method );

			if ( useNativeUI )
			{

				if ( _method.equalsIgnoreCase( "apprequests" ))
				{
					// Apprequests always use the web UI
					useNativeUI = false;
					useWebUI = true;

				} else
				if ( _method.equalsIgnoreCase( "opengraph" ))
				{
					if ( !FacebookDialog.canPresentOpenGraphActionDialog( _context.getActivity().getApplicationContext(),
							FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG ))
					{
						//	Facebook is not able to display the native open graph action dialog.
						//	We use the web UI to post instead
						useNativeUI = false;
						useWebUI = true;
					}

				} else {
					//	feed
					if ( !FacebookDialog.canPresentShareDialog( _context.getActivity().getApplicationContext(),
							FacebookDialog.ShareDialogFeature.SHARE_DIALOG ))
					{
						//	Facebook is not able to display the native share dialog.
						//	We use the web UI to post instead
						useNativeUI = false;
						useWebUI = true;
					}
				}
			}


			if ( useNativeUI )
			{
				Log.i( TAG, "Dialog activity using native app UI" );

				// set up the UI lifecycle helper
				_uiDialogCallback = new UIDialogStatusCallback();
				_uiHelper = new UiLifecycleHelper( this, _uiDialogCallback );
				// The helper gets onCreate before present so it can restore a pending call from
				// the saved state.
				_uiHelper.onCreate( savedInstanceState );

				if ( _method.equals( "feed" ))
				{
					_shareDialog =
							new FacebookDialog.ShareDialogBuilder( this )
							.setLink( params.getString( "link" ) )
							.setCaption( params.getString( "caption" ) )
							.setName( params.getString( "name" ) )
							.setDescription( params.getString( "description" ) )
							.setPicture( params.getString( "picture" ) )
							.setRef( params.getString( "ref" ) )
							.setFriends( friends )
							.build();

				} else
					if ( _method.equals( "opengraph" ))
					{
						String appNamespace = params.getString("namespace");
						String storyObject = params.getString("object");
						String storyAction = params.getString("action");
						// Example: namespace "myapp" and object "recipe" give the type
						// "myapp:recipe"; the action type passed to the builder is built the same
						// way from the action name.
						String storyType = appNamespace + ":" + storyObject;
						// Bundle.getBoolean returns false when the key is absent, so images count
						// as not user-generated by default.
						Boolean isUserGenerated= params.getBoolean("isUserGeneratedImage");



						final OpenGraphObject object = OpenGraphObject.Factory.createForPost( storyType );
						object.setProperty( "title", params.getString("title") );
						object.setProperty( "image", params.getString("imageUrl") );
						object.setProperty( "url",   params.getString("link") );
						object.setProperty( "description", params.getString("description") );


						List<Bitmap> images = null;



						// The image travels as a Parcelable extra on the intent, apart from the
						// params bundle.
						Bitmap bitmapImage = getIntent().getParcelableExtra( FacebookAPIDialogActivity.extrasId+".imageData" );
						if (bitmapImage != null)
						{
							images = new ArrayList<Bitmap>();
							images.add( bitmapImage );
						}


						//	using api reference to publish stories
						final OpenGraphAction action = GraphObject.Factory.create( OpenGraphAction.class );
						// The object is stored under the object name, and the same name is passed
						// to the builder as the preview property, so the two must match.
						action.setProperty( storyObject, object );

						if (params.getString( "userMessage" ) !=null && !params.getString( "userMessage" ).isEmpty()) 
						{
							action.setMessage(params.getString( "userMessage" )); 
						}
						

						if (params.getString( "friends" ) !=null && !params.getString( "friends" ).isEmpty()) 
						{
							
							String[] friendIds = params.getString( "friends" ).split(",");

							// Each id becomes a GraphUser with only its id set and is tagged on
							// the action.
							List<GraphUser> actionFriends = new ArrayList<GraphUser>();
							for (int i = 0; i < friendIds.length; i++) 
							{
								GraphUser u = GraphObject.Factory.create( GraphUser.class);
								u.setId(friendIds[i]);
								actionFriends.add(u);
							}
							action.setTags(actionFriends);

						}
			    		

						if ( params.getString( "placeId" ) !=null && !params.getString( "placeId" ).isEmpty() ) 
						{
							GraphPlace place = GraphObject.Factory.create(GraphPlace.class);
							place.setId(params.getString( "placeId" ));
							action.setPlace(place);
						}


						// Images are attached to the object property only when a bitmap was
						// supplied.
						if (images != null) 
						{
							_shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder( this, action, appNamespace + ":" + storyAction, storyObject )    
									.setImageAttachmentsForObject( storyObject, images, isUserGenerated )
									.build();

						} else 
						{ 
							_shareDialog = new FacebookDialog.OpenGraphActionDialogBuilder( this, action, appNamespace + ":" + storyAction, storyObject ) 
							.build(); 
							
						}

					}

				// Registering the pending call lets onActivityResult map the returned result back
				// to this dialog; an activity recreated from saved state keeps the call the helper
				// restored.
				if ( savedInstanceState == null )
				{
					_uiHelper.trackPendingDialogCall( _shareDialog.present() );
				}

			}
			else
			{
				Log.i( TAG, "Dialog activity using web UI" );

				// Window features must be requested before any content is added, so this precedes
				// building the dialog.
				requestWindowFeature( Window.FEATURE_LEFT_ICON );

				if ( _method.equals( "feed" ) )
				{
					_webDialog = new WebDialog
							.FeedDialogBuilder( this, _context.getSession(), params )
							.setOnCompleteListener( this )
							.build();
					_webDialog.show();

				} else if ( _method.equals( "apprequests" ))
				{
					_webDialog = new WebDialog
							.RequestsDialogBuilder( this, _context.getSession(), params )
							.setOnCompleteListener( this )
							.build();

				} else if ( _method.equals( "opengraph" ))
				{
					// The web share dialog posts the action on the object at the link.
					Bundle ogParams = new Bundle();
					// Example: namespace "myapp" and action "cook" give the action_type
					// "myapp:cook".
					ogParams.putString( "action_type", params.getString("namespace") + ":" + params.getString("action") );
					// Produces a one-entry JSON object mapping the object name to the link, such
					// as {"recipe":"<link>"}.
					ogParams.putString( "action_properties",
							new JSONObject( Collections.singletonMap( params.getString("object"), params.getString("link") ) ).toString() );
					_webDialog = new WebDialog
							.Builder( this, _context.getSession(), "share_open_graph", ogParams )
							.setOnCompleteListener( this )
							.build();
				}

				// Stays null when the method matches none of the three types, and then nothing is
				// shown.
				if (_webDialog != null) {
					_webDialog.show();
				}
			}

		}

	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the native path creates the helper, so results reaching a web-dialog activity are
		// ignored here.
		if ( _uiHelper != null )
		{

			_uiHelper.onActivityResult( requestCode, resultCode, data, new FacebookDialog.Callback() {

				@Override
				public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
				{

					// A cancelled native dialog is reported here, identified by its completion gesture
					String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					if (gesture != null && gesture.equalsIgnoreCase("cancel"))
					{
						Log.e( TAG, "Dialog error - was cancelled" );
						_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED,
								null, "User cancelled", _callback
								);

					} else {
						Log.e( TAG, String.format( "Dialog error: %s",  error.toString()) );
						_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR,
								null, error.toString(), _callback
								);
					}

					finish();
				}

				@Override
				public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
				{
					//	Extract the post id
					boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
					String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
					String postId = FacebookDialog.getNativeDialogPostId(data);

					if (!didComplete) {

						_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null,
								"Dialog did not complete. Unknown reason", _callback );

					} else {

						//	Null gesture may imply an unknown error
						if (gesture == null)
						{
							_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR,
									null, "Dialog error, Unknown reason", _callback );

						} else {

							//	The gesture can indicate a cancel, so we consider this a cancelled:
							if (gesture.equalsIgnoreCase("cancel"))
							{
								Log.e( TAG, "Dialog complete: cancelled" );
								_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED,
										null, "User cancelled", _callback );

							} else {
								Log.e( TAG, "Dialog complete gesture: "+ gesture );
								Log.e( TAG, "Dialog complete post ID: "+ postId );

								// The id is concatenated without escaping, so a null post id
								// yields {"postId": "null"}.
								String postMessage = "{ \"postId\": \""+ postId +"\" }";
								_context.dispatchEvent( FacebookAPIEvent.DIALOG_COMPLETED, postMessage, null, _callback );
							}
						}
					}

					finish();
				}

			});
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The helper is told of each lifecycle step only in the native path, where it exists.
		if ( _uiHelper != null )
		{
			_uiHelper.onResume();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if ( _uiHelper != null )
		{
			_uiHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if ( _uiHelper != null )
		{
			_uiHelper.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if ( _uiHelper != null )
		{
			_uiHelper.onDestroy();
		}
	}


	/**
	 * Builds a query string key=value joined by "&", with values URL-encoded as UTF-8 and keys
	 * left as is; {request:"12", to[0]:"5"} gives "request=12&to[0]=5" in keySet iteration order.
	 */
	protected String processBundleForParams(Bundle data)
	{
		StringBuilder sb = new StringBuilder();

		String [] keys = data.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append("&");
			}

			try {
				// A null value throws NullPointerException at toString. Key and "=" are appended
				// before encode runs, so a failed encode would leave "key=" with no value.
				sb.append(keys[i]).append("=")
				.append(URLEncoder.encode(data.get(keys[i]).toString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}



	@Override
	public void onComplete(Bundle values, FacebookException error)
	{
		if ( _context == null )
		{
			// no context!
			_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, "Extension context is null", _callback );
			finish();

		} else {


			// Error outcomes: a service error whose text contains that code is reported as
			// cancelled, other service errors as errors, a cancel exception as cancelled, and
			// anything else as an error.
			if ( error != null )
			{

				if ( error instanceof FacebookServiceException )
				{
					Log.e( TAG, "ERROR IS FacebookServiceException" );

					if ( error.toString().indexOf( "facebookErrorCode: 4201" ) > -1 )
					{
						_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null,
								"User *probably* cancelled the dialog. Facebook SDK is stupid.",
								_callback );

					}else{
						_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null,
								error.toString(), _callback );
					}

				} else if ( error instanceof FacebookOperationCanceledException )
				{
					Log.e( TAG, "Dispatching facebook dialog cancelled from onComplete" );
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback );

				} else {
					Log.e( TAG, "Dispatching facebook dialog error from onComplete:: "+ error.toString() );
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, error.toString(), _callback );

				}

				finish();

			} else
			{

				String postMessage=null;

				// Feed and opengraph succeed only with a post_id and apprequests only with a
				// request key; any other result, such as a feed dialog closed without posting, is
				// reported as cancelled.
				if ( _method.equalsIgnoreCase( "feed" ) || _method.equalsIgnoreCase( "opengraph" ))
				{
					String postId = values.getString("post_id");
					if (postId != null)
					{
						postMessage = "{ \"postId\": \""+ postId +"\" }";
					}

				} else if ( _method.equalsIgnoreCase( "apprequests" )) //apprequests
				{
					String request = values.getString("request");
					if (request != null)
					{
						// The whole result bundle is encoded as a query string, not just the
						// request id, and embedded in the JSON without escaping.
						postMessage = "{ \"request\": \""+ processBundleForParams( values ) +"\" }";
					}
				}

				if ( postMessage == null )
				{
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback );

				} else {
					_context.dispatchEvent( FacebookAPIEvent.DIALOG_COMPLETED, postMessage, null, _callback );
				}

				finish();
			}
		}
	}




	/**
	 * Only logs; native dialog results are handled in onActivityResult.
	 */
	private class UIDialogStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			Log.d( TAG, "UI Dialog callback!" );
		}
	}

}
