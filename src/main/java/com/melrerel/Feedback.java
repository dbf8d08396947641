/*
 * Shows a feedback web page in a WebView and turns some of its links into app actions. onCreate
 * inflates the layout, loads the feedback URL with the app id and device id as query parameters,
 * and then installs a WebViewClient. That client sends market links to another activity through
 * ACTION_VIEW and finishes the screen on the close link. It hides the progress bar when a page
 * finishes and swaps in the error layout when a page fails to load. The back button and close both
 * end the activity.
 */
package com.melrerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
 * Feedback Screen
 */
@SuppressLint("SetJavaScriptEnabled")
public class Feedback extends Activity {
    /**
     * Views taken from the inflated layout in onCreate; any of them is null if the layout lacks
     * that id, so each is checked before use.
     */
    WebView webView;
    ProgressBar progressBar;
    RelativeLayout errorMessage;

    protected static final String CLOSE_WINDOW_URL = "melrerel://closeWindow"; //web view url which triggers a window close
    protected static final String MARKET_URL = "market://"; //web view URL which triggers opening of android google play

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater mInflater = getLayoutInflater();
        // Layout and view ids are looked up by string name through MelrerelManager.getResourceId
        // rather than through compile-time resource constants.
        RelativeLayout feedbackLayout = (RelativeLayout) mInflater.inflate(MelrerelManager.getResourceId("feedback_layout"), null);
        webView = (WebView) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_webview"));
        progressBar = (ProgressBar) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_progress_bar"));
        errorMessage = (RelativeLayout) feedbackLayout.findViewById(MelrerelManager.getResourceId("feedback_error_message"));

        // Without a web view, setContentView is never called, so the activity shows no content.
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            Long appId = MelrerelManager.getAppId();
            String deviceId = MelrerelManager.getDeviceID();
            // With an app id of 12, the query becomes ?appID=12&key= followed by the device id;
            // both values are appended as they are, and a null id turns into the text null.
            webView.loadUrl(MelrerelManager.getFeedbackUrl() + "?appID=" + appId + "&key=" + deviceId);

            setContentView(feedbackLayout);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){

                    // Returns true for market and close links so the web view does not load them
                    // itself; any other URL is loaded in this view and false is returned.
                    boolean shouldOverrideUrlLoading = true;

                    // A market link only needs to start with the prefix, while the close link must
                    // match exactly.
                    if (url.startsWith(MARKET_URL))
                        loadMarketUrl(url);

                    else if (url.compareTo(CLOSE_WINDOW_URL) == 0)
                        close(null);

                    else{
                        shouldOverrideUrlLoading = false;
                        view.loadUrl(url);
                    }

                    return shouldOverrideUrlLoading;
                }

                private void loadMarketUrl(String url){
                    try
                    {
                        // Opens the link with whichever activity handles ACTION_VIEW; if none
                        // does, the exception is only logged and the feedback page stays open.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch(Exception e)
                    {
                        Utils.DebugException(e);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                    // Failures on market links are ignored, because those links are passed to
                    // another activity rather than shown in this view.
                    if (!failingUrl.startsWith(MARKET_URL)) {
                        // Handle the error
                        Utils.Debug("Feedback error, error code:" + errorCode);
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        showErrorMessage();
                    }
                }
            });


        }
    }

    /**
     * Replaces the page with the error layout by hiding both the spinner and the web view.
     */
    private void showErrorMessage() {
        // Guarded like onPageFinished, because the layout may lack the progress bar or error view.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        if (errorMessage != null)
            errorMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    /**
     * Takes a View to match the form of a layout click handler; the argument is ignored, and back
     * press passes null.
     */
    public void close(View view){
        finish();
    }

}
