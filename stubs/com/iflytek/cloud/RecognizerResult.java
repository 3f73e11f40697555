// Stand-in for the iFlytek MSC speech SDK (not served): a recognition result, JSON of ws[].cw[].w.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String json;

    RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
