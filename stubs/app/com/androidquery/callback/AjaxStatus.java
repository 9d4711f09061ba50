// Stand-in for android-query's AjaxStatus (see AQuery): the outcome of one request.
package com.androidquery.callback;

public class AjaxStatus {
    public static final int NETWORK_ERROR = -101;

    /**
     * No getters, unlike android-query's getCode() and getMessage().
     */
    private final int code;
    private final String message;

    AjaxStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AjaxStatus{code=" + code + ", message=" + message + "}";
    }
}
