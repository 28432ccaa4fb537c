/*
 * Opens the full-screen dialog twice from one banner. The first time the exit button is shown and
 * a tap on it closes the dialog. The second time the button is hidden and the dialog's own timer
 * closes it. Both times the listener counts the end.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The full-screen ad as a dialog. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenDialogTest {
	@Test
	public void showsThePageFullScreenAdAndEndsOnExitOrByItself() throws Exception {
		StandIn.start();
		ActivityController<Activity> app = StandIn.appScreen();
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "testapp");
		StandIn.playBanner(app, banner, "home");
		AtomicInteger ended = new AtomicInteger();

		banner.getFullScreenAd_Activity("full", true, false, false, ended::incrementAndGet);
		FullScreenAd dialog = (FullScreenAd) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Data.fullScreenAdShow is true from show until endDialog.
		assertTrue(Data.fullScreenAdShow);
		WebView ad = adOf(dialog);
		StandIn.until("the full-screen ad", () -> shadowOf(ad).getLastLoadedUrl() != null, 10);
		assertEquals("https://www.example.com/full21.html", shadowOf(ad).getLastLoadedUrl());
		// The ad view gets a fixed 280 by 420, not the -1 (match parent) size of the dialog slot
		// that Data starts with.
		assertEquals(280, ad.getLayoutParams().width);
		assertEquals(420, ad.getLayoutParams().height);
		List<String> asked = StandIn.calls("getad");
		// pt=2 is the type that setDialogView puts in the request.
		assertTrue(asked.get(asked.size() - 1).contains(" pid=full pt=2 "));
		assertEquals(View.VISIBLE, ((View) dialog.exitbtn.getParent()).getVisibility());

		// A down and then an up on the button make a click, which must end the dialog at once.
		dialog.exitbtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		dialog.exitbtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertFalse(dialog.isShowing());
		assertFalse(Data.fullScreenAdShow);
		assertEquals(1, ended.get());

		banner.getFullScreenAd_Activity("full", false, true, false, ended::incrementAndGet);
		FullScreenAd closing = (FullScreenAd) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, ((View) closing.exitbtn.getParent()).getVisibility());
		StandIn.until("the full-screen ad", () -> shadowOf(adOf(closing)).getLastLoadedUrl() != null, 10);
		// The timer starts when the answer is shown. At 1.9 s the dialog is still up and at 2 s it
		// has ended, which matches an s of 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(closing.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(closing.isShowing());
		// Each end calls the listener once, so the count is 2.
		assertEquals(2, ended.get());
	}

	private static WebView adOf(FullScreenAd dialog) {
		// The ad WebView is the first child of the layout named adLayout, looked up by name at run
		// time.
		int adLayout = dialog.getContext().getResources().getIdentifier("adLayout", "id", "com.Fenravo");
		return (WebView) ((ViewGroup) dialog.findViewById(adLayout)).getChildAt(0);
	}
}
