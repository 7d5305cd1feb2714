/*
 * Keeps the process-wide application instance, starts the crash reporter and the cloud backend
 * once the process starts, and tracks open screens in a stack. BaseActivity pushes each activity
 * in its onCreate and removes it in onDestroy, so the stack holds only screens that have not been
 * destroyed. finishActivity closes the screens of one class, and finishAll closes all of them.
 */
package health720.aircube;

import android.app.Activity;
import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Stack;

public class AirCubeApplication extends Application {

    public Stack<Activity> mActivityList;
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static AirCubeApplication mApp;

    private final String APP_ID = "YOUR_APP_ID";
    private final String APP_KEY = "YOUR_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        AVOSCloud.initialize(this, APP_ID, APP_KEY);
    }

    public static AirCubeApplication getInstance() {
        return mApp;
    }


    public void addActivity(Activity activity) {
        if (mActivityList == null) {
            mActivityList = new Stack<>();
        }

        mActivityList.add(activity);
    }

    /**
     * Finishes each tracked activity whose exact class equals cls; subclasses do not match.
     * Entries stay in the list until that activity's onDestroy calls removeActivity.
     */
    public void finishActivity(Class<?> cls) {
        for (int i = 0; i < mActivityList.size(); i++) {
            Activity _act = mActivityList.get(i);
            if (_act == null) continue;
            if (_act.getClass().equals(cls)) {
                _act.finish();
            }
        }
    }

    public void removeActivity(Activity act) {
        try {
            if (act != null && mActivityList.contains(act)) {
                mActivityList.remove(act);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Calls finish on every tracked activity, then empties the stack at once rather than waiting
     * for each onDestroy to remove its own entry.
     */
    public void finishAll() {
        int len = mActivityList.size();

        for (int i = 0; i < len; i++) {
            if (mActivityList.get(i) != null) {
                mActivityList.get(i).finish();
            }
        }
        mActivityList.clear();
    }
}
