/*
 * Drives the app headlessly under Robolectric. run starts the launcher activity through follow and
 * finds the page's WebView and its registered bridge. It then turns each line of the calls file
 * either into a back key press on the current activity or into a reflective call through call.
 * After the launch and after every line, settle drains the main looper and prints new page log
 * lines, the newest toast and any activities started. The fields logsShown and toastsShown persist
 * between settle calls so that nothing is printed twice.
 */
package com.privirix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app from its launcher in Robolectric and plays the page's part, invoking
 * each call of the file named by -Dcalls on the NativeInterface object that MainActivity registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Index into ShadowLog.getLogs() of the first entry not yet examined; settle moves it forward
     * past every entry it reads.
     */
    private int logsShown = 0;
    /**
     * Toast count at the last settle, so that a toast is only reported once the count has grown
     * past it.
     */
    private int toastsShown = 0;
    /**
     * Last activity that follow started. Activities started later by calls are only printed, so
     * back keys still go to this one.
     */
    private Activity current;

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        follow(launch);
        // Assumes the page view is the first child of the content view; any other layout fails
        // here with a ClassCastException.
        WebView view = (WebView) ((ViewGroup) current.findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(view).getJavascriptInterface("NativeInterface");

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Limit 2 splits only at the first space, so "pay 6 coins" gives the name "pay" and
            // the rest "6 coins".
            String[] words = line.split(" ", 2);
            if (words[0].equals("back")) {
                current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                Object result = call(bridge, words[0], words.length > 1 ? words[1] : "");
                // invoke returns null for void methods, so only calls that return a value print a
                // "=" line.
                if (result != null) {
                    System.out.println("= " + result);
                }
            }
            // Runs after back presses as well, so their effects are printed too.
            settle();
        }
    }

    /** Starts the activity, then each activity of this app that it starts in turn, to resumed. */
    private void follow(Intent intent) throws Exception {
        while (intent != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            System.out.println("activity: " + type.getName());
            current = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
            // Runs posted tasks so that an activity started from a posted runnable is recorded
            // before the next line checks for it.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            // The loop ends once a pass starts nothing new. With a splash screen that starts the
            // main screen, there are two passes and current ends as the main screen.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        settle();
    }

    private static Object call(Object bridge, String name, String rest) throws Exception {
        // Takes the first public method with that name, inherited ones included. With overloads,
        // getMethods gives no set order.
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // With two parameters, rest splits at its first space: "alice my pass" gives "alice"
            // and "my pass". With any other count, rest stays whole, and parameters after the
            // first get "".
            String[] parts = types.length == 2 ? rest.split(" ", 2) : new String[] {rest};
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String part = i < parts.length ? parts[i] : "";
                // A parameter of any type other than String or byte[] makes invoke throw
                // IllegalArgumentException.
                args[i] = types[i] == byte[].class ? part.getBytes(StandardCharsets.UTF_8) : part;
            }
            return method.invoke(bridge, args);
        }
        // The text is returned rather than thrown, so run prints "= no such call: x" and goes on
        // to the next line.
        return "no such call: " + name;
    }

    /** Lets the app's threads and main looper settle, then prints what reached the page. */
    private void settle() throws InterruptedException {
        // 15 rounds of idling plus a 20 ms sleep, about 300 ms in total, let background threads
        // post work and the main looper run it.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            // Keeps only the XWalkView tag, which carries the urls and scripts the view was
            // handed.
            if (item.tag.equals("XWalkView")) {
                System.out.println("page: " + item.msg);
            }
        }
        // If two toasts appear between settles, the counter jumps by two but only the latest text
        // is printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains the queue, so each started intent is printed once. Unlike in follow, none of them
        // is launched.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            System.out.println("started: " + started);
        }
    }
}
