package com.privirix.sdk.Toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.privirix.sdk.QCLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Helpers shared by the activities and additions; they work on the activity that is running now.
 */
public class ToolUtil {
	/**
	 * Must be set before any helper below runs; most of them dereference it without a check.
	 */
	public static Activity currentActivity = null;

	/**
	 * The application's meta-data value under key as text, whatever type it was stored as, or null.
	 */
	public static String FindManifestData(String key) {
		try {
			// Meta-data is read from the application entry, not from the activity's own entry.
			ApplicationInfo ai = currentActivity.getPackageManager().getApplicationInfo(
					currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			Object value = ai.metaData == null ? null : ai.metaData.get(key);
			// Entries may be stored as numbers or booleans, so each is turned into text; an
			// integer 20001 comes back as "20001".
			return value == null ? null : value.toString();
		} catch (Exception e) {
			// Any failure, including no current activity, is logged and reported as null.
			QCLogger.d(e);
		}
		return null;
	}

	public static String GetBundleIdentifier() {
		// Throws when no activity is current, unlike the version lookups below.
		return currentActivity.getPackageName();
	}

	public static String GetBundleVersion() {
		PackageInfo info = getPackageInfo();
		// Null when the package lookup failed.
		return info == null ? null : info.versionName;
	}

	public static int GetBundleVersionCode() {
		PackageInfo info = getPackageInfo();
		// 0 when the package lookup failed, so callers cannot tell that apart from a real version
		// code of 0.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		try {
			return currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
		} catch (Exception e) {
			QCLogger.d(e);
			return null;
		}
	}

	/**
	 * The top-level values of a JSON object as text; empty for empty or bad text.
	 */
	public static Map<String, String> ParseJsonToMap(String json) {
		// Filled as keys are read, so a failure partway returns the keys read before it.
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Null or non-object text throws here and yields an empty map.
			JSONObject obj = new JSONObject(json);
			for (Iterator<String> keys = obj.keys(); keys.hasNext();) {
				String key = keys.next();
				// Nested values keep their JSON text: {"a":1,"b":{"c":true}} gives a="1" and
				// b="{\"c\":true}". A JSON null becomes "null".
				map.put(key, obj.get(key).toString());
			}
		} catch (Exception e) {
			QCLogger.d(e);
		}
		return map;
	}

	public static String ParseMapToJson(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	public static void runOnUIThread(Runnable runnable) {
		// Runs at once when already on the UI thread, otherwise posts to it.
		currentActivity.runOnUiThread(runnable);
	}

	public static void ShowMessage(final String msg) {
		runOnUIThread(new Runnable() {
			public void run() {
				// The activity is read when the toast is shown, not when ShowMessage was called.
				Toast.makeText(currentActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The image at url, or null when it cannot be fetched or decoded.
	 */
	public static Bitmap GetWebPng(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream returns null for data it cannot decode, so a reachable but
				// non-image url also gives null.
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			QCLogger.w(e);
			return null;
		}
	}

	/**
	 * A random identifier made on the first call and kept in the app's preferences, so it stays the
	 * same for this install.
	 */
	public static String GetDeviceUUID() {
		// The file name and key must stay the same, or every install gets a new identifier.
		SharedPreferences prefs = currentActivity.getSharedPreferences("privirix_device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			// 36 characters: 32 hex digits and 4 dashes.
			uuid = UUID.randomUUID().toString();
			// Written synchronously, so a call right after this one reads the same value.
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
