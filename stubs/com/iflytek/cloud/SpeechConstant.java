// Stand-in for the iFlytek MSC speech SDK (not served): the parameter names that are set.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String LANGUAGE = "language";
    public static final String RESULT_TYPE = "result_type";
    public static final String AUDIO_FORMAT = "audio_format";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
    public static final String TTS_AUDIO_PATH = "tts_audio_path";
    public static final String VOICE_NAME = "voice_name";
}
