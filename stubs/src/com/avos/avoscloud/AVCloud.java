/*
 * Stand-in for the cloud SDK's AVCloud and the cloud functions the app calls, run against the
 * in-memory cloud of AVOSCloud. With no mail server, a verification code is written to the log.
 */
package com.avos.avoscloud;

import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AVCloud {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void callFunctionInBackground(String name, Map<String, Object> params,
                                                final FunctionCallback callback) {
        Object result = null;
        AVException error = null;
        // The function runs right here, on the calling thread, against in-memory tables, where the
        // real AVCloud sends the call to the cloud server; only the callback is deferred, handed
        // to AVOSCloud.later together with the result or error.
        try {
            result = call(name, params);
        } catch (AVException e) {
            error = e;
        }
        final Object outcome = result;
        final AVException failure = error;
        AVOSCloud.later(() -> callback.done(outcome, failure));
    }

    private static Object call(String name, Map<String, Object> params) throws AVException {
        String email = (String) params.get("email");
        String password = (String) params.get("password");
        switch (name) {
            case "signUpUserWithEmail": {
                if (find("users", "email", email) != null) {
                    throw new AVException("email address signed up");
                }
                AVObject user = new AVObject("users");
                user.fields.put("email", email);
                user.fields.put("password", password);
                return AVOSCloud.save(user).objectId;
            }
            case "signInUserWithEmail": {
                AVObject user = find("users", "email", email);
                if (user == null) {
                    throw new AVException("user not found");
                }
                if (!user.fields.get("password").equals(password)) {
                    throw new AVException("wrong password");
                }
                return user.objectId;
            }
            case "requestVerifyCodeWithEmail": {
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                AVOSCloud.verifyCodes.put(email, code);
                Log.i("AVCloud", "verify code for " + email + ": " + code);
                return null;
            }
            case "verifyCodeWithEmail":
                checkCode(email, params);
                return null;
            case "resetPasswordWithEmail": {
                checkCode(email, params);
                AVObject user = find("users", "email", email);
                if (user == null) {
                    throw new AVException("user not found");
                }
                user.fields.put("password", password);
                return null;
            }
            case "changeEmail": {
                checkCode(email, params);
                AVObject user = user(params);
                if (!user.fields.get("password").equals(password)) {
                    throw new AVException("wrong password");
                }
                user.fields.put("email", email);
                return null;
            }
            case "listCloudStorage": {
                List<Map<String, Object>> places = new ArrayList<>();
                for (AVObject place : AVOSCloud.table("places")) {
                    if (Objects.equals(place.fields.get("userid"), params.get("userid"))) {
                        Map<String, Object> row = new HashMap<>(place.fields);
                        row.remove("userid");
                        row.put("id", place.objectId);
                        places.add(row);
                    }
                }
                return places;
            }
            case "createCloudStorageOfAirCube": {
                user(params);
                AVObject place = new AVObject("places");
                place.fields.put("userid", params.get("userid"));
                place.fields.put("name", params.get("name"));
                place.fields.put("dataSourceSN", params.get("dataSourceSN"));
                place.fields.put("uploading", false);
                return AVOSCloud.save(place).objectId;
            }
            case "assignCloudStorageDataSource": {
                AVObject place = find("places", null, params.get("placeid"));
                if (place == null || !Objects.equals(place.fields.get("userid"), params.get("userid"))) {
                    throw new AVException("place not found");
                }
                place.fields.put("dataSourceSN", params.get("dataSourceSN"));
                return place.objectId;
            }
            default:
                throw new AVException("no such cloud function: " + name);
        }
    }

    private static void checkCode(String email, Map<String, Object> params) throws AVException {
        if (!Objects.equals(AVOSCloud.verifyCodes.get(email), params.get("code"))) {
            throw new AVException("invalid verify code");
        }
    }

    private static AVObject user(Map<String, Object> params) throws AVException {
        AVObject user = find("users", null, params.get("userid"));
        if (user == null) {
            throw new AVException("user not found");
        }
        return user;
    }

    /** The first object of the class whose field (its id, for a null key) equals the value. */
    private static AVObject find(String className, String key, Object value) {
        for (AVObject object : AVOSCloud.table(className)) {
            Object field = key == null ? object.objectId : object.fields.get(key);
            if (value != null && value.equals(field)) {
                return object;
            }
        }
        return null;
    }
}
