/*
 * Activity that connects the addition framework to the Android lifecycle: onCreate records itself
 * as ToolUtil.currentActivity and loads the additions, and each later callback is passed to any
 * addition method of the same name through AdditionManager.evalAdditions. onRestart, onStop,
 * onDestroy, onActivityResult and onWindowFocusChanged forward before calling super, while
 * onCreate, onStart, onResume, onPause and onConfigurationChanged forward after it.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.privirix.sdk.Toolkit.ToolUtil;

public class PriviRixActivity extends QCImmersiveActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		QCLogger.d("OnActivityResult:reqCode="+requestCode+", retCode="+resultCode);
		// The ints are boxed into the varargs array, and reflective invoke unboxes them for an
		// addition method declared with int parameters.
		AdditionManager.evalAdditions("onActivityResult",requestCode,resultCode,data);		
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AdditionManager.evalAdditions("onConfigurationChanged",newConfig);
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before regAddition, which reads this field to fetch the manifest meta-data.
		ToolUtil.currentActivity = this;
		AdditionManager.regAddition();	
		AdditionManager.evalAdditions("onCreate",savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		AdditionManager.evalAdditions("onDestroy");
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		AdditionManager.evalAdditions("onPause");
	}
	@Override
	protected void onRestart() {
		AdditionManager.evalAdditions("onRestart");
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		AdditionManager.evalAdditions("onResume");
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
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		AdditionManager.evalAdditions("onWindowFocusChanged", hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

}
