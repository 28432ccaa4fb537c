/*
 * start runs the service once per JVM with java on stubs/AdService.java and reads the URL from its
 * first line into mobile159.url. A daemon thread then copies every later line into lines. Tests
 * read calls by name and wait with until, which runs the main looper, or untilOffMain, which does
 * not. appScreen and playBanner set up the usual screen and first banner ad, and Heard records
 * listener callbacks.
 */
package com.Fenravo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in ad service (stubs/AdService.java) on a free loopback port, points the SDK at
 * it and keeps the lines that it prints, one per call.
 */
public class StandIn {
	private static final List<String> lines = new ArrayList<String>();
	/**
	 * Non-null once started, and start returns early after that. Every test class in the JVM
	 * shares one service and the data file of the first start.
	 */
	private static Process process;

	/** With the tests' data. */
	public static void start() throws IOException {
		start("src/test/resources/ads.txt");
	}

	public static synchronized void start(String dataFile) throws IOException {
		if (process != null)
			return;
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// redirectErrorStream puts the service's error output in the same stream, so error lines
		// also end up in lines.
		process = new ProcessBuilder(java, "stubs/AdService.java", "0", dataFile)
				.redirectErrorStream(true).start();
		// The hook ends the service process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = out.readLine();
		// Everything from the first http on is the URL. A first line without http makes
		// substring(-1) throw, and start fails.
		System.setProperty("mobile159.url", first.substring(first.indexOf("http")));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;)
					synchronized (lines) {
						lines.add(line);
					}
			} catch (IOException e) {
				// the stand-in stopped
			}
		});
		// Daemon, so the reader does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	/** The calls of that name that reached the stand-in so far, each its name and fields. */
	public static List<String> calls(String name) {
		List<String> found = new ArrayList<String>();
		synchronized (lines) {
			for (String line : lines)
				if (line.startsWith(name + " "))
					found.add(line);
		}
		return found;
	}

	/** Runs the main looper's due tasks until done, as the app's main thread would. */
	public static void until(String what, BooleanSupplier done, int seconds) throws InterruptedException {
		waitFor(what, done, seconds, true);
	}

	/** Waits with the main looper held still: what it waits for must come from another thread. */
	public static void untilOffMain(String what, BooleanSupplier done, int seconds) throws InterruptedException {
		waitFor(what + " with the main thread busy", done, seconds, false);
	}

	private static void waitFor(String what, BooleanSupplier done, int seconds, boolean runMain)
			throws InterruptedException {
		// For example, 20 seconds sets a deadline 20000 ms ahead; the 1000L keeps the product a
		// long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			// The condition is checked before the deadline, so one that turns true late still
			// passes on that check.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (runMain)
				shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** An app's screen, shown. */
	public static ActivityController<Activity> appScreen() {
		// setup takes the Activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(Activity.class).setup();
	}

	/** Puts the banner on the screen, gives the window focus, plays the page and waits for its first ad. */
	public static WebView playBanner(ActivityController<Activity> screen, Mobile159adContainer banner,
			String pageId) throws InterruptedException {
		screen.get().setContentView(banner);
		screen.windowFocusChanged(true);
		banner.getBamnnreAd(pageId, Mobile159adContainer.setAnimation(0));
		until("the first banner ad", () -> banner.getChildAt(0) instanceof WebView, 20);
		return (WebView) banner.getChildAt(0);
	}

	/** Keeps what a container's listener hears. */
	public static class Heard implements Mobile159adContainer.OnMobile159adListener {
		public final List<Integer> changes = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * Synchronized lists, so a callback adding and a test reading do not clash.
		 */
		public final List<Integer> stops = Collections.synchronizedList(new ArrayList<Integer>());

		/**
		 * OnStart calls are not kept.
		 */
		@Override
		public void OnStart(int taskCode) {
		}

		@Override
		public void OnChange(int taskCode) {
			changes.add(taskCode);
		}

		@Override
		public void OnStop(int reasonCode) {
			stops.add(reasonCode);
		}
	}
}
