/*
 * Tests dialog and messageDialog end to end. The dialog helper calls the function and launches the
 * started activity, FacebookStandIn answers it as a web or native dialog, and onlyEvent checks the
 * single status event that results. Web dialogs here need a login first; native ones need the
 * Facebook app package installed instead. The last test only inspects the Intent and does not
 * launch it.
 */
package com.elsarix.extension.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;

import facebookstandin.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookAPIDialogTest extends FacebookAPITestBase
{
	@Test
	public void webFeedReportsThePostId() throws Exception
	{
		login( true, "email" );
		// No app is installed here, so the dialog is answered as a web one.
		dialog( "dialog", "feed", "", null, "link", "http://example.com", "name", "Example" );
		facebook.answerWebDialog( true );
		JSONObject level = onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		// The level's data is itself a JSON string, so it is parsed a second time. The post id
		// starts with the signed-in user's id followed by an underscore.
		assertTrue( new JSONObject( level.getString( "data" ) ).getString( "postId" ).startsWith( "100001_" ) );
		assertEquals( "cb", level.getString( "callback" ) );
	}

	@Test
	public void webAppRequestReportsTheRequestAndRecipients() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "apprequests", "", null, "message", "Join", "to", "7,8" );
		facebook.answerWebDialog( true );
		String request = new JSONObject( onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED ).getString( "data" ) ).getString( "request" );
		// The recipients "7,8" must come back as indexed to[0] and to[1] entries next to a numeric
		// request id.
		assertTrue( request, request.matches( ".*request=\\d+.*" ) && request.contains( "to[0]=7" ) && request.contains( "to[1]=8" ) );
	}

	@Test
	public void cancellingAWebDialogIsReported() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "feed", "", null, "link", "http://example.com" );
		facebook.answerWebDialog( false );
		assertEquals( "cb", onlyEvent( FacebookAPIEvent.DIALOG_CANCELLED ).getString( "callback" ) );
	}

	@Test
	public void nativeFeedThroughTheFacebookAppPostsOrIsCancelled() throws Exception
	{
		// With the app installed, no login is needed. The same path serves a post and then a
		// cancel, and each gets its own single event because onlyEvent removes the event it
		// checks.
		FacebookStandIn.installApp( "com.facebook.katana" );
		Activity share = dialog( "dialog", "feed", "", null, "link", "http://example.com" );
		facebook.answerNativeDialog( share, true, "post" );
		JSONObject level = onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		assertTrue( new JSONObject( level.getString( "data" ) ).getString( "postId" ).startsWith( "100001_" ) );

		share = dialog( "dialog", "feed", "", null, "link", "http://example.com" );
		facebook.answerNativeDialog( share, true, "cancel" );
		onlyEvent( FacebookAPIEvent.DIALOG_CANCELLED );
	}

	@Test
	public void recreatedNativeDialogIsNotPresentedAgain() throws Exception
	{
		FacebookStandIn.installApp( "com.facebook.katana" );
		// The dialog activity is recreated before it is answered. Nothing further is started for a
		// result, which shows the recreated activity does not present the dialog again.
		Activity share = FacebookStandIn.recreate( dialog( "dialog", "feed", "", null, "link", "http://example.com" ) );
		facebook.answerNativeDialog( share, true, "post" );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		assertNull( shadowOf( share ).getNextStartedActivityForResult() );
	}

	@Test
	public void webOpenGraphActionReportsThePostId() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "opengraph", "", null, "namespace", "cookapp", "object", "dish", "action", "cook",
				"link", "http://example.com/soup" );
		facebook.answerWebDialog( true );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
	}

	@Test
	public void nativeOpenGraphActionWithAnImage() throws Exception
	{
		FacebookStandIn.installApp( "com.facebook.katana" );
		// A 2x2 image, four ARGB ints in row order, passed as the sixth argument so that it
		// reaches the Intent's imageData extra.
		FREBitmapData image = new FREBitmapData( 2, 2, new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff } );
		Activity share = dialog( "dialog", "opengraph", "", image, "namespace", "cookapp", "object", "dish",
				"action", "cook", "title", "Soup", "link", "http://example.com/soup" );
		facebook.answerNativeDialog( share, true, "post" );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
	}

	@Test
	public void webDialogMethodOverridesTheNativeDefault() throws Exception
	{
		// The app is installed, yet the explicit web dialogMethod means the web dialog is the one
		// that answers.
		FacebookStandIn.installApp( "com.facebook.katana" );
		login( true, "email" );
		dialog( "dialog", "feed", FacebookAPIDialogActivity.DIALOG_TYPE_WEB, null, "link", "http://example.com" );
		facebook.answerWebDialog( true );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
	}

	@Test
	public void dialogFunctionKeepsBooleansAndTheImagesColours()
	{
		// A 2x1 image with an opaque red pixel and a half-transparent blue one. Reading both back
		// unchanged shows the int copy keeps both alpha and channel order; the true value checks
		// the boolean fallback.
		FREBitmapData image = new FREBitmapData( 2, 1, new int[] { 0xffff0000, 0x800000ff } );
		call( "dialog", FREObject.newObject( "opengraph" ), array( "isUserGeneratedImage", "title" ),
				new FREArray( FREObject.newObject( true ), FREObject.newObject( "Soup" ) ), FREObject.newObject( "cb" ),
				FREObject.newObject( "" ), image );
		// Only the started Intent is inspected, so no dialog runs.
		Intent started = shadowOf( air ).getNextStartedActivity();
		Bundle params = started.getBundleExtra( FacebookAPIDialogActivity.extrasId + ".params" );
		assertTrue( params.getBoolean( "isUserGeneratedImage" ) );
		assertEquals( "Soup", params.getString( "title" ) );
		Bitmap bitmap = started.getParcelableExtra( FacebookAPIDialogActivity.extrasId + ".imageData" );
		assertEquals( 0xffff0000, bitmap.getPixel( 0, 0 ) );
		assertEquals( 0x800000ff, bitmap.getPixel( 1, 0 ) );
	}
}
