/*
 * Builds one ad container for the app id, makes it the whole screen and plays the "home" banner in
 * it. Its two methods open a full-screen ad, one as a dialog from that container and one through
 * FullScreenShowAD.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.Fenravo.Mobile159adContainer;
import com.example.mobile159_sdk_v2.FullScreenShowAD;

/**
 * The example: an app's screen that uses the SDK, with a banner, and the two full-screen ads that
 * its buttons would open.
 */
public class ExampleActivity extends Activity {
	static final String APP_ID = "demo-app";
	Mobile159adContainer banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		banner = new Mobile159adContainer(this, APP_ID);
		setContentView(banner);
		banner.getBamnnreAd("home", Mobile159adContainer.setAnimation(3));
	}

	void showFullScreenAd() {
		banner.getFullScreenAd("splash", true, false, false);
	}

	void openFullScreenActivity() {
		new FullScreenShowAD(this).LoadFullScreenAD(APP_ID, "video", false, false);
	}
}
