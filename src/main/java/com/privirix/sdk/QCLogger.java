/*
 * Static logging helpers that write under the QCSDK tag and swallow any exception thrown by
 * logging itself. String debug messages stay suppressed until showDebugInfo is called; exception
 * logging and the i and w levels always write.
 */
package com.privirix.sdk;

import android.util.Log;

public class QCLogger {
	private static boolean hideDebugInfo=true;

	public static void d(Exception e)
	{
		try {
			Log.d("QCSDK", "catch error", e);
		} catch (Exception e2) {
		}
	}
	public static void d(String text)
	{
		try {
			if (!hideDebugInfo) {
				// Once enabled, debug text is written at info level.
				Log.i("QCSDK", text);
			}
		} catch (Exception e) {
		}
	}
	public static void i(Exception e)
	{
		try {
			Log.i("QCSDK", "catch error", e);
			// Logs the message a second time, on its own line, after the stack trace.
			i(e.getMessage());
		} catch (Exception e2) {
		}
	}
	public static void i(String text)
	{
		try {
			Log.i("QCSDK", text);
		} catch (Exception e) {
		}
	}

	public static void showDebugInfo() {
		hideDebugInfo = false;
	}

	public static void w(Exception e)
	{
		try {
			Log.w("QCSDK", "catch error", e);
		} catch (Exception e2) {
		}
	}
	public static void w(String text)
	{
		try {
			Log.w("QCSDK", text);
		} catch (Exception e) {
		}
	}
}
