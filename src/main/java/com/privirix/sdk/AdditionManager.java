/*
 * Keeps a static registry of QCAddition plugins, built by regAddition from manifest meta-data, and
 * dispatches calls to them by method name through reflection. The eval helpers, lifecycle
 * forwarding and keyDownAdditions all look up public methods case-insensitively on each registered
 * addition, so a plugin takes part just by declaring a method of the matching name. Events travel
 * the other way through handleEvent, which passes them to every registered IAdditionEventHandle. A
 * separate byte-array map lets callers park prepared data under a key and fetch it later. All of
 * this state is static and shared by every caller in the process.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Addition 扩展服务框架
 *
 */
public class AdditionManager {
	
	public static final String TAG = "AdditionManager";
	
	public static final String META_PREFIX = "Addition_";
	
	/**
	 * Keyed by the meta-data name with the Addition_ prefix stripped, and rebuilt from scratch on
	 * each regAddition call.
	 */
	private static HashMap<String, QCAddition> additionMap = new HashMap<String, QCAddition>();
	private static HashSet<IAdditionEventHandle> eventHandles = new HashSet<IAdditionEventHandle>();
	
	private static HashMap<String, byte[]> prepareData = new HashMap<String, byte[]>();
	
	/**
	 * Returns null for a key that was never registered or has been removed.
	 */
	public static byte[] GetPrepareData(String key){
		return prepareData.get(key);
	}
	
	/**
	 * Returns 1 if any registered addition has a public method, inherited ones included, whose
	 * name matches ignoring case, else 0; an empty registry gives 0.
	 */
	public static int IsMethodSupport(String method){
		QCLogger.d("AdditionManager.evalAdditions check method="+method);
		for(QCAddition addition : additionMap.values()){
			try {
				Class<?> extC=addition.getClass();
				Method m[] = extC.getMethods();
				for(Method mm : m){
					if(mm.getName().equalsIgnoreCase(method))
						return 1;
				}
			} catch (Exception e) {
				QCLogger.w(e);
			}
		}		
		return 0;
	}
	
	/**
	 * 注册事件处理
	 * @param handle
	 */
	public static void RegEventHandle(IAdditionEventHandle handle) {
		QCLogger.d("AdditionManager.RegEventHandle add "+handle.toString());
		eventHandles.add(handle);
	}
	public static void RegPrepareData(String key, byte[] ret){
		prepareData.put(key, ret);
	}
	public static void RemovePrepareData(String key){
		prepareData.remove(key);
	}
	public static void UnregEventHandle(IAdditionEventHandle handle) {
		QCLogger.d("AdditionManager.UnregEventHandle add "+handle.toString());
		eventHandles.remove(handle);
	}
	
	
	/**
	 * 触发Addtion所有同名函数
	 * @param method
	 * @param params
	 */
	public static void evalAdditions(String method, Object...params){
		QCLogger.d("AdditionManager.evalAdditions method="+method);
		// Additions are visited in HashMap order, so no order between additions is guaranteed.
		for(QCAddition addition : additionMap.values()){
			try {
				Class<?> extC=addition.getClass();
				Method m[] = extC.getMethods();
				for(Method mm : m){
					// Every overload with the matching name is invoked with the same params, so
					// one whose signature does not fit throws; the catch then skips that
					// addition's remaining methods and goes on to the next addition.
					if(mm.getName().equalsIgnoreCase(method)){
						mm.invoke(addition, params);
					}
				}
			} catch (Exception e) {
				QCLogger.w(e);
			}
		}
	}
	
	/**
	 * 设置登陆授权
	 * @param param
	 */
	public static void evalAuth(Map<String,String> param){
		evalAdditions("auth",param);
	}
	
	/**
	 * 用户登出
	 * @param param
	 */
	public static void evalCancelAuth(Map<String,String> param){
		evalAdditions("cancelAuth",param);
	}
	
	/**
	 * 调起付费界面
	 * @param param
	 */
	public static void evalPurchase(Map<String,String> param){
		evalAdditions("purchase",param);
	}
	
	/**
	 * 记录一些特殊事件
	 * @param param
	 */
	public static void evalRecordEvent(Map<String,String> param){
		evalAdditions("recordEvent",param);
	}
	
