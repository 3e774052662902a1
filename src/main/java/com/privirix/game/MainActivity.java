/*
 * Runs a game as a web page in a full-screen XWalkView loaded from the app's assets. Each
 * lifecycle callback is passed both to the view and to AdditionManager.evalAdditions under the
 * callback's name. onCreate builds the view, registers additions, sets up NativeCall and exposes a
 * JsInterface as "NativeInterface" before the page loads. A screen-dim wake lock is held between
 * onResume and onPause or onDestroy. The back key and layout changes reach the page as javascript:
 * URLs that call G.interactiveHandle.
 */
package com.privirix.game;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.js.ExcelHandle;
import com.privirix.sdk.js.JsInterface;
import com.privirix.sdk.js.NativeCall;

import org.xwalk.core.XWalkView;

public class MainActivity extends Activity implements View.OnLayoutChangeListener {

	private static String TAG = "MainActivity";
	/**
	 * Null whenever no lock is held, so acquireWakeLock creates at most one lock however many
	 * times onResume runs.
	 */
	PowerManager.WakeLock wakelock;

	/**
	 * Same bit as View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, which the platform added in API 19
	 * (KitKat).
	 */
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

	private XWalkView mXWalkView;

	private int screenHeight = 0;

	private void acquireWakeLock() {
		if (wakelock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakelock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK,
					getClass().getCanonicalName());
			wakelock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
			// Cleared only when the lock was held, so the next onResume creates a fresh lock.
			wakelock = null;
		}
	}

	/**
	 * Looks the name up first under the package of the context's class, then under the application
	 * package name; returns 0 if both lookups fail.
	 */
	protected int getResourceId(Context _context, String _id, String _type) {
		int ret = _context.getResources().getIdentifier(_id, _type,
				_context.getClass().getPackage().getName());

		if (0 == ret) {
			ret = _context.getResources().getIdentifier(_id, _type,
					_context.getPackageName());

			if (0 == ret) {
				Log.e(TAG, String.format("res/%s/%s is missing", _type, _id,
						_type));
			}
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int reqCode, int retCode, final Intent data) {
		QCLogger.d("OnActivityResult:reqCode="+reqCode+", retCode="+retCode);
		// Additions get the result before the web view does.
		AdditionManager.evalAdditions("onActivityResult", reqCode, retCode,
				data);
		if (null != mXWalkView) {
			mXWalkView.onActivityResult(reqCode, retCode, data);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		AdditionManager.evalAdditions("onConfigurationChanged", newConfig);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ToolUtil.currentActivity = this;
		mXWalkView = new XWalkView(this);
		ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(mXWalkView, para);

		AdditionManager.regAddition();
		AdditionManager.evalAdditions("onCreate", savedInstanceState);
		new ExcelHandle(this);
		NativeCall.initialize(mXWalkView);
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		mXWalkView.load("file:///android_asset/StartGame.html", null);
		mXWalkView.addJavascriptInterface(new JsInterface(this), "NativeInterface");
	}

	@Override
	protected void onDestroy() {
		// Additions and the wake lock are handled before super.onDestroy, and the web view is torn
		// down last.
		AdditionManager.evalAdditions("onDestroy");

		releaseWakeLock();

		super.onDestroy();
		if (null != mXWalkView) {
			mXWalkView.onDestroy();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always reported as handled, so the activity does not finish by itself;
		// the page's onExitGame handler decides what happens.
		boolean r = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mXWalkView.load("javascript:G.interactiveHandle.onExitGame()",null);
			AdditionManager.keyDownAdditions(keyCode, event);
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Runs on every layout pass of the root view, for example when the window is resized, so
		// the page can re-measure itself.
		mXWalkView.load("javascript:G.interactiveHandle.onChangeView()",null);
	}

	@Override
	protected void onNewIntent(final Intent data) {
		if (null != mXWalkView) {
			mXWalkView.onNewIntent(data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();

		AdditionManager.evalAdditions("onPause");

		if (null != mXWalkView) {
			// Pausing timers stops the page's scripts while the activity is in the background;
			// onResume restarts them.
			mXWalkView.pauseTimers();
			mXWalkView.onHide();
		}
	}

	@Override
	protected void onRestart() {
		AdditionManager.evalAdditions("onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		acquireWakeLock();

		AdditionManager.evalAdditions("onResume");

		// Runs on every resume because full-screen flags set earlier may no longer be applied.
		setFullScreenAndKeepOn();

		super.onResume();

		if (null != mXWalkView) {
			mXWalkView.resumeTimers();
			mXWalkView.onShow();
		}

		mXWalkView.getRootView().addOnLayoutChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdditionManager.evalAdditions("onStart");
	}

	@Override
	protected void onStop() {
		AdditionManager.evalAdditions("onStop");
		super.onStop();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example after a dialog closes, reapplies the full-screen flags.
		if( hasFocus ) {
			setFullScreenAndKeepOn();
		}

		AdditionManager.evalAdditions("onWindowFocusChanged", hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}

	@TargetApi(16)
	protected void setFullScreenAndKeepOn() {

		try {
			int UiFlag = 0;

            // Below KitKat the flag stays 0 and the window's system UI is not changed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    	        UiFlag = SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if(0 != UiFlag) {
                this.getWindow().getDecorView().setSystemUiVisibility(UiFlag);
            }

		} catch (Exception e) {
			// A failure here is only logged, so the game keeps running without full screen.
			QCLogger.w(e);
		}
	}

	public void shutdown() {
		  // Ends this process immediately, with no further lifecycle callbacks.
		  android.os.Process.killProcess(android.os.Process.myPid());
		  System.exit(0);
	}

	public void startBrower() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://portal.example/space/"));
		// Aims the intent at the stock browser activity first.
		intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No stock browser on this device: whichever browser it has opens the portal.
			intent.setComponent(null);
			startActivity(intent);
		}
		// Runs only when one of the startActivity calls succeeds; if the fallback also throws, the
		// exception propagates and the app stays open.
		this.shutdown();
	}
}
