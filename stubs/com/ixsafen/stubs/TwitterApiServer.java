/*
 * Serves a small imitation of the Twitter OAuth 1.0a and REST endpoints from a loopback
 * HttpServer, and sends every https request for api.twitter.com in this JVM to it. All handling is
 * synchronized on the one shared instance, and users, tokens, tweets and messages live only in
 * memory.
 */
package com.ixsafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Twitter API, which can't be had here: a small working server on 127.0.0.1. It
 * knows one app and the users added to it, checks every request but the authorize page as OAuth
 * 1.0a (HMAC-SHA1), issues request and access tokens, and keeps the tweets and direct messages it
 * is sent. Once per JVM it routes https://api.twitter.com to itself and refuses other https hosts.
 */
public class TwitterApiServer
{
	private static TwitterApiServer _shared;
	
	private final String _consumerKey;
	private final String _consumerSecret;
	private final HttpServer _server;
	private long _nextId = 1000;
	private final Map<String, JSONObject> _users = new HashMap<String, JSONObject>();
	private final Map<String, Token> _tokens = new HashMap<String, Token>();
	private final Map<String, List<JSONObject>> _tweets = new HashMap<String, List<JSONObject>>();
	private final Map<String, List<String>> _messages = new HashMap<String, List<String>>();
	
	// a request token (access false) or an access token that the stand-in issued
	private static class Token
	{
		boolean access;
		String secret = UUID.randomUUID().toString();
		String callback;
		String verifier;
		JSONObject user;
	}
	
	private static class Refusal extends Exception
	{
		final int status;
		
