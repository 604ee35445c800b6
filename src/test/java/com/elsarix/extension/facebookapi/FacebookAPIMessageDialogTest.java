/*
 * Tests messageDialog with the messenger package installed before each test, so the native message
 * path is taken without a login. Each case answers with a post, a cancel gesture or a result that
 * did not complete, and each maps to one of the three dialog events.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;

import facebookstandin.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookAPIMessageDialogTest extends FacebookAPITestBase
{
	@Before
	public void installMessenger()
	{
		FacebookStandIn.installApp( "com.facebook.orca" );
	}

	private Activity message() throws Exception
	{
		// Calls messageDialog with three key/value pairs and callback "cb", then returns the
		// launched activity.
		return dialog( "messageDialog", "feed", "", null, "link", "http://example.com", "name", "Example", "description", "A page" );
	}

	@Test
	public void messengerSupportsTheMessageDialog()
	{
		assertEquals( true, call( "isMessageDialogSupported" ).getAsBool() );
	}

	@Test
	public void sentMessageReportsThePostId() throws Exception
	{
		facebook.answerNativeDialog( message(), true, "post" );
		JSONObject level = onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		assertTrue( new JSONObject( level.getString( "data" ) ).getString( "postId" ).startsWith( "100001_" ) );
		assertEquals( "cb", level.getString( "callback" ) );
	}

	@Test
	public void recreatedActivityIsNotPresentedAgain() throws Exception
	{
		Activity again = FacebookStandIn.recreate( message() );
		facebook.answerNativeDialog( again, true, "post" );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		// Nothing more is started for a result after recreation, so the dialog is shown only once.
		assertNull( shadowOf( again ).getNextStartedActivityForResult() );
	}

	@Test
	public void cancelGestureIsReportedAsCancelled() throws Exception
	{
		facebook.answerNativeDialog( message(), true, "cancel" );
		onlyEvent( FacebookAPIEvent.DIALOG_CANCELLED );
	}

	@Test
	public void resultThatDidNotCompleteIsAnError() throws Exception
	{
		// A result that did not complete, with no gesture, gives DIALOG_ERROR rather than a
		// cancel.
		facebook.answerNativeDialog( message(), false, null );
		onlyEvent( FacebookAPIEvent.DIALOG_ERROR );
	}
}
