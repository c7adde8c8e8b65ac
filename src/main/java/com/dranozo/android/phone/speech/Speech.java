/*
 * Drives a cloud speech recognizer and turns its events into SpeechCallback calls. Each
 * constructor sets the static file paths first and then configures the recognizer, so later calls
 * rely on recognizer and recordPath being set. startListening clears the stored segments and
 * starts a session. The recognizer listener then reports start once per startListening and maps
 * volume and error codes. It also joins each result's words into segmentText, while fullText
 * concatenates every segment kept since the last clear. Static helpers play, rename and delete the
 * WAV recordings in the speech directory, and errors from the bound Google service stop the audio
 * recorder and convert its PCM capture to WAV before being reported.
 */
package com.dranozo.android.phone.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dranozo.android.phone.utils.MediaPlayActivity;
import com.dranozo.android.phone.utils.PcmToWavConverter;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps a cloud recognizer from the iFlytek SDK and reports start, end, volume, results and errors
 * through SpeechCallback. Errors from the Google service reach the same onError callback.
 */
public class Speech{
    private final String logTag = "attSpeech";

    /**
     * Passed to onResult: segmentText holds the words of one recognizer result, and fullText joins
     * every segment collected since segments was last cleared.
     */
    public class RecognitionResult {
        public String fullText="";
        public String segmentText="";
    }

    /**
     * Passed to onError; errorType is the category chosen by the listener's code switch, and
     * message is the engine's text or the start failure code.
     */
    public class RecognitionError{
        public SpeechErrorEm errorType=SpeechErrorEm.None;
        public String message = "";
        public RecognitionError(SpeechErrorEm type,String msg){
            this.errorType = type;
            this.message = msg;
        }
    }
    /**
     * Only applyLanguage reads these: english changes the language, siChuan, yueYu and heNan each
     * set an accent, and china falls to the default mandarin accent.
     */
    public enum SpeechLanguage {english,china,siChuan,yueYu,heNan}
    /**
     * InitError is reported when startListening returns non-zero; the other values come from
     * mapping engine error codes.
     */
    public enum SpeechErrorEm{None,InitError,NotSpeakOrLimit,NotNetworking,Other}

    public interface LexiconCallback {
        void onLexiconUpdated(boolean success);
    }

    public interface SpeechCallback{
        void onSpeechStart();
        void onSpeechEnd();
        void onVolumeChanged(int volume);
        void onResult(RecognitionResult result);
        void onError(RecognitionError error);
        void onInit(boolean success);
    }

    /**
     * Null when the lexicon constructor is used, and every call site checks for null before use.
     */
    private SpeechCallback callback;
    private LexiconCallback lexiconCallback;

    private Context context;
    /**
     * Selects both the vad_eos timeout and what onEndOfSpeech does; it stays true when the lexicon
     * constructor is used.
     */
    private boolean stopAfterSpeech = true;

    /**
     * Set by startListening and cleared at the first onBeginOfSpeech, so onSpeechStart fires once
     * per startListening and not again when continuous mode restarts listening.
     */
    private boolean pendingStart;

    private SpeechRecognizer recognizer;
    private SpeechServiceGoogle googleService;
    private AudioRecorder audioRecorder;

    /**
     * Keyed by sn plus a counter; both constructors make it a LinkedHashMap so fullText keeps
     * arrival order.
     */
    private HashMap<String,String> segments;

    /**
     * Static and shared by all instances; set by initPaths, which both constructors call, and read
     * by the static helpers, so initPaths must have run first.
     */
    private static String speechDir;
    private static String recordPath;

    /**
     * speechDir ends with a separator so helpers can append a bare name plus .wav; recordPath is
     * where the recognizer saves its audio and where convertRecording writes.
     */
    public static void initPaths(Context context){
        speechDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + File.separator + "speech" + File.separator;
        recordPath = speechDir + "speechRecord.wav";
    }

    public static String getSpeechDir(){
        return speechDir;
    }

