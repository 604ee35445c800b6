/*
 * Status event codes the context sends to ActionScript, one group per job: opening a session,
 * requesting permissions and showing a dialog, each with a completed or opened, a cancelled and an
 * error code.
 */
package com.elsarix.extension.facebookapi.events;

/**
 * Status event codes sent to ActionScript.
 */
public class FacebookAPIEvent
{
	/**
	 * The login request thread sends SESSION_OPENED with the user's fields, or SESSION_OPEN_ERROR
	 * with the message in the level's error field.
	 */
	public static final String SESSION_OPENED = "facebookapi:session:opened";
	public static final String SESSION_OPEN_CANCELLED = "facebookapi:session:open:cancelled";
	public static final String SESSION_OPEN_ERROR = "facebookapi:session:open:error";

	public static final String REQUEST_PERMISSIONS_COMPLETED = "facebookapi:requestpermissions:completed";
	public static final String REQUEST_PERMISSIONS_CANCELLED = "facebookapi:requestpermissions:cancelled";
	public static final String REQUEST_PERMISSIONS_ERROR = "facebookapi:requestpermissions:error";

	public static final String DIALOG_COMPLETED = "facebookapi:dialog:completed";
	public static final String DIALOG_CANCELLED = "facebookapi:dialog:cancelled";
	public static final String DIALOG_ERROR = "facebookapi:dialog:error";
}
