/*
 * Helpers that act on Robolectric activities as a user would and read back what the screens show.
 * Every click drains the main looper, so posted messages, toasts and started activities are
 * settled before a test looks. follow checks the next started intent against an expected class and
 * builds that activity from the same intent, so any extras reach it. cloud runs one
 * InternetMethods request with a main-looper Handler and returns the reply object once the looper
 * is idle.
 */
package health720.aircube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import health720.aircube.internet.InternetMethods;

import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the screens under Robolectric: type, click, read, follow to the next screen. */
public final class Ui {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Without this idle, work that the click posts to the main looper would still be pending
        // when the test reads the screen.
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        // Runs create, start and resume with a plain intent that carries no extras.
        return Robolectric.buildActivity(screen).setup().get();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return following(from, expected).get();
    }

    /** Opens the screen the given one started last, resolved as Android resolves the intent. */
    public static <T extends Activity> ActivityController<T> following(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), intent);
        // An explicit intent names its class; an implicit one, such as an action, is resolved
        // through the package manager.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(expected.getName(), name);
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The code the cloud stand-in "mailed" to the address, read from the log. */
    public static String verifyCode(String email) {
        String code = null;
        // Each matching log line replaces the previous one, so the newest code for the address
        // wins; null comes back when none was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVCloud")) {
            if (item.msg.startsWith("verify code for " + email + ": ")) {
                code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** Runs one cloud request through InternetMethods and returns what its message carried. */
    public static Object cloud(Consumer<InternetMethods> request) {
        // One-element array, so the anonymous Handler can store the reply.
        final Object[] result = new Object[1];
        request.accept(new InternetMethods(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.obj;
            }
        }));
        // Only replies delivered before idle returns are captured; if none arrives, null is
        // returned.
        idle();
        return result[0];
    }

    private Ui() {
    }
}
