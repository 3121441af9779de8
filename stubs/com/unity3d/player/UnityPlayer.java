/*
 * Prints and queues each UnitySendMessage call instead of delivering it to a GameObject as Unity
 * does; nextMessage and clearMessages exist only here.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the plug-in finds by reflection. It prints
 * each message sent to the game and keeps it, so that a caller can wait for the next one.
 */
public class UnityPlayer
{
	public static Activity currentActivity;
	
	private static final LinkedBlockingQueue<String[]> _messages = new LinkedBlockingQueue<String[]>();
	
	
	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		System.out.println( "UnitySendMessage: " + gameObject + ", " + methodName + ", " + message );
		_messages.add( new String[] { methodName, message } );
	}
	
	
	// waits for the next message as { methodName, message }, running the main looper meanwhile as
	// the plug-in's dialog needs it; null when none comes in the given seconds
	public static String[] nextMessage( int seconds ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while( System.currentTimeMillis() < end )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			String[] message = _messages.poll( 10, TimeUnit.MILLISECONDS );
			if( message != null )
				return message;
		}
		return null;
	}
	
	
	// forgets the messages not yet read
	public static void clearMessages()
	{
		_messages.clear();
	}
}
