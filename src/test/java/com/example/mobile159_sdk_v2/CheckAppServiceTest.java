/*
 * Checks that CheckAppService looks for the app recorded by a banner's download click ten seconds
 * after it starts and then every minute. Each check logs NO OK=> or OK=> with the package under
 * the tag checkApkExist:, and the main looper's idleFor calls move the clock to just before or
 * after each check.
 */
package com.example.mobile159_sdk_v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.Fenravo.Mobile159adContainer;
import com.Fenravo.StandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The install-check service checks the recorded download apps. */
@RunWith(RobolectricTestRunner.class)
public class CheckAppServiceTest {
	@Test
	public void checksTheClickedCpiAppAfterTenSecondsThenEveryMinute() throws Exception {
		StandIn.start();
		ActivityController<Activity> app = StandIn.appScreen();
		WebView ad = StandIn.playBanner(app, new Mobile159adContainer(app.get(), "testapp"), "home");
		// The expected log names com.example.game, the text before clickToInstall, so this click
		// is what gives the service an app to check.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad,
				"download:com.example.gameclickToInstall:https://www.example.com/store/game");

		Robolectric.buildService(CheckAppService.class).create().startCommand(0, 1);
		// Nine seconds is one short of the first check; the next second reaches it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(0, checks().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(List.of("NO OK=>com.example.game"), checks());

		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(app.get().getPackageManager()).installPackage(game);
		// After the install, one more minute must add exactly one line, now OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(List.of("NO OK=>com.example.game", "OK=>com.example.game"), checks());
	}

	private static List<String> checks() {
		List<String> found = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("checkApkExist:"))
			found.add(item.msg);
		return found;
	}
}
