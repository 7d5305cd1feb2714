/*
 * Stand-in for the cloud SDK's AVException: its message says what the cloud refused.
 */
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(String message) {
        super(message);
    }
}
