package com.privirix.sdk.Toolkit;

import com.privirix.sdk.QCLogger;

/**
 * Looks resources up by type and name in the app's R class.
 */
public class ResMgr {
	/**
	 * Stays null until setPackageName is called; lookups before then search a class that does not
	 * exist.
	 */
	private static String packageName = null;

	public static void setPackageName(String name) {
		packageName = name;
	}

	/**
	 * The id R holds for that type and name, or 0 when it holds none.
	 */
	public static int getResID(String type, String name) {
		// R$type is the nested class of each resource type, e.g. com.example.R$string for type
		// "string".
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			// A missing class, a missing field and a null package name all end here, so 0 means
			// "not found".
			QCLogger.d("ResMgr: no " + type + "/" + name);
			return 0;
		}
	}
}
