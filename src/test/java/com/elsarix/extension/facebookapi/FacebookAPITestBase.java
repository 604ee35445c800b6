package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import facebookstandin.FacebookStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;

import static org.junit.Assert.assertEquals;

/** Plays the AIR app: creates the extension as AIR does and calls its functions by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class FacebookAPITestBase
{
	protected Activity air;
	protected FacebookAPIContext context;
	protected FacebookStandIn facebook;

	@Before
	public void startExtension() throws Exception
	{
		// A plain activity plays the AIR app's.
		air = Robolectric.buildActivity( Activity.class ).setup().get();
		FacebookAPIExtension extension = new FacebookAPIExtension();
		extension.initialize();
		// The cast holds because createContext always returns a FacebookAPIContext.
		context = (FacebookAPIContext) extension.createContext( "" );
		context.setActivity( air );
		facebook = new FacebookStandIn( "100001", "ada@example.com", "Ada", "Lovelace" );
	}

	/** The SDK keeps the first test's application, and the token cached there, in a static. */
	@After
	public void clearCachedToken()
	{
		// Makes sure a session is active, so closeSession clears the token even when the test
		// never logged in.
		context.getSession();
		context.closeSession( true );
	}

	protected FREObject call( String name, FREObject... args )
	{
		return context.getFunctions().get( name ).call( context, args );
	}

	protected static FREArray array( String... items )
	{
		FREObject[] objects = new FREObject[items.length];
		for ( int i = 0; i < items.length; i++ )
		{
			objects[i] = FREObject.newObject( items[i] );
		}
		return new FREArray( objects );
	}

	/** Waits for the job's one status event, checks its code and returns its level. */
	protected JSONObject onlyEvent( String code ) throws Exception
	{
		FacebookStandIn.waitFor( () -> !context.statusEvents.isEmpty() );
		// Gives any second event time to arrive, so the size check catches it.
		Thread.sleep( 100 );
		assertEquals( 1, context.statusEvents.size() );
		assertEquals( code, context.statusEvents.get( 0 )[0] );
		// Removed, so the next onlyEvent in the same test starts from an empty list.
		return new JSONObject( context.statusEvents.remove( 0 )[1] );
	}

	protected JSONObject login( boolean accept, String... permissions ) throws Exception
	{
		call( "openSessionWithPermissions", array( permissions ), FREObject.newObject( true ), FREObject.newObject( false ) );
		facebook.signIn( FacebookStandIn.launchStarted( air ), accept );
		return onlyEvent( accept ? FacebookAPIEvent.SESSION_OPENED : FacebookAPIEvent.SESSION_OPEN_CANCELLED );
	}

	/** Calls a dialog function with the method, key/value pairs and callback "cb", and launches its activity. */
	protected Activity dialog( String function, String method, String dialogMethod, FREObject image, String... keysAndValues ) throws Exception
	{
		// Alternating key and value; an odd count drops the last key.
		String[] keys = new String[keysAndValues.length / 2];
		String[] values = new String[keys.length];
		for ( int i = 0; i < keys.length; i++ )
		{
			keys[i] = keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		call( function, FREObject.newObject( method ), array( keys ), array( values ), FREObject.newObject( "cb" ),
				FREObject.newObject( dialogMethod ), image );
		return FacebookStandIn.launchStarted( air );
	}
}
