/*
 * Shows the Facebook Message Dialog for a link described by intent parameters and reports the
 * outcome to the extension context, tagged with the caller's callback id. onCreate builds the
 * dialog, presents it and has a UiLifecycleHelper track the pending call. The result returns
 * through onActivityResult, where the helper matches it and calls onError or onComplete; each
 * sends one event and finishes the activity. The other lifecycle methods forward to the helper,
 * and their null checks cover the case where onCreate finished early without a context.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class FacebookAPIMessageDialogActivity extends Activity
{

    @SuppressWarnings("unused")
    public final static String      TAG         = FacebookAPIExtension.ID + "::" +
                                                          FacebookAPIMessageDialogActivity.class.getSimpleName();

    /**
     * Prefix for the extras keys ".method", ".params", ".callback" and ".dialogMethod".
     */
    public static String            extrasId    = "com.elsarix.extension.facebookapi.FacebookAPIMessageDialogActivity";

    private FacebookAPIContext      _context    = null;

    private FacebookDialog          _msgDialog;
    private Session.StatusCallback  _uiDialogCallback;
    private UiLifecycleHelper       _uiHelper;

    private String                  _method;
    /**
     * Returned with every dialog event so the caller can match the event to its request.
     */
    private String                  _callback;
    private String                  _dialogMethod;



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        _context = (FacebookAPIContext) FacebookAPIExtension.context;
        // Finishing here leaves _uiHelper null, which is why every lifecycle override checks it
        // first.
        if ( _context == null )
        {
            finish();
        }
        else
        {
            _dialogMethod = _context.getPreferredDialogType();

            Bundle extras = getIntent().getExtras();

            _method = extras.getString( extrasId + ".method" );
            // Holds the dialog's link, caption, name, description and picture, plus the optional
            // "to" and "friends" values.
            Bundle params = extras.getBundle( extrasId + ".params" );
            _callback = extras.getString( extrasId + ".callback" );
            String dMethod = extras.getString( extrasId + ".dialogMethod" );

            String to = params.getString( "to" );
            List<String> toList = Arrays.asList();
            if ( params.getString( "friends" ) != null )
            {
                String friendIds = params.getString( "friends" );
                // Comma-separated ids, so "12,34" becomes ["12", "34"].
                String[] friends = friendIds.split( "," );
                toList = Arrays.asList( friends );
            }
            Log.i( TAG, "Message dialog activity requested" );

            Log.i( TAG, "Message dialog activity starting" );

            // Create dialog, etc
            _uiDialogCallback = new UIDialogStatusCallback();
            // The helper takes the saved state so that an activity rebuilt after being killed can
            // restore the dialog call it was waiting on.
            _uiHelper = new UiLifecycleHelper( this, _uiDialogCallback );
            _uiHelper.onCreate( savedInstanceState );

            _msgDialog = new FacebookDialog.MessageDialogBuilder( FacebookAPIMessageDialogActivity.this )
                    .setLink( params.getString( "link" ) )
                    .setCaption( params.getString( "caption" ) ).setName( params.getString( "name" ) )
                    .setDescription( params.getString( "description" ) ).setPicture( params.getString( "picture" ) )
                    .build();

            // The pending call is tracked so the result in onActivityResult can be matched to this
            // dialog; an activity recreated from saved state keeps the call the helper restored.
            if ( savedInstanceState == null ) _uiHelper.trackPendingDialogCall( _msgDialog.present() );
        }
    }


    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        if ( _uiHelper != null )
        {
            // The helper matches the returning result to the tracked pending call and invokes
            // exactly one of the two callbacks below.
            _uiHelper.onActivityResult( requestCode, resultCode, data, new FacebookDialog.Callback() {

                @Override
                public void onError( FacebookDialog.PendingCall pendingCall, Exception error, Bundle data )
                {
                    boolean didComplete = FacebookDialog.getNativeDialogDidComplete( data );
                    String completionGesture = FacebookDialog.getNativeDialogCompletionGesture( data );
                    if ( didComplete )
                    {
                        Log.d( TAG, "FacebookDialogCallback :: onError: didComplete is true" );

                    }
                    else
                    {
                        Log.d( TAG, "FacebookDialogCallback :: onError: didComplete is false" );
                    }
                    Log.d( TAG, "FacebookDialogCallback :: onError : " + completionGesture );

                    // Is it a cancellation?
                    if ( completionGesture != null && completionGesture.equalsIgnoreCase( "cancel" ) )
                    {
                        Log.e( TAG, "Dialog error - was cancelled" );
                        _context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback );
                    }
                    else
                    {
                        Log.e( TAG, String.format( "Dialog error: %s", error.toString() ) );
                        _context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, error.toString(), _callback );
                    }

                    finish();
                }

                @Override
                public void onComplete( FacebookDialog.PendingCall pendingCall, Bundle data )
                {
                    Log.d( TAG, "==============================" );
                    // Writes every key and value of the result bundle to the debug log.
                    for ( String key : data.keySet() )
                    {
                        Log.d( TAG, key + " | value: " + data.get( key ) );
                    }
                    Log.d( TAG, "==============================" );

                    boolean didComplete = FacebookDialog.getNativeDialogDidComplete( data );
                    String completionGesture = FacebookDialog.getNativeDialogCompletionGesture( data );
                    String postId = FacebookDialog.getNativeDialogPostId( data );


                    if ( didComplete )
                    {
                        Log.d( TAG, "FacebookDialogCallback :: onComplete: didComplete is true" );
                    }
                    else
                    {
                        Log.d( TAG, "FacebookDialogCallback :: onComplete: didComplete is false" );
                    }
                    Log.d( TAG, "FacebookDialogCallback :: onComplete : " + completionGesture );

                    // Checks run in order: not completed gives an error, completed with no gesture
                    // gives an error, a "cancel" gesture gives a cancel, and any other gesture
                    // counts as success.
                    if ( !didComplete )
                    {
                        _context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null,
                                "Dialog did not complete. Unknown reason", _callback );
                    }
                    else if ( completionGesture == null )
                    {
                        _context.dispatchEvent( FacebookAPIEvent.DIALOG_ERROR, null, "Dialog error, Unknown reason",
                                _callback );
                    }
                    else
                    {

                        if ( completionGesture.equalsIgnoreCase( "cancel" ) )
                        {
                            Log.e( TAG, "Dialog complete: cancelled" );
                            _context.dispatchEvent( FacebookAPIEvent.DIALOG_CANCELLED, null, "User cancelled", _callback );
                        }
                        else
                        {
                            Log.e( TAG, "Dialog complete gesture: " + completionGesture );

                            // Dialog was run correctly. Return postId
                            Log.e( TAG, "Dialog complete post ID: " + postId );
                            // Builds JSON-shaped text, so post id 123_456 gives { "postId":
                            // "123_456" }; a null id is joined as the text null inside the quotes.
                            String postMessage = "{ " + "\"postId\": \"" + postId + "\"" + " }";

                            // Success puts its payload in the data slot and null in the message
                            // slot; the error and cancel events do the opposite.
                            _context.dispatchEvent( FacebookAPIEvent.DIALOG_COMPLETED, postMessage, null, _callback );
                        }
                    }

                    finish();
                }
            } );
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if ( _uiHelper != null ) _uiHelper.onResume();
    }


    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Saves the pending call so that a recreated activity can still match the dialog result.
        if ( _uiHelper != null ) _uiHelper.onSaveInstanceState( outState );
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if ( _uiHelper != null ) _uiHelper.onPause();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ( _uiHelper != null ) _uiHelper.onDestroy();
    }


    /**
     * Session.StatusCallback for the UI lifecycle helper; only logs the call.
     */
    private class UIDialogStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call( Session session, SessionState state, Exception exception )
        {
            Log.d( TAG, "UI Dialog callback!" );
        }
    }


    /**
     * Process a Bundle into a params list
     */
    protected String processBundleForParams( Bundle dataBundle )
    {
        // Joins the entries as key=value pairs separated by "&", in key set order, with each
        // value's toString form URL-encoded as UTF-8 and keys left as they are; {a: "x y"} gives
        // "a=x+y".
        StringBuilder sb = new StringBuilder();
        String[] keys = dataBundle.keySet().toArray( new String[] {} );
        for ( int i = 0; i < keys.length; i++ )
        {
            if ( i > 0 )
            {
                sb.append( "&" );
            }
            try
            {
                sb.append( keys[i] + "=" + URLEncoder.encode( dataBundle.get( keys[i] ).toString(), "utf-8" ) );
            }
            catch ( UnsupportedEncodingException e )
            {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


}
