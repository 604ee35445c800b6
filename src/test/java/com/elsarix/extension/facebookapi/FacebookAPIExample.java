/*
 * Runs one scripted session against the extension as AIR would. It builds the host activity,
 * creates the context and sets its activity, then calls functions by name and prints the status
 * events each step produces. The script reads the SDK version and message support, logs in with a
 * read permission and reads the token. It then posts a web feed dialog and asks to reauthorise
 * with a publish permission. setActivity must come before any call, because the functions start
 * activities from the context's activity.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import facebookstandin.FacebookStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the AIR app: loads the extension as AIR does, calls its functions by name and prints each
 * status event as ActionScript receives it. Facebook and the user are the stand-in in stubs/.
 * Not run by the tests: mvn -q test -Dtest=FacebookAPIExample
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAPIExample
{
	private FREContext context;
	/**
	 * Index of the first status event not yet printed. It only grows, so each event is printed
	 * once across all steps.
	 */
	private int printed = 0;

	@Test
	public void run() throws Exception
	{
		Activity air = Robolectric.buildActivity( Activity.class ).setup().get();
		FREExtension extension = new FacebookAPIExtension();
		extension.initialize();
		context = extension.createContext( "" );
		context.setActivity( air );
		FacebookStandIn facebook = new FacebookStandIn( "100001", "ada@example.com", "Ada", "Lovelace" );

		System.out.println( "getSDKVersion() = " + call( "getSDKVersion" ).getAsString() );
		System.out.println( "isMessageDialogSupported() = " + call( "isMessageDialogSupported" ).getAsBool() );

		System.out.println( "openSessionWithPermissions([email], readOnly true, reauthorise false); the user signs in" );
		call( "openSessionWithPermissions", new FREArray( FREObject.newObject( "email" ) ), FREObject.newObject( true ), FREObject.newObject( false ) );
		facebook.signIn( FacebookStandIn.launchStarted( air ), true );
		printEvents();
		System.out.println( "getAccessToken() = " + call( "getAccessToken" ).getAsString() );

		System.out.println( "dialog(feed, [link, name], [http://example.com, Example], postCallback, web); the user posts" );
		call( "dialog", FREObject.newObject( "feed" ),
				new FREArray( FREObject.newObject( "link" ), FREObject.newObject( "name" ) ),
				new FREArray( FREObject.newObject( "http://example.com" ), FREObject.newObject( "Example" ) ),
				FREObject.newObject( "postCallback" ), FREObject.newObject( FacebookAPIDialogActivity.DIALOG_TYPE_WEB ) );
		// The dialog activity is launched before the web dialog is answered, as the tests' dialog
		// helper does.
		FacebookStandIn.launchStarted( air );
		facebook.answerWebDialog( true );
		printEvents();

		System.out.println( "openSessionWithPermissions([publish_actions], readOnly true, reauthorise true)" );
		// This step has no user answer; printEvents just waits for whatever event arrives after
		// the launch.
		call( "openSessionWithPermissions", new FREArray( FREObject.newObject( "publish_actions" ) ), FREObject.newObject( true ), FREObject.newObject( true ) );
		FacebookStandIn.launchStarted( air );
		printEvents();
	}

	private FREObject call( String name, FREObject... args )
	{
		return context.getFunctions().get( name ).call( context, args );
	}

	/** Waits for the next status events and prints them as ActionScript's StatusEvent would show them. */
	private void printEvents() throws InterruptedException
	{
		// Blocks until at least one unprinted event has arrived, then prints each new event in
		// dispatch order. Events that arrive after the loop are printed by the next call.
		FacebookStandIn.waitFor( () -> context.statusEvents.size() > printed );
		for ( ; printed < context.statusEvents.size(); printed++ )
		{
			String[] event = context.statusEvents.get( printed );
			System.out.println( "  StatusEvent code=" + event[0] + " level=" + event[1] );
		}
	}
}
