package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TwitterPluginBase
{
	private static TwitterPlugin _instance;
	protected static final String TAG = "Prime31";
	protected static final String MANAGER_NAME = "TwitterManager";
	
	// Stuff related to the UnityPlayer object for sending Unity notification messages
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	public Activity _activity; // only to be used when we cant retrieve the Activity any other way
	protected LinearLayout _layout;
	
	
	/**
	 * Created on first use. Later calls, including the static deep-link handler, share it.
	 */
	public static TwitterPlugin instance()
	{
		if( _instance == null )
			_instance = new TwitterPlugin();
		return _instance;
	}

	
	// Retrieve the UnityPlayer class/getActivity/UnitySendMessage stuff from Unity. Does all of this at runtime
	// via reflection
	public TwitterPluginBase()
	{
		try
		{
			// Unity is looked up by reflection, so this code carries no compile-time dependency on
			// it. If any lookup fails, the remaining fields stay null and messages fall back to a
			// Toast.
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
	    {
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
	    }		
	}
	
	
	// this gets the current Activity from Unity, falling back to _activity if it can't be read
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so the argument to get() is ignored.
				Activity activity = (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
				
				if( activity == null )
					Log.e( TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				
				// A null read is returned as is. _activity is used only when the field is missing
				// or reading it throws.
				return activity;
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}

		return _activity;
	}
	
	
	// handles sending a message to Unity. if UnitySendMessage isn't available
	// it shows a toast and logs the message instead
	protected void UnitySendMessage( String m, String p )
	{
		// null check the param
		if( p == null )
			p = "";
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Static method, hence the null receiver. MANAGER_NAME is the GameObject that
				// receives every message.
				_unitySendMessageMethod.invoke( null, MANAGER_NAME, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			final String param = p;
			runSafelyOnUiThread( new Runnable() {
				public void run() {
					Toast.makeText( getActivity(), "UnitySendMessage:\n" + m + "\n" + param, Toast.LENGTH_LONG ).show();
					Log.i( TAG, "UnitySendMessage: " + MANAGER_NAME + ", " + m + ", " + param );
				}
			});
		}
	}
	
	
	// runs the Runnable on the UI thread, catching and logging any exception it throws
	protected void runSafelyOnUiThread( final Runnable r )
	{
		runSafelyOnUiThread( r, null );
	}
	
	
	protected void runSafelyOnUiThread( final Runnable r, final String methodName )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch( Exception e )
				{
					// With a method name, the failure is also forwarded to Unity under that name.
					// Without one it is only logged.
					if( methodName != null )
						UnitySendMessage( methodName, e.getMessage() );
					Log.e( TAG, "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		});
	}
}
