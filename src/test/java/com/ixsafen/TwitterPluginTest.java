package com.ixsafen;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixsafen.example.TwitterPluginExample.*;
import static org.junit.Assert.*;

@RunWith( RobolectricTestRunner.class )
public class TwitterPluginTest
{
	private TwitterPlugin _twitter = TwitterPlugin.instance();
	
	
	@Before
	public void setUp()
	{
		startGame();
	}
	
	
	@Test
	public void initStoresTheAppForALaterInitWithoutKeys() throws Exception
	{
		_twitter.init( CONSUMER_KEY, CONSUMER_SECRET, "myapp://callback" );
		assertArrayEquals( new String[] { "twitterInitialized", "" }, next() );
		TwitterPlugin.callbackUrlPrefix = "other";
		_twitter.init( null, null, null );
		assertArrayEquals( new String[] { "twitterInitialized", "" }, next() );
		assertEquals( "myapp://callback", TwitterPlugin.callbackUrlPrefix );
	}
}
