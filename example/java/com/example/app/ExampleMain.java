/*
 * Starts StandIn with the sample file and brings ExampleActivity up. It then walks the three ad
 * paths in turn: the banner, the dialog from showFullScreenAd and the activity from
 * openFullScreenActivity. Each path ends in print, which waits for that path's WebView to load
 * something. The last lines count the calls of each kind that StandIn heard.
 */
package com.example.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.Fenravo.FullScreenAd;
import com.Fenravo.StandIn;
import com.example.mobile159_sdk_v2.FullScreenAD_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example app under Robolectric against the stand-in ad service with its sample data,
 * and prints what each ad showed. Not a test: README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
	@Test
	public void run() throws Exception {
		StandIn.start("stubs/sample-ads.txt");
		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
		app.windowFocusChanged(true);
		ExampleActivity screen = app.get();
		// Runs the main looper while it waits, up to 30 seconds, for the container's first child
		// to be a WebView, which is when the banner's ad has come.
		StandIn.until("the banner ad", () -> screen.banner.getChildAt(0) instanceof WebView, 30);
		print("banner ad", (WebView) screen.banner.getChildAt(0));

		screen.showFullScreenAd();
		FullScreenAd dialog = (FullScreenAd) ShadowDialog.getLatestDialog();
		int adLayout = screen.getResources().getIdentifier("adLayout", "id", "com.Fenravo");
		// The dialog's ad view is the first child of the layout found by the name adLayout in the
		// com.Fenravo resources.
		print("dialog ad", (WebView) ((ViewGroup) dialog.findViewById(adLayout)).getChildAt(0));
		dialog.endDialog();

		screen.openFullScreenActivity();
		// The Intent that openFullScreenActivity started is handed to the new activity, so the
		// activity is set up with the Intent that was actually sent.
		Robolectric.buildActivity(FullScreenAD_Activity.class, shadowOf(screen).getNextStartedActivity()).setup();
		print("activity ad", FullScreenAD_Activity.m_adv);
		for (String call : new String[] { "getmid", "getallapppage", "getad" })
			System.out.println(call + " calls that reached the stand-in: " + StandIn.calls(call).size());
	}

	private static void print(String what, WebView view) throws InterruptedException {
		ShadowWebView shown = shadowOf(view);
		// An ad comes either as a URL or as HTML data, so either record ends the wait. When both
		// are set, the URL is the one printed.
		StandIn.until(what, () -> shown.getLastLoadedUrl() != null || shown.getLastLoadDataWithBaseURL() != null, 30);
		System.out.println(what + ": " + (shown.getLastLoadedUrl() != null ? shown.getLastLoadedUrl()
				: shown.getLastLoadDataWithBaseURL().data));
	}
}
