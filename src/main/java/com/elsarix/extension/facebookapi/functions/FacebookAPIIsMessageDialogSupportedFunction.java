/*
 * Reports to ActionScript whether the Facebook message dialog can be shown from the context's
 * activity, wrapping the SDK's check in a boolean FREObject.
 */
package com.elsarix.extension.facebookapi.functions;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.facebook.widget.FacebookDialog;

public class FacebookAPIIsMessageDialogSupportedFunction implements FREFunction 
{
	
	public static final String	TAG	= FacebookAPIExtension.ID + "::" + FacebookAPIIsMessageDialogSupportedFunction.class.getSimpleName();

	
	
	public FacebookAPIIsMessageDialogSupportedFunction()
	{
	}
	
	
	
	
	@Override
	public FREObject call(FREContext freContext, FREObject[] freArgv) 
	{
		FREObject	result	= null;
		
		
		try
		{
			Boolean sendDialogSupported	= false;
			
			Activity activity			= freContext.getActivity();
			// The SDK checks the message dialog feature against this activity; false means the
			// caller should not present the dialog.
			sendDialogSupported 		= FacebookDialog.canPresentMessageDialog(activity, FacebookDialog.MessageDialogFeature.MESSAGE_DIALOG);
			
			
			result = FREObject.newObject( sendDialogSupported );
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Stays null if the check or the wrapping threw.
		return result;
	}

	
	
	
	
}
