/*
 * Drives each of the app's jobs end to end: a test launches the real activities through
 * AppFixture, acts as the page through its NativeInterface or steps the activity's lifecycle, and
 * then checks what the app sent back. Results are read from page log events, the additions map,
 * the wake lock and toast shadows, the UC SDK's log and the activities started. Some tests change
 * shared state, such as installed packages, the log stream or the security manager, and put back
 * what later tests rely on.
 */
package com.privirix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.uc.gamesdk.UCGameSDK;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.PriviRixActivity;
import com.privirix.sdk.QCSplashActivity;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.purchase.PurchaseUtil;
import com.privirix.sdk.checkappenv.CheckAppEnv;
import com.privirix.sdk.js.ExcelHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/JOBS.md, through the app as it joins itself. */
public class GameJobsTest extends AppFixture {

    @Test
    public void launchStartsTheManifestsGameActivityAndFinishes() throws Exception {
        // launch() follows the manifest, so this also checks that the splash is what the launcher
        // opens.
        Activity splash = launch();
        assertTrue(splash instanceof QCSplashActivity);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself after handing over to the game activity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gameScreenLoadsThePageAndForwardsTheLifecycle() throws Exception {
        start();
        // The first thing sent to the page is the bundled start page.
        assertEquals("load file:///android_asset/StartGame.html", pageLog().get(0));
        assertNotNull(page);
        // Exactly these four additions are loaded; another entry among the additions would change
        // the set.
        assertEquals(new HashSet<String>(Arrays.asList("CheckAppEnv", "Config", "Share", "UC")), additions().keySet());
        // The wake lock is held while the game is in front.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Recorder recorder = new Recorder();
        // Added after start, so it misses the first create, start and resume and its list begins
        // with the pause below.
        additions().put("Recorder", recorder);
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Android calls restart before start, and the recorded list expects that order.
        controller.stop().restart().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.configurationChange(new Configuration());
        controller.windowFocusChanged(true);
        // Request code 7 should reach the recorder as "result 7".
        main.onActivityResult(7, Activity.RESULT_OK, null);
        // The page view itself is paused and resumed along with the activity.
        assertTrue(shadowOf(view).wasOnPauseCalled() && shadowOf(view).wasOnResumeCalled());
        controller.pause().stop().destroy();
        // Eleven calls in lifecycle order; pause and stop occur twice, once per round.
        assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "configuration", "focus true",
                "result 7", "pause", "stop", "destroy"), recorder.calls);
        // Pause releases the lock again on the way to destroy.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void backAndLayoutRunThePagesHandlers() throws Exception {
        start();
        Recorder recorder = new Recorder();
        additions().put("Recorder", recorder);
        // Back goes both to the page's exit handler and to the additions, and the activity stays
        // open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pageLog().contains("load javascript:G.interactiveHandle.onExitGame()"));
        assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_BACK), recorder.calls);
        assertFalse(main.isFinishing());

        int before = pageLog().size();
        View root = main.getWindow().getDecorView();
        // Growing the decor view by 10 pixels each way forces a new layout.
        root.layout(0, 0, root.getWidth() + 10, root.getHeight() + 10);
        // before marks the log's size, so this reads the first entry sent after the layout.
        assertEquals("load javascript:G.interactiveHandle.onChangeView()", pageLog().get(before));
    }

    @Test
    public void initRunsTheAdditionsAndAnswersThePage() throws Exception {
        start();
        // Starting the game sends no init answer by itself; the page has to ask.
        assertEquals(0, events("init").size());
        page.init("{}");
        // errorCode comes back as the string "0".
        assertEquals("0", lastEvent("init").getString("errorCode"));
    }

    @Test
    public void bridgeDispatchesToNativeCallOrTheAdditions() throws Exception {
        start();
        // 1 for a method NativeCall has, 1 for an addition's method matched without case, 0 for a
        // name neither has.
        assertEquals(1, page.isMethodSupport("regBytes"));
        assertEquals(1, page.isMethodSupport("SHARE"));
        assertEquals(0, page.isMethodSupport("fly"));
        page.regBytes("level1", new byte[] {1, 2});
        // regBytes keeps the bytes under their key, where AdditionManager hands them out again.
        assertTrue(Arrays.equals(new byte[] {1, 2}, AdditionManager.GetPrepareData("level1")));
        page.eval("getGameConfig", "{}");
        // getGameConfig is answered through a config event sent to the page.
        assertNotNull(lastEvent("config"));
    }

    @Test
    public void gameConfigDeviceAndBackgroundEvents() throws Exception {
        start();
        page.eval("getGameConfig", "{}");
        JSONObject config = lastEvent("config");
        // These are the values the test build is configured with.
        assertEquals("http://server.game.example/", config.getString("server_url"));
        assertEquals("1.0", config.getString("versionName"));
        assertEquals("uc", config.getString("channelName"));
        // A setting with no value arrives as an empty string, not as a missing key.
        assertEquals("", config.getString("showUserCenter"));

        page.eval("RequestDeviceInfo", "{}");
        page.eval("RequestDeviceInfo", "{}");
        List<JSONObject> devices = events("device");
        // 36 is the length of a UUID in text form, as GetDeviceUUID makes.
        assertEquals(36, devices.get(0).getString("identifier").length());
        // The identifier is kept after the first request, so both answers agree.
        assertEquals(devices.get(0).getString("identifier"), devices.get(1).getString("identifier"));

        // Counted first because starting the game may already have sent foreground events.
        int foreground = events("foreground").size();
        controller.pause();
        // Pause tells the page the game went to the background.
        assertNotNull(lastEvent("background"));
        controller.resume();
        assertEquals(foreground + 1, events("foreground").size());
    }

    @Test
    public void ucLoginAnswersTheSessionAndLogoutLogsInAgain() throws Exception {
        start();
        page.eval("auth", "{}");
        // The sid the UC SDK holds after login is the one handed to the page.
        String sid = UCGameSDK.defaultSDK().getSid();
        assertNotNull(sid);
        assertEquals(sid, lastEvent("auth").getString("sid"));
        // The answer names uc as its platform.
        assertEquals("uc", lastEvent("auth").getString("3rdplatform"));

        page.eval("cancelAuth", "{}");
        // Logging out is answered with a second auth event, from logging in again.
        assertEquals(2, events("auth").size());
        // The new login carries a different session.
        assertFalse(sid.equals(lastEvent("auth").getString("sid")));
    }

    @Test
    public void ucPurchaseOfACatalogItem() throws Exception {
        start();
        // The catalog loads in the background; a purchase can only match an item once it is in.
        await(() -> PurchaseUtil.findPurchase(1, 60) != null);
        String args = "{\"account\":\"a1\",\"role\":\"r1\",\"server\":\"s1\",\"type\":\"1\",\"count\":\"60\"}";
        page.eval("purchase", args);
        // With the SDK's pay answer at its reset value the purchase ends with code 3.
        assertEquals("3", lastEvent("purchase").getString("errorCode"));

        // 0 makes the UC SDK report a paid order.
        UCGameSDK.payAnswer = 0;
        page.eval("purchase", args);
        JSONObject paid = lastEvent("purchase");
        assertEquals("0", paid.getString("errorCode"));
        // The order id has 32 characters.
        assertEquals(32, paid.getString("order").length());
        assertEquals("1", paid.getString("type"));
        assertEquals("60", paid.getString("amount"));
        // The price, 6, is the catalog's for 60 of type 1; the page never sent a price.
        assertEquals("6", paid.getString("price"));
        assertEquals("uc", paid.getString("channel"));

        page.eval("purchase", "{\"type\":\"9\",\"count\":\"9\"}");
        // No catalog item has type 9 and count 9, so the purchase ends with code 1.
        assertEquals("1", lastEvent("purchase").getString("errorCode"));
    }

    @Test
    public void ucRoleDataGoesToTheSdkAndIntoPayments() throws Exception {
        start();
        await(() -> PurchaseUtil.findPurchase(1, 60) != null);
        // A login event carries the role's name and server for the UC SDK.
        page.eval("recordEvent", "{\"eventID\":\"login\",\"role\":\"r1\",\"role_name\":\"Hero\",\"server\":\"s1\",\"server_name\":\"One\",\"grade\":\"10\"}");
        List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag("UCGameSDK");
        String submitted = sdk.get(sdk.size() - 1).msg;
        // The last UC SDK log line holds the data submitted for the role's login, with the role
        // name as JSON.
        assertTrue(submitted, submitted.startsWith("submitExtendData loginGameRole") && submitted.contains("\"roleName\":\"Hero\""));
        page.eval("purchase", "{\"role\":\"r1\",\"type\":\"1\",\"count\":\"60\"}");
        sdk = ShadowLog.getLogsForTag("UCGameSDK");
        // The purchase names only the role id, yet the SDK receives the name remembered from the
        // login event.
        assertTrue(sdk.get(sdk.size() - 1).msg.contains("roleId=r1 roleName=Hero"));

        int inits = events("init").size();
        // With a network the check answers with an init event.
        AdditionManager.evalAdditions("checkNetwork");
        assertEquals(inits + 1, events("init").size());
        // No active network info makes isNetworkAvailable false, and then the check sends nothing.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AdditionManager.evalAdditions("checkNetwork");
        assertEquals(inits + 1, events("init").size());
    }

    private static void installWeChat() {
        // Adds the WeChat package with a launcher activity, so a launch intent for it resolves.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** A device without the stock browser, where startActivity fails for what no activity takes. */
    private static void installOtherBrowserOnly() {
        // Without this Robolectric starts any intent, so a missing stock browser would go
        // unnoticed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.other.browser", "org.other.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // Only http views resolve, and only to the other browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void shareToWeChatAndSina() throws Exception {
        start();
        page.eval("share", "{\"target\":\"wechat\",\"url\":\"http://a.example/\",\"title\":\"t\",\"descript\":\"d\"}");
        // Without WeChat installed the share ends with code 3 and a toast.
        assertEquals("3", lastEvent("share").getString("errorCode"));
        assertEquals("wechat", lastEvent("share").getString("target"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("微信"));

        installWeChat();
        // wechat_first is echoed back as the target, just as sent.
        page.eval("share", "{\"target\":\"wechat_first\",\"url\":\"http://a.example/\"}");
        assertEquals("0", lastEvent("share").getString("errorCode"));
        assertEquals("wechat_first", lastEvent("share").getString("target"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG served locally, so the image url works with no outside network.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = serve(png.toByteArray());
        page.eval("share", "{\"target\":\"sina\",\"descript\":\"d\",\"image\":\"" + url + "\"}");
        assertEquals("0", lastEvent("share").getString("errorCode"));
        assertEquals("sina", lastEvent("share").getString("target"));
        // The fetched image is written to the cache before sharing.
        assertTrue(new File(main.getCacheDir(), "screenshot/shareimage.png").length() > 0);

        page.eval("goToShareApp", "{\"target\":\"wechat\"}");
        // goToShareApp opens WeChat's own package.
        assertEquals("com.tencent.mm", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        installOtherBrowserOnly();
        page.eval("goToShareApp", "{\"target\":\"web\",\"url\":\"http://a.example/\"}");
        Intent browser = shadowOf(main).getNextStartedActivity();
        // With no stock browser the page still opens through any http viewer.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://a.example/", browser.getDataString());
    }

    @Test
    public void emulatorCheckLetsADeviceRun() throws Exception {
        start();
        // The test device shows one emulator sign, and the activity keeps running with that count.
        assertEquals(1, CheckAppEnv.CheckEmuNum(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pageHelpers() throws Exception {
        // The game data's download waits at its first log line, so the page asks while it is under way.
        CountDownLatch download = new CountDownLatch(1);
        // Any log line naming GameData.bin blocks on the latch; all other output is thrown away.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains("GameData.bin")) {
                    try {
                        download.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // bInit is static and may be true from an earlier test; cleared so this test sees the data
        // load.
        ExcelHandle.bInit = false;
        try {
            start();
            // Asked while the download is held at its first log line, so the data is not ready
            // yet.
            assertFalse(page.isExcelData());
        } finally {
            // Released and the stream reset in finally, or a failing assertion would leave later
            // logging blocked.
            download.countDown();
            ShadowLog.stream = null;
        }
        await(() -> page.isExcelData());
        // Once loaded, getExcelData still returns null here.
        assertNull(page.getExcelData());

        page.showTip("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(35, page.getSystemSDKINT());

        // openBrower ends the process after the browser starts: the exit is caught here.
        installOtherBrowserOnly();
        SecurityManager keep = System.getSecurityManager();
        // A manager that only refuses exit, so System.exit throws instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.openBrower();
            // Reaching here means openBrower returned without exiting.
            fail();
        } catch (SecurityException ended) {
            assertEquals("exit 0", ended.getMessage());
        } finally {
            System.setSecurityManager(keep);
        }
        // The browser intent started before the exit carries the portal url.
        assertEquals("http://portal.example/space/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Adds nothing, so all behaviour checked below comes from PriviRixActivity.
     */
    public static class SdkGame extends PriviRixActivity {
    }

    @Test
    public void anActivityOnPriviRixActivityGetsTheAdditions() throws Exception {
        // Cleared first, so the four found afterwards were loaded by this activity.
        additions().clear();
        ActivityController<SdkGame> sdk = Robolectric.buildActivity(SdkGame.class).setup();
        SdkGame game = sdk.get();
        // Creating the activity makes it the one ToolUtil works on.
        assertEquals(game, ToolUtil.currentActivity);
        assertEquals(4, additions().size());
        // Screen kept on and the status bar hidden.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Recorder recorder = new Recorder();
        additions().put("Recorder", recorder);
        // Focus and pause are forwarded, and pause releases the wake lock.
        sdk.windowFocusChanged(true).pause();
        assertEquals(Arrays.asList("focus true", "pause"), recorder.calls);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
