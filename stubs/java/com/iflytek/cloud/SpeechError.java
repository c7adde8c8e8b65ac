package com.iflytek.cloud;

/**
 * Stands in for SpeechError of iFlytek's MSC speech SDK (com.iflytek.cloud, not served by Maven
 * Central): an error code with its description.
 */
public class SpeechError {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return description;
    }

    /**
     * The description, followed by the code when withCode is true, e.g. "No speech was
     * heard.(error code:10118)".
     */
    public String getPlainDescription(boolean withCode) {
        return withCode ? description + "(error code:" + errorCode + ")" : description;
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
