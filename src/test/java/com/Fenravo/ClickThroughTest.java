/*
 * Each test shows a banner first and counts the clickad calls so far. It then passes links to the
 * ad's WebViewClient and checks the Intent started and the report sent. The first test follows CPI
 * downloads from click to a single installad report each; the second tries every link prefix once.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A link in a banner ad opens with an Intent and is reported, a CPI one installed once. */
@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {
	private ActivityController<Activity> app;
	private WebView ad;
	private int clicks;

	@Before
	public void showBanner() throws Exception {
		StandIn.start();
		app = StandIn.appScreen();
		ad = StandIn.playBanner(app, new Mobile159adContainer(app.get(), "testapp"), "home");
		// Baseline, so that clickReported counts only this test's clicks.
		clicks = StandIn.calls("clickad").size();
	}

	/** The report goes out from a background thread: the main thread is not needed for it. */
	private String clickReported(int n) throws InterruptedException {
		StandIn.untilOffMain("the click", () -> StandIn.calls("clickad").size() == clicks + n, 10);
		// The nth report after the baseline, with n counting from 1.
		return StandIn.calls("clickad").get(clicks + n - 1);
	}

	private Intent click(String link) {
		WebViewClient client = shadowOf(ad).getWebViewClient();
		// The client must take the link itself, returning true, rather than let the WebView load
		// it.
		assertTrue(client.shouldOverrideUrlLoading(ad, link));
		return shadowOf(app.get()).getNextStartedActivity();
	}

	@Test
	public void aWebLinkAndACpiDownloadAreOpenedReportedAndTheInstallReportedOnce() throws Exception {
		Intent opened = click("web:https://www.example.com/shop");
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/shop", opened.getDataString());
		// adid may be 11 or 12, since the banner may have rotated before the click. A plain web
		// link reports install=-1.
		assertTrue(clickReported(1).matches("clickad mid=1000 adid=1[12] app=testapp pid=home .* install=-1"));

		// The package name comes before clickToInstall and the store link after it; only the link
		// is opened.
		opened = click("download:com.example.gameclickToInstall:https://www.example.com/store/game");
		assertEquals("https://www.example.com/store/game", opened.getDataString());
		assertTrue(clickReported(2).endsWith(" install=0"));

		// Ten seconds of the main looper with the package absent bring no installad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, StandIn.calls("installad").size());
		install("com.example.game");
		StandIn.until("the install", () -> StandIn.calls("installad").size() == 1, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Thirty more seconds after the install still give one installad, so an installed package
		// is reported once.
		assertEquals(1, StandIn.calls("installad").size());

		// a later CPI ad is checked as well
		click("download:com.example.mapsclickToInstall:https://www.example.com/store/maps");
		clickReported(3);
		install("com.example.maps");
		StandIn.until("the second install", () -> StandIn.calls("installad").size() == 2, 10);
	}

	/**
	 * Adds the package to the shadow package manager and runs 10 s of the main looper, so queued
	 * work in that time can see it.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.get().getPackageManager()).installPackage(info);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void eachLinkKindOpensItsIntent() throws Exception {
		Intent dial = click("call:0800123456");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0800123456", dial.getDataString());
		// map: becomes a geo: Uri with the same coordinates.
		assertEquals("geo:25.03,121.56", click("map:25.03,121.56").getDataString());
		assertEquals("https://www.youtube.com/watch?v=x", click("youtube:https://www.youtube.com/watch?v=x").getDataString());
		assertEquals("https://www.example.com/store/app", click("download:https://www.example.com/store/app").getDataString());
		// A video link opens with the MID, position, ad, app, page and provider values appended as
		// query fields.
		assertTrue(click("video:https://www.example.com/v.mp4").getDataString().matches(
				"https://www\\.example\\.com/v\\.mp4\\?MID=4096&LG=0\\.0&LN=0\\.0&CAMPAIGNNO=1[12]&APPID=testapp&BPID=home&W3G=3&CAID=-1"));
		// All five clicks above are reported.
		clickReported(5);
	}
}
