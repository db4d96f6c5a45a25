package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the app engine's web view, which no registry serves: it only hands the module the
 * Android Context it runs in.
 */
public class UZWebView {
	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
