// Stand-in for Facebook, which can't be had here: not Facebook, but a plain stand-in that lets the
// extension and the real Facebook SDK run under Robolectric. It plays Facebook's servers (the
// sign-in page and web dialogs on m.facebook.com, the Graph API), the Facebook and Messenger apps
// on the device, and the user who answers them. The Graph API sits in the process: the SDK's own
// code builds each request and parses each answer.
package facebookstandin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.internal.NativeProtocol;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static org.robolectric.Shadows.shadowOf;

public class FacebookStandIn
{
	/** The stand-in the Graph API in this process answers for. */
	private static volatile FacebookStandIn current;

	static
	{
		// Every https URL is answered in this process, with no network: any host but
		// graph.facebook.com fails with an IOException, and other protocols keep their default
		// handlers.
		URL.setURLStreamHandlerFactory( protocol -> !"https".equals( protocol ) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection( URL url )
			{
				return new GraphConnection( url );
			}
		} );
	}

	private final JSONObject _account;
	/** The tokens issued, and the permissions the user granted the app, which every token has. */
	private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> _permissions = ConcurrentHashMap.newKeySet();
	private final AtomicLong _ids = new AtomicLong( 1000 );
	private volatile String _lastToken;

	/** Facebook, with the given account signed in on the device. */
	public FacebookStandIn( String id, String email, String firstName, String lastName ) throws JSONException
	{
		_account = new JSONObject().put( "id", id ).put( "email", email )
				.put( "first_name", firstName ).put( "last_name", lastName );
		current = this;
		launched.clear();
		// Android grants at install the permissions the app's manifest asks for.
		Application app = RuntimeEnvironment.getApplication();
		try
		{
			shadowOf( app ).grantPermissions( app.getPackageManager().getPackageInfo(
					app.getPackageName(), PackageManager.GET_PERMISSIONS ).requestedPermissions );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			throw new IllegalStateException( e );
		}
	}

	// ---- the device and its user

	/** The activities launched here; Android stops and destroys each once it has finished. */
	private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

	/** Launches the activity that the given activity started last, as Android would. */
	public static Activity launchStarted( Activity from ) throws ClassNotFoundException
	{
		Intent intent = shadowOf( from ).getNextStartedActivity();
		// Robolectric also lists the start among those for a result; it is launched now.
		shadowOf( from ).getNextStartedActivityForResult();
		Class<? extends Activity> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
		ActivityController<? extends Activity> controller = Robolectric.buildActivity( type, intent );
		launched.add( controller );
		controller.setup();
		idle();
		return controller.get();
	}

	/** Android recreates the launched activity from its saved state, as after a rotation, and returns the new one. */
	public static Activity recreate( Activity activity )
	{
		for ( ActivityController<? extends Activity> controller : launched )
		{
			if ( controller.get() == activity )
			{
				controller.recreate();
				idle();
				return controller.get();
			}
		}
		throw new IllegalArgumentException( "The activity was not launched here" );
	}

	/** Runs the main looper until the condition holds, for 10 seconds at most. */
	public static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while ( !condition.getAsBoolean() && System.currentTimeMillis() < end )
		{
			idle();
			Thread.sleep( 10 );
		}
		idle();
	}

	private static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
		for ( ActivityController<? extends Activity> controller : new ArrayList<>( launched ) )
		{
			if ( controller.get().isFinishing() )
			{
				launched.remove( controller );
				controller.pause().stop().destroy();
			}
		}
	}

	/**
	 * The user signs in (or backs out) on the SDK's LoginActivity that the given activity started,
	 * and its result goes back to that activity.
	 */
	public void signIn( Activity from, boolean accept ) throws InterruptedException
	{
		IntentForResult started = shadowOf( from ).getNextStartedActivityForResult();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity( LoginActivity.class, started.intent );
		LoginActivity login = controller.get();
		launched.add( controller );
		shadowOf( login ).setCallingActivity( from.getComponentName() );
		controller.setup();
		answerWebDialog( accept );
		waitFor( login::isFinishing );
		shadowOf( from ).receiveResult( started.intent, shadowOf( login ).getResultCode(), shadowOf( login ).getResultIntent() );
		idle();
	}

	/**
	 * The user answers the web dialog shown last: on the sign-in page Facebook redirects with a
	 * token for the account and the permissions asked; a feed post or an Open Graph action gets a
	 * post id, app requests get a request id and the recipients; or the user cancels.
	 */
	public void answerWebDialog( boolean accept )
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		WebView page = findWebView( dialogs.get( dialogs.size() - 1 ).getWindow().getDecorView() );
		Uri asked = Uri.parse( shadowOf( page ).getLastLoadedUrl() );
		String dialog = asked.getLastPathSegment();
		String answer = "fbconnect://cancel";
		if ( accept && "oauth".equals( dialog ) )
		{
			String scope = asked.getQueryParameter( "scope" );
			String token = "standin-token-" + _ids.incrementAndGet();
			if ( scope != null )
			{
				_permissions.addAll( Arrays.asList( scope.split( "," ) ) );
			}
			_tokens.add( token );
			_lastToken = token;
			// The token claims 5184000 seconds (60 days), but it is never removed from the issued
			// tokens, so here it never expires.
			answer = "fbconnect://success#access_token=" + token + "&expires_in=5184000&granted_scopes="
					+ String.join( ",", _permissions );
		}
		else if ( accept && ( "feed".equals( dialog )
				|| "share_open_graph".equals( dialog ) && asked.getQueryParameter( "action_type" ) != null ) )
		{
			answer = "fbconnect://success?post_id=" + newPostId();
		}
		else if ( accept && "apprequests".equals( dialog ) )
		{
			answer = "fbconnect://success?request=" + _ids.incrementAndGet();
			String[] to = asked.getQueryParameter( "to" ).split( "," );
			for ( int i = 0; i < to.length; i++ )
			{
				answer += "&to%5B" + i + "%5D=" + to[i];
			}
		}
		shadowOf( page ).getWebViewClient().shouldOverrideUrlLoading( page, answer );
		idle();
	}

	/** The token the sign-in page issued last. */
	public String lastToken()
	{
		return _lastToken;
	}

	private static WebView findWebView( View view )
	{
		if ( view instanceof WebView )
		{
			return (WebView) view;
		}
		for ( int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++ )
		{
			WebView found = findWebView( ((ViewGroup) view).getChildAt( i ) );
			if ( found != null )
			{
				return found;
			}
		}
		return null;
	}

	private String newPostId()
	{
		return _account.optString( "id" ) + "_" + _ids.incrementAndGet();
	}

	/**
	 * Installs the Facebook app (com.facebook.katana) or Messenger (com.facebook.orca): its
	 * platform activity and its provider of protocol versions. The device is an emulator running
	 * a debug build, on which the SDK does not check the app's signature.
	 */
	public static void installApp( String packageName )
	{
		ShadowBuild.setBrand( "generic" );
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager packageManager = shadowOf( RuntimeEnvironment.getApplication().getPackageManager() );
		packageManager.installPackage( info );
		ComponentName platform = new ComponentName( packageName, packageName + ".PlatformActivity" );
		IntentFilter filter = new IntentFilter( "com.facebook.platform.PLATFORM_ACTIVITY" );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		packageManager.addActivityIfNotPresent( platform );
		packageManager.addIntentFilterForActivity( platform, filter );
		Robolectric.setupContentProvider( ProtocolVersions.class, packageName + ".provider.PlatformProvider" );
	}

	/**
	 * The app answers the dialog the given activity presented: done with the gesture ("post"
	 * gets a post id it makes, "cancel" is the user's cancel), or not completed.
	 */
	public void answerNativeDialog( Activity from, boolean didComplete, String gesture )
	{
		IntentForResult started = shadowOf( from ).getNextStartedActivityForResult();
		Bundle results = new Bundle();
		results.putBoolean( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETE_KEY, didComplete );
		results.putString( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, gesture );
		if ( "post".equals( gesture ) )
		{
			results.putString( FacebookDialog.RESULT_ARGS_DIALOG_COMPLETION_ID_KEY, newPostId() );
		}
		Intent reply = new Intent();
		reply.putExtras( started.intent );
		reply.putExtra( NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results );
		shadowOf( from ).receiveResult( started.intent, Activity.RESULT_OK, reply );
		idle();
	}

	public static class ProtocolVersions extends ContentProvider
	{
		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
		{
			// The app speaks every protocol version the SDK knows.
			MatrixCursor versions = new MatrixCursor( new String[] { "version" } );
			for ( Field version : NativeProtocol.class.getFields() )
			{
				if ( version.getName().startsWith( "PROTOCOL_VERSION_" ) )
				{
					versions.addRow( new Object[] { ReflectionHelpers.getStaticField( version ) } );
				}
			}
			return versions;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType( Uri uri ) { return null; }
		@Override public Uri insert( Uri uri, ContentValues values ) { return null; }
		@Override public int delete( Uri uri, String selection, String[] selectionArgs ) { return 0; }
		@Override public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) { return 0; }
	}

	// ---- the Graph API

	/** Answers one Graph call with { code, body }. */
	private JSONObject graph( String path, Map<String, String> params ) throws JSONException
	{
		// The API version is stripped, so "/v2.3/me" and "me" both become "me", and every version
		// answers alike.
		path = path.replaceFirst( "^/?(v[0-9.]+)?/?", "" );
		if ( params.containsKey( "batch" ) )
		{
			JSONArray batch = new JSONArray( params.get( "batch" ) );
			JSONArray answers = new JSONArray();
			for ( int i = 0; i < batch.length(); i++ )
			{
				Uri call = Uri.parse( batch.getJSONObject( i ).getString( "relative_url" ) );
				// Each call in a batch inherits the outer parameters, such as access_token, and
				// its own query overrides them.
				Map<String, String> callParams = new HashMap<>( params );
				callParams.remove( "batch" );
				for ( String name : call.getQueryParameterNames() )
				{
					callParams.put( name, call.getQueryParameter( name ) );
				}
				answers.put( graph( call.getPath(), callParams ) );
			}
			return new JSONObject().put( "code", HttpURLConnection.HTTP_OK ).put( "body", answers.toString() );
		}
		JSONObject body;
		if ( !_tokens.contains( params.get( "access_token" ) ) )
		{
			body = error( "Invalid OAuth access token.", 190 );
		}
		else if ( path.equals( "me" ) )
		{
			String fields = params.containsKey( "fields" ) ? params.get( "fields" ) : "id,first_name,last_name";
			body = new JSONObject( _account, fields.split( "," ) );
		}
		else if ( path.equals( "me/permissions" ) )
		{
			JSONArray data = new JSONArray();
			for ( String permission : _permissions )
			{
				data.put( new JSONObject().put( "permission", permission ).put( "status", "granted" ) );
			}
			body = new JSONObject().put( "data", data );
		}
		else
		{
			// Only "me" and "me/permissions" are served; any other Graph path gets error 2500,
			// unlike Facebook's full API.
			body = error( "Unknown path components: /" + path, 2500 );
		}
		return new JSONObject().put( "code", body.has( "error" ) ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK ).put( "body", body.toString() );
	}

	private static JSONObject error( String message, int code ) throws JSONException
	{
		return new JSONObject().put( "error", new JSONObject().put( "message", message )
				.put( "type", "OAuthException" ).put( "code", code ) );
	}

	/** A connection to graph.facebook.com, answered by the current stand-in. */
	private static class GraphConnection extends HttpURLConnection
	{
		private final ByteArrayOutputStream _body = new ByteArrayOutputStream();
		private JSONObject _answer;

		GraphConnection( URL url )
		{
			super( url );
		}

		@Override public void connect() {}
		@Override public void disconnect() {}
		@Override public boolean usingProxy() { return false; }
		@Override public OutputStream getOutputStream() { return _body; }

		private JSONObject answer() throws IOException
		{
			if ( _answer == null )
			{
				if ( !url.getHost().equals( "graph.facebook.com" ) )
				{
					throw new IOException( "No network: " + url.getHost() );
				}
				Map<String, String> params = new HashMap<>();
				readForm( url.getQuery(), params );
				InputStream sent = new ByteArrayInputStream( _body.toByteArray() );
				if ( _body.size() > 0 && "gzip".equals( getRequestProperty( "Content-Encoding" ) ) )
				{
					sent = new GZIPInputStream( sent );
				}
				String body = new String( sent.readAllBytes(), StandardCharsets.UTF_8 );
				// Only the name and value of each multipart part are kept; headers such as a
				// file's content type are dropped.
				Matcher parts = Pattern.compile( "name=\"([^\"]+)\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL ).matcher( body );
				while ( parts.find() )
				{
					params.put( parts.group( 1 ), parts.group( 2 ) );
				}
				if ( !body.startsWith( "--" ) )
				{
					readForm( body, params );
				}
				try
				{
					_answer = current.graph( url.getPath(), params );
				}
				catch ( JSONException e )
				{
					throw new IOException( e );
				}
			}
			return _answer;
		}

		private static void readForm( String form, Map<String, String> params ) throws IOException
		{
			for ( String pair : form == null || form.isEmpty() ? new String[0] : form.split( "&" ) )
			{
				String[] nameValue = pair.split( "=", 2 );
				params.put( URLDecoder.decode( nameValue[0], "UTF-8" ),
						nameValue.length > 1 ? URLDecoder.decode( nameValue[1], "UTF-8" ) : "" );
			}
		}

		@Override
		public int getResponseCode() throws IOException
		{
			return answer().optInt( "code" );
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			if ( getResponseCode() >= HTTP_BAD_REQUEST )
			{
				throw new IOException( "Graph error " + getResponseCode() );
			}
			return new ByteArrayInputStream( answer().optString( "body" ).getBytes( StandardCharsets.UTF_8 ) );
		}

		@Override
		public InputStream getErrorStream()
		{
			try
			{
				return getResponseCode() >= HTTP_BAD_REQUEST ? new ByteArrayInputStream( answer().optString( "body" ).getBytes( StandardCharsets.UTF_8 ) ) : null;
			}
			catch ( IOException e )
			{
				return null;
			}
		}
	}
}
