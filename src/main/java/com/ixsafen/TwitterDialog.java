/*
 * Shows a URL in a full-size WebView inside a dialog without a title bar and reports how the page
 * ends. A navigation to a URL that starts with TwitterPlugin.callbackUrlPrefix is not loaded: the
 * dialog closes and passes the whole URL to onComplete. A load error closes the dialog and passes
 * its description to onError.
 */
package com.ixsafen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorize page in a WebView. The callback URL that the page redirects to is
 * kept from the WebView and handed to the listener.
 */
public class TwitterDialog extends Dialog
{
	public interface DialogListener
	{
		void onComplete( String value );
		void onError( String value );
	}
	
	private String _url;
	private DialogListener _listener;
	
	
	public TwitterDialog( Context context, String url, DialogListener listener )
	{
		super( context );
		_url = url;
		_listener = listener;
	}
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must come before setContentView; Android refuses a window feature requested after
		// content is added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		WebView webView = new WebView( getContext() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new TwitterWebViewClient() );
		setContentView( webView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		
		Log.i( TwitterPluginBase.TAG, "loading url: " + _url );
		webView.loadUrl( _url );
	}
	
	
	private class TwitterWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// the callback ends the dialog: dismiss, not cancel, as cancelling reports "cancelled"
			if( url.startsWith( TwitterPlugin.callbackUrlPrefix ) )
			{
				dismiss();
				_listener.onComplete( url );
				return true;
			}
			
			// false lets the WebView load every other URL itself, such as the pages of the sign-in
			// flow.
			return false;
		}
		
		
		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			dismiss();
			_listener.onError( description );
		}
	}
}
