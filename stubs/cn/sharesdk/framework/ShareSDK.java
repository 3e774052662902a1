/*
 * Stand-in for ShareSDK, which no registry serves; the networks it posts to cannot be had here.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static Context context;

    public static void initSDK(Context c) {
        context = c;
    }

    /** The platform of that name, or null for a name it does not know. */
    public static Platform getPlatform(String name) {
        if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(context);
        }
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        }
        return null;
    }
}
