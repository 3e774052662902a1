/*
 * Stand-in for ShareSDK, which no registry serves; the networks it posts to cannot be had here.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

/**
 * A network to share to; its client is the app of clientPackage on the device.
 */
public class Platform {
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private final String name;
    private final String clientPackage;
    private PlatformActionListener listener;

    protected Platform(Context context, String name, String clientPackage) {
        this.context = context;
        this.name = name;
        this.clientPackage = clientPackage;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return context;
    }

    /** Whether the network's app is installed. */
    public boolean isClientValid() {
        try {
            context.getPackageManager().getPackageInfo(clientPackage, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike ShareSDK, which posts to the network and may end in onError or onCancel, this stub
     * only logs the params and calls onComplete at once, on the caller's thread, with an empty
     * map.
     */
    public void share(ShareParams params) {
        Log.i("ShareSDK", name + " share " + params);
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        private String title;
        private String text;
        private Bitmap imageData;
        private String url;
        private int shareType;
        private String imagePath;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        @Override
        public String toString() {
            return "title=" + title + " text=" + text + " url=" + url + " type=" + shareType
                    + " image=" + (imageData != null) + " imagePath=" + imagePath;
        }
    }
}