		Refusal( int status, String message )
		{
			super( message );
			this.status = status;
		}
	}
	
	
	// starts the one stand-in of this JVM for the app with this key and secret
	public static synchronized TwitterApiServer start( String consumerKey, String consumerSecret ) throws IOException
	{
		// Only the first call creates the server; later calls ignore their key and secret. The URL
		// stream handler factory can be set only once per JVM.
		if( _shared == null )
		{
			_shared = new TwitterApiServer( consumerKey, consumerSecret );
			URL.setURLStreamHandlerFactory( protocol -> !protocol.equals( "https" ) ? null : new URLStreamHandler()
			{
				protected URLConnection openConnection( URL url ) throws IOException
				{
					if( !url.getHost().equals( "api.twitter.com" ) )
						throw new IOException( "no route to " + url.getHost() );
					return new URL( "http", "127.0.0.1", _shared._server.getAddress().getPort(), url.getFile() ).openConnection();
				}
			} );
		}
		return _shared;
	}
	
	
	private TwitterApiServer( String consumerKey, String consumerSecret ) throws IOException
	{
		_consumerKey = consumerKey;
		_consumerSecret = consumerSecret;
		_server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		_server.createContext( "/", this::handle );
		_server.start();
	}
	
	
	// adds a user who can sign in, unless one with that screen name is there, and returns the id
	public synchronized String addUser( String screenName, String name ) throws JSONException
	{
		if( !_users.containsKey( screenName ) )
		{
			long id = _nextId++;
			_users.put( screenName, new JSONObject().put( "id", id ).put( "id_str", "" + id ).put( "name", name ).put( "screen_name", screenName ) );
		}
		return _users.get( screenName ).getString( "id_str" );
	}
	
	
	// the texts of the direct messages kept for a user
	public synchronized List<String> messagesTo( String screenName )
	{
		return _messages.computeIfAbsent( screenName, k -> new ArrayList<String>() );
	}
	
	
	// plays the browser: opens an authorize URL with the user's choice added ("screen_name=alice"
	// or "deny=1") and returns where the page redirects to, without following it
	public String authorize( String authorizeUrl, String choice ) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL( authorizeUrl + "&" + choice ).openConnection();
		connection.setInstanceFollowRedirects( false );
		return connection.getHeaderField( "Location" );
	}
	
	
	private synchronized void handle( HttpExchange exchange ) throws IOException
	{
		int status;
		String answer;
		try
		{
			answer = answer( exchange );
			status = exchange.getResponseHeaders().containsKey( "Location" ) ? 302 : 200;
		}
		catch( Exception e )
		{
			status = e instanceof Refusal ? ( (Refusal)e ).status : 500;
			// The code in the error body is the HTTP status, unlike Twitter, which uses its own
			// error codes such as 34 for a page that does not exist.
			answer = "{\"errors\":[{\"code\":" + status + ",\"message\":" + JSONObject.quote( e instanceof Refusal ? e.getMessage() : "" + e ) + "}]}";
		}
		byte[] bytes = answer.getBytes( StandardCharsets.UTF_8 );
		exchange.sendResponseHeaders( status, bytes.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}
	
	
	private String answer( HttpExchange exchange ) throws Exception
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = "" + exchange.getRequestHeaders().getFirst( "Content-Type" );
		List<String[]> params = pairs( exchange.getRequestURI().getRawQuery() );
		if( contentType.startsWith( "application/x-www-form-urlencoded" ) )
			params.addAll( pairs( new String( body, StandardCharsets.UTF_8 ) ) );
		Map<String, String> values = new HashMap<String, String>();
		for( String[] pair : params )
			values.putIfAbsent( pair[0], pair[1] );
		
		// The authorize page takes the user's choice as query parameters and redirects at once,
		// unlike Twitter, which shows a sign-in page.
		if( path.equals( "/oauth/authorize" ) )
		{
			Token request = _tokens.get( values.get( "oauth_token" ) );
			if( request == null || request.access )
				throw new Refusal( 401, "unknown request token" );
			String token = URLEncoder.encode( values.get( "oauth_token" ), "UTF-8" );
			boolean denied = values.containsKey( "deny" );
			if( !denied )
			{
				request.user = user( "screen_name", values.get( "screen_name" ) );
				request.verifier = UUID.randomUUID().toString();
			}
			exchange.getResponseHeaders().set( "Location", request.callback + ( denied ? "?denied=" + token : "?oauth_token=" + token + "&oauth_verifier=" + request.verifier ) );
			return "";
		}
		
		// every other request is checked as OAuth 1.0a
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = Pattern.compile( "(\\w+)=\"([^\"]*)\"" ).matcher( "" + exchange.getRequestHeaders().getFirst( "Authorization" ) );
		while( m.find() )
		{
			oauth.put( m.group( 1 ), URLDecoder.decode( m.group( 2 ), "UTF-8" ) );
			if( m.group( 1 ).startsWith( "oauth_" ) && !m.group( 1 ).equals( "oauth_signature" ) )
				params.add( new String[] { m.group( 1 ), oauth.get( m.group( 1 ) ) } );
		}
		if( !_consumerKey.equals( oauth.get( "oauth_consumer_key" ) ) )
			throw new Refusal( 401, "unknown consumer key" );
		String tokenName = oauth.getOrDefault( "oauth_token", "" );
		Token token = _tokens.get( tokenName );
		boolean requestTokenStep = path.equals( "/oauth/request_token" );
		boolean accessTokenStep = path.equals( "/oauth/access_token" );
		if( requestTokenStep ? !tokenName.isEmpty() : token == null || token.access == accessTokenStep )
			throw new Refusal( 401, "invalid or expired token" );
		// Only the signature is checked; the timestamp and nonce are not, unlike Twitter, which
		// refuses a timestamp out of range.
		if( !signature( exchange.getRequestMethod(), path, params, token == null ? "" : token.secret ).equals( oauth.get( "oauth_signature" ) ) )
			throw new Refusal( 401, "could not authenticate you" );
		
		if( requestTokenStep )
		{
			Token request = new Token();
			request.callback = oauth.get( "oauth_callback" );
			return "oauth_token=" + issue( request ) + "&oauth_token_secret=" + request.secret + "&oauth_callback_confirmed=true";
		}
		if( accessTokenStep )
		{
			_tokens.remove( tokenName );
			if( token.verifier == null || !token.verifier.equals( oauth.get( "oauth_verifier" ) ) )
				throw new Refusal( 401, "invalid verifier" );
			Token access = new Token();
			access.access = true;
			access.user = token.user;
			return "oauth_token=" + issue( access ) + "&oauth_token_secret=" + access.secret + "&user_id=" + token.user.getLong( "id" ) + "&screen_name=" + token.user.getString( "screen_name" );
		}
		return route( exchange.getRequestMethod() + " " + path, values, contentType, body, token.user ).toString();
	}
	
	
	private Object route( String request, Map<String, String> values, String contentType, byte[] body, JSONObject user ) throws Exception
	{
		switch( request )
		{
			case "GET /1.1/account/verify_credentials.json":
				return user;
			case "POST /1.1/statuses/update.json":
				return tweet( user, values.get( "status" ) );
			case "GET /1.1/statuses/user_timeline.json":
				String screenName = values.getOrDefault( "screen_name", user.getString( "screen_name" ) );
				List<JSONObject> tweets = _tweets.getOrDefault( screenName, new ArrayList<JSONObject>() );
				JSONArray timeline = new JSONArray();
				for( int i = tweets.size() - 1; i >= 0; i-- )
					timeline.put( tweets.get( i ) );
				return timeline;
			case "POST /1.1/statuses/update_with_media.json":
				Map<String, String> parts = parts( contentType, body );
				JSONObject media = new JSONObject().put( "type", "photo" ).put( "bytes", parts.get( "media[]" ).length() );
				return tweet( user, new String( parts.get( "status" ).getBytes( StandardCharsets.ISO_8859_1 ), StandardCharsets.UTF_8 ) )
					.put( "entities", new JSONObject().put( "media", new JSONArray().put( media ) ) );
			case "POST /1.1/direct_messages/new.json":
				JSONObject recipient = user( "screen_name", values.get( "screen_name" ) );
				messagesTo( recipient.getString( "screen_name" ) ).add( values.get( "text" ) );
				return new JSONObject().put( "id", _nextId++ ).put( "text", values.get( "text" ) ).put( "created_at", now() )
					.put( "sender_id", user.getLong( "id" ) ).put( "sender_screen_name", user.getString( "screen_name" ) ).put( "sender", user )
					.put( "recipient_id", recipient.getLong( "id" ) ).put( "recipient_screen_name", recipient.getString( "screen_name" ) ).put( "recipient", recipient );
			case "POST /1.1/direct_messages/events/new.json":
				JSONObject event = new JSONObject( new String( body, StandardCharsets.UTF_8 ) ).getJSONObject( "event" );
				JSONObject create = event.getJSONObject( "message_create" );
				recipient = user( "id_str", create.getJSONObject( "target" ).getString( "recipient_id" ) );
				messagesTo( recipient.getString( "screen_name" ) ).add( create.getJSONObject( "message_data" ).getString( "text" ) );
				create.put( "sender_id", user.getString( "id_str" ) );
				return new JSONObject().put( "event", event.put( "id", "" + _nextId++ ).put( "created_timestamp", "" + System.currentTimeMillis() ) );
			default:
				throw new Refusal( 404, "Sorry, that page does not exist" );
		}
	}
	
	
	// keeps a tweet of the user's and returns it
	private JSONObject tweet( JSONObject user, String text ) throws JSONException
	{
		long id = _nextId++;
		JSONObject tweet = new JSONObject().put( "id", id ).put( "id_str", "" + id ).put( "text", text ).put( "created_at", now() ).put( "user", user );
		_tweets.computeIfAbsent( user.getString( "screen_name" ), k -> new ArrayList<JSONObject>() ).add( tweet );
		return tweet;
	}
	
	
	private static String now()
	{
		return new SimpleDateFormat( "EEE MMM dd HH:mm:ss Z yyyy", Locale.US ).format( new Date() );
	}
	
	
	// the parts of a multipart/form-data body by name, each as ISO-8859-1 text, so one char a byte
	private static Map<String, String> parts( String contentType, byte[] body )
	{
		Map<String, String> parts = new HashMap<String, String>();
		String boundary = contentType.substring( contentType.indexOf( "boundary=" ) + 9 );
		for( String part : new String( body, StandardCharsets.ISO_8859_1 ).split( Pattern.quote( "--" + boundary ) ) )
		{
			int start = part.indexOf( "\r\n\r\n" );
			Matcher name = Pattern.compile( "name=\"([^\"]*)\"" ).matcher( part );
			if( start >= 0 && name.find() && name.start() < start )
				parts.put( name.group( 1 ), part.substring( start + 4, part.length() - 2 ) );
		}
		return parts;
	}
	
	
	// the Base64 HMAC-SHA1 signature of a request, keyed with the consumer and token secrets
	private String signature( String method, String path, List<String[]> params, String tokenSecret ) throws Exception
	{
		List<String[]> encoded = new ArrayList<String[]>();
		for( String[] pair : params )
			encoded.add( new String[] { percent( pair[0] ), percent( pair[1] ) } );
		encoded.sort( Comparator.comparing( ( String[] pair ) -> pair[0] ).thenComparing( pair -> pair[1] ) );
		StringBuilder normalized = new StringBuilder();
		for( String[] pair : encoded )
			normalized.append( normalized.length() > 0 ? "&" : "" ).append( pair[0] ).append( "=" ).append( pair[1] );
		String base = method + "&" + percent( "https://api.twitter.com" + path ) + "&" + percent( normalized.toString() );
		
		Mac mac = Mac.getInstance( "HmacSHA1" );
		mac.init( new SecretKeySpec( ( percent( _consumerSecret ) + "&" + percent( tokenSecret ) ).getBytes( StandardCharsets.UTF_8 ), "HmacSHA1" ) );
		return Base64.getEncoder().encodeToString( mac.doFinal( base.getBytes( StandardCharsets.UTF_8 ) ) );
	}
	
	
	private static String percent( String value ) throws IOException
	{
		return URLEncoder.encode( value, "UTF-8" ).replace( "+", "%20" ).replace( "*", "%2A" ).replace( "%7E", "~" );
	}
	
	
	// the decoded name and value pairs of a query string or form body
	private static List<String[]> pairs( String encoded ) throws IOException
	{
		List<String[]> pairs = new ArrayList<String[]>();
		if( encoded != null && !encoded.isEmpty() )
			for( String pair : encoded.split( "&" ) )
			{
				String[] v = pair.split( "=", 2 );
				pairs.add( new String[] { URLDecoder.decode( v[0], "UTF-8" ), v.length > 1 ? URLDecoder.decode( v[1], "UTF-8" ) : "" } );
			}
		return pairs;
	}
	
	
	private String issue( Token token )
	{
		String name = UUID.randomUUID().toString();
		_tokens.put( name, token );
		return name;
	}
	
	
	// the user whose field key has this value
	private JSONObject user( String key, String value ) throws Refusal
	{
		for( JSONObject user : _users.values() )
			if( user.optString( key ).equals( value ) )
				return user;
		throw new Refusal( 404, "User not found." );
	}
}
