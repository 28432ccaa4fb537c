/*
 * Opens FullScreenAD_Activity the way FullScreenShowAD.LoadFullScreenAD does and checks what it
 * loads and what it asks the ad service, read back through StandIn.calls. It also checks how the
 * activity ends: never on back, but on its cancel control, a link click, a failing resource or an
 * error answer. open() turns the started Intent into a live activity and loaded() waits on the
 * static FullScreenAD_Activity.m_adv, so every test works through that shared static and @After
 * ends any ad still open. A banner test and the installed-app filters close the file.
 */
package com.example.mobile159_sdk_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.Fenravo.AppInfo;
import com.Fenravo.Data;
import com.Fenravo.Mobile159adContainer;
import com.Fenravo.StandIn;
import com.Fenravo.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The full-screen ad activity, with the app's banner around it, and the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {
	private Activity app;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		app = StandIn.appScreen().get();
	}

	/** A test that left its ad open ends it here, so that the next one starts with none showing. */
	@After
	public void endTheAd() {
		FullScreenAD_Activity.endView();
	}

	/**
	 * Robolectric records started activities instead of launching them, so the Intent from
	 * LoadFullScreenAD is taken back, checked for its target and built through setup(), which runs
	 * create, start and resume.
	 */
	private FullScreenAD_Activity open(String pageId, boolean isCPV) {
		new FullScreenShowAD(app).LoadFullScreenAD("testapp", pageId, isCPV, false);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FullScreenAD_Activity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FullScreenAD_Activity.class, started).setup().get();
	}

	/**
	 * Waits, with a limit of 10, until the shadow of m_adv has seen a loadUrl, then returns that
	 * address.
	 */
	private static String loaded() throws InterruptedException {
		StandIn.until("the ad", () -> shadowOf(FullScreenAD_Activity.m_adv).getLastLoadedUrl() != null, 10);
		return shadowOf(FullScreenAD_Activity.m_adv).getLastLoadedUrl();
	}

	@Test
	public void showsThePageAdIgnoresBackAndEndsOnCancel() throws Exception {
		FullScreenAD_Activity ad = open("full", false);
		assertEquals("https://www.example.com/full21.html", loaded());
		// Opening asks for the MID exactly once; only the last getad line is checked, as the list
		// keeps every getad call, and it must name pid=full with pt=2.
		assertEquals(1, StandIn.calls("getmid").size());
		List<String> asked = StandIn.calls("getad");
		assertTrue(asked.get(asked.size() - 1).contains(" pid=full pt=2 "));

		// Back, pressed down and up, must leave the activity running; only the first child of
		// m_lbtn, the cancel control, ends it and clears Data.fullScreenAdShow.
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(ad.isFinishing());
		ad.m_lbtn.getChildAt(0).performClick();
		StandIn.until("the end", ad::isFinishing, 5);
		assertFalse(Data.fullScreenAdShow);
	}

	@Test
	public void theScreenBannerGoesOnAfterTheActivityEnds() throws Exception {
		ActivityController<Activity> screen = StandIn.appScreen();
		app = screen.get();
		WebView banner = StandIn.playBanner(screen, new Mobile159adContainer(app, "testapp"), "home");
		// The screen loses window focus while the full-screen ad covers it and gets it back only
		// after the ad has finished; the banner must then load its next ad.
		screen.windowFocusChanged(false);
		FullScreenAD_Activity ad = open("full", false);
		loaded();
		ad.m_lbtn.getChildAt(0).performClick();
		StandIn.until("the end", ad::isFinishing, 5);

		screen.windowFocusChanged(true);
		StandIn.until("the banner's next ad", () -> shadowOf(banner).getLastLoadDataWithBaseURL() != null, 20);
		assertEquals("<p>ad 12</p>", shadowOf(banner).getLastLoadDataWithBaseURL().data);
		screen.windowFocusChanged(false); // the banner stops: the other tests' getad calls are the activity's
	}

	@Test
	public void aVideoAdPlaysTheAddressOfTheNetworkWithTheTrackingQuery() throws Exception {
		open("video", true);
		// MID=4096 is hexadecimal 1000; W3G carries the network letter, 3 here, which also picks
		// 3g.mp4.
		String tracking = "?MID=4096&LG=0.0&LN=0.0&CAMPAIGNNO=31&APPID=testapp&BPID=video&W3G=";
		assertEquals("https://www.example.com/3g.mp4" + tracking + "3&CAID=-1", loaded());
		// With provider 'W', a new LoadVedio call must switch the file to wifi.mp4 and W3G to W.
		Utils.internetProvider = 'W';
		FullScreenAD_Activity.LoadVedio();
		assertEquals("https://www.example.com/wifi.mp4" + tracking + "W&CAID=-1",
				shadowOf(FullScreenAD_Activity.m_adv).getLastLoadedUrl());
	}

	@Test
	public void aLinkClickOpensReportsAndEnds() throws Exception {
		FullScreenAD_Activity ad = open("full", false);
		loaded();
		int clicks = StandIn.calls("clickad").size();
		shadowOf(FullScreenAD_Activity.m_adv).getWebViewClient()
				.shouldOverrideUrlLoading(FullScreenAD_Activity.m_adv, "web:https://www.example.com/shop");
		// The web: prefix is cut off and the rest of the address goes out in a started Intent.
		assertEquals("https://www.example.com/shop", shadowOf(ad).getNextStartedActivity().getDataString());
		StandIn.untilOffMain("the click", () -> StandIn.calls("clickad").size() > clicks, 10);
		assertTrue(StandIn.calls("clickad").get(clicks).matches("clickad mid=1000 adid=21 app=testapp pid=full .* install=-1"));
		StandIn.until("the end", ad::isFinishing, 5);
	}

	@Test
	public void aResourceIsCheckedOffTheMainThreadAndOneThatFailsEndsIt() throws Exception {
		FullScreenAD_Activity ad = open("full", false);
		loaded();
		// This loopback socket, with a backlog of one, takes the connection but never answers
		// until it is closed after two seconds, when the resource check fails.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 2, TimeUnit.SECONDS);
		long start = System.currentTimeMillis();
		shadowOf(FullScreenAD_Activity.m_adv).getWebViewClient().onLoadResource(FullScreenAD_Activity.m_adv,
				"http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/picture.png");
		// onLoadResource must return within a second although the server stalls, so the check
		// cannot block the caller; its failure must then finish the activity.
		assertTrue(System.currentTimeMillis() - start < 1000);
		StandIn.until("the end", ad::isFinishing, 10);
	}

	@Test
	public void anErrorAnswerEndsIt() throws Exception {
		// A page id with no ad behind it gets an error answer, which alone must end the activity.
		FullScreenAD_Activity ad = open("nope", false);
		StandIn.until("the end", ad::isFinishing, 10);
	}

	@Test
	public void listsTheInstalledAppsByFilter() throws Exception {
		open("full", false);
		// The flags set the cases: updated carries both system flags, so it is listed as a system
		// app and as a third-party one; game is third-party only, and onsd, on external storage,
		// is third-party and the only sdcard app.
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		install("com.example.game", 0);
		install("com.example.onsd", ApplicationInfo.FLAG_EXTERNAL_STORAGE);

		// All apps is checked with containsAll because the package manager may also list packages
		// this test did not install.
		assertTrue(listed(FullScreenAD_Activity.FILTER_ALL_APP).containsAll(Arrays.asList("com.example.system",
				"com.example.updated", "com.example.game", "com.example.onsd")));
		assertEquals(Arrays.asList("com.example.system", "com.example.updated"),
				listed(FullScreenAD_Activity.FILTER_SYSTEM_APP));
		List<String> third = listed(FullScreenAD_Activity.FILTER_THIRD_APP);
		assertTrue(third.containsAll(Arrays.asList("com.example.updated", "com.example.game", "com.example.onsd")));
		assertFalse(third.contains("com.example.system"));
		assertEquals(Arrays.asList("com.example.onsd"), listed(FullScreenAD_Activity.FILTER_SDCARD_APP));

		assertTrue(FullScreenAD_Activity.checkAppKeyName("com.example.game"));
		assertFalse(FullScreenAD_Activity.checkAppKeyName("com.example.missing"));
		assertTrue(CheckAppService.checkApkExist(app, "com.example.game"));
		assertFalse(CheckAppService.checkApkExist(app, "com.example.missing"));
	}

	private void install(String name, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static List<String> listed(int filter) {
		List<String> names = new ArrayList<String>();
		// Only com.example. names are kept, in the query's order, which the exact-list assertions
		// rely on.
		for (AppInfo info : FullScreenAD_Activity.queryFilterAppInfo(filter))
			if (info.getPkgName().startsWith("com.example."))
				names.add(info.getPkgName());
		return names;
	}
}
