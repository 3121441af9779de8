/*
 * Drives the plug-in under Robolectric as a game script would and prints what it sends back.
 * startGame must run first: it gives UnityPlayer a fresh activity, drops unread messages and
 * returns the local API server with two users. Each plug-in call is then followed by next(), which
 * takes the one message it produces. The answer helpers play the user: they take the authorize URL
 * from the dialog's WebView or from the started browser intent, let the server answer it, and hand
 * the redirect back to the plug-in.
 */
package com.ixsafen.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixsafen.TwitterDialog;
import com.ixsafen.TwitterPlugin;
import com.ixsafen.stubs.TwitterApiServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity game under Robolectric, against the Twitter API stand-in: calls the plug-in as a
 * game script would and prints what comes back. Run it with the README's start command.
 */
@RunWith( RobolectricTestRunner.class )
public class TwitterPluginExample
{
	public static final String CONSUMER_KEY = "example-consumer-key";
	public static final String CONSUMER_SECRET = "example-consumer-secret";
	
	
	// builds the game's activity, hands it to Unity and starts the Twitter API stand-in with its users
	public static TwitterApiServer startGame() throws Exception
	{
		// setup() takes the activity through create, start and resume; a new one on each call
		// keeps tests from sharing an activity.
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		// Without this, a message left unread by an earlier test would be the first thing next()
		// returns.
		UnityPlayer.clearMessages();
		// Only the first start in a JVM makes a server, so every call returns the same one with
		// the same key pair.
		TwitterApiServer server = TwitterApiServer.start( CONSUMER_KEY, CONSUMER_SECRET );
		// addUser keeps a screen name it already has, so calling startGame again adds no second
		// alice or bob.
		server.addUser( "alice", "Alice Example" );
		server.addUser( "bob", "Bob Example" );
		return server;
	}
	
	
	// waits for the next message to the game: { methodName, message }, or null after 10 seconds
	public static String[] next() throws InterruptedException
	{
		return UnityPlayer.nextMessage( 10 );
	}
	
	
	// runs the main looper until found gives a value
	public static <T> T await( Callable<T> found ) throws Exception
	{
		// Up to 1000 tries with a 10 ms sleep each, so about 10 seconds plus the looper's own work
		// before it gives up.
		for( int i = 0; i < 1000; i++ )
		{
			// Idling first runs the tasks posted to the main thread, such as showing the dialog,
			// so found can see what they did.
			shadowOf( Looper.getMainLooper() ).idle();
			T value = found.call();
			if( value != null )
				return value;
			Thread.sleep( 10 );
		}
		throw new AssertionError( "timed out" );
	}
	
	
	// the WebView of the login dialog, once the plug-in shows it
	public static WebView dialogWebView() throws Exception
	{
		// Gives null, which keeps await trying, while the latest dialog is missing, of another
		// type or not yet shown.
		Dialog dialog = await( () -> ShadowDialog.getLatestDialog() instanceof TwitterDialog && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null );
		// TwitterDialog.onCreate sets the WebView as the content view, so it is the only child of
		// the content frame.
		return (WebView)( (ViewGroup)dialog.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}
	
	
	// plays the user in the dialog: the authorize page redirects, and the WebView hands the link to its client
	public static void answerInDialog( TwitterApiServer server, String choice ) throws Exception
	{
		WebView webView = dialogWebView();
		String location = server.authorize( shadowOf( webView ).getLastLoadedUrl(), choice );
		// Calling the client directly plays the WebView's navigation; the client's prefix check is
		// what ends the dialog and completes the login.
		shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, location );
	}
	
	
	// plays the browser that the plug-in started on the authorize page, and the game's activity,
	// which hands the deep link that the browser comes back with to the plug-in
	public static void answerInBrowser( TwitterApiServer server, String choice ) throws Exception
	{
		// getNextStartedActivity gives null until the plug-in starts the browser; the intent's
		// data is the authorize URL.
		Intent browser = await( () -> shadowOf( UnityPlayer.currentActivity ).getNextStartedActivity() );
		TwitterPlugin.onNewIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( server.authorize( browser.getDataString(), choice ) ) ) );
	}
	
	
	@Test
	public void run() throws Exception
	{
		TwitterApiServer server = startGame();
		TwitterPlugin twitter = TwitterPlugin.instance();
		twitter.init( CONSUMER_KEY, CONSUMER_SECRET, "myapp://callback" );
		next();
		
		twitter.showLoginDialog();
		answerInDialog( server, "screen_name=alice" );
		next();
		System.out.println( "isLoggedIn: " + twitter.isLoggedIn() );
		twitter.performRequest( "post", "1.1/statuses/update.json", "{\"status\":\"Hello from the game\"}" );
		next();
		
		twitter.logout();
		System.out.println( "isLoggedIn after logout: " + twitter.isLoggedIn() );
		
		twitter.showLoginDialogViaExternalBrowser( "myapp" );
		// The external-browser login first answers twitterInitialized, which this takes before the
		// browser step.
		next();
		answerInBrowser( server, "screen_name=bob" );
		next();
	}
}
