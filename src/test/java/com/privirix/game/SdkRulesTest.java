/*
 * Checks the rules behind the jobs one at a time: event pairing and handler failures in
 * AdditionManager, name matching without case in the bridge, JSON and resource helpers, the
 * purchase catalog and pre-purchase exchange, UC SDK answer codes, share result targets, the
 * emulator count and ExcelHandle's web and file helpers. Most tests start the game through
 * AppFixture and then call the SDK classes directly or swap in Recorder and Failing additions.
 * Pre-purchase and web calls run against AppFixture's local server, and the UC SDK's answers are
 * set through its static fields before each call.
 */
package com.privirix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ResMgr;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;
import com.privirix.sdk.checkappenv.CheckAppEnv;
import com.privirix.sdk.config.ConfigDelegate;
import com.privirix.sdk.js.ExcelHandle;
import com.privirix.sdk.js.NativeCall;
import com.privirix.sdk.share.ShareDelegate;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules, branches and error paths the jobs rest on. */
public class SdkRulesTest extends AppFixture {

    /**
     * Builds a map from alternating keys and values, e.g. map("a", "1", "b", "2") gives {a=1,
     * b=2}; an odd count throws on the last key.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void handleEventPairsItsParamsAndOutlivesAFailingHandler() {
        final List<Map<String, String>> got = new ArrayList<Map<String, String>>();
        // Registered first, so its exception is the one the second handler must survive.
        IAdditionEventHandle failing = (platform, type, extra) -> { throw new IllegalStateException(); };
        IAdditionEventHandle recording = (platform, type, extra) -> got.add(extra);
        AdditionManager.RegEventHandle(failing);
        AdditionManager.RegEventHandle(recording);
        // The trailing b has no value and is dropped, leaving {a=1}.
        AdditionManager.handleEvent("e", 0, "a", "1", "b");
        // The pair with a null value is dropped, leaving {c=2}.
        AdditionManager.handleEvent("e", 0, "a", null, "c", "2");
        AdditionManager.UnregEventHandle(recording);
        // Once unregistered, the recording handler hears nothing, so {d=4} never reaches got.
        AdditionManager.handleEvent("e", 0, "d", "4");
        // Handlers are process-wide, so this one is removed before the test ends.
        AdditionManager.UnregEventHandle(failing);
        assertEquals(Arrays.asList(map("a", "1"), map("c", "2")), got);
    }

    @Test
    public void additionsAreMatchedWithoutCaseAndAFailingOneStopsNoOther() throws Exception {
        start();
        Recorder recorder = new Recorder();
        // The manager now sees only these two additions.
        additions().clear();
        additions().put("A", new Failing());
        additions().put("B", recorder);
        // PING reaches Recorder's Ping and Failing's ping alike; Failing throws, yet the recorder
        // still runs.
        AdditionManager.evalAdditions("PING", map("k", "v"));
        assertEquals(Arrays.asList("ping {k=v}"), recorder.calls);
        assertEquals(1, AdditionManager.IsMethodSupport("ping"));
        // initAdditions is true here though Failing's onInit throws, and turns false once the
        // recorder answers false.
        assertTrue(AdditionManager.initAdditions(map()));
        recorder.answer = false;
        assertFalse(AdditionManager.initAdditions(map()));
        // With a recorder answering false the result is false; with no additions it is true.
        assertFalse(AdditionManager.keyDownAdditions(4, null));
        additions().clear();
        assertTrue(AdditionManager.keyDownAdditions(4, null));
    }

    @Test
    public void nativeCallRunsItsOwnMethodBeforeAnAdditions() throws Exception {
        start();
        Recorder recorder = new Recorder();
        additions().put("R", recorder);
        // INIT matches NativeCall's own init, which runs the additions' onInit and answers the
        // page.
        NativeCall.eval("INIT", "{}");
        assertEquals(Arrays.asList("init"), recorder.calls);
        assertNotNull(lastEvent("init"));
        recorder.answer = false;
        NativeCall.init(map());
        // With an addition refusing init, the page gets no second init event, though the recorder
        // is called again.
        assertEquals(1, events("init").size());
        // Text that is not JSON reaches the addition as an empty map; index 2 follows the two init
        // calls.
        NativeCall.eval("ping", "not json");
        assertEquals("ping {}", recorder.calls.get(2));
    }

    @Test
    public void toolkitParsesJsonAndFindsResources() throws Exception {
        Map<String, String> parsed = ToolUtil.ParseJsonToMap("{\"a\":1,\"b\":{\"c\":true}}");
        // The number 1 becomes "1" and the nested object its JSON text.
        assertEquals(map("a", "1", "b", "{\"c\":true}"), parsed);
        assertTrue(ToolUtil.ParseJsonToMap("oops").isEmpty());
        // Bad and null text both give an empty map, not an exception.
        assertTrue(ToolUtil.ParseJsonToMap(null).isEmpty());

        ResMgr.setPackageName("com.privirix.game");
        // The id comes from the game's R class by reflection; an unknown name gives 0.
        assertEquals(R.string.app_name, ResMgr.getResID("string", "app_name"));
        assertEquals(0, ResMgr.getResID("string", "weclome_splash"));
        assertEquals("Privirix Game", RuntimeEnvironment.getApplication().getString(R.string.app_name));

        start();
        ConfigDelegate config = new ConfigDelegate();
        // An unset key and an unknown key both read as empty strings, while UC_CPID has its
        // configured value.
        assertEquals("", config.checkKeyValue("PurchasePreURL"));
        assertEquals("", config.checkKeyValue("NO_SUCH_KEY"));
        assertEquals("20001", config.checkKeyValue("UC_CPID"));
    }

    @Test
    public void catalogLoadsAndItsFindersMatch() throws Exception {
        // A plain activity is enough for the catalog helpers to work on.
        ToolUtil.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] what = {0};
        // The handler keeps the last message code, so the wait ends on FetchPurchaseSuccess.
        PurchaseUtil.init(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        await(() -> what[0] == PurchaseUtil.FetchPurchaseSuccess);
        // Lookup by type and amount needs the exact amount: 61 finds nothing.
        assertEquals("diamond_60", PurchaseUtil.findPurchase(1, 60).sku);
        assertNull(PurchaseUtil.findPurchase(1, 61));
        // Sku lookup ignores case; an unknown sku gives null.
        assertEquals(300, PurchaseUtil.findPurchase("DIAMOND_300").amount);
        assertNull(PurchaseUtil.findPurchase("ruby"));
        assertEquals("month_card", PurchaseUtil.findPurchases(2, 1)[0].sku);
        // No match gives an empty array, not null.
        assertEquals(0, PurchaseUtil.findPurchases(9, 9).length);
        int count = 0;
        // The for step advances the iterator; the catalog holds three items.
        for (Iterator<PurchaseItem> it = PurchaseUtil.iterator(); it.hasNext(); it.next()) {
            count++;
        }
        assertEquals(3, count);
    }

    private int prePurchase(String reply, PurchaseTransaction transaction) throws Exception {
        String url = serve(reply.getBytes("UTF-8"));
        // Points PurchasePreURL at the local server through the package's mutable info, whose
        // meta-data the app reads.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
                .applicationInfo.metaData.putString("PurchasePreURL", url);
        // -99 marks that no answer came yet; await stops when the handler sets the code.
        final int[] code = {-99};
        PurchaseUtil.PrePurchase(null, null, transaction, (c, t) -> code[0] = c);
        await(() -> code[0] != -99);
        return code[0];
    }

    @Test
    public void prePurchasePostsTheTransactionAndReadsTheAnswer() throws Exception {
        start();
        PurchaseItem item = new PurchaseItem();
        item.sku = "diamond_60";
        PurchaseTransaction first = new PurchaseTransaction("a1", "r1", "s1", "O1", item);
        assertEquals(0, prePurchase("{\"error\":0,\"preOrder\":\"P1\"}", first));
        // A 0 answer copies preOrder into the transaction.
        assertEquals("P1", first.preOrder);
        // The body is a form starting with platform and an empty payChannel, and carries the order
        // and sku.
        assertTrue(posted, posted.startsWith("/ platform=qc&payChannel=&") && posted.contains("order=O1")
                && posted.contains("sku=diamond_60"));

        PurchaseTransaction second = new PurchaseTransaction("a1", "r1", "s1", "O2", item);
        assertEquals(5, prePurchase("{\"error\":5,\"preOrder\":\"P2\"}", second));
        // On an error code the server's preOrder is not taken, and the code is handed on as it
        // came.
        assertEquals("O2", second.preOrder);
        // Text that is not JSON ends with code 1.
        assertEquals(1, prePurchase("<html>", second));
    }

    @Test
    public void ucPaymentNeedingInitCancelsAfterInitialising() throws Exception {
        start();
        await(() -> PurchaseUtil.findPurchase(1, 60) != null);
        // With -10 the app initialises again and then ends the purchase with code 3.
        UCGameSDK.payAnswer = -10;
        page.eval("purchase", "{\"type\":\"1\",\"count\":\"60\"}");
        assertEquals("3", lastEvent("purchase").getString("errorCode"));
        assertEquals(1, events("init").size());
    }

    @Test
    public void ucLoginAndLogoutCodes() throws Exception {
        start();
        // Login answer -10 gives code 1 and one init event.
        UCGameSDK.loginAnswer = -10;
        page.eval("auth", "{}");
        assertEquals("1", lastEvent("auth").getString("errorCode"));
        assertEquals(1, events("init").size());

        UCGameSDK.loginAnswer = -600;
        // -600 on cancelAuth clears the session and answers code 3.
        page.eval("cancelAuth", "{}");
        assertNull(UCGameSDK.defaultSDK().getSid());
        assertEquals("3", lastEvent("auth").getString("errorCode"));

        UCGameSDK.loginAnswer = 0;
        page.eval("auth", "{}");
        String sid = lastEvent("auth").getString("sid");
        UCGameSDK.loginAnswer = -600;
        // -600 on auth keeps the sid from the earlier login.
        page.eval("auth", "{}");
        assertEquals(sid, lastEvent("auth").getString("sid"));
        UCGameSDK.loginAnswer = -1;
        page.eval("auth", "{}");
        // -1 gives code 1.
        assertEquals("1", lastEvent("auth").getString("errorCode"));

        // The SDK's logout listener is private; reflection gets it so logout notices can be sent
        // by hand.
        Field field = UCGameSDK.class.getDeclaredField("logoutListener");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        UCCallbackListener<String> notice = (UCCallbackListener<String>) field.get(UCGameSDK.defaultSDK());
        // Notice -10 causes a second init.
        notice.callback(-10, "");
        assertEquals(2, events("init").size());
        int auths = events("auth").size();
        notice.callback(-11, "");
        notice.callback(-2, "");
        // -11 and -2 each answer the page with an auth event, and the session ends empty.
        assertEquals(auths + 2, events("auth").size());
        assertNull(UCGameSDK.defaultSDK().getSid());
    }

    @Test
    public void shareResultsNameTheirTarget() throws Exception {
        start();
        ShareDelegate share = (ShareDelegate) additions().get("Share");
        // Each callback names its target from the platform; an error from Sina Weibo gives code 1
        // with target sina.
        share.onError(ShareSDK.getPlatform(SinaWeibo.NAME), 9, new Exception("down"));
        assertEquals("1", lastEvent("share").getString("errorCode"));
        assertEquals("sina", lastEvent("share").getString("target"));
        // bWechatFirst decides whether WeChat Moments results are named wechat_first or wechat.
        share.bWechatFirst = true;
        share.onCancel(ShareSDK.getPlatform(WechatMoments.NAME), 9);
        assertEquals("3", lastEvent("share").getString("errorCode"));
        assertEquals("wechat_first", lastEvent("share").getString("target"));
        share.bWechatFirst = false;
        share.onComplete(ShareSDK.getPlatform(WechatMoments.NAME), 9, new HashMap<String, Object>());
        assertEquals("wechat", lastEvent("share").getString("target"));
    }

    @Test
    public void emulatorSignsAreCounted() {
        // These emulator-like build values add up to a count of 5.
        ShadowBuild.setBrand("generic");
        ShadowBuild.setHardware("goldfish");
        ShadowBuild.setModel("sdk");
        ShadowBuild.setTags("test-keys");
        assertEquals(5, CheckAppEnv.CheckEmuNum(RuntimeEnvironment.getApplication()));
        // A null context counts 0 rather than failing.
        assertEquals(0, CheckAppEnv.CheckEmuNum(null));
    }

    @Test
    public void excelHandleTalksToWebServicesAndFiles() throws Exception {
        String url = serve("ok".getBytes("UTF-8"));
        List<NameValuePair> params = Collections.<NameValuePair>singletonList(new KeyValuePair("a", "1 2"));
        assertEquals("ok", ExcelHandle.ToWebService(url + "x", "GET", params));
        // GET adds the params to the query, space as +; the empty body leaves a trailing space in
        // posted.
        assertEquals("/x?a=1+2 ", posted);
        // An existing query is joined with &, and the method name matches without case.
        ExcelHandle.ToWebService(url + "x?b=3", "get", params);
        assertEquals("/x?b=3&a=1+2 ", posted);
        assertEquals("ok", ExcelHandle.ToWebService(url, "POST", params));
        // POST sends the params as the body.
        assertEquals("/ a=1+2", posted);
        server.stop(0);
        // With the server stopped the call returns null.
        assertNull(ExcelHandle.ToWebService(url, "GET", params));
        // Cleared so the fixture's stop() does not stop it a second time.
        server = null;

        File file = File.createTempFile("excel", ".txt");
        ExcelHandle.writeFile(file.getPath(), "数据 data");
        // The round trip keeps non-ASCII text.
        assertEquals("数据 data", ExcelHandle.readFile(file));
        file.delete();
        // A missing file reads as an empty string.
        assertEquals("", ExcelHandle.readFile(file));
    }
}
