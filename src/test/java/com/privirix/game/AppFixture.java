/*
 * Base of the app-level tests: it launches the real splash and game activities under Robolectric
 * and reads results back from what the app logs. start() runs launch() and then builds
 * MainActivity from the intent the splash started, filling controller, main, view and page, which
 * the tests then drive. pageLog() and events() read the XWalkView log, where each url load and
 * script sent to the page appears, and events() unwraps handleMethodResult calls into their result
 * objects. Static state shared between tests, the NativeCall binding, the UC SDK answers and the
 * local HTTP server, is reset before or after each test.
 */
package com.privirix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.uc.gamesdk.UCGameSDK;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.js.JsInterface;
import com.privirix.sdk.js.NativeCall;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app from its launcher and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    /**
     * Set by start(); tests use it to step the game activity through pause, stop, restart, resume
     * and destroy.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected WebView view;
    /**
     * The object the activity exposed to the page as NativeInterface; calling its methods is how
     * tests act as the page.
     */
    protected JsInterface page;
    protected HttpServer server;
    /** The path and body of the last request the server got. */
    protected volatile String posted;
    /**
     * Body each request gets; serve() swaps it without restarting the server, and the handler
     * reads it per request.
     */
    private byte[] reply;

    @Before
    public void freshBridge() {
        // NativeCall binds the first view it is given for the process; each test starts a new one.
        if (NativeCall.instance != null) {
            // Dropping it from AdditionManager's handlers first keeps events from still reaching
            // the previous test's instance.
            AdditionManager.UnregEventHandle(NativeCall.instance);
            NativeCall.instance = null;
        }
    }

    @After
    public void stop() {
        // These static answers outlive a test, so each is put back; a test that set payAnswer to 0
        // would otherwise make later purchases succeed.
        UCGameSDK.payAnswer = UCGameSDK.UNPAID;
        UCGameSDK.loginAnswer = 0;
        if (server != null) {
            // Delay 0 closes the listener at once, freeing the port.
            server.stop(0);
        }
    }

    /** Records the lifecycle calls AdditionManager forwards to it. */
    public static class Recorder extends QCAddition {
        /**
         * Filled in call order; tests compare the whole list, so an extra or missing forwarded
         * call fails them.
         */
        public final List<String> calls = new ArrayList<String>();
        public void onStart() { calls.add("start"); }
        public void onResume() { calls.add("resume"); }
        public void onPause() { calls.add("pause"); }
        public void onStop() { calls.add("stop"); }
        public void onRestart() { calls.add("restart"); }
        public void onDestroy() { calls.add("destroy"); }
        public void onConfigurationChanged(Configuration c) { calls.add("configuration"); }
        public void onWindowFocusChanged(boolean focus) { calls.add("focus " + focus); }
        public void onActivityResult(int req, int ret, Intent data) { calls.add("result " + req); }
        /**
         * onKeyDown and onInit both return answer, so a test can make this addition refuse.
         */
        public boolean onKeyDown(int code, KeyEvent event) { calls.add("key " + code); return answer; }
        public boolean onInit(Map<String, String> params) { calls.add("init"); return answer; }
        /**
         * Capital P: calls for PING or ping still reach it, since the manager matches method names
         * without case.
         */
        public void Ping(Map<String, String> params) { calls.add("ping " + params); }
        public boolean answer = true;
    }

    /** An addition whose every call fails. */
    public static class Failing extends QCAddition {
        /**
         * Throws so tests can check that one addition's failure does not stop the call reaching
         * the others.
         */
        public void ping(Map<String, String> params) { throw new IllegalStateException("ping"); }
        public boolean onInit(Map<String, String> params) { throw new IllegalStateException("init"); }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, QCAddition> additions() throws Exception {
        // additionMap is private and static, so it is read by reflection with a null target; the
        // live map comes back, and put or clear on it changes what the manager forwards to.
        Field field = AdditionManager.class.getDeclaredField("additionMap");
        field.setAccessible(true);
        return (Map<String, QCAddition>) field.get(null);
    }

    /** The launcher activity, as the package manager names it. */
    protected Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Asks for the launcher intent, so the test follows whatever activity the manifest marks
        // as launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the splash has already
        // started its next activity on return.
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    /** Launches, then follows the splash to the game screen, resumed. */
    protected MainActivity start() throws Exception {
        // The intent the splash started, extras included, is what the game activity is built from.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // The page view is expected as the first child of the content frame.
        view = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        page = (JsInterface) shadowOf(view).getJavascriptInterface("NativeInterface");
        return main;
    }

    /** Every url and script the app handed to the page. */
    protected static List<String> pageLog() {
        List<String> out = new ArrayList<String>();
        // Reads the whole log of the test, so earlier entries stay in; callers compare counts or
        // take the last match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XWalkView")) {
            out.add(item.msg);
        }
        return out;
    }

    /** The results of the events of that type that reached the page, oldest first. */
    protected static List<JSONObject> events(String type) throws Exception {
        String prefix = "script javascript:G.nativeCall.handleMethodResult(";
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (String msg : pageLog()) {
            if (msg.startsWith(prefix)) {
                // Drops the prefix and the trailing ')'; result is JSON held as a string, so it is
                // parsed again, e.g. type init with result '{"errorCode":"0"}' adds {errorCode:
                // "0"} to the init list.
                JSONObject event = new JSONObject(msg.substring(prefix.length(), msg.length() - 1));
                if (event.getString("type").equals(type)) {
                    out.add(new JSONObject(event.getString("result")));
                }
            }
        }
        return out;
    }

    protected static JSONObject lastEvent(String type) throws Exception {
        List<JSONObject> all = events(type);
        // Null when no event of that type was logged, so reading a field of it then throws.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Runs the main looper until the condition holds, at most five seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // 500 rounds of a looper idle plus a 10 ms sleep give the five seconds; the sleep lets
        // other threads, such as a download or the test server, post back.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything queued after the condition turned true; if it never did,
        // await returns quietly and the caller's own assertion fails.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves body from a server on 127.0.0.1 that keeps each request's path and body in posted. */
    protected String serve(byte[] body) throws Exception {
        reply = body;
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is made once per test and reused
            // by later serve calls.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                ByteArrayOutputStream got = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(got);
                // Kept as path, a space and the body, e.g. a GET of /x?a=1+2 gives "/x?a=1+2 ";
                // posted is volatile since this runs on the server's thread.
                posted = exchange.getRequestURI() + " " + got.toString("UTF-8");
                // The length is taken from reply at request time, so a later serve(body) changes
                // the answer at once.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            });
            server.start();
        }
        // The url ends in /, so callers can append paths such as x or x?b=3.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
