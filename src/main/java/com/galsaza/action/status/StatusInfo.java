/*
 * Holds a status code and message, exposed only through two getters.
 */
package com.galsaza.action.status;

public class StatusInfo {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
