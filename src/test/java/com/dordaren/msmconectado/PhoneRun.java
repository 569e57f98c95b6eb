/*
 * Drives app screens under Robolectric the way a phone would. Tests call server() first, which
 * starts one local MunicipalServer and makes the JVM percent-encode http URLs the way a phone
 * client does. A test then opens a screen with open(), and either waits on a condition with
 * waitFor() or opens the activity the app started with openNext(). Both run the main looper
 * through idle(). When the msm.print property is true, every opened screen's class, title and
 * visible texts go to standard output.
 */
package com.dordaren.msmconectado;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import server.MunicipalServer;

/**
 * Runs the app as a phone would under Robolectric: the servers' stand-in on this machine, the
 * permissions a user grants, and each started screen opened in turn. With -Dmsm.print=true every
 * screen that opens is printed (activity, title, visible texts).
 */
public final class PhoneRun {

    /**
     * Shared by every test in the JVM. server() creates it on first use and nothing here stops it,
     * so later test classes reuse the same instance and port.
     */
    private static MunicipalServer server;

    private PhoneRun() {
    }

    /**
     * A phone's HTTP client (OkHttp) percent-encodes the characters a URL may not hold raw, such as
     * the spaces and quotes the app puts into some queries; the JVM's does not. This makes the
     * JVM's do the same, once per JVM (it needs --add-exports java.base/sun.net.www.protocol.http).
     */
    private static void encodeUrlsAsAPhone() throws Exception {
        // The JVM accepts a URL stream handler factory only once, so a system property records
        // that it is installed and a second call returns early instead of failing.
        if (System.getProperty("msm.phoneUrls") != null) {
            return;
        }
        System.setProperty("msm.phoneUrls", "on");
        // The JDK's own http handler is kept so the rewritten URL is opened by the normal
        // connection code. If the package export is missing, this reflective lookup throws and
        // server() wraps the error.
        final URLStreamHandler http = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler")
                .getDeclaredConstructor().newInstance();
        // Only "http" is wrapped. Returning null for any other protocol leaves its default handler
        // in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                StringBuilder encoded = new StringBuilder();
                // Works on UTF-8 bytes. Printable ASCII other than space and the listed characters
                // is copied; everything else becomes %XX. For example "a b" becomes "a%20b" and
                // "é" (bytes C3 A9) becomes "%C3%A9". '%' itself is kept, so sequences that are
                // already encoded are not encoded twice.
                for (byte b : url.toExternalForm().getBytes(StandardCharsets.UTF_8)) {
                    int c = b & 0xff;
                    encoded.append(c > ' ' && c < 0x7f && "\"<>{}|\\^`".indexOf(c) < 0 ? String.valueOf((char) c)
                            : String.format("%%%02X", c));
                }
                // With a null context the encoded string parses as a new absolute URL, which is
                // opened through the JDK handler rather than through this factory again.
                return new URL(null, encoded.toString(), http).openConnection();
            }
        });
    }

    /**
     * Starts the stand-in once, on the port the build reserved in the setting (or on a free one,
     * then set), before the app reads its setting.
     */
    public static synchronized MunicipalServer server() {
        // Together with synchronized, this check allows at most one server per JVM, even when
        // several threads get here.
        if (server == null) {
            try {
                // The URL encoding is installed before the server starts, so every request the app
                // makes already goes through the wrapper.
                encodeUrlsAsAPhone();
                String url = System.getProperty(MunicipalServer.PROPERTY);
                server = url == null ? MunicipalServer.startForApp()
                        : MunicipalServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Granted on the Robolectric application, so location and phone permission checks pass without
     * a dialog.
     */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE);
    }

    /** Opens the screen the intent names, as the system would, and returns it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume. Idling then runs whatever
        // those steps posted, before the screen is printed and returned.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        print(activity);
        return activity;
    }

    /** Opens the next screen the app has started, waiting for it up to timeoutMs. */
    @SuppressWarnings("unchecked")
    public static Activity openNext(long timeoutMs) throws Exception {
        // A one-slot array lets the anonymous callable hand the found intent back out.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The application shadow hands back each recorded started intent once, so a
                // started screen is opened only once.
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        // The started intent must name an explicit component. Its class is loaded so the same
        // activity type is opened with the same intent.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return open(screen, next[0]);
    }

    /** Runs the main looper (and lets the network answer) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The looper runs before each check, and the deadline is tested only after a failed check,
        // so a condition that holds on the last pass still succeeds. The 20 ms sleep gives
        // background threads, such as network replies, time to post their results.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen when -Dmsm.print=true. */
    public static void print(Activity activity) {
        // Boolean.getBoolean reads a system property, so printing stays off unless
        // -Dmsm.print=true is given.
        if (!Boolean.getBoolean("msm.print")) {
            return;
        }
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getName())
                .append(" | ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    /**
     * Walks the tree depth-first from the decor view. A view that is not VISIBLE is skipped along
     * with all its children. Content descriptions are written in brackets, and non-blank TextView
     * texts are trimmed with line breaks turned into spaces.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getContentDescription() != null) {
            out.append("   [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("   ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
