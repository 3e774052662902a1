/*
 * Splash screen that shows a full-screen image for a configurable time, then starts the activity
 * class named by the GAME_ACTIVITY manifest meta-data and finishes itself. With no splash resource
 * it goes straight to that launch.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privirix.sdk.Toolkit.ResMgr;

public class QCSplashActivity extends QCImmersiveActivity {
	protected String FindManifestData(String key) {
		try {
			ApplicationInfo ai = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			// Returns the meta-data value as text, or null when the key is absent or the lookup
			// throws.
			if (ai.metaData.containsKey(key))
				return ai.metaData.get(key).toString();
		} catch (Exception e) {
			QCLogger.d(e);
		}
		return null;
	}
	protected void GotoNextActivity() {
		String gameactivity = FindManifestData("GAME_ACTIVITY");
		// A missing GAME_ACTIVITY makes Class.forName throw, as does an unknown class name; either
		// way the splash only finishes and launches nothing.
		try {
			Class<?> c = Class.forName(gameactivity);
			if (c != null) {
				Intent intent = new Intent(this, c);					
				startActivity(intent);
				finish();
				return;
			}
		} catch (Exception e) {
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, hence this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		final RelativeLayout rl = new RelativeLayout(this);
		super.setContentView(rl, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ResMgr.setPackageName(getApplicationInfo().packageName);

        int id = ResMgr.getResID("string", "weclome_splash");
        // A result of 0 means no such resource, so the splash image is skipped.
        if (id == 0)
        {
        	GotoNextActivity();
        } else
        {
			final ImageView v = new ImageView(this);
			v.setImageResource(id);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			rl.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			String tm = FindManifestData("SPLASH_DURING");
			// Defaults to 1000 ms; the value is parsed as milliseconds, so a non-numeric entry
			// makes Integer.parseInt throw out of onCreate.
			if (tm == null || tm.length() == 0) {
				tm = "1000";
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					GotoNextActivity();
				}
			}, Integer.parseInt(tm));
        }
	}
}
