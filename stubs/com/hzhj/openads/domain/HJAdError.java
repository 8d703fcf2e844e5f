/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads.domain;

public class HJAdError {
    private final int errorCode;
    private final String message;

    public HJAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "HJAdError{code=" + errorCode + ", message=" + message + "}";
    }
}
