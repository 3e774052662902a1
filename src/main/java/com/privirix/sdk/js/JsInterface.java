/*
 * Methods exposed to JavaScript in the Crosswalk view. Each one forwards to NativeCall, to the
 * owning MainActivity, or to ExcelHandle's static download state. Script can poll isExcelData and
 * then read getExcelData once the download attempt has finished.
 */
package com.privirix.sdk.js;

import android.os.Build;
import android.widget.Toast;

import com.privirix.game.MainActivity;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.Map;

import org.chromium.base.Log;
import org.xwalk.core.JavascriptInterface;

public class JsInterface {
	
	private MainActivity curActivity = null;
	
	public JsInterface(MainActivity activity) {
		curActivity = activity;
	}
	
	@JavascriptInterface
	public void regBytes(String fileName, byte[] content) {
        NativeCall.regBytes(fileName, content);
	}

	@JavascriptInterface
	public void eval(String name, String content) {
        NativeCall.eval(name, content);
		Log.v("JsInterface", "name:" + name + " json:" + content);
	}

	@JavascriptInterface
	public void init(String content) {
		// The JSON text is turned into a string map before it reaches NativeCall.init.
		Map< String, String > params =  ToolUtil.ParseJsonToMap(content);
		NativeCall.init(params);
		Log.v("JsInterface", "init json:" + content);
	}

	@JavascriptInterface
	public int isMethodSupport(String name) {
		return NativeCall.isMethodSupport(name);
	}
	
	@JavascriptInterface
	public void shutDownGame() {
		curActivity.shutdown();
	}
	
	@JavascriptInterface
	public void showTip(String msg) {
		Log.v("JsInterface", msg);
		Toast.makeText(curActivity, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void openBrower() {
		curActivity.startBrower();
	}
	
	@JavascriptInterface
	public boolean isExcelData() {
		// This is true once the download attempt has ended, whether it succeeded or failed.
		return ExcelHandle.bInit;
	}
	
	@JavascriptInterface
	public String getExcelData() {
		// The value is empty before the download ends and null after a failed request.
		return ExcelHandle.gameData;
	}
	
	@JavascriptInterface
	public int getSystemSDKINT() {
		// Returns the device's Android API level as a plain number.
		return android.os.Build.VERSION.SDK_INT;
	}
	
}
