/*
 * Stand-in for the cloud SDK's FunctionCallback: receives a cloud function's result or error.
 */
package com.avos.avoscloud;

public abstract class FunctionCallback {

    public abstract void done(Object result, AVException error);
}
