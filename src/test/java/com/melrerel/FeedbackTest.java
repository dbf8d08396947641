/*
 * Checks the feedback and more-apps web screens that the inbox buttons open. openFromInbox readies
 * the back end, builds an Inbox, clicks the named button and checks which screen class the
 * resulting intent targets. Each test builds that screen from the intent and drives its
 * WebViewClient directly: the loaded URL, a market link, a closeWindow link and load errors.
 * assertErrorShown holds the visibility rules that every error case shares.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FeedbackTest extends WithInbox {

	@Test
	public void feedbackPageFromTheInbox() {
		Intent open = openFromInbox("feedback_button", Feedback.class);
		Feedback feedback = Robolectric.buildActivity(Feedback.class, open).setup().get();
		// The URL joins baseUrl, the feedback page path, app id 4711 and the device key.
		assertEquals(MelrerelManager.baseUrl + "AppBoxWebClient/feedback/feedback.aspx?appID=4711&key=" + DEVICE,
				shadowOf(feedback.webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(feedback.webView).getWebViewClient();
		// True means the client handled the market link itself, starting an ACTION_VIEW activity
		// for it rather than loading it in the web view.
		assertTrue(client.shouldOverrideUrlLoading(feedback.webView, "market://details?id=com.example"));
		Intent market = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example", market.getDataString());

		// A host lookup failure must replace the page with the error view.
		client.onReceivedError(feedback.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/feedback");
		assertErrorShown(feedback.webView, feedback.errorMessage, feedback.progressBar);

		client.shouldOverrideUrlLoading(feedback.webView, "melrerel://closeWindow");
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void moreAppsPageFromTheInbox() {
		Intent open = openFromInbox("moreapps_button", MoreApps.class);
		MoreApps moreApps = Robolectric.buildActivity(MoreApps.class, open).setup().get();
		// The more-apps page is getMoreAppsUrl followed by app id 4711, and that URL lies under
		// baseUrl.
		assertEquals(MelrerelManager.getMoreAppsUrl() + "4711", shadowOf(moreApps.webView).getLastLoadedUrl());
		assertTrue(MelrerelManager.getMoreAppsUrl().startsWith(MelrerelManager.baseUrl));

		shadowOf(moreApps.webView).getWebViewClient().onReceivedError(moreApps.webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/MoreApps/4711");
		assertErrorShown(moreApps.webView, moreApps.errorMessage, moreApps.progressBar);

		// a layout without a progress bar shows the error all the same
		MelrerelManager.layoutResources.put("moreapps_progress_bar", View.NO_ID);
		// Mapping the progress bar name to View.NO_ID gives the next screen a layout lookup that
		// finds no progress bar.
		try {
			MoreApps bare = Robolectric.buildActivity(MoreApps.class, open).setup().get();
			shadowOf(bare.webView).getWebViewClient().onReceivedError(bare.webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1/MoreApps/4711");
			// Only the error view and the web view are checked here, since there is no progress
			// bar to hide.
			assertEquals(View.VISIBLE, bare.errorMessage.getVisibility());
			assertEquals(View.GONE, bare.webView.getVisibility());
		} finally {
			// Dropping the override in finally lets later tests resolve the progress bar normally.
			MelrerelManager.layoutResources.remove("moreapps_progress_bar");
		}
	}

	/** Sets up, opens the inbox, taps the named button and gives the intent it starts. */
	private Intent openFromInbox(String button, Class<?> screen) {
		launchReady();
		// Draining after launchReady lets the back end's startup work finish before the inbox is
		// built.
		drain();
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		inbox.findViewById(MelrerelManager.getResourceId(button)).performClick();
		Intent open = shadowOf(inbox).getNextStartedActivity();
		// Checking the component's class name proves the button opened the expected screen.
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return open;
	}

	/**
	 * An error is shown when the message view is visible and both the web view and the progress
	 * bar are gone.
	 */
	private static void assertErrorShown(WebView webView, View error, View progress) {
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
	}
}
