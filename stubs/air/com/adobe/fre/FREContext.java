// Stand-in for the AIR runtime (FlashRuntimeExtensions), which no registry serves: not AIR itself.
// The app that hosts the extension sets the activity and reads the status events, in the order
// they were dispatched, as ActionScript would receive them.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
	/** Each status event as { code, level }. */
	public final List<String[]> statusEvents = Collections.synchronizedList( new ArrayList<String[]>() );

	private Activity _activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _activity;
	}

	public void setActivity( Activity activity )
	{
		_activity = activity;
	}

	public void dispatchStatusEventAsync( String code, String level )
	{
		// Recorded at once here; AIR delivers to ActionScript later.
		statusEvents.add( new String[] { code, level } );
	}
}
