/*
 * Wraps android.util.Log behind the static TEST switch: when it is false nothing is logged, and
 * when it is true each message is prefixed with its tag and an arrow.
 */
package health720.blelib.util;

import android.util.Log;

/**
 * LogCat Utilities
 */
public class CLog {
    /**
     * Is it a test phase?debug?
     */
    public static boolean TEST = true;

    public static void i(String tag, String msg) {
        if (TEST) {
            Log.i(tag, tag + "-->" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (TEST) {
            Log.e(tag, tag + "-->" + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (TEST) {
            Log.i(tag, tag + "-->" + msg);
        }
    }

}