    /**
     * Plays speechDir/fileName.wav in MediaPlayActivity with name as its title, returning silently
     * when the file is absent; NEW_TASK is needed because context need not be an activity.
     */
    public static void playRecord(Context context,String name,String fileName){
        String filePath = getSpeechDir()+fileName + ".wav";
        if (!new File(filePath).exists()){
            return;
        }
        Intent intent = new Intent(context, MediaPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle=new Bundle();
        bundle.putString("title", name);
        bundle.putString("path",filePath);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Moves the latest recording to speechDir/fileName.wav and returns false when there is no
     * recording, the rename fails or an exception is thrown; afterwards recordPath no longer
     * exists.
     */
    public boolean renameRecord(String fileName){
        boolean result = false;
        try{
            File f = new File(recordPath);
            Log.e(logTag, "renameSpeechFile: " + f.exists());
            if (f.exists()) {
                String newPath = speechDir + fileName + ".wav";
                result = f.renameTo(new File(newPath));
            }
        }
        catch (Exception exc){
            Log.e(logTag, "renameSpeechFile: " + exc.getMessage());
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Creates speechDir and any missing parents; failures are only logged. Only the callback
     * constructor calls it.
     */
    private void ensureDir(){
        try{
            File dir = new File(speechDir);
            if (!dir.exists()){
                dir.mkdirs();
            }
        }
        catch (Exception exc){
            Log.d(logTag,"checkDirAndFile error:"  + exc.getMessage());
        }
    }

    public static boolean deleteRecord(String recordName){
        String filePath = getSpeechDir() + recordName + ".wav";
        File f = new File(filePath);
        // A missing record counts as deleted.
        if (!f.exists()){
            return true;
        }
        // Returns the result of File.delete for an existing speechDir/recordName.wav.
        return f.delete();
    }

    /**
     * Holds the Google service while bound and registers the error listener on every connect; on
     * disconnect the reference is dropped so the recorder callback skips endRequests.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            googleService = SpeechServiceGoogle.fromBinder(binder);
            googleService.addErrorListener(googleErrorListener);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            googleService = null;
        }
    };

    /**
     * When the audio recorder stops, the open Google streaming request is completed if the service
     * is connected.
     */
    private final AudioRecorder.RecorderCallback recorderCallback = new AudioRecorder.RecorderCallback() {
        @Override
        public void onRecorderStopped() {
            if (googleService != null) {
                googleService.endRequests();
            }
        }
    };

    /**
     * Stops the recorder and converts its capture before reporting. Code 10010, which the service
     * uses for token failures, maps to NotSpeakOrLimit; stream errors (10001) and every other code
     * map to Other.
     */
    private final SpeechServiceGoogle.ErrorListener googleErrorListener = new SpeechServiceGoogle.ErrorListener() {
        @Override
        public void onError(int errorCode, String message) {
            Log.e(logTag, "onGoogleSpeechError: " + errorCode + " msg:" +message);
            stopGoogleRecording();
            if (Speech.this.callback!=null) {
                SpeechErrorEm errorEm = SpeechErrorEm.Other;
                switch (errorCode){
                    case 10010:
                        errorEm = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                    case 10001:
                    case 10005:
                        errorEm = SpeechErrorEm.Other;
                        break;
                }
                Speech.this.callback.onError(new RecognitionError(errorEm, message));
            }
        }
    };

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data){
            if (Speech.this.callback!=null) {
                // Reduce the reported volume to five levels.
                int tmpVolume = volume % 5;
                if (tmpVolume > 4) tmpVolume = 4;
                // Example: volume 12 reports 2, and volume 9 reports 4.
                Speech.this.callback.onVolumeChanged(tmpVolume);
            }
        }

        @Override
        public void onBeginOfSpeech(){
            if (pendingStart) {
                if (Speech.this.callback!=null) {
                    Speech.this.callback.onSpeechStart();
                }
            }
            // Cleared even without a callback, so later begins in the same startListening never
            // report start.
            pendingStart = false;
        }

        @Override
        public void onEndOfSpeech(){
            // With stopAfterSpeech set, end of speech stops the session, clears the segments and
            // reports onSpeechEnd. Otherwise listening restarts at once and the segments are kept,
            // so fullText keeps growing.
            if (Speech.this.stopAfterSpeech){
                stopRecognition();
                if (Speech.this.callback!=null) {
                    Speech.this.callback.onSpeechEnd();
                }
            }
            else {
                beginListening();
            }
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast){
            // buildResult, which also stores the segment, runs only when a callback is set; isLast
            // is not consulted.
            if (null != Speech.this.callback) {
                RecognitionResult recognitionResult = buildResult(result);
                Speech.this.callback.onResult(recognitionResult);
            }
        }

        @Override
        public void onError(SpeechError error){
            Log.e(logTag, "onError: " + error.getErrorCode() + " msg:" +error.getErrorDescription());
            stopRecognition();
            if (Speech.this.callback!=null) {
                SpeechErrorEm errorEm = SpeechErrorEm.Other;
                switch (error.getErrorCode()){
                    case 20001:
                        errorEm = SpeechErrorEm.NotNetworking;
                        break;
                    case 10118:
                    case 10140:
                    case 20006:
                        errorEm = SpeechErrorEm.NotSpeakOrLimit;
                        break;
                }
                Speech.this.callback.onError(new RecognitionError(errorEm,error.getPlainDescription(true)));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj){
        }
    };


    /**
     * Incremented for each result and never reset, so a repeated sn still gets a new key instead
     * of overwriting the earlier segment.
     */
    int segmentCount = 0;

    /**
     * Example: results with sn 1 and then sn 2 get keys "11" and "22", and fullText is their texts
     * in that order. If the JSON fails to parse, sn stays null and the key begins with "null".
     */
    private RecognitionResult buildResult(RecognizerResult result){
        RecognitionResult fullResult = new RecognitionResult();

        String text = extractText(result.getResultString());
        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(result.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fullResult.segmentText = text;
        segmentCount++;
        segments.put(sn + segmentCount,text);
        StringBuffer buffer = new StringBuffer();
        for(String key : segments.keySet()){
            buffer.append(segments.get(key));
        }
        fullResult.fullText= buffer.toString();
        return fullResult;
    }

    /**
     * Appends the w field of the first cw candidate of each ws entry. Example: ws
     * [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] gives "ab". Any parse error is printed and the words
     * gathered so far are returned, so malformed input yields an empty or partial string.
     */
    private String extractText(String resultJson) {
        StringBuffer finalResult = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(resultJson);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                finalResult.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalResult.toString();
    }

    /**
     * stopAfterSpeech is assigned before initRecognizer because the vad_eos value depends on it.
     */
    public Speech(@NonNull Context mContext,@NonNull SpeechCallback mCallback, boolean stopAfterSpeech) {
        this.segments = new LinkedHashMap<>();
        this.context = mContext;
        // The paths must be set before ensureDir and initRecognizer read speechDir and recordPath.
        this.initPaths(mContext);
        this.callback = mCallback;
        this.stopAfterSpeech = stopAfterSpeech;

        this.ensureDir();

        this.initRecognizer();


    }

    /**
     * This constructor has no SpeechCallback, so recognition events are dropped. stopAfterSpeech
     * stays true and ensureDir is not called.
     */
    public Speech(@NonNull Context mContext, LexiconCallback mLexiconCallback) {
        this.segments = new LinkedHashMap<>();
        this.context = mContext;
        this.initPaths(this.context);
        // With no SpeechCallback, initListener reports nothing, and only lexicon results reach a
        // caller.
        this.initRecognizer();
        lexiconCallback = mLexiconCallback;
    }

    public void setLanguage(SpeechLanguage language){
        this.applyLanguage(language);
    }

    public void updateUserWords(List<String> list){
        this.uploadLexicon(list);
    }

    /**
     * vad_eos is rewritten only when the value actually changes; a running session is restarted so
     * the new timeout applies.
     */
    public void setStopAfterSpeech(boolean stopAfterSpeech){
        if (this.stopAfterSpeech!=stopAfterSpeech) {
            this.stopAfterSpeech = stopAfterSpeech;
            this.updateSilenceTimeout();
        }
    }

    public void startListening(){
        pendingStart = true;
        // Clears segments, so fullText starts empty for this session.
        this.resetAndStart();
    }

    /**
     * Ends the session through stopListening and clears segments.
     */
    public void stop() {
        stopRecognition();
    }

    /**
     * Clears segments and abandons the session through the recognizer's cancel.
     */
    public void cancel(){
        cancelRecognition();
    }

    /**
     * Also called from finalize when the object is collected.
     */
    public void release(){
        if (recognizer !=null){
            recognizer.cancel();
            recognizer.destroy();
        }
    }

    /**
     * Stops the recorder, then writes its PCM capture into recordPath as WAV, replacing any file
     * the recognizer saved there.
     */
    private void stopGoogleRecording() {
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
        this.convertRecording();
    }

    /**
     * Uses the recorder's sample rate, or 16000 when there is no recorder; the output name equals
     * recordPath, so renameRecord picks it up.
     */
    private void convertRecording(){
        PcmToWavConverter converter = new PcmToWavConverter(
                audioRecorder==null?16000:audioRecorder.getSampleRate(),
                16, 2
        );
        converter.convert(speechDir + "googleSpeechTemp.pcm", speechDir + "speechRecord.wav");
    }

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(logTag, "IflytekSpeech InitListener init() code = " + code);
            if (Speech.this.callback!=null){
                // Success is reported only for SDK init code 0.
                Speech.this.callback.onInit(code==0);
            }
        }
    };


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.release();
    }

    /**
     * Both constructors call this after initPaths because asr_audio_path takes recordPath. vad_bos
     * and vad_eos are millisecond timeouts: 8000 for vad_eos when stopping after speech and 60000
     * for continuous listening.
     */
    private void initRecognizer(){

        recognizer = SpeechRecognizer.createRecognizer(context, initListener);

        recognizer.setParameter("params",null);
        recognizer.setParameter("engine_type", "cloud");

        recognizer.setParameter("result_type", "json");

        recognizer.setParameter("vad_bos", "5000");
        // vad_eos depends on stopAfterSpeech. setStopAfterSpeech rewrites it later through
        // updateSilenceTimeout.
        recognizer.setParameter("vad_eos", stopAfterSpeech ? "8000" : "60000");

        recognizer.setParameter("asr_ptt","1");

        recognizer.setParameter("audio_format", "wav");
        recognizer.setParameter("asr_audio_path", recordPath);
    }

    /**
     * Stops an active session, rewrites vad_eos and restarts listening so the value takes effect;
     * segments are kept across this restart.
     */
    private void updateSilenceTimeout() {
        if (recognizer!=null) {
            boolean needResume = recognizer.isListening();
            if (needResume) {
                recognizer.stopListening();
            }

            recognizer.setParameter("vad_eos", stopAfterSpeech ? "8000" : "60000");

            if (needResume) {
                beginListening();
            }
        }
    }

    /**
     * english sets only language en_us; every other value keeps zh_cn and sets an accent, with
     * china using the default mandarin. An active session is stopped and restarted around the
     * change.
     */
    private void applyLanguage(SpeechLanguage language) {
        if (recognizer!=null) {
            boolean needResume = recognizer.isListening();
            if (needResume) {
                recognizer.stopListening();
            }

            recognizer.setParameter("language", "zh_cn");
            switch (language) {
                case english:
                    recognizer.setParameter("language", "en_us");
                    break;
                case siChuan:
                    recognizer.setParameter("accent", "lmz");
                    break;
                case yueYu:
                    recognizer.setParameter("accent", "cantonese");
                    break;
                case heNan:
                    recognizer.setParameter("accent", "henanese");
                    break;
                default:
                    recognizer.setParameter("accent", "mandarin");
                    break;
            }

            if (needResume) {
                beginListening();
            }
        }
    }

    private void resetAndStart() {
        segments.clear();
        beginListening();
    }

    /**
     * Used for fresh starts, continuous restarts and parameter restarts; a non-zero return is
     * reported as InitError carrying the code.
     */
    private void beginListening(){
        int ret = recognizer.startListening(recognizerListener);
        if (ret!=0){
            if (Speech.this.callback!=null) {
                Speech.this.callback.onError(new RecognitionError(SpeechErrorEm.InitError, "start iflytek speech error. code:" + ret));
            }
        }
    }

    /**
     * segments is cleared even when recognizer is null.
     */
    private void stopRecognition(){
        if (recognizer !=null) {
            recognizer.stopListening();
        }

        this.segments.clear();
    }

    private void cancelRecognition(){
        this.segments.clear();
        recognizer.cancel();
    }

    /**
     * Sends two word groups: a fixed command word group and the caller's words, each quoted and
     * comma-separated. Example: [a, b] becomes "a","b" once the trailing comma is removed, and an
     * empty list gives an empty array. A non-zero return reports failure at once; otherwise the
     * outcome arrives through lexiconListener. engine_type and text_encoding stay set for later
     * recognition.
     */
    private void uploadLexicon(List<String> userWords) {
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("text_encoding", "utf-8");
        StringBuilder builder = new StringBuilder();
        for (String word : userWords){
            builder.append("\"" + word + "\",");
        }
        // The last user word drops its trailing comma.
        String userWordsStr = "{\"userword\":[{\"name\":\"my command word\",\"words\":[\"标签\",\"时间\",\"提醒\",\"事情\",\"一级\",\"二级\",\"三级\",\"四级\",\"五级\",\"标题\",\"删除标题\",\"删除时间\",\"删除提醒\",\"删除重复\",\"删除标签\",\"取消标题\",\"取消时间\",\"取消提醒\",\"取消重复\",\"取消标签\",\"关闭\",\"退出\",\"取消\",\"停止语音\",\"关闭语音\",\"保存\"]},{\"name\":\"my word\",\"words\":["
                + (builder.length()>0?builder.deleteCharAt(builder.length()-1).toString():builder.toString()) + "]}]}";
        int ret = recognizer.updateLexicon("userword", userWordsStr, lexiconListener);
        if (ret!=0) {
            if (null != Speech.this.lexiconCallback) {
                lexiconCallback.onLexiconUpdated(false);
            }
        }
    }

    /**
     * Success is reported only when the SDK passes no error.
     */
    private LexiconListener lexiconListener = new LexiconListener() {
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            if(error != null){
                Log.d(logTag, "Iflytek UploadWord: "+error.toString());
            }
            if (Speech.this.lexiconCallback!=null) {
                Speech.this.lexiconCallback.onLexiconUpdated(error==null);
            }
        }
    };


}
