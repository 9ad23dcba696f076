/*
 * Gives each Robolectric test a fresh backend server and points the app's saved host list at it.
 * Helpers drive screens the way a user would: type, click, select tabs and follow started
 * activities. OkHttp callbacks reach the main thread as posted messages, so tests poll with
 * waitUntil, which runs the main looper until a condition holds. answerBy and breakServer swap in
 * a local server with canned replies, and stopServer stops both kinds after each test.
 */
package com.elrivia.customservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrivia.customservice.activity.LoginActivity;
import com.elrivia.customservice.activity.MainActivity;
import com.elrivia.customservice.config.ServerUrls;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import backend.BackendServer;

/**
 * Runs the backend stand-in on a free port and points the app's server setting at it, as the
 * start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Default credentials used by the no-argument signIn.
     */
    public static final String MOBILE = "13800000000";
    public static final String PASSWORD = "abc12345";

    protected BackendServer server;
    protected Context context;
    private HttpServer gateway;

    @Before
    public void startServer() {
        // Routes Robolectric's log output to the console so app logs appear in the test output.
        ShadowLog.stream = System.out;
        server = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        pointAppAt(context, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        if (gateway != null) {
            gateway.stop(0);
        }
    }

    public static void pointAppAt(Context context, String baseUrl) {
        // Writes a one-entry JSON host list. commit() writes synchronously, so the setting is in
        // place before the app reads it.
        context.getSharedPreferences(ServerUrls.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ServerUrls.KEY_HOSTS, "[{\"backHost\":\"" + baseUrl + "\"}]").commit();
    }

    /** From now on every request is answered 200 with an HTML page, as from a broken gateway. */
    protected void breakServer() {
        // Kept in a field so that stopServer shuts it down after the test.
        gateway = answerBy(context, request -> "<html>bad gateway</html>");
    }

    /**
     * Points the app at a server of the test's own on this machine, which answers each request's
     * body with status 200 and what reply makes of it. The caller stops it.
     */
    public static HttpServer answerBy(Context context, Function<String, String> reply) {
        try {
            // Port 0 on the loopback address takes any free port, which is read back from
            // getAddress for the host list.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                // Reads the full request body as UTF-8 before replying, and sends the exact byte
                // length so the client doesn't wait for more.
                byte[] out = reply.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            http.start();
            pointAppAt(context, "http://127.0.0.1:" + http.getAddress().getPort());
            // ServerUrls reads its hosts once per application.
            Field instance = ServerUrls.class.getDeclaredField("instance");
            // Clearing the cached instance makes the next ServerUrls.getInstance read the host
            // saved just above.
            instance.setAccessible(true);
            instance.set(null, null);
            return http;
        } catch (IOException | ReflectiveOperationException e) {
            // Setup failures become an AssertionError, so the calling test fails without having to
            // declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the app's callbacks come from OkHttp threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Ten-second deadline. The looper is idled before the first check, so a condition that
        // already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so one last look always happens
            // before timing out.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast that is followed by another one
        // won't satisfy this wait.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until a form's request has ended and its progress view is gone. */
    public static void waitForForm(Activity activity) {
        waitUntil("form", () -> !shown(activity.findViewById(R.id.login_progress)));
    }

    /** Signs in through the login screen; returns the intent with which it starts MainActivity. */
    protected Intent signIn(String mobile, String password) {
        // setup() runs the activity through create, start and resume so that its views can be
        // typed into and clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_num, mobile);
        type(login, R.id.password, password);
        click(login, R.id.login);
        // Waits for the login screen to finish itself; if it never does, waitUntil fails at its
        // deadline.
        waitUntil("sign-in", login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        // The started intent must name MainActivity, not just any activity.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    protected Intent signIn() {
        return signIn(MOBILE, PASSWORD);
    }

    protected MainActivity signInToMain() {
        // Starts MainActivity with the very intent that login produced, so any extras it carries
        // reach the activity.
        return Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
    }

    /** Selects a BottomNavigationView item, as a tap does. */
    public static void tab(Activity activity, int menu, int item) {
        ((BottomNavigationView) activity.findViewById(menu)).setSelectedItemId(item);
        // Idles the main looper so that work posted by the selection listener runs before the test
        // continues.
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        // performClick returns true only when a click listener handled the click, so this also
        // fails on a view with no listener.
        assertTrue(activity.findViewById(id).performClick());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with a message, instead of a NullPointerException, when nothing was started.
        assertTrue("no activity started from " + from, intent != null);
        assertTrue(type.getName() + " expected, got " + intent.getComponent(),
                intent.getComponent().getClassName().equals(type.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Robolectric records started activities but doesn't launch them, so this builds one from
        // the recorded intent and sets it up.
        return controller.setup().get();
    }
}
