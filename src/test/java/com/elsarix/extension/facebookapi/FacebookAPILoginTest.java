/*
 * Tests openSessionWithPermissions through the login activity. Each test calls the function,
 * launches the started activity and has FacebookStandIn sign in or back out, then checks the
 * status event and the session. Read logins report the user's fields as JSON data, while
 * reauthorising reports requestpermissions events instead.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;

import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;
import com.facebook.Session;

import facebookstandin.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FacebookAPILoginTest extends FacebookAPITestBase
{
	@Test
	public void readLoginReportsTheUsersFields() throws Exception
	{
		// The data field holds the user's Graph fields as a JSON string, so it is parsed again.
		// The token must equal the last one issued.
		JSONObject user = new JSONObject( login( true, "email" ).getString( "data" ) );
		assertEquals( "100001", user.getString( "id" ) );
		assertEquals( "ada@example.com", user.getString( "email" ) );
		assertEquals( "Ada", user.getString( "first_name" ) );
		assertEquals( "Lovelace", user.getString( "last_name" ) );
		assertEquals( facebook.lastToken(), call( "getAccessToken" ).getAsString() );
	}

	@Test
	public void backingOutCancelsAndClosesTheSession() throws Exception
	{
		// The session is taken before the login so the test can check that this same object is
		// closed after the cancel.
		Session session = context.getSession();
		login( false, "email" );
		assertTrue( session.isClosed() );
	}

	@Test
	public void publishPermissionForReadIsAnError() throws Exception
	{
		// A publish permission requested with readOnly true is refused, and the error text names
		// the permission. The activity is only launched; no one signs in.
		call( "openSessionWithPermissions", array( "publish_actions" ), FREObject.newObject( true ), FREObject.newObject( false ) );
		FacebookStandIn.launchStarted( air );
		assertTrue( onlyEvent( FacebookAPIEvent.SESSION_OPEN_ERROR ).getString( "error" ).contains( "publish_actions" ) );
	}

	@Test
	public void aLoginLeftUnfinishedIsAbortedByTheNext() throws Exception
	{
		// The first login is launched but never answered. Starting a second one makes the first
		// report an error; the second then reports the opened session, in that order, and its
		// token becomes the current one.
		call( "openSessionWithPermissions", array( "email" ), FREObject.newObject( true ), FREObject.newObject( false ) );
		FacebookStandIn.launchStarted( air );
		call( "openSessionWithPermissions", array( "email" ), FREObject.newObject( true ), FREObject.newObject( false ) );
		facebook.signIn( FacebookStandIn.launchStarted( air ), true );
		FacebookStandIn.waitFor( () -> context.statusEvents.size() == 2 );
		assertEquals( FacebookAPIEvent.SESSION_OPEN_ERROR, context.statusEvents.get( 0 )[0] );
		assertEquals( FacebookAPIEvent.SESSION_OPENED, context.statusEvents.get( 1 )[0] );
		assertEquals( facebook.lastToken(), call( "getAccessToken" ).getAsString() );
	}

	@Test
	public void theNewLoginActivityReportsTheOpenedSession() throws Exception
	{
		// FacebookAPILoginActivityNew is started directly, with only the permissions extra. It
		// reports the fixed text "Session opened" instead of the user's fields.
		air.startActivity( new Intent( air, FacebookAPILoginActivityNew.class )
				.putExtra( FacebookAPILoginActivityNew.extrasId + ".permissions", new String[] { "email" } ) );
		facebook.signIn( FacebookStandIn.launchStarted( air ), true );
		assertEquals( "Session opened", onlyEvent( FacebookAPIEvent.SESSION_OPENED ).getString( "data" ) );
		assertEquals( facebook.lastToken(), call( "getAccessToken" ).getAsString() );
	}

	@Test
	public void reauthorisingAddsThePermission() throws Exception
	{
		login( true, "email" );
		reauthorise( true );
		onlyEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_COMPLETED );
		assertTrue( context.getSession().getPermissions().contains( "publish_actions" ) );
	}

	@Test
	public void backingOutOfReauthorisingCancels() throws Exception
	{
		login( true, "email" );
		reauthorise( false );
		onlyEvent( FacebookAPIEvent.REQUEST_PERMISSIONS_CANCELLED );
	}

	private void reauthorise( boolean accept ) throws Exception
	{
		// readOnly is false and reauthorise is true, on an already opened session. accept decides
		// whether the completed or the cancelled event is sent.
		call( "openSessionWithPermissions", array( "publish_actions" ), FREObject.newObject( false ), FREObject.newObject( true ) );
		facebook.signIn( FacebookStandIn.launchStarted( air ), accept );
	}
}
