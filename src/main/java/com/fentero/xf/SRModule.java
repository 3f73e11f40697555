/*
 * Exposes speech recognition and speech synthesis to uni-app JavaScript by forwarding calls to an
 * Iat and a Tts wrapper. init or initWithTargetSdk registers the app id with SpeechUtility, then
 * createIat and createTts build the wrappers. The setters, listening and speaking calls use mIat
 * or mTts directly, so the matching create call must come first. After a permission prompt,
 * onRequestPermissionsResult re-runs the pending request.
 */
package com.fentero.xf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.fentero.xf.actions.Iat;
import com.fentero.xf.actions.Tts;
import com.fentero.uils.LogUtils;
import com.iflytek.cloud.SpeechUtility;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class SRModule extends UniModule {
    String appId = "";
    Iat mIat;
    Tts mTts;

    @UniJSMethod
    public void init(String appID) {
        LogUtils.e("appId = " + appID);
        appId = appID;
        SpeechUtility.createUtility(mUniSDKInstance.getContext(), "appid=" + appId);
    }
    @UniJSMethod
    public void createIat(UniJSCallback uniJSCallback) {
        mIat = new Iat();
        mIat.createIat(mUniSDKInstance.getContext(), uniJSCallback);
        // targetSdk is copied only at creation, so initWithTargetSdk must run before this call for
        // its value to reach the recognizer.
        mIat.setTargetSdk(targetSdk);
    }
    @UniJSMethod
    public void setVadEos(int vadEos) {
        mIat.setVadEos(vadEos);
    }
    @UniJSMethod
    public void setVadBos(int vadBos) {
        mIat.setVadBos(vadBos);
    }
    @UniJSMethod
    public void setLanguage(String language) {
        mIat.setLanguage(language);
    }

    @UniJSMethod
    public void voiceToText(final UniJSCallback callback) {
        mIat.voiceToText(callback);
    }
    @UniJSMethod
    public void stopListening() {
        mIat.stopListening();
    }
    @UniJSMethod
    public void getIatPath(final UniJSCallback uniJSCallback) {
        // Only builds the expected recording path under the app's external "msc" directory;
        // nothing here checks that the file exists.
        uniJSCallback.invoke(mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/iat.wav");
    }

    @UniJSMethod
    public void createTts(final UniJSCallback callback) {
        mTts = new Tts();
        mTts.createTts(mUniSDKInstance.getContext(), callback);
        mTts.setTargetSdk(targetSdk);
    }
    @UniJSMethod
    public void setSpeaker(String speaker){
        mTts.setSpeaker(speaker);
    }
    @UniJSMethod
    public void textToVoice(String text,final UniJSCallback onEvent){
        mTts.textToVoice(text,onEvent);
    }
    @UniJSMethod
    public void pauseSpeaking(){
        mTts.pauseSpeaking();
    }
    @UniJSMethod
    public void resumeSpeaking(){
        mTts.resumeSpeaking();
    }
    @UniJSMethod
    public void stopSpeaking(){
        mTts.stopSpeaking();
    }
    @UniJSMethod
    public void getTtsPath(final UniJSCallback uniJSCallback){
        uniJSCallback.invoke(mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/tts.wav");
    }
    @UniJSMethod
    public void destroy(){
        // Either wrapper may never have been created, so each is checked for null before destroy.
        if(mTts != null){
            mTts.destroy();
        }
        if(mIat != null){
            mIat.destroy();
        }
    }

    /**
     * Stays 0 unless initWithTargetSdk sets it; init leaves it unchanged.
     */
    int targetSdk = 0;
    @UniJSMethod
    public void initWithTargetSdk(String appID,int targetSdk){
        LogUtils.e("appId = " + appID);
        appId = appID;
        this.targetSdk = targetSdk;
        SpeechUtility.createUtility(mUniSDKInstance.getContext(), "appid=" + appId);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(String item:permissions){
            // Above Android 12L (S_V2) the storage check uses READ_MEDIA_AUDIO, otherwise
            // WRITE_EXTERNAL_STORAGE; if it is denied, nothing is resumed.
            if ((ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)){
                return;
            }
            // Code 1001 resumes synthesis, so RECORD_AUDIO is required only for other request
            // codes.
            if((requestCode != 1001) && (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)){
                return;
            }
        }
        // Resumes the work that prompted the request through the no-argument overloads on the
        // existing wrapper: 1001 for synthesis, 1002 for recognition.
        if (requestCode == 1001) {
            mTts.textToVoice();
        }else if(requestCode == 1002){
            mIat.voiceToText();
        }
    }




}
