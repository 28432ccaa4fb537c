/*
 * Registers once while online, then, with no active network, makes a second container. That
 * container must show the kept banner image without any getad call. Bringing the network back must
 * swap the image for a WebView.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The offline banner. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBannerTest {
	@Test
	public void withNoNetworkShowsTheKeptBannerThenAdsWhenTheNetworkIsBack() throws Exception {
		StandIn.start();
		ActivityController<Activity> app = StandIn.appScreen();
		ConnectivityManager connectivity = app.get().getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager network = shadowOf(connectivity);
		new Mobile159adContainer(app.get(), "testapp");
		// The first container fills in the registration that the offline one relies on.
		StandIn.until("the registration", () -> StandIn.calls("getallapppage").size() == 1, 20);

		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Clearing the active network makes getActiveNetworkInfo return null, so the device looks
		// offline.
		network.setActiveNetworkInfo(null);
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "testapp");
		StandIn.Heard heard = new StandIn.Heard();
		banner.setOnMobile159adListener(heard);
		app.get().setContentView(banner);
		app.windowFocusChanged(true);
		banner.getBamnnreAd("home", Mobile159adContainer.setAnimation(0));

		StandIn.until("the offline banner", () -> banner.getChildAt(0) instanceof ImageView, 20);
		BitmapDrawable image = (BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable();
		// The kept image is shown as a bitmap of 320 by 50 pixels.
		assertEquals(320, image.getBitmap().getWidth());
		assertEquals(50, image.getBitmap().getHeight());
		// The listener hears NETWORK_CHECK, and getad is never called while offline.
		assertTrue(heard.changes.contains(Mobile159adContainer.NETWORK_CHECK));
		assertEquals(0, StandIn.calls("getad").size());

		network.setActiveNetworkInfo(online);
		StandIn.until("an ad", () -> banner.getChildAt(0) instanceof WebView, 25);
		// The image is replaced, not stacked, so there is one child only.
		assertEquals(1, banner.getChildCount());
	}
}
