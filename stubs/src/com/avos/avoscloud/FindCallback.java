/*
 * Stand-in for the cloud SDK's FindCallback: receives a query's matches or error.
 */
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {

    public abstract void done(List<T> objects, AVException error);
}
