/*
 * Reads game settings from manifest metadata when the addition is created and keeps them as
 * strings. getGameConfig reports them to the script through a "config" event. The lifecycle hooks
 * report "background" and "foreground" events, and RequestDeviceInfo reports a "device" event with
 * an identifier. Every event carries the success code.
 */
package com.privirix.sdk.config;

import android.os.Bundle;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.Map;

//游戏配置
public class ConfigDelegate extends QCAddition
{
	private String serverUrl 	= "";
	private String versionName 	= "";
	private String isDebug 		= "";
	private String bOpenDiamondTest 	= "";
	private String bShowUserCenter 		= "";
	private String bShieldWeChat 		= "";
	private String channelName 			= "";
	private String sdkShareUrl 			= "";

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Each setting goes through checkKeyValue, so a missing entry becomes "" rather than null.
		serverUrl = checkKeyValue("SERVER_URL");
		versionName = ToolUtil.GetBundleVersion();
		// GetBundleVersion can return null. It is normalised to "" so the config event never
		// carries a null value.
		if( versionName == null )
		{
			versionName = "";
		}
		isDebug 			= checkKeyValue("ISDEBUG");
		bOpenDiamondTest 	= checkKeyValue("OPENDIAMONTEST");
		bShieldWeChat 		= checkKeyValue("SHIELDWECHAT");
		channelName 		= checkKeyValue("CHANNELNAME");
		sdkShareUrl 		= checkKeyValue("SHARE_URL");
	}

	@Override
	public void onPause()
	{
		AdditionManager.handleEvent("background",  QCErrorCode.SUCCESS.ordinal() );
	}
	
	@Override
	public void onResume()
	{
		AdditionManager.handleEvent("foreground",  QCErrorCode.SUCCESS.ordinal() );
	}

	/**
	 * A value that is null or contains "{" anywhere counts as absent and returns "". For example,
	 * "abc" is returned unchanged, but "a{b" becomes "".
	 */
	public String checkKeyValue(String key)
	{
		String value = ToolUtil.FindManifestData(key);
		if(   value == null || value.contains("{")  )
		{
			return "";
		}
		return value;
	}

	public void getGameConfig( Map< String, String> params  )
	{
		// The params map is ignored. Values come from the fields set in onCreate, so calling this
		// before onCreate reports empty strings.
		AdditionManager.handleEvent ( "config", QCErrorCode.SUCCESS.ordinal(), "server_url", serverUrl, "versionName", versionName, 
				"isDebug", isDebug, "openDiamondTest",bOpenDiamondTest, "showUserCenter", bShowUserCenter, 
				"shieldWeChat", bShieldWeChat , "channelName", channelName , "sdkShareUrl", sdkShareUrl);
	
	}
	
	public void RequestDeviceInfo( Map< String, String> params  )
	{	
		AdditionManager.handleEvent ( "device", QCErrorCode.SUCCESS.ordinal(), "identifier", ToolUtil.GetDeviceUUID() );
	}
	
}