	/**
	 * 推送消息
	 * @param param
	 */
	public static void evalPush(Map<String,String> param){
		evalAdditions("push",param);
	}
	
	/**
	 * 游戏内推荐
	 * @param param
	 */
	public static void evalShare(Map<String,String> param){
		evalAdditions("share",param);
	}
	
	
	public static void handleEvent(String event, int errCode, Map<String,String> param){
		QCLogger.d("AdditionManager.handleEvent type="+event+", errCode"+errCode);
		for(IAdditionEventHandle handle : eventHandles){
			try {
				handle.handleEvent(event, errCode, param);
			} catch (Exception e) {
				Log.e(TAG, "Call handleEvent method:"+handle.toString()+" error", e);
			}
	    }
	}
	
	public static void handleEvent(String event, int errCode, String...params){
		HashMap<String,String> map = new HashMap<String,String>();
		// Params are read as key, value pairs: ("a","1","b") gives {a=1}, because a trailing key
		// without a value is dropped, and any pair with a null side is skipped.
		for(int i=0; i<params.length; i+=2){
			if(params.length>i+1 && params[i] != null && params[i+1] != null)
				map.put(params[i], params[i+1]);
		}
		handleEvent(event, errCode, map);
	}
	
	public static boolean initAdditions(Map<String,String> params){
		QCLogger.d("AdditionManager.initAdditions start");
		// Starts true, so an empty registry reports success; an addition that throws is logged and
		// leaves the result unchanged, while one returning false makes the whole result false.
		boolean ret = true;
		for(QCAddition addition : additionMap.values()){
			try {
				ret &= addition.onInit(params);
			} catch (Exception e) {
				Log.e(TAG, "Call Extend initAdditions method:"+addition.toString()+" error", e);
			}
		}
		return ret;
	}
	
	/**
	 * 触发第一个含 onKeyDown 的 Addition 并返回其结果
	 * @param params
	 */
	public static boolean keyDownAdditions(Object...params){
		// First means first in HashMap order; that addition's boxed onKeyDown result is returned,
		// an addition whose call throws is skipped and the search goes on, and true is returned
		// when none declares the method.
		for(QCAddition addition : additionMap.values()){
			try {
				Class<?> extC=addition.getClass();
				Method m[] = extC.getMethods();
				for(Method mm : m){
					if(mm.getName().equalsIgnoreCase("onKeyDown")){
						return (Boolean)mm.invoke(addition, params);
					}
				}
			} catch (Exception e) {
				QCLogger.w(e);
			}
		}
		return true;
	}
	
	/**
	 * ToolUtil.currentActivity must be set before this is called. PriviRixActivity.onCreate assigns
	 * it first.
	 */
	public static void regAddition(){
		try {
			// Debug output from QCLogger.d stays hidden unless this value reads "true", in any
			// case.
			if("true".equalsIgnoreCase(ToolUtil.FindManifestData("debug"))){
				QCLogger.showDebugInfo();
			}
			
			QCLogger.d("AdditionManager.regAddition start");
			
			Activity activity = ToolUtil.currentActivity;
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			
			// Cleared before loading, so a repeated call, such as one from a recreated activity,
			// does not keep stale instances.
			additionMap.clear();

			String clazz_name = null;
			Set<String> keys = ai.metaData.keySet();
			for (String key : keys) {
				// Only keys like Addition_Pay are used; the value must name a QCAddition class
				// with a public no-arg constructor, which is stored under the key Pay.
				if(!key.startsWith(META_PREFIX))
					continue;
				clazz_name = ai.metaData.getString(key);
				QCLogger.d("AdditionManager.LoadAddition"+clazz_name);
				try {
					QCLogger.d("AdditionManager.regAddition add "+key+":"+clazz_name);
					QCAddition addition = (QCAddition)Class.forName(clazz_name).newInstance();
					additionMap.put(key.substring(META_PREFIX.length()), addition);
				} catch (Exception e) {
					QCLogger.d("AdditionManager.LoadAddition ["+clazz_name+"] error");
					QCLogger.i(e);
				}
					
			}

		} catch (Exception e) {
			// A failure after the clear, such as a missing meta-data bundle, leaves the registry
			// empty.
			QCLogger.i(e);
		}
	}

}
