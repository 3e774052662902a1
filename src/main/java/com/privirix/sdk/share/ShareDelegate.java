/*
 * Shares content through ShareSDK to WeChat Moments or Sina Weibo, and can also launch WeChat or
 * open a URL. share gathers text and an optional image, then picks a platform from the target and
 * registers itself as that platform's listener. The listener callbacks map the platform back to a
 * target name and report a "share" event with a success, cancel or system error code. bWechatFirst
 * carries the requested WeChat variant from share to those callbacks. ShareSDK is initialised
 * against the current activity in onCreate.
 */
package com.privirix.sdk.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.tools.utils.R;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IShareSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ShareDelegate extends QCAddition implements IShareSupport,PlatformActionListener
{
	/**
	 * This flag is set on each WeChat share and read by the callbacks, so overlapping WeChat
	 * shares report the most recent variant.
	 */
	public boolean bWechatFirst = false;
    @Override  
    public void onCreate( Bundle savedInstanceState )
    {
		ShareSDK.initSDK( ToolUtil.currentActivity );
	}
    
    public void goToShareApp( Map<String, String> param  )
    {
    	// The target defaults to WeChat. When it is not WeChat, a non-empty url opens in a
    	// browser, and an empty url does nothing.
    	String target = "wechat";
    	if (param.containsKey("target")) {
    		target = param.get("target");
    	}
    	
    	String url = "";
    	if (param.containsKey("url")) {
    		url = param.get("url");
    	}

		if ("wechat".equalsIgnoreCase(target)) {
			Platform pl = ShareSDK.getPlatform(WechatMoments.NAME);
			if (pl.isClientValid() == false) {
				ToolUtil.ShowMessage( "微信尚未安装或者版本不支持该功能");
			}
			else {
				try {
					// Any failure to get or start WeChat's launch intent shows the same
					// not-installed message.
					Intent it = ToolUtil.currentActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
					ToolUtil.currentActivity.startActivity(it);
				}
				catch (Exception e) {
					ToolUtil.ShowMessage( "微信尚未安装或者版本不支持该功能");
				}
			}
		}
		else if(url.equalsIgnoreCase("")==false) {
	        Intent intent = new Intent();
	        intent.setAction("android.intent.action.VIEW");    
	        Uri content_url = Uri.parse(url);   
	        intent.setData(content_url);  
	        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
	        // The url first targets the stock browser activity by class name.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        try {
	        	ToolUtil.currentActivity.startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        	// No stock browser on this device: whichever browser it has opens the url.
	        	intent.setComponent(null);
	        	ToolUtil.currentActivity.startActivity(intent);
	        }
		}
    }
    
    @Override
    public void share( Map<String, String> params  )
    {
    	String url = "";
    	if (params.containsKey("url")) {
    		url = params.get("url");
    	}

    	String title = "";
    	if (params.containsKey("title")) {
    		title = params.get("title");
    	}

    	String descript = "";
    	if (params.containsKey("descript")) {
    		descript = params.get("descript");
    	}

    	String imagePath = "";
    	if (params.containsKey("image")) {
    		imagePath = params.get("image");
    	}

    	String imageAssets = "";
    	if (params.containsKey("assets")) {
    		imageAssets = params.get("assets");
    	}

    	
    	InputStream bitmapStream = null;
    	// An asset is opened only when named. An open failure leaves the stream null, so no image
    	// comes from it.
    	if(imageAssets.length()>0){
			try {
				bitmapStream = ToolUtil.currentActivity.getAssets().open(imageAssets);
			} catch (IOException e) {
				e.printStackTrace();
				bitmapStream = null;
			}
    	}
    	
    	Bitmap bmp = null;
    	// A web image path takes precedence over an asset. The asset stream is closed below in
    	// either case.
    	if(imagePath.length()>0)
    		bmp = ToolUtil.GetWebPng(imagePath);
    	else {
    		if (bitmapStream != null) {
    			bmp = BitmapFactory.decodeStream(bitmapStream);
    		}
    	}
    	if (bitmapStream != null) {
    		try {
    			bitmapStream.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	String target = "wechat";
    	if (params.containsKey("target")) {
    		target = params.get("target");
    	}
    	
    	// Both WeChat targets share to Moments. The flag only records which name to report back.
    	if ("wechat".equalsIgnoreCase(target) || "wechat_first".equalsIgnoreCase(target)) { 
        	if ("wechat_first".equalsIgnoreCase(target)) {
        		bWechatFirst = true;
        	}
        	else {
        		bWechatFirst = false;
        	}

    		Platform pl = ShareSDK.getPlatform(WechatMoments.NAME);
    		if (pl.isClientValid() == false) {
    			ToolUtil.ShowMessage( "微信尚未安装或者版本不支持该功能");
    			// The cancel code is reported right away because no platform callback will follow.
    			AdditionManager.handleEvent ( "share", QCErrorCode.CanelOperation.ordinal(), "target", target );
    		}
    		else {
		        // 朋友圈
		        // 微信
	            Platform.ShareParams sp = new Platform.ShareParams();
	            sp.setTitle(title);
	    		sp.setText(descript);
	    		Log.v("wechat", "bmp" + bmp);
	    		if (bmp != null) {
	    			sp.setImageData(bmp);
	    		}
	            sp.setUrl(url);
	            sp.setShareType(4);
	    		pl.setPlatformActionListener(this);
				pl.share(sp);
    		}
    	}
    	else if ("sina".equalsIgnoreCase(target)) {
	    	try {
		        Platform pl = ShareSDK.getPlatform(SinaWeibo.NAME);
		        Platform.ShareParams sp = new Platform.ShareParams();
		        // The text and the url are joined with no separator. For example, descript "Go"
		        // and url "U" gives "GoU".
		        sp.setText(descript + url);
		    	if (bmp != null) {
		            {
		                // The bitmap is saved as a PNG at quality 100 under a fixed name in the
		                // cache folder, so each share overwrites the previous image. A failure to
		                // create the file is reported as a cancel.
		                String rootPath = R.getCachePath( pl.getContext(), "screenshot");		
		                File file = new File(rootPath);
		                if (!file.exists()) {
		                    file.mkdir();
		                }
		                File file2 = new File(rootPath, "shareimage" + ".png");
		                final FileOutputStream fos = new FileOutputStream(file2.getAbsolutePath());
		                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		                fos.flush();
		                fos.close();
		 
		                sp.setImagePath(file2.getAbsolutePath());
		            }
		    	}
		        pl.setPlatformActionListener(this);
		        pl.share(sp);

	    	} catch (FileNotFoundException e) {
	    		// 分享出错
	    		AdditionManager.handleEvent ( "share", QCErrorCode.CanelOperation.ordinal(), "target", target );
			} catch (IOException e) {
	    		// 分享出错
	    		AdditionManager.handleEvent ( "share", QCErrorCode.CanelOperation.ordinal(), "target", target );
			}
    	}
    	else if ("tencent".equalsIgnoreCase(target)) {
	        // 未实现
    	}
    	
    	return;
    }

	@Override
	public void onCancel(Platform platform, int errCode) {
		// An unrecognised platform is reported as "wechat" here, while onComplete and onError
		// report an empty target for it.
		String target = "wechat";
		if( SinaWeibo.NAME.equalsIgnoreCase(platform.getName()) ) {
			target = "sina";
		}
		else if( WechatMoments.NAME.equalsIgnoreCase(platform.getName()) ) {		
			target = "wechat";
			if (bWechatFirst) {
				target = "wechat_first";
			}
		}
		AdditionManager.handleEvent ( "share", QCErrorCode.CanelOperation.ordinal(), "target", target );
	}

	@Override
	public void onComplete(Platform platform, int errCode, HashMap<String, Object> data) {
		// The platform name is mapped back to the requested target and reported with the success
		// code.
		String target = "";
		if( SinaWeibo.NAME.equalsIgnoreCase(platform.getName()) ) {
			target = "sina";
		}
		else if( WechatMoments.NAME.equalsIgnoreCase(platform.getName()) ) {
			target = "wechat";
			if (bWechatFirst) {
				target = "wechat_first";
			}
		}
		AdditionManager.handleEvent ( "share", QCErrorCode.SUCCESS.ordinal(), "target", target );
	}

	@Override
	public void onError(Platform platform, int errCode, Throwable throwable) {
		// The error code and message are logged before the system-error event is sent.
		QCLogger.i("code=" + errCode + "," + throwable.getMessage() );
		String target = "";
		if( SinaWeibo.NAME.equalsIgnoreCase(platform.getName()) ) {
			target = "sina";
		}
		else if( WechatMoments.NAME.equalsIgnoreCase(platform.getName()) ) {
			target = "wechat";
			if (bWechatFirst) {
				target = "wechat_first";
			}
		}
		AdditionManager.handleEvent ( "share", QCErrorCode.SYSTEM_ERROR.ordinal(), "target", target );
	}
}
