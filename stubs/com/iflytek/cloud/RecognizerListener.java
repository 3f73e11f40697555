// Stand-in for the iFlytek MSC speech SDK (not served): what a recognizer reports, on the main thread.
package com.iflytek.cloud;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);
}
