package com.ixsafen;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

public class TwitterSession
{
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;

	private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String TWEET_USER_NAME = "user_name";

	private static final String APP_CONSUMER_KEY = "app_consumer_key";
	private static final String APP_CONSUMER_SECRET = "app_consumer_secret";
	private static final String APP_CALLBACK_URL = "app_callback_url_prefix";
	private static final String SHARED = "Twitter_Preferences";


	public TwitterSession( Context context )
	{
		// One private preferences file holds both the app details and the user's token.
		sharedPref = context.getSharedPreferences( SHARED, Context.MODE_PRIVATE );
		// One editor is reused for every write. Each store method commits synchronously before
		// returning.
		editor = sharedPref.edit();
	}

	
	// stores the access token and its separated parts
	public void storeAccessToken( Token accessToken, String username )
	{
		editor.putString( TWEET_AUTH_KEY, accessToken.getToken() );
		editor.putString( TWEET_AUTH_SECRET_KEY, accessToken.getSecret() );
		editor.putString( TWEET_USER_NAME, username );
		editor.commit();
	}
	
	
	// stores the app details necessary to log in
	public void storeAppDetails( String consumerKey, String consumerSecret, String callbackUrlPrefix )
	{
		editor.putString( APP_CONSUMER_KEY, consumerKey );
		editor.putString( APP_CONSUMER_SECRET, consumerSecret );
		editor.putString( APP_CALLBACK_URL, callbackUrlPrefix );
		editor.commit();		
	}
	
	
	// stores just the callbackUrlPrefix field to the session. Useful when changing from showLoginDialog to showLoginDialogViaExternalBrowser
	public void setCallbackUrlPrefix( String callbackUrlPrefix )
	{
		// Rewrites the key and secret with their current stored values ("" if none), changing only
		// the callback.
		storeAppDetails( getConsumerKey(), getConsumerSecret(), callbackUrlPrefix );
	}
	
	
	// clears out the access token and its secret
	public void resetAccessToken()
	{
		// A null value removes the key. getAccessToken then returns null and getUsername returns
		// "".
		editor.putString( TWEET_AUTH_KEY, null );
		editor.putString( TWEET_AUTH_SECRET_KEY, null );
		editor.putString( TWEET_USER_NAME, null );
		editor.commit();
	}
	
	
	// returns the stored consumer key
	public String getConsumerKey()
	{
		return sharedPref.getString( APP_CONSUMER_KEY, "" );
	}

	
	// returns the stored consumer secret
	public String getConsumerSecret()
	{
		return sharedPref.getString( APP_CONSUMER_SECRET, "" );
	}

	
	// returns the stored callback url prefix
	public String getCallbackUrlPrefix()
	{
		return sharedPref.getString( APP_CALLBACK_URL, "" );
	}

	
	// returns the twitter username
	public String getUsername()
	{
		return sharedPref.getString( TWEET_USER_NAME, "" );
	}

	
	// returns the Twitter access token or null if none is stored
	public Token getAccessToken()
	{
		String token = sharedPref.getString( TWEET_AUTH_KEY, null );
		String tokenSecret = sharedPref.getString( TWEET_AUTH_SECRET_KEY, null );

		// Both halves are required. A token stored without its secret counts as logged out.
		if( token != null && tokenSecret != null )
			return new Token( token, tokenSecret );
		else
			return null;
	}
}
