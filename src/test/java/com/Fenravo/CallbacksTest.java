/*
 * Hooks a Handler and a Heard listener to one container and checks what each is told, from
 * registration to destroy.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The listener and the Handler hear what the container does. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
	@Test
	public void theListenerHearsRotationClickAndDestroyAndTheHandlerTheRegistration() throws Exception {
		StandIn.start();
		ActivityController<Activity> app = StandIn.appScreen();
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "testapp");
		List<Integer> messages = new ArrayList<Integer>();
		// Bound to the main looper, so its messages arrive only when the test runs that looper.
		banner.setHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		StandIn.Heard heard = new StandIn.Heard();
		banner.setOnMobile159adListener(heard);
		WebView ad = StandIn.playBanner(app, banner, "home");

		// By the first ad, the Handler has had exactly one message, with what equal to 4.
		assertEquals(Arrays.asList(4), messages);
		StandIn.until("the rotation", () -> heard.changes.contains(Mobile159adContainer.AD_ROTATE), 5);
		// A link with the web: prefix, passed to the ad's WebViewClient, counts as a click.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "web:https://www.example.com/shop");
		assertTrue(heard.changes.contains(Mobile159adContainer.AD_CLICK));
		int asked = StandIn.calls("getad").size();
		banner.getBamnnreAd("home", Mobile159adContainer.setAnimation(0));
		StandIn.until("the rotation again", () -> StandIn.calls("getad").size() > asked, 10);
		Thread.sleep(1000); // the ad is shown and the rotation waits for the next one
		banner.destroy();
		// destroy reports DESTROY_159 through OnStop, and it is the only stop heard.
		assertEquals(Arrays.asList(Mobile159adContainer.DESTROY_159), heard.stops);
		// destroyed, its rotation ends at once
		int before = StandIn.calls("getad").size();
		// Six seconds with no new getad show that the rotation ended with the destroy.
		Thread.sleep(6000);
		assertEquals(before, StandIn.calls("getad").size());
	}
}
