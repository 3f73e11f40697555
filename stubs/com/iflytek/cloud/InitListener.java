// Stand-in for the iFlytek MSC speech SDK (not served): told the recognizer's or synthesizer's init result.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
