/*
 * Keeps an in-memory product catalogue and runs a pre-order request, both on background threads.
 * init reads a catalogue location from the manifest, loads JSON from a URL or an app asset,
 * rebuilds the shared list and optionally messages a Handler. The lookup methods and iterator read
 * that list under its own lock, so they see nothing until a load has finished. PrePurchase posts a
 * transaction's fields to a manifest-configured URL and reports the error code and possibly
 * updated transaction to a callback.
 */
package com.privirix.sdk.addition.purchase;

import android.content.res.AssetManager;
import android.os.Handler;

import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.js.ExcelHandle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseUtil {
    /**
     * Every read and rebuild synchronizes on this list object; it stays empty until init's worker
     * finishes, so earlier lookups return null or an empty array.
     */
    private static List<PurchaseItem>       allPurchaseItem = new ArrayList<PurchaseItem>();

    /**
     * The what-code of the message sent to init's Handler once the catalogue has been rebuilt.
     */
    public static final int FetchPurchaseSuccess = 1111;

    /**
     * Callers get exactly one handler.handle call per invocation, either immediately on their own
     * thread or later from a worker thread.
     */
    public static void PrePurchase(final String platfrom,final String payChannel,final PurchaseTransaction trans,final PrePurchaseHandler handler) {
        final String	preURL = ToolUtil.FindManifestData("PurchasePreURL");

        // A manifest entry still holding its literal placeholder counts as absent: the handler
        // runs synchronously with SUCCESS and the unchanged trans, whose preOrder still equals
        // order.
        if (preURL == null || preURL.equalsIgnoreCase("{PurchasePreURL}")) {
            QCLogger.d("Not found Purchase Pre URL Define");
            handler.handle(QCErrorCode.SUCCESS.ordinal(),trans);
            return;
        }

        // The request and the handler callback both run on this new thread, so a handler touching
        // UI must hand work back to the main thread itself.
        Thread	t = new Thread(new Runnable() {
            public void run() {

                ArrayList<NameValuePair>			qparams = new ArrayList<NameValuePair>();
                Map<String,String>					map = trans.toMap();
                String	platfromTmp = platfrom;
                String	payChanneltmp = payChannel;

                // A null platform is sent as "qc" and a null pay channel as an empty string, so
                // both parameters are always present.
                if (platfromTmp == null) {
                    platfromTmp = "qc";
                }
                qparams.add(new KeyValuePair("platform",platfromTmp));
                if (payChanneltmp == null) {
                    payChanneltmp = "";
                }
                qparams.add(new KeyValuePair("payChannel",payChanneltmp));

                // Transaction fields follow platform and payChannel; product keys are included
                // only when trans has an item.
                for (String key : map.keySet()) {
                    qparams.add(new KeyValuePair(key,map.get(key)));
                }

                String      result = ExcelHandle.ToWebService(preURL, "POST", qparams);

                try {
                    JSONObject		obj = new JSONObject(result);
                    // Success is matched against the enum ordinal, so the server's numeric error
                    // field must follow the same numbering; any other value reaches the handler
                    // as-is with preOrder untouched.
                    int				ret = obj.getInt("error");

                    if (ret == QCErrorCode.SUCCESS.ordinal()) {
                        trans.preOrder 	= obj.getString("preOrder");
                    }

                    handler.handle(ret, trans);
                } catch (Exception e) {
                    QCLogger.i(e);
                    handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans);
                }
            }
        });

        t.start();

    }

    /**
     * 根据现金和购买点数找到对应的商品信息
     */
    public static PurchaseItem findPurchase(int cashPoint,int point) {
        // The first item in catalogue order whose type equals cashPoint and amount equals point
        // wins; findPurchases returns every such match.
        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                if (item.type == cashPoint && item.amount == point) {
                    return item;
                }
            }
        }
        return null;
    }

    public static PurchaseItem findPurchase(String sku) {
        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                // The SKU comparison ignores case, so "Gem01" matches a catalogue sku "GEM01".
                if (item.sku.equalsIgnoreCase(sku)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new array that holds all matches in catalogue order, an empty array when nothing
     * matches.
     */
    public static PurchaseItem[] findPurchases(int cashPoint,int point) {
        ArrayList<PurchaseItem> 	items = new ArrayList<PurchaseItem>();

        synchronized (allPurchaseItem) {
            for (PurchaseItem item : allPurchaseItem) {
                if (item.type == cashPoint && item.amount == point) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new PurchaseItem[items.size()]);
    }

    public static void init() {
        // Same load with no completion message.
        init(null);
    }

    /**
     * Returns at once; the load, parse and rebuild all happen on the started thread.
     */
    public static void init(final Handler handler) {

        Thread	t = new Thread(new Runnable() {
            @Override
            public void run() {
                QCLogger.d("Begin Load Purchase Info");
                String file = ToolUtil.FindManifestData("PurchaseInfoFile");

                // A missing entry or the literal placeholder ends the load quietly, leaving the
                // list as it was and sending no message.
                if (file == null || file.equalsIgnoreCase("{PurchaseInfoFile}")) {
                    QCLogger.d("Not found Purchase Info File");
                    return;
                }

                QCLogger.d("PurchaseInfoFile is " + file);
                String      fileContent = "";

                try {
                    // Any value containing an http or https scheme is fetched by POST with the
                    // app's bundle id, version name and version code; anything else is opened as
                    // an asset path.
                    if (file.contains("http://") || file.contains("https://")) {
                        ArrayList<NameValuePair>		qparams = new ArrayList<NameValuePair>();

                        qparams.add(new KeyValuePair("bundle_id",ToolUtil.GetBundleIdentifier()));
                        qparams.add(new KeyValuePair("ver", ToolUtil.GetBundleVersion()));
                        qparams.add(new KeyValuePair("build", String.valueOf(ToolUtil.GetBundleVersionCode())));

                        fileContent = ExcelHandle.ToWebService(file, "POST", qparams);
                    } else {
                        AssetManager 	assets  = ToolUtil.currentActivity.getResources().getAssets();
                        InputStream 	in      = assets.open(file);

                        // The buffer is sized by available() and filled with a single read, and
                        // the asset stream is left open.
                        int length = in.available();
                        byte[] buffer = new byte[length];
                        in.read(buffer);

                        fileContent = EncodingUtils.getString(buffer, "UTF-8");
                    }

                    QCLogger.d("PurchaseInfo: \r\n " + fileContent);

                    JSONObject		obj = new JSONObject(fileContent);
                    JSONArray		purchases = obj.getJSONArray("purchases");

                    // Clearing first means a reload replaces the catalogue instead of appending to
                    // it.
                    synchronized (allPurchaseItem) {
                        allPurchaseItem.clear();

                        for (int i = 0; i < purchases.length(); ++i) {
                            JSONObject 		pobj = purchases.getJSONObject(i);
                            PurchaseItem 	item = new PurchaseItem();

                            item.country = pobj.getString("country");
                            item.channel = pobj.getString("channel");
                            item.sku = pobj.getString("sku");
                            item.name = pobj.getString("name");
                            item.desc = pobj.getString("desc");
                            item.currency = pobj.getString("currency");
                            item.price = pobj.getString("price");
                            // All nine keys are required and type and amount must be integers; any
                            // missing or malformed entry throws into the catch below.
                            item.type = pobj.getInt("type");
                            item.amount = pobj.getInt("amount");

                            allPurchaseItem.add(item);
                        }
                    }

                    // The success message is sent only after the list has been rebuilt.
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(FetchPurchaseSuccess));
                    }
                } catch (Exception e) {
                    // Any failure starts init again with the same handler, beginning again from
                    // the manifest lookup on a fresh thread.
                    QCLogger.i(e);
                    init(handler);
                }
            }
        });

        t.start();
    }

    public static Iterator<PurchaseItem> iterator() {
        Iterator<PurchaseItem>		it = null;
        // The lock covers only obtaining the iterator; it walks the shared list itself, not a
        // copy.
        synchronized (allPurchaseItem) {
            it = allPurchaseItem.iterator();
        }

        return it;
    }


}
