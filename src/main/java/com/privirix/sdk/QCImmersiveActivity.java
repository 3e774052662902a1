/*
 * Base activity that keeps the display awake and in immersive full-screen while it is in the
 * foreground. The window keep-screen-on flag is set once in onCreate, a dim wake lock is taken in
 * onResume and dropped in onPause and onDestroy, and the system bars are hidden again on every
 * resume and every time the window regains focus.
 */
package com.privirix.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

public class QCImmersiveActivity extends Activity{
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000; //Build.VERSION_CODES.Kitkat
	   
	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){
			QCLogger.w(e);
		}
	}
	protected PowerManager.WakeLock wakelock;

	private void acquireWakeLock()
	{
		// The null check makes repeated resumes reuse one held lock; releaseWakeLock clears the
		// field so the next resume creates a fresh one.
		if (wakelock == null)
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
			wakelock.acquire();
		}
	}
	@Override
	protected void onDestroy() { 
		releaseWakeLock();
		super.onDestroy(); 
	} 
	@Override
	protected void onPause()
	{
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onResume()
	{
		acquireWakeLock();
		setFullScreenAndKeepOn();
		super.onResume();

	}
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		if(hasFocus){
			setFullScreenAndKeepOn();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	private void releaseWakeLock()
	{
		// Only a held lock is released and nulled, so calling this from both onPause and onDestroy
		// does no harm.
		if (wakelock != null && wakelock.isHeld())
		{
			wakelock.release();
			wakelock = null;
		}
	}
	
	@TargetApi(16)
	protected void setFullScreenAndKeepOn(){
		try{
			int opt=0;
			// Below KitKat opt stays 0 and the current system UI visibility is left untouched.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				opt = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			if(opt!=0)
				getWindow().getDecorView().setSystemUiVisibility(opt);
		}catch(Exception e){
			QCLogger.w(e);
		}
	}	
}
