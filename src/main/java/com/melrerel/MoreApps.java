/*
 * Shows the more-apps web page for this app in a WebView, built from MelrerelManager's base URL
 * followed by the app id. A progress bar is hidden once a page finishes loading, and a load error
 * hides the WebView and shows an error layout instead. The back key and close() both just finish
 * the activity.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melrerel.utils.Utils;

/**
 * Needed because onCreate enables JavaScript on the WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MoreApps extends Activity
{
	ProgressBar progressBar = null;
	RelativeLayout errorMessage = null;
	WebView webView = null;
	
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater mInflater = getLayoutInflater();
        // Layout and view ids are resolved by resource name through MelrerelManager.
        RelativeLayout moreAppsLayout = (RelativeLayout)mInflater.inflate(MelrerelManager.getResourceId("moreapps_layout"), null);
        
        webView = (WebView) moreAppsLayout.findViewById(MelrerelManager.getResourceId("moreapps_webview"));
        progressBar = (ProgressBar) moreAppsLayout.findViewById(MelrerelManager.getResourceId("moreapps_progress_bar"));
        errorMessage = (RelativeLayout) moreAppsLayout.findViewById(MelrerelManager.getResourceId("moreapps_error_message"));
		
        // When the WebView id is not found, no content view is set and nothing is loaded.
        if(webView != null)
        {
	        WebSettings webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        // The app id is appended straight after the base URL with no separator, so the base
	        // has to end exactly where the id belongs.
	        webView.loadUrl(MelrerelManager.getMoreAppsUrl()+ MelrerelManager.getAppId());
	        webView.getSettings().setAppCacheEnabled(false);
	        
	        setContentView(moreAppsLayout);
	        
	        webView.setWebViewClient(new WebViewClient() 
	        {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) 
	            {
	                // Keeps link navigation inside this WebView.
	                view.loadUrl(url);
	                return false;
	            }
	            
	            @Override
		    	public void onPageFinished(WebView view, String url)
		    	{
		    		super.onPageFinished(view, url);
		    		
		    		// Guarded because the layout may lack the progress bar.
		    		if(progressBar != null)
		    		{
		    			progressBar.setVisibility(View.GONE);
		    		}
		    	}
	            
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	            {
	            	Utils.Debug("MoreApps error, error code:" + errorCode);
	            	super.onReceivedError(view, errorCode, description, failingUrl);
					showErrorMessage();
	            }
	        });
        }
    }
    
    /**
     * Replaces the page with the error layout by hiding the progress bar and WebView.
     */
    private void showErrorMessage()
	{
		// Guarded like onPageFinished, because the layout may lack the progress bar or error view.
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		if(errorMessage != null)
			errorMessage.setVisibility(View.VISIBLE);
	}
    
    @Override
    public void onBackPressed()
    {
    	close(null);
    }
    
	/**
	 * Callers here pass null; the View parameter matches a layout onClick handler.
	 */
	public void close(View view)
	{
		finish();
	}
}
