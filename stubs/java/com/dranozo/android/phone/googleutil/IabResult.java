/*
 * Part of the plain billing stand-in (see IabHelper): the outcome of a billing call, response 0 being
 * success. The stand-in only ever creates failures.
 */
package com.dranozo.android.phone.googleutil;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
