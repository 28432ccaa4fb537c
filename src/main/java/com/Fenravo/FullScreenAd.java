/*
 * setDialogView shows the dialog first, then asks getad on a new thread. The answer comes back
 * through handler, so showAd runs on the thread that built the dialog. showAd fills an
 * advertisement, hands it to the container and loads it into the WebView, or ends the dialog when
 * the answer cannot be read. endDialog is the one way out, for the timer and for callers alike.
 */
package com.Fenravo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full-screen ad as a Dialog over the app's screen, built by
 * {@code Mobile159adContainer.getFullScreenAd} and {@code getFullScreenAd_Activity}.
 */
public class FullScreenAd extends Dialog {
	public ImageView exitbtn;
	private final Mobile159adContainer container;
	/**
	 * Made on the thread that constructs the dialog, so posts to it run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private FullScreenADListener fullAdListener;
	private WebView adView;

	private final Runnable autoEnd = new Runnable() {
		@Override
		public void run() {
			endDialog();
		}
	};

	public FullScreenAd(Mobile159adContainer container) {
		super(container.getContext());
		this.container = container;
	}

	public FullScreenAd(Mobile159adContainer container, int theme) {
		super(container.getContext(), theme);
		this.container = container;
	}

	public FullScreenAd(Mobile159adContainer container, boolean isCPV) {
		this(container);
	}

	public FullScreenAd(Mobile159adContainer container, int theme, boolean isCPV) {
		this(container, theme);
	}

	public void vSetFullAdListener(FullScreenADListener fl) {
		fullAdListener = fl;
	}

	/**
	 * Lays the dialog out, shows it and asks getad for the page's full-screen ad (type 2).
	 */
	public void setDialogView(int layout, int adLayoutId, int buttonLayoutId, int exitImage,
			FrameLayout.LayoutParams params, String appId, final String pageId, boolean canExit,
			final boolean autoClose, boolean isCPV) {
		setContentView(layout);
		// The context is cast to Activity, so a container built on any other context throws
		// ClassCastException here.
		adView = container.createWebview((Activity) container.getContext(), container);
		((ViewGroup) findViewById(adLayoutId)).addView(adView, params);
		exitbtn = new ImageView(getContext());
		exitbtn.setImageResource(exitImage);
		ViewGroup buttonLayout = (ViewGroup) findViewById(buttonLayoutId);
		buttonLayout.addView(exitbtn);
		buttonLayout.setVisibility(canExit ? View.VISIBLE : View.GONE);
		// Shown before the request, so isShowing is already true when the answer arrives.
		show();

		// These values are read now, on the calling thread; later changes to the position or demo
		// do not reach this request.
		final String[] valueData = { Mobile159adContainer.data.getMID(), appId, pageId, "2",
				String.valueOf(Data.lng), String.valueOf(Data.lat), String.valueOf(Data.locatProvider),
				String.valueOf(Utils.internetProvider), String.valueOf(Data.demo) };
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String r = Utils.doPost("getad", Utils.getAdkey, valueData, true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						showAd(r, pageId, autoClose);
					}
				});
			}
		}).start();
	}

	private void showAd(String r, String pageId, boolean autoClose) {
		// A dialog closed before the answer came loads nothing and leaves the container's ad as it
		// was.
		if (!isShowing())
			return;
		advertisement ad = new advertisement();
		try {
			// An error answer (-3, {"t":"-1"}, {"t":"-2"}) has no id.
			JSONObject result = new JSONObject(r);
			ad.id = result.getString("id").trim();
			ad.ty = result.getString("t").trim();
			ad.c = result.getString("c").trim();
			ad.pid = pageId;
			// The close timer starts when the answer is read. An s of 2 ends the dialog after 2000
			// ms, and a missing s gives 0, so the dialog ends on the next loop pass.
			if (autoClose)
				handler.postDelayed(autoEnd, result.optInt("s") * 1000);
		} catch (JSONException e) {
			endDialog();
			return;
		}
		// a click in the ad reports this ad
		container.myContent = ad;
		if (ad.ty.equals("u")) {
			adView.loadUrl(ad.c);
		} else if (ad.ty.equals("v")) {
			String[] request = ad.c.split(",");
			// A "v" answer is a comma list; its fourth item is loaded when Utils.internetProvider
			// is '3', otherwise its third.
			adView.loadUrl(Utils.internetProvider == '3' ? request[3] : request[2]);
		} else {
			// Any other type is HTML text, loaded with an empty base URL.
			adView.loadDataWithBaseURL("", ad.c, "text/html", "utf-8", "");
		}
	}

	/**
	 * Closes the dialog, lets the banner rotate again and tells the listener.
	 */
	public void endDialog() {
		// Returns at once when the dialog is not showing, so a timer that fires after a manual
		// close does nothing.
		if (!isShowing())
			return;
		handler.removeCallbacks(autoEnd);
		dismiss();
		Data.fullScreenAdShow = false;
		if (fullAdListener != null)
			fullAdListener.OnFullAdEnd();
	}
}
