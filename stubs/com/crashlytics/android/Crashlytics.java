/*
 * Stand-in for the Crashlytics crash-reporting service, which is not served here.
 * It only lets ActivityMenu start: it reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
	/**
	 * The empty body ignores the context, while the library's start sets up crash reporting with
	 * it.
	 */
	public static void start(Context context) {
	}
}
