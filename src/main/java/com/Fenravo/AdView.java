/*
 * A WebView whose constructor turns JavaScript on before anything is loaded into it.
 */
package com.Fenravo;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that an ad shows in; ads may run JavaScript.
 */
public class AdView extends WebView {
	public AdView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
