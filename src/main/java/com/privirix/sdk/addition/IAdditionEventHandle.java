/*
 * Event name string constants plus one callback, handleEvent, that receives a platform, an integer
 * type and a string extras map.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IAdditionEventHandle {
    public static String EVENT_INIT         	= "init";
    public static String EVENT_PURCHASE     	= "purchase";
	public static String EVENT_QUERY        	= "query";
	public static String EVENT_DEVICE       	= "device";
	public static String EVENT_AUTH         	= "auth";
	public static String EVENT_CANCELAUTH   	= "cancelauth";
	public static String EVENT_BACKGROUND   	= "background";
	public static String EVENT_FOREGROUND   	= "foreground";
	public static String EVENT_SHARE        	= "share";
	public static String EVENT_SETTING			= "setting";
	public static String EVENT_CONFIG			= "config";
	public static String EVENT_NATIVE			= "native";

	/**
	 * Interface fields are implicitly public static final, so the names above cannot be
	 * reassigned; the abstract modifier here is also implicit.
	 */
	abstract void handleEvent(String platform,int type, Map<String,String> extra);
}
