/*
 * Stand-in for the cloud SDK's AVQuery: finds the objects of one class whose fields equal the
 * given values.
 */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AVQuery<T extends AVObject> {

    private final String className;
    private final Map<String, Object> equalTo = new HashMap<>();

    public AVQuery(String className) {
        this.className = className;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        // Filters synchronously on the caller's thread and never passes an error, unlike the SDK,
        // whose network query can fail.
        final List<T> found = new ArrayList<>();
        for (AVObject object : AVOSCloud.table(className)) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
                matches &= Objects.equals(object.fields.get(condition.getKey()), condition.getValue());
            }
            if (matches) {
                found.add((T) object);
            }
        }
        AVOSCloud.later(() -> callback.done(found, null));
    }
}
