package com.iflytek.cloud;

/**
 * Stands in for RecognizerResult of iFlytek's MSC speech SDK (com.iflytek.cloud, not served by
 * Maven Central): one result segment as the SDK's JSON text (result_type "json").
 */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
