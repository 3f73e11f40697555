// Stand-in for the iFlytek MSC speech SDK (not served): the result codes.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    static final int ERROR_NOT_INIT = 21001;
    static final int ERROR_AUDIO_RECORD = 20006;
    static final int ERROR_NO_SPEECH = 10118;
    static final int ERROR_EMPTY_TEXT = 20009;
    static final int ERROR_FILE = 20010;
    static final int ERROR_BUSY = 20008;
}
