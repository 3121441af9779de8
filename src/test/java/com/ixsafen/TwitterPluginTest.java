/*
 * Checks the plug-in end to end with the example's helpers: each test starts from startGame, calls
 * TwitterPlugin as the game would and asserts the { methodName, message } pairs that reach
 * UnityPlayer, along with the plug-in's token state. Login runs through the dialog or the external
 * browser, with the local server answering the authorize step, and API calls reach the server's
 * routes. Most tests must read exactly one message per call, or a later next() gets the wrong one.
 */
package com.ixsafen;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ixsafen.stubs.TwitterApiServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;

import static com.ixsafen.example.TwitterPluginExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class TwitterPluginTest
{
	/**
	 * Passed to init; the first test shows that init also makes this the
	 * TwitterPlugin.callbackUrlPrefix that the dialog matches.
	 */
	private static final String CALLBACK = "myapp://callback";
	private TwitterPlugin _twitter = TwitterPlugin.instance();
	private TwitterApiServer _server;
	
	
	@Before
	public void setUp() throws Exception
	{
		_server = startGame();
	}
	
	
	private void init( String consumerSecret ) throws Exception
	{
		_twitter.init( CONSUMER_KEY, consumerSecret, CALLBACK );
		// Every init, with keys or without, is expected to answer twitterInitialized with an empty
		// message.
		assertArrayEquals( new String[] { "twitterInitialized", "" }, next() );
	}
	
	
	private void login() throws Exception
	{
		init( CONSUMER_SECRET );
		_twitter.showLoginDialog();
		answerInDialog( _server, "screen_name=alice" );
		// The login message carries the user's name, not the screen name.
		assertArrayEquals( new String[] { "loginSucceeded", "Alice Example" }, next() );
	}
	
	
	@Test
	public void initStoresTheAppForALaterInitWithoutKeys() throws Exception
	{
		init( CONSUMER_SECRET );
		// Spoiling the prefix and then calling init with nulls shows that init brings back the
		// callback kept from the first init.
		TwitterPlugin.callbackUrlPrefix = "other";
		_twitter.init( null, null, null );
		assertArrayEquals( new String[] { "twitterInitialized", "" }, next() );
		assertEquals( CALLBACK, TwitterPlugin.callbackUrlPrefix );
	}
	
	
	@Test
	public void loginThroughTheDialogHoldsTheIssuedToken() throws Exception
	{
		login();
		assertTrue( _twitter.isLoggedIn() );
		// the stand-in takes the pair as alice's
		OAuthRequest request = new OAuthRequest( Verb.GET, "https://api.twitter.com/1.1/account/verify_credentials.json" );
		new ServiceBuilder().provider( TwitterApi.SSL.class ).apiKey( CONSUMER_KEY ).apiSecret( CONSUMER_SECRET ).build()
			.signRequest( new Token( _twitter.getAccessToken(), _twitter.getTokenSecret() ), request );
		assertEquals( "alice", new JSONObject( request.send().getBody() ).getString( "screen_name" ) );
	}
	
	
	@Test
	public void loginFailsWhenTheUserDeclinesCancelsOrThePageFails() throws Exception
	{
		init( CONSUMER_SECRET );
		_twitter.showLoginDialog();
		// A refusal sends the callback with ?denied=, which is expected to be reported as
		// cancelled.
		answerInDialog( _server, "deny=1" );
		assertArrayEquals( new String[] { "loginFailed", "cancelled" }, next() );
		
		_twitter.showLoginDialog();
		// Waits until the dialog is showing, so cancel() reaches a shown dialog; a cancel is also
		// expected to report cancelled.
		dialogWebView();
		ShadowDialog.getLatestDialog().cancel();
		assertArrayEquals( new String[] { "loginFailed", "cancelled" }, next() );
		
		_twitter.showLoginDialog();
		WebView webView = dialogWebView();
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the description is expected back unchanged as the
		// failure message.
		shadowOf( webView ).getWebViewClient().onReceivedError( webView, -2, "host not found", "https://api.twitter.com/oauth/authorize" );
		assertArrayEquals( new String[] { "loginFailed", "host not found" }, next() );
		assertFalse( _twitter.isLoggedIn() );
	}
	
	
	@Test
	public void loginFailsForAnUnknownConsumerSecret() throws Exception
	{
		init( "wrong-secret" );
		_twitter.showLoginDialog();
		// With the wrong secret the server refuses the signed request-token call, so the failure
		// comes before any dialog is shown.
		assertEquals( "loginFailed", next()[0] );
		assertNull( ShadowDialog.getLatestDialog() );
	}
	
	
	@Test
	public void aStoredLoginSucceedsWithoutADialog() throws Exception
	{
		// A token stored before init is expected to count as logged in; nothing is sent with it,
		// so the server never checks this pair.
		new TwitterSession( UnityPlayer.currentActivity ).storeAccessToken( new Token( "token", "secret" ), "Stored Name" );
		init( CONSUMER_SECRET );
		assertTrue( _twitter.isLoggedIn() );
		_twitter.showLoginDialog();
		assertArrayEquals( new String[] { "loginSucceeded", "Stored Name" }, next() );
		assertNull( ShadowDialog.getLatestDialog() );
	}
	
	
	@Test
	public void logoutForgetsTheToken() throws Exception
	{
		login();
		_twitter.logout();
		assertFalse( _twitter.isLoggedIn() );
		assertNull( _twitter.getAccessToken() );
		assertNull( _twitter.getTokenSecret() );
		// This later init must not bring the token back, so logout has to clear the stored copy as
		// well.
		init( CONSUMER_SECRET );
		assertFalse( _twitter.isLoggedIn() );
	}
	
	
	@Test
	public void loginThroughTheExternalBrowser() throws Exception
	{
		init( CONSUMER_SECRET );
		_twitter.showLoginDialogViaExternalBrowser( "myapp" );
		assertArrayEquals( new String[] { "twitterInitialized", "" }, next() );
		answerInBrowser( _server, "screen_name=bob" );
		assertArrayEquals( new String[] { "loginSucceeded", "Bob Example" }, next() );
		// The prefix becomes the given scheme plus ://connect, both in the plug-in and in its
		// TwitterSession.
		assertEquals( "myapp://connect", TwitterPlugin.callbackUrlPrefix );
		assertEquals( "myapp://connect", new TwitterSession( UnityPlayer.currentActivity ).getCallbackUrlPrefix() );
	}
	
	
	@Test
	public void theExternalBrowserLoginIgnoresOtherLinksAndFailsWhenDeclined() throws Exception
	{
		init( CONSUMER_SECRET );
		_twitter.showLoginDialogViaExternalBrowser( "myapp" );
		next();
		// A deep link with another scheme must be ignored: no message may arrive within one
		// second.
		TwitterPlugin.onNewIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "otherapp://connect?oauth_verifier=v" ) ) );
		assertNull( UnityPlayer.nextMessage( 1 ) );
		answerInBrowser( _server, "deny=1" );
		assertArrayEquals( new String[] { "loginFailed", "cancelled" }, next() );
	}
	
	
	@Test
	public void performRequestPostsAndReadsTheTimeline() throws Exception
	{
		login();
		for( String status : new String[] { "first", "second" } )
		{
			_twitter.performRequest( "post", "1.1/statuses/update.json", "{\"status\":\"" + status + "\"}" );
			assertEquals( "requestSucceeded", next()[0] );
		}
		// Paths with and without a leading slash must both reach the same route, and null params
		// must be accepted.
		_twitter.performRequest( "get", "/1.1/statuses/user_timeline.json", null );
		String[] answer = next();
		assertEquals( "requestSucceeded", answer[0] );
		JSONArray timeline = new JSONArray( answer[1] );
		// Newest first: the server reverses its list of the user's tweets.
		assertEquals( "second", timeline.getJSONObject( 0 ).getString( "text" ) );
		assertEquals( "first", timeline.getJSONObject( 1 ).getString( "text" ) );
		
		_twitter.performRequest( "get", "1.1/no/such/path.json", null );
		assertArrayEquals( new String[] { "requestFailed", "Twitter returned status code: 404" }, next() );
		_twitter.logout();
		_twitter.performRequest( "get", "/1.1/statuses/user_timeline.json", null );
		assertEquals( "requestFailed", next()[0] );
	}
	
	
	@Test
	public void postUpdateWithImageSendsTheStatusAndEveryByte() throws Exception
	{
		login();
		// (byte)i wraps, e.g. i = 200 gives -56, so every byte value occurs; the server counts the
		// media part one char per byte, so a length of 1000 shows that no byte was lost or
		// re-encoded.
		byte[] image = new byte[ 1000 ];
		for( int i = 0; i < image.length; i++ )
			image[i] = (byte)i;
		_twitter.postUpdateWithImage( "a picture", image );
		String[] answer = next();
		assertEquals( "requestSucceeded", answer[0] );
		JSONObject tweet = new JSONObject( answer[1] );
		assertEquals( "a picture", tweet.getString( "text" ) );
		assertEquals( image.length, tweet.getJSONObject( "entities" ).getJSONArray( "media" ).getJSONObject( 0 ).getInt( "bytes" ) );
	}
	
	
	@Test
	public void sendDirectMessageAnswersTheRawMessage() throws Exception
	{
		login();
		_twitter.sendDirectMessage( "bob", "hello bob" );
		String[] answer = next();
		assertEquals( "requestSucceeded", answer[0] );
		JSONObject message = new JSONObject( answer[1] );
		assertEquals( "bob", message.getString( "recipient_screen_name" ) );
		assertEquals( "hello bob", message.getString( "text" ) );
		
		// The server knows no user nobody and answers 404, which must come back as requestFailed.
		_twitter.sendDirectMessage( "nobody", "hello" );
		assertEquals( "requestFailed", next()[0] );
		
		// after logout nothing is sent, and the next account sends as itself
		_twitter.logout();
		_twitter.sendDirectMessage( "bob", "from nobody" );
		assertEquals( "requestFailed", next()[0] );
		_twitter.showLoginDialog();
		answerInDialog( _server, "screen_name=bob" );
		assertArrayEquals( new String[] { "loginSucceeded", "Bob Example" }, next() );
		_twitter.sendDirectMessage( "alice", "hello alice" );
		assertEquals( "bob", new JSONObject( next()[1] ).getString( "sender_screen_name" ) );
	}
	
	
	@Test
	public void performRawRequestSendsAJsonBody() throws Exception
	{
		login();
		// bob already exists from startGame, so this only returns his id_str for the recipient_id.
		String bob = _server.addUser( "bob", "Bob Example" );
		_twitter.performRawRequest( "post", "/1.1/direct_messages/events/new.json", "{\"event\":{\"type\":\"message_create\",\"message_create\":"
			+ "{\"target\":{\"recipient_id\":\"" + bob + "\"},\"message_data\":{\"text\":\"raw hello\"}}}}" );
		String[] answer = next();
		assertEquals( "requestSucceeded", answer[0] );
		assertTrue( new JSONObject( answer[1] ).getJSONObject( "event" ).has( "id" ) );
		// The server keeps the text under bob, which confirms the body reached the right
		// recipient.
		assertTrue( _server.messagesTo( "bob" ).contains( "raw hello" ) );
	}
}
