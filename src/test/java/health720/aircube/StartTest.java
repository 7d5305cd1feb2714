package health720.aircube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the application from the manifest, then the MAIN/LAUNCHER
 * activity found through the package manager, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherScreenShows() throws Exception {
        AirCubeApplication app = (AirCubeApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        String shown = show(screen.getWindow().getDecorView());
        System.out.println("Screen " + launcher.getSimpleName() + ":\n" + shown);
        assertEquals("health720.aircube.activity.LoginActivity", launcher.getName());
        assertTrue(shown.contains("Sign in"));
    }

    /** One line for each visible text on the screen; an empty field shows its hint in brackets. */
    private static String show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder lines = new StringBuilder();
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            lines.append(field.length() > 0 ? field.getText() : "[" + field.getHint() + "]").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            lines.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lines.append(show(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lines.toString();
    }
}
