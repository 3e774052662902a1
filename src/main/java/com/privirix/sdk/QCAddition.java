package com.privirix.sdk;

import android.os.Bundle;

import java.util.Map;

/**
 * Base of every addition named in the manifest; AdditionManager creates each through its public
 * no-argument constructor and forwards the activity's calls to it by name.
 */
public class QCAddition {
	/**
	 * Returns true by default, so an addition that does not override this never makes the combined
	 * init report false.
	 */
	public boolean onInit(Map<String, String> params) {
		return true;
	}

	/**
	 * Every lifecycle hook is empty here, so a subclass overrides only the calls it needs.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
