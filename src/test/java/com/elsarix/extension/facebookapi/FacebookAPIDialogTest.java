package com.elsarix.extension.facebookapi;

import android.app.Activity;

import com.adobe.fre.FREBitmapData;
import com.elsarix.extension.facebookapi.events.FacebookAPIEvent;

import facebookstandin.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FacebookAPIDialogTest extends FacebookAPITestBase
{
	@Test
	public void webFeedReportsThePostId() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "feed", null, "link", "http://example.com", "name", "Example" );
		facebook.answerWebDialog( true );
		JSONObject level = onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		assertTrue( new JSONObject( level.getString( "data" ) ).getString( "postId" ).startsWith( "100001_" ) );
		assertEquals( "cb", level.getString( "callback" ) );
	}

	@Test
	public void webAppRequestReportsTheRequestAndRecipients() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "apprequests", null, "message", "Join", "to", "7,8" );
		facebook.answerWebDialog( true );
		String request = new JSONObject( onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED ).getString( "data" ) ).getString( "request" );
		assertTrue( request, request.matches( ".*request=\\d+.*" ) && request.contains( "to[0]=7" ) && request.contains( "to[1]=8" ) );
	}

	@Test
	public void cancellingAWebDialogIsReported() throws Exception
	{
		login( true, "email" );
		dialog( "dialog", "feed", null, "link", "http://example.com" );
		facebook.answerWebDialog( false );
		assertEquals( "cb", onlyEvent( FacebookAPIEvent.DIALOG_CANCELLED ).getString( "callback" ) );
	}

	@Test
	public void nativeFeedThroughTheFacebookAppPostsOrIsCancelled() throws Exception
	{
		FacebookStandIn.installApp( "com.facebook.katana" );
		Activity share = dialog( "dialog", "feed", null, "link", "http://example.com" );
		facebook.answerNativeDialog( share, true, "post" );
		JSONObject level = onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
		assertTrue( new JSONObject( level.getString( "data" ) ).getString( "postId" ).startsWith( "100001_" ) );

		share = dialog( "dialog", "feed", null, "link", "http://example.com" );
		facebook.answerNativeDialog( share, true, "cancel" );
		onlyEvent( FacebookAPIEvent.DIALOG_CANCELLED );
	}

	@Test
	public void nativeOpenGraphActionWithAnImage() throws Exception
	{
		FacebookStandIn.installApp( "com.facebook.katana" );
		FREBitmapData image = new FREBitmapData( 2, 2, new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff } );
		Activity share = dialog( "dialog", "opengraph", image, "namespace", "cookapp", "object", "dish",
				"action", "cook", "title", "Soup", "link", "http://example.com/soup" );
		facebook.answerNativeDialog( share, true, "post" );
		onlyEvent( FacebookAPIEvent.DIALOG_COMPLETED );
	}
}
