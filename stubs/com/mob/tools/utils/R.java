/*
 * Stand-in for ShareSDK, which no registry serves; the networks it posts to cannot be had here.
 */
package com.mob.tools.utils;

import android.content.Context;

import java.io.File;

public class R {
    /** The path of that folder under the app's cache folder. */
    public static String getCachePath(Context context, String name) {
        return new File(context.getCacheDir(), name).getAbsolutePath();
    }
}
