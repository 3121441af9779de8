package com.ixsafen.example;

import android.app.Activity;

import com.ixsafen.TwitterPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game under Robolectric: calls the plug-in as a game script would and prints what
 * comes back through the Unity stand-in. Run it with the README's start command.
 */
@RunWith( RobolectricTestRunner.class )
public class TwitterPluginExample
{
	public static final String CONSUMER_KEY = "example-consumer-key";
	public static final String CONSUMER_SECRET = "example-consumer-secret";
	
	
	// builds the game's activity and hands it to Unity
	public static Activity startGame()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.clearMessages();
		return activity;
	}
	
	
	// waits for the next message to the game: { methodName, message }, or null after 10 seconds
	public static String[] next() throws InterruptedException
	{
		return UnityPlayer.nextMessage( 10 );
	}
	
	
	@Test
	public void run() throws Exception
	{
		startGame();
		TwitterPlugin twitter = TwitterPlugin.instance();
		twitter.init( CONSUMER_KEY, CONSUMER_SECRET, "myapp://callback" );
		next();
	}
}
