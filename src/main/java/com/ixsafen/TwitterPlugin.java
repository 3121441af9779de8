package com.ixsafen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterObjectFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Shared plugin object. The static deep-link handler and the Unity-facing methods all act on the
 * single instance returned by instance().
 */
public class TwitterPlugin extends TwitterPluginBase
{
	/**
	 * Set by initBlockingThread, then replaced by the stored value whenever init runs without
	 * keys. onNewIntent ignores links that don't start with it, and both verifier parsers replace
	 * it with "http://x", so the link parses as an http URL with the same query.
	 */
	public static String callbackUrlPrefix = "twitterplugin";
	
	// urls for the Twitter APIs
	private final static String apiUrlPrefix = "https://api.twitter.com";
	private final static String apiUploadUrlPrefix = "https://api.twitter.com";
	
	private OAuthService _service;
	private Token _requestToken;
	private Token _accessToken;

	private TwitterSession _session;
	private Twitter _twitter;
	
	
	// handles an incoming deep link that completes an external browser login
	public static void onNewIntent( Intent intent )
	{
		Uri targetUri = intent.getData();
		if( targetUri != null )
		{
			String launchUrl = targetUri.toString();
			// Links for other handlers fall through here untouched, so the match depends on
			// callbackUrlPrefix being current when the link arrives.
			if( !launchUrl.startsWith( callbackUrlPrefix ) )
			{
				Log.i( "Prime31", "deep link not for TwitterPlugin. bailing." );
				return;
			}
			
			Log.i( "Prime31", "incoming deep link being processed by TwitterPlugin: " + targetUri );
		
			Log.i( "Prime31", "login complete. Attempting to fetch the oauth_verifier or see if there is a canceled login." );
			try
			{
				if( !launchUrl.startsWith( "http" ) )
					launchUrl = launchUrl.replace( callbackUrlPrefix, "http://x" );
				
				// holds if we found or not the oauth_verifier key
				boolean foundVerifier = false;
				URL url = new URL( launchUrl );
				
				// verify we got the oauth_verifier key/value pair
				String query = url.getQuery();
				String oauthVerifier = null;
				
				// Each pair is split on "=" and both sides are URL-decoded. The first
				// oauth_verifier wins. A query without one is reported to Unity as a cancelled
				// login.
				String[] array = query.split( "&" );
				for( String param : array )
				{
					String[] v = param.split( "=" );
					String name = URLDecoder.decode( v[0], "UTF-8" );
	
					if( name.equals( "oauth_verifier" ) )
					{
						oauthVerifier = URLDecoder.decode( v[1], "UTF-8" );
						foundVerifier = true;		
						Log.i( "Prime31", "found verifier" );
						break;
					}
				}
				
				if( foundVerifier )
				{
					// Runs on the singleton, whose _requestToken must still be the one from the
					// request that opened the browser.
					TwitterPlugin.instance().continueLoginWithVerifier( oauthVerifier );
				}
				// the request was canceled
				else
				{
					TwitterPlugin.instance().UnitySendMessage( "loginFailed", "cancelled" );
				}
			}
			catch( MalformedURLException e ) 
			{
				e.printStackTrace();
				TwitterPlugin.instance().UnitySendMessage( "loginFailed", "malformedURL: " + e.getMessage() );
			}
			catch( UnsupportedEncodingException e )
			{
				e.printStackTrace();
				TwitterPlugin.instance().UnitySendMessage( "loginFailed", "couldn't decode URL: " + e.getMessage() );
			}
		}
	}
	
	
	/**
	 * Builds the twitter4j client from the stored session token and caches it until logout or the
	 * next login. Requires a stored access token.
	 */
	private Twitter getTwitter()
	{
		if( _twitter == null )
		{
			Token accessToken = _session.getAccessToken();
			ConfigurationBuilder cb = new ConfigurationBuilder();
			
			// The JSON store must stay enabled: sendDirectMessage reads the raw response through
			// TwitterObjectFactory.getRawJSON.
			cb.setDebugEnabled( true )
			.setJSONStoreEnabled( true )
			.setOAuthConsumerKey( _session.getConsumerKey() )
			.setOAuthConsumerSecret( _session.getConsumerSecret() )
			.setOAuthAccessToken( accessToken.getToken() )
			.setOAuthAccessTokenSecret( accessToken.getSecret() );
	
			TwitterFactory tf = new TwitterFactory( cb.build() );
			_twitter = tf.getInstance();
		}

		return _twitter;		
	}

	
	// initialization stuff. sets up the session and the Scribe OAuth service
	private void initBlockingThread( String consumerKey, String consumerSecret, String callbackUrl )
	{
		callbackUrlPrefix = callbackUrl; // need to set this early on for deep link login
		Log.i( "Prime31", "initializing Twitter service" );
		_session = new TwitterSession( getActivity() );
		// Restores a token saved by an earlier login, so isLoggedIn holds across restarts without
		// a new dialog.
		_accessToken = _session.getAccessToken();
		
		// if consumerKey and consumerSecret are not null we are forcing an update/store. They get stored on the session
		if( consumerKey != null && consumerSecret != null )
		{
			_session.storeAppDetails( consumerKey, consumerSecret, callbackUrl );
		}
		// otherwise use the stored values
		else
		{
			// Stored values default to "" when nothing has been saved yet.
			consumerKey = _session.getConsumerKey();
			consumerSecret = _session.getConsumerSecret();
			callbackUrlPrefix = _session.getCallbackUrlPrefix();
		}

		// initialize our service with all our params
		_service = new ServiceBuilder().provider( TwitterApi.SSL.class ).apiKey( consumerKey )
										.apiSecret( consumerSecret ).callback( callbackUrlPrefix )
										.build();
		
		Log.i( "Prime31", "initialized Twitter service." );
		// Sent from the init thread once _service exists. Calls that need the service return early
		// until then.
		UnitySendMessage( "twitterInitialized", "" );
	}

	
	// shows the auth dialog so the user can fill in their username/password and allow the app access. returns notification to the unity side on completion
	private void showLoginDialog( final String url )
	{
		// Already logged in: reports success with the stored username and makes no network call.
		if( isLoggedIn() )
		{
			UnitySendMessage( "loginSucceeded", _session.getUsername() );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				TwitterDialog.DialogListener listener = new TwitterDialog.DialogListener()
				{
					public void onComplete( String value )
					{
						Log.i( "Prime31", "login complete. fetching oauth_verifier" );

						try
						{
							// Same rewrite as in onNewIntent, so java.net.URL can parse the
							// callback.
							if( !value.startsWith( "http" ) )
								value = value.replace( callbackUrlPrefix, "http://x" );
							
							// holds if we found or not the oauth_verifier key
							boolean foundVerifier = false;
							URL url = new URL( value );
							
							// verify we got the oauth_verifier key/value pair
							String query = url.getQuery();
							String oauthVerifier = null;
							
							// Same rule as the deep-link path: the first oauth_verifier wins, and
							// its absence counts as cancellation.
							String[] array = query.split( "&" );
							for( String param : array )
							{
								String[] v = param.split( "=" );
								String name = URLDecoder.decode( v[0], "UTF-8" );
			
								if( name.equals( "oauth_verifier" ) )
								{
									oauthVerifier = URLDecoder.decode( v[1], "UTF-8" );
									foundVerifier = true;		
									Log.i( "Prime31", "found verifier" );
									break;
								}
							}
							
							if( foundVerifier )
							{
								continueLoginWithVerifier( oauthVerifier );
							}
							// the request was canceled
							else
							{
								UnitySendMessage( "loginFailed", "cancelled" );
							}
						}
						catch( MalformedURLException e ) 
						{
							e.printStackTrace();
							UnitySendMessage( "loginFailed", "malformedURL: " + e.getMessage() );
						}
						catch( UnsupportedEncodingException e )
						{
							e.printStackTrace();
							UnitySendMessage( "loginFailed", "couldn't decode URL: " + e.getMessage() );
						}
					}

					public void onError( String value )
					{
						UnitySendMessage( "loginFailed", value );
					}
				};

				Log.i( "Prime31", "prepping login dialog with url: " + url );
				final TwitterDialog dialog = new TwitterDialog( getActivity(), url, listener );
				
				// Dismissing the dialog reports the same "cancelled" reason as a callback without
				// a verifier.
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface arg0 )
					{
						UnitySendMessage( "loginFailed", "cancelled" );
					}
				});
				dialog.show();				
			}
		} );
	}
	
	
	// handles fetching (on a background thread) the tokens for the user based on the oauthVerifier. errors can be returned either when fetching the
	// access token or if/when we get/parse the JSON from the request
	private void continueLoginWithVerifier( final String oauthVerifier )
	{
		// Token exchange and the credentials call are network work, so they run on their own
		// thread.
		new Thread( new Runnable()
		{
			public void run()
			{
				Log.i( "Prime31", "continuing login with verifier" );
				Response response = null;
				
				try
				{
					// we need to catch the case where we have jettisoned out of the login flow but not cleaned up the service
					if( _service == null )
					{
						Log.i( "Prime31", "null service found. this probably means we got jettisoned while in the background. doing blocking init on background thread now" );
						// Null keys make init reload the consumer key, secret and callback prefix
						// from the session.
						initBlockingThread( null, null, null );
					}
				
					// Get the access token
					Verifier verifier = new Verifier( oauthVerifier );
					Log.i( "Prime31", "Fetching access token" );
					// Needs the request token issued by the same login attempt that produced this
					// verifier.
					_accessToken = _service.getAccessToken( _requestToken, verifier );
					
					// lets make a call to verify_credentials so we can get the username for the GUI
					Log.i( "Prime31", "Got access token. preparing request to verify_credentials" );
					// Called only to learn the account name that is stored with the token.
					OAuthRequest request = new OAuthRequest( Verb.GET, apiUrlPrefix + "/1.1/account/verify_credentials.json" );
					_service.signRequest( _accessToken, request );
					response = request.send();
				}
				catch( IllegalArgumentException iae )
				{
					UnitySendMessage( "loginFailed", iae.getMessage() );
					return;
				}
				catch( Exception e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
					return;
				}
				
				try
				{
					// now we have to parse our response to get the username
					Log.i( "Prime31", "credentials verified. getting body" );
					JSONObject user = new JSONObject( response.getBody() );
					// The "name" field of the response is what gets stored as the username.
					String username = user.getString( "name" );
					
					// we must be authorized so store our credentials
					_session.storeAccessToken( _accessToken, username );
					_twitter = null;
					
					// let the GUI know that the login was successful
					UnitySendMessage( "loginSucceeded", username );
				}
				catch( JSONException e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
				}
			}
		}).start();
	}

	
	// performs all Twitter requests and sends the response body to Unity
	private void performRequestInternal( String requestType, String url, Bundle params )
	{
		try
		{
			Verb verb;
			// Any type other than "get" (any case) is sent as POST, e.g. "delete" becomes POST.
			if( requestType.compareToIgnoreCase( "get" ) == 0 )
				verb = Verb.GET;
			else
				verb = Verb.POST;
			
			if( !url.startsWith( "/" ) )
				url = "/" + url;
			
			OAuthRequest request = new OAuthRequest( verb, apiUrlPrefix + url );
			// Params are always sent on the query string, for POST as well as GET.
			if( params != null )
			{
				Set<String> allKeys = params.keySet();
				for( String key : allKeys )
					request.addQuerystringParameter( key, params.getString( key ) );
			}
			
			_service.signRequest( _accessToken, request );
			Response response = request.send();
			
			// An unsuccessful status becomes an exception, so Unity gets requestFailed with the
			// code instead of the body.
			if( !response.isSuccessful() )
				throw new Exception( "Twitter returned status code: " + response.getCode() );
		
			UnitySendMessage( "requestSucceeded", response.getBody() );
		}
		catch( Exception e )
		{
			String message = e.getMessage();
			// getMessage() can be null; Unity always receives a non-null reason.
			UnitySendMessage( "requestFailed", message != null ? message : "Error performing request" );
		}
	}

	
	// performs all Twitter raw body requests and sends the response body to Unity
	private void performRawRequestInternal( String requestType, String url, String body )
	{
		try
		{
			Verb verb;
			if( requestType.compareToIgnoreCase( "get" ) == 0 )
				verb = Verb.GET;
			else
				verb = Verb.POST;
	
			// Same verb and path rules as performRequestInternal.
			if( !url.startsWith( "/" ) )
				url = "/" + url;
	
			OAuthRequest request = new OAuthRequest( verb, apiUrlPrefix + url );
			Log.i( "Prime31", "injecting application/json header" );
			request.addHeader( "Content-Type", "application/json" );
			request.addPayload( body );
			_service.signRequest( _accessToken, request );
			Response response = request.send();
	
			if( !response.isSuccessful() )
				throw new Exception( "Twitter returned status code: " + response.getCode() );
	
			UnitySendMessage( "requestSucceeded", response.getBody() );
		}
		catch( Exception e )
		{
			String message = e.getMessage();
			UnitySendMessage( "requestFailed", message != null ? message : "Error performing request" );
		}
	}

	
	// handles a media POST request
	private void performMultipartRequestInternal( String url, Bundle params, byte[] image )
	{
		try
		{
			// The path is used as given, so callers must pass it with a leading slash.
			OAuthRequest request = new OAuthRequest( Verb.POST, apiUrlPrefix + url );
	
			// note the boundary id matches what is being written to the stream
			String boundaryId = "---------------------------14737809831466499882746641449";
	
			// The header's boundary must match every delimiter written below. The final delimiter
			// adds a trailing "--".
			request.addHeader( "Content-Type", "multipart/form-data; boundary=" + boundaryId );
			request.addHeader( "Connection", "Keep-Alive" );
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write( ( "--" + boundaryId + "\r\n" ).getBytes() );
			os.write( "Content-Disposition: form-data; name=\"media[]\"; filename=\"screenshot.png\"\r\n".getBytes() );
			os.write( "Content-Type: application/octet-stream\r\n\r\n".getBytes() );
	
			// write the image all at once
			os.write( image );
			os.write( "\r\n".getBytes() );
	
			// end the image part, start the status part
			os.write( ( "--" + boundaryId + "\r\n" ).getBytes() );
			os.write( "Content-Disposition: form-data; name=\"status\"\r\n\r\n".getBytes() );
	
			// write the status string and close the multipart request
			os.write( params.getString( "status" ).getBytes() );
			os.write( "\r\n".getBytes() );
			os.write( ( "--" + boundaryId + "--\r\n" ).getBytes() );
			
			request.addPayload( os.toByteArray() );
			_service.signRequest( _accessToken, request );
			Response response = request.send();
	
			Log.i( "Prime31", "Twitter response status code: " + response.getCode() );
	
			if( !response.isSuccessful() )
				throw new Exception( "Twitter returned status code: " + response.getCode() );
	
			UnitySendMessage( "requestSucceeded", response.getBody() );
		}
		catch( Exception e )
		{
			String message = e.getMessage();
			UnitySendMessage( "requestFailed", message != null ? message : "Error performing request" );
		}
	}

	
	//////////////////////////////// public interface stuff start here ////////////////////////////////
		
	
	// intializes the Twitter web service for the specified application
	public void init( final String consumerKey, final String consumerSecret, final String callbackUrl )
	{
		// the actual init runs on a background thread
		new Thread( new Runnable()
		{	
			// Init runs here, off the caller's thread, because it reads and commits shared
			// preferences.
			public void run()
			{
				initBlockingThread( consumerKey, consumerSecret, callbackUrl );
			}
		} ).start();
	}
	
	
	// checks if the user has logged in (we have valid tokens)
	public boolean isLoggedIn()
	{
		// Only checks that a token is held. It is not validated with Twitter.
		return _accessToken != null;
	}
	
	
	// returns the access token for use with 3rd party apps
	public String getAccessToken()
	{
		return _accessToken != null ? _accessToken.getToken() : null;
	}

	
	// returns the access token secret for use with 3rd party apps
	public String getTokenSecret()
	{
		return _accessToken != null ? _accessToken.getSecret() : null;
	}

	
	// shows the login dialog. if the user is already logged in returns immediately with a callback
	public void showLoginDialog()
	{
		// check to make sure we have had our init() method called
		if( _service == null )
		{
			Log.i( "Prime31", "service is null. We can't do anything until init is called" );
			return;
		}
		
		Log.i( "Prime31", "spawning new thread to fetch request token" );
		// get the request token on a background thread and then show the web view
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Kept on the instance for continueLoginWithVerifier. Starting another login
					// replaces it.
					_requestToken = _service.getRequestToken();
					Log.i( "Prime31", "received reqeust token" );
					
					final String authUrl = _service.getAuthorizationUrl( _requestToken );
					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							Log.i( "Prime31", "showing login dialog" );
							showLoginDialog( authUrl );
						}
					} );
				}
				catch( Exception e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
					Log.i( "Prime31", "error getting token: " + e.getMessage() );
				}
			}
		}).start();		
	}
	
	
	// starts the login in an external browser. the result comes back as a deep link handled by onNewIntent
	public void showLoginDialogViaExternalBrowser( String callbackUrlScheme )
	{
		// re-init with the new callback url. If the dialog hasn't been opened the service will be null!
		initBlockingThread( _session.getConsumerKey(), _session.getConsumerSecret(), callbackUrlScheme + "://" + "connect" );
		
		// check to make sure we have had our init() method called
		if( _service == null )
		{
			Log.i( "Prime31", "service is null. We can't do anything until init is called" );
			return;
		}
		
		// The manifest's intent-filter must match "<scheme>://connect". onNewIntent only accepts
		// links starting with that prefix.
		Log.i( "Prime31", "you have requested for an external browser to be used for authentication so please ensure you have properly setup your intent-filter in your AndroidManifest" );
		Log.i( "Prime31", "storing new callbackUrl: " + callbackUrlScheme );
		_session.setCallbackUrlPrefix( callbackUrlScheme + "://" + "connect" );
		
		Log.i( "Prime31", "spawning new thread to fetch request token" );
		// get the request token on a background thread and then open the external browser
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					_requestToken = _service.getRequestToken();
					Log.i( "Prime31", "received request token" );
					
					final String authUrl = _service.getAuthorizationUrl( _requestToken );
					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							Log.i( "Prime31", "opening external browser for authentication" );
		                    // The result comes back as a deep link through onNewIntent, not
		                    // through a dialog listener.
		                    getActivity().startActivity( new Intent( android.content.Intent.ACTION_VIEW, Uri.parse( authUrl ) ) );
						}
					} );
				}
				catch( Exception e )
				{
					UnitySendMessage( "loginFailed", e.getMessage() );
					Log.i( "Prime31", "error getting token: " + e.getMessage() );
				}
			}
		}).start();		
	}

	
	// logs out of Twitter by clearing the stored and in-memory tokens
	public void logout()
	{
		// Clears the saved and in-memory tokens and the cached twitter4j client. Consumer key,
		// secret and callback prefix are kept.
		_session.resetAccessToken();
		_accessToken = null;
		_requestToken = null;
		_twitter = null;
	}

	
	// handles posting a tweet with an image
	public void postUpdateWithImage( final String update, final byte[] image )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				// image must be non-null.
				Log.i( "Prime31", "got image bytes with length: " + image.length );

				Bundle params = new Bundle();
				params.putString( "status", update );
				performMultipartRequestInternal( "/1.1/statuses/update_with_media.json", params, image );
			}
		} ).start();
	}
	
	
	// sends any kind of request off to Twitter and calls back when the request is finished
	public void performRequest( final String requestType, final String url, final String jsonString )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					Bundle bundle = null;
					// Null or empty JSON sends the request with no params.
					if( jsonString != null && jsonString.length() > 0 )
					{
						bundle = new Bundle();

						JSONObject jObj = new JSONObject( jsonString );
						Iterator<String> iter = jObj.keys();
						while( iter.hasNext() )
						{
							String key = iter.next();
							// Values are read with getString, so non-string JSON values are sent
							// as text, e.g. {"count":5} sends "5".
							bundle.putString( key, jObj.getString( key ) );
						}
					}

					performRequestInternal( requestType, url, bundle );
				}
				catch( JSONException e )
				{
					Log.i( "Prime31", "error decoding request data: " + e.getMessage() );
					UnitySendMessage( "requestFailed", e.getMessage() );
				}
			}
		} ).start();
	}
	
	
	// sends a request with a raw (JSON) body off to Twitter and calls back when the request is finished
	public void performRawRequest( final String requestType, final String url, final String body )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				performRawRequestInternal( requestType, url, body );
			}
		} ).start();
	}


	// sends a direct message to the given user
	public void sendDirectMessage( final String to, final String message )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					// Uses the cached client, built from the stored token when it was first needed.
					// Without a stored token this fails and Unity gets requestFailed.
					DirectMessage dm = getTwitter().sendDirectMessage( to, message );
					String json = TwitterObjectFactory.getRawJSON( dm );
					UnitySendMessage( "requestSucceeded", json );
				}
				catch( Exception e )
				{
					e.printStackTrace();
					UnitySendMessage( "requestFailed", e.getMessage() != null ? e.getMessage() : "Error performing request" );
				}
			}
		} ).start();
	}


	
}
