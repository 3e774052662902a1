/*
 * Stand-in for Crosswalk's XWalkView, which no registry serves: it hands on to Android's own
 * WebView and logs each url and script it is handed.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class XWalkView extends WebView {
    public static final String TAG = "XWalkView";

    public XWalkView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Loads url when content is null, else content with url as its base. */
    public void load(String url, String content) {
        Log.i(TAG, "load " + url);
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        Log.i(TAG, "script " + script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * Does nothing, while Crosswalk's XWalkView hands results to its file chooser.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }
}
