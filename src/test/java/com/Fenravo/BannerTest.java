/*
 * Drives one banner on a shown screen against StandIn and checks the calls it makes, each ad's
 * size and content, when the animation starts, and that rotation pauses while the window is
 * hidden. The second test gives an unknown page and expects the banner to stop with nothing shown.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The banner ad. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	private ActivityController<Activity> app;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		app = StandIn.appScreen();
		ShadowTelephonyManager phone = shadowOf(app.get().getSystemService(TelephonyManager.class));
		// The first test checks for this ready SIM and operator name in the tc field of
		// getallapppage.
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setNetworkOperatorName("AT&T");
	}

	@Test
	public void registersLoadsSlotsAndShowsThePageAdsInTurn() throws Exception {
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "testapp");
		app.get().setContentView(banner);
		app.windowFocusChanged(true);
		Animation animation = Mobile159adContainer.setAnimation(3);
		banner.getBamnnreAd("home", animation);

		StandIn.until("the first ad", () -> banner.getChildAt(0) instanceof WebView, 20);
		// Registration and slots load once, before the first ad.
		assertEquals(1, StandIn.calls("getmid").size());
		assertEquals(1, StandIn.calls("getallapppage").size());
		assertTrue(StandIn.calls("getallapppage").get(0).endsWith(" tc=AT&T"));
		WebView ad = (WebView) banner.getChildAt(0);
		// The ad is 300 by 60, not the 320 by 50 banner default that Data starts with.
		assertEquals(300, ad.getLayoutParams().width);
		assertEquals(60, ad.getLayoutParams().height);
		assertEquals("https://www.example.com/ad11.html", shadowOf(ad).getLastLoadedUrl());
		// No animation is set until the page reports 100 percent progress through the chrome
		// client; then the one passed in is set.
		assertNull(banner.getAnimation());
		shadowOf(ad).getWebChromeClient().onProgressChanged(ad, 100);
		assertSame(animation, banner.getAnimation());

		// The page's second ad comes as HTML data into the same WebView.
		StandIn.until("the second ad", () -> shadowOf(ad).getLastLoadDataWithBaseURL() != null, 20);
		assertEquals("<p>ad 12</p>", shadowOf(ad).getLastLoadDataWithBaseURL().data);

		// asked again while it rotates, the banner goes on
		banner.getBamnnreAd("home", animation);
		int rotated = StandIn.calls("getad").size();
		// Calling getBamnnreAd again does not stop the rotation, since getad calls keep growing.
		StandIn.until("the ad after", () -> StandIn.calls("getad").size() > rotated, 10);

		// hidden, the rotation stops; shown again, it goes on
		banner.dispatchWindowVisibilityChanged(View.GONE);
		// After 2.5 s for any call already under way, no getad call may come in the next 2.5 s
		// while the window is hidden.
		Thread.sleep(2500);
		int asked = StandIn.calls("getad").size();
		Thread.sleep(2500);
		assertEquals(asked, StandIn.calls("getad").size());
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		StandIn.until("the next ad", () -> StandIn.calls("getad").size() > asked, 20);
	}

	@Test
	public void aPageThatTheServiceDoesNotKnowStopsTheBanner() throws Exception {
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "testapp");
		StandIn.Heard heard = new StandIn.Heard();
		banner.setOnMobile159adListener(heard);
		app.get().setContentView(banner);
		app.windowFocusChanged(true);
		banner.getBamnnreAd("nope", Mobile159adContainer.setAnimation(0));

		StandIn.until("the stop", () -> heard.stops.contains(Mobile159adContainer.PAGE_NAME_INVALID), 20);
		Thread.sleep(1500);
		// Runs whatever the 1.5 s wait queued, so a view added late would still be counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, banner.getChildCount());
		// getad was asked once for the page and not again after the stop.
		assertEquals(1, StandIn.calls("getad").stream().filter(c -> c.contains(" pid=nope ")).count());
	}
}
