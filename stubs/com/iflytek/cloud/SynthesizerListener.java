// Stand-in for the iFlytek MSC speech SDK (not served): what a synthesizer reports, on the main thread.
package com.iflytek.cloud;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakPaused();

    void onSpeakResumed();

    void onCompleted(SpeechError error);
}
