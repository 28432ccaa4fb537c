/*
 * The app id noslots keeps getallapppage failing until the container gives up and reports
 * SERVICE_STOP.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Too many failed calls stop the service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStopTest {
	@Test
	public void anAppWhoseSlotsCannotBeLoadedStops() throws Exception {
		StandIn.start();
		ActivityController<Activity> app = StandIn.appScreen();
		Mobile159adContainer banner = new Mobile159adContainer(app.get(), "noslots");
		StandIn.Heard heard = new StandIn.Heard();
		banner.setOnMobile159adListener(heard);

		StandIn.until("the stop", () -> heard.stops.contains(Mobile159adContainer.SERVICE_STOP), 30);
		// Exactly 11 getallapppage calls reach the service before the stop.
		assertEquals(11, StandIn.calls("getallapppage").size());
	}
}
