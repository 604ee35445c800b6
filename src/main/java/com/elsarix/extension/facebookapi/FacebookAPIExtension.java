package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point the AIR runtime loads: it creates the one FacebookAPIContext that the functions and
 * activities share.
 */
public class FacebookAPIExtension implements FREExtension
{
	public static final String ID = "com.elsarix.extension.facebookapi";

	/**
	 * Static so activities can reach the context; each createContext replaces it, so only the
	 * latest is kept.
	 */
	public static FREContext context = null;

	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext( String contextType )
	{
		context = new FacebookAPIContext();
		return context;
	}

	@Override
	public void dispose()
	{
		// Cleared on dispose.
		context = null;
	}
}
