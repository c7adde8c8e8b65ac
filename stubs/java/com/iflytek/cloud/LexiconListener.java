package com.iflytek.cloud;

/**
 * Stands in for LexiconListener of iFlytek's MSC speech SDK (com.iflytek.cloud, not served by
 * Maven Central). A null error means the lexicon was taken.
 */
public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
