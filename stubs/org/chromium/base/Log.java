/*
 * Stand-in for Crosswalk's org.chromium.base.Log: hands on to android.util.Log.
 */
package org.chromium.base;

public class Log {
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
