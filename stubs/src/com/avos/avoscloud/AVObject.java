/*
 * Stand-in for the cloud SDK's AVObject: one stored object of a class, its id and its fields.
 */
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVObject {

    final String className;
    String objectId;
    final Map<String, Object> fields = new HashMap<>();

    AVObject(String className) {
        this.className = className;
    }
}
