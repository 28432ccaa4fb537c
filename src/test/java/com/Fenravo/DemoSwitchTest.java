/*
 * Turns demo on before any container exists, then off while the banner rotates, and checks the
 * demo field of the getad calls each time.
 */
package com.Fenravo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The demo switch reaches getad's demo field. */
@RunWith(RobolectricTestRunner.class)
public class DemoSwitchTest {
	@Test
	public void steDemoSetsTheDemoFieldOfAdRequests() throws Exception {
		StandIn.start();
		// steDemo returns the value it was given.
		assertTrue(Mobile159adContainer.steDemo(true));
		ActivityController<Activity> app = StandIn.appScreen();
		StandIn.playBanner(app, new Mobile159adContainer(app.get(), "testapp"), "home");
		assertTrue(StandIn.calls("getad").get(0).endsWith(" demo=1"));

		assertFalse(Mobile159adContainer.steDemo(false));
		int asked = StandIn.calls("getad").size();
		// The switch is static, so the same container's next getad already carries demo=0.
		StandIn.until("the next ad", () -> StandIn.calls("getad").size() > asked, 20);
		List<String> calls = StandIn.calls("getad");
		assertTrue(calls.get(calls.size() - 1).endsWith(" demo=0"));
	}
}
