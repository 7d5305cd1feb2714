/*
 * Stand-in for the cloud SDK (com.avos.avoscloud) and the cloud behind it; neither is served by a
 * registry. initialize starts an empty in-memory cloud: classes of AVObjects ("users", "places")
 * and the verification codes sent by email. Calls do their work at once and hand the outcome to
 * their callback later, on the main looper, as the SDK does.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVOSCloud {

    static final Map<String, List<AVObject>> classes = new HashMap<>();
    static final Map<String, String> verifyCodes = new HashMap<>();

    public static void initialize(Context context, String applicationId, String clientKey) {
        classes.clear();
        verifyCodes.clear();
    }

    static List<AVObject> table(String className) {
        List<AVObject> objects = classes.get(className);
        if (objects == null) {
            objects = new ArrayList<>();
            classes.put(className, objects);
        }
        return objects;
    }

    static AVObject save(AVObject object) {
        object.objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        table(object.className).add(object);
        return object;
    }

    static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
