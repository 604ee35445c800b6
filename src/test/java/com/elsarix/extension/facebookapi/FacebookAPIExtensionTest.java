/*
 * Checks the context's function map and the three functions that answer at once, before any login.
 * With no session open the token is an empty string, and without the messenger package the message
 * dialog is reported as unsupported.
 */
package com.elsarix.extension.facebookapi;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class FacebookAPIExtensionTest extends FacebookAPITestBase
{
	@Test
	public void contextMapsTheSixFunctions()
	{
		assertEquals( new HashSet<>( Arrays.asList( "getSDKVersion", "isMessageDialogSupported", "getAccessToken",
				"openSessionWithPermissions", "dialog", "messageDialog" ) ), context.getFunctions().keySet() );
	}

	@Test
	public void getSDKVersionReturnsTheSdkVersion()
	{
		assertEquals( "3.23.1", call( "getSDKVersion" ).getAsString() );
	}

	@Test
	public void noMessengerMeansNoMessageDialog()
	{
		assertEquals( false, call( "isMessageDialogSupported" ).getAsBool() );
	}

	@Test
	public void getAccessTokenIsEmptyBeforeLogin()
	{
		assertEquals( "", call( "getAccessToken" ).getAsString() );
	}
}
