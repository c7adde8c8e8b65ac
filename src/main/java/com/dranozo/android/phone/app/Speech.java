/*
 * Wraps the iFlytek cloud SpeechRecognizer for dictation, lexicon upload and saving recordings as
 * WAV files. One constructor drives recognition and reports volume, begin, end, text and errors to
 * a SpeechListener. The other is only for uploading lexicons, with results going to a
 * LexiconCallback. The static initPaths sets the directory and recording path that ensureDir,
 * createRecognizer, renameRecord and playRecord read, so it has to run before them. Partial
 * results are collected in segments and joined into the running text, and segments is cleared
 * whenever listening starts fresh, stops or is cancelled.
 */
package com.dranozo.android.phone.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dranozo.android.phone.utils.MediaPlayActivity;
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

public class Speech
{
    private final String logTag="attSpeech";
    private Context context;
    private boolean enabled=true;
    private boolean stopAfterSpeech=true;
    private SpeechListener listener;
    /**
     * Set by startRecognition so that onBegin fires only on the first begin-of-speech of a
     * session, not when continuous mode restarts listening.
     */
    private boolean beginPending=false;
    static private String appDir;
    static private String recordPath;

    private SpeechRecognizer recognizer;
    /**
     * LinkedHashMap keeps insertion order, so joining the values gives the segments in the order
     * they arrived.
     */
    private HashMap<String,String> segments=new LinkedHashMap<String,String>();
    private RecognizerListener recognizerListener=new RecognizerListener()
    {
        public void onVolumeChanged(int volume,byte[] data)
        {
            // The volume is reduced modulo 5 into a small level, so 13 becomes 3 and 4 stays 4.
            if(volume%5>4)
                volume=4;
            else
                volume=volume%5;
            if(listener!=null)
                listener.onVolume(volume);
        }
        public void onBeginOfSpeech()
        {
            if(beginPending&&listener!=null)listener.onBegin();
            beginPending=false;
        }
        public void onEndOfSpeech()
        {
            // In continuous mode listening restarts without clearing segments, so text from the
            // next utterance is added to the text already built.
            if(stopAfterSpeech)
            {
                stopListening();
                if(listener!=null)listener.onEnd();
            }
            else
            {
                startListening();
            }
        }
        public void onResult(RecognizerResult r,boolean isLast)
        {
            if(listener!=null)
                listener.onResult2(buildResult(r));
        }
        public void onError(SpeechError error)
        {
            Log.e(logTag, "onError: "+ error.getErrorCode() + " msg:"+error.getErrorDescription());
            stopListening();
            if (listener != null)
            {
                SpeechErrorEm em=SpeechErrorEm.Other;
                // Only the listed codes map to specific categories; any other code is reported as
                // Other.
                switch (error.getErrorCode())
                {
                    case 20001:
                        em=SpeechErrorEm.NotNetworking;
                        break;
                    case 10140:
                    case 10118:
                    case 20006:
                        em=SpeechErrorEm.NotSpeakOrLimit;
                        break;
                }
                listener.onError2(new RecognitionError(em,error.getPlainDescription(true)));
            }
        }
        public void onEvent(int event,int arg1,int arg2,Bundle bundle){}
    };
    /**
     * Grows with every result and is never reset, so each segment key stays unique even when the
     * service repeats an sn value.
     */
    int sequence=0;

    public Speech(@NonNull Context context,@NonNull SpeechListener listener,boolean stopAfterSpeech)
    {
        this.context=context;
        this.listener=listener;
        this.stopAfterSpeech =stopAfterSpeech;
        ensureDir();
        if (enabled)
        {
            createRecognizer();
        }
    }
    /**
     * No SpeechListener is set here, so every recognition callback is skipped by its null check,
     * and ensureDir is not called.
     */
    public Speech(@NonNull Context context,LexiconCallback callback)
    {
        this.context=context;
        if (enabled)
        {
            createRecognizer();
        }
        this.lexiconCallback=callback;
    }


    public void startRecognition()
    {
        beginPending=true;
        if(enabled)startNewSession();
    }
    public void setStopAfterSpeech(boolean stopAfterSpeech)
    {
        // The recognizer is touched only when the value really changes, which avoids needless stop
        // and restart cycles.
        if(this.stopAfterSpeech!=stopAfterSpeech)
        {
            this.stopAfterSpeech=stopAfterSpeech;
            if(enabled)updateEndSilence();
        }
    }
    public void stopRecognition()
    {
        if(enabled) stopListening();
    }
    public void cancelRecognition()
    {
        if(enabled) cancel();
    }
    public void uploadWords(List<String> userWords,List<String > contacts)
    {
        if(enabled)
        {
            uploadUserWords(userWords);
            uploadContacts(contacts);
        }
    }
    /**
     * Cancels before destroying so that no session is left running; finalize also calls this as a
     * fallback.
     */
    public void release()
    {
        if(recognizer!=null)
        {
            recognizer.cancel();
            recognizer.destroy();
        }
    }
    public void setLanguage(SpeechLanguage lan)
    {
        if(enabled)
            applyLanguage(lan);
    }


    static public void initPaths(Context context)
    {
        appDir=context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)+ File.separator +"speech"+File.separator;
        recordPath=appDir+"speechRecord.wav";
    }
    static public String getSpeechDir()
    {
        return appDir;
    }
    /**
     * Does nothing when no WAV file exists under that name; NEW_TASK is set because the context
     * need not be an Activity.
     */
    static public void playRecord(Context context,String title,String ignoreErrToHomeActivity)
    {
        String path=getSpeechDir()+ignoreErrToHomeActivity+".wav";
        if(new File(path).exists())
        {
            Intent intent=new Intent(context, MediaPlayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Bundle bundle=new Bundle();
            bundle.putString("title",title);
            bundle.putString("path",path);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
    /**
     * Moves the latest recording to appDir plus the given name plus ".wav"; returns false if the
     * file is missing, the rename fails or an exception is caught.
     */
    public boolean renameRecord(String ignoreErrToHomeActivity)
    {
        boolean rlt=false;
        try
        {
            File sourceFile=new File(recordPath);
            Log.e(logTag,"renameSpeechFile: "+sourceFile.exists());
            if(sourceFile.exists())
            {
                rlt=sourceFile.renameTo(new File(appDir+ignoreErrToHomeActivity+".wav"));
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag,"renameSpeechFile: "+ex.getMessage());
            ex.printStackTrace();
        }
        return rlt;
    }
    private void ensureDir()
    {
        try
        {
            File dir = new File(appDir);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }
        catch (Exception e)
        {
            Log.d(logTag, "checkDirAndFile error:" + e.getMessage());
        }
    }
    private void createRecognizer()
    {
        recognizer=SpeechRecognizer.createRecognizer(context,initListener);
        recognizer.setParameter("params", null);
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("vad_bos", "5000");
        // End silence is 8000 when recognition stops after speech and 60000 in continuous mode;
        // updateEndSilence applies the same rule later.
        recognizer.setParameter("vad_eos", stopAfterSpeech ? "8000" : "60000");
        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("audio_format", "wav");
        recognizer.setParameter("asr_audio_path", recordPath);
    }
    private void updateEndSilence()
    {
        if(recognizer!=null)
        {
            // A running session is stopped and restarted around the parameter change so the new
            // value takes effect.
            boolean listening = recognizer.isListening();
            if (listening)
                recognizer.stopListening();
            recognizer.setParameter("vad_eos", stopAfterSpeech ? "8000" : "60000");
            if (listening)
                startListening();
        }
    }
    private void applyLanguage(SpeechLanguage lan)
    {
        if (recognizer != null)
        {
            boolean listening =recognizer.isListening();
            if(listening) recognizer.stopListening();
            // The language is set to zh_cn first; english then replaces it with en_us, while the
            // other choices keep zh_cn and only set an accent.
            recognizer.setParameter("language", "zh_cn");
            switch (lan)
            {
                case english:
                    recognizer.setParameter("language", "en_us");
                    break;
                case china:
                    recognizer.setParameter("accent", "mandarin");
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
            }
            if(listening)
                startListening();
        }
    }
    private void startNewSession()
    {
        segments.clear();
        startListening();
    }
    private void startListening()
    {
        int code = recognizer.startListening(recognizerListener);
        // A nonzero start code is reported as InitError through the listener rather than thrown.
        if(code!=0&&listener!=null) listener.onError2(new RecognitionError(SpeechErrorEm.InitError,"start iflytek speech error. code:"+code));
    }
    private void stopListening()
    {
        recognizer.stopListening();
        segments.clear();
    }
    private void cancel()
    {
        segments.clear();
        recognizer.cancel();
    }
    private RecognitionResult buildResult(RecognizerResult r)
    {
        RecognitionResult result=new RecognitionResult();
        String segment = parseJsonWords(r.getResultString());
        String bs=null;
        try
        {
            JSONObject json = new JSONObject(r.getResultString());
            // optString gives "" when sn is absent, so the key is just the sequence number; if
            // parsing throws, bs stays null and the key becomes "null" plus the sequence.
            bs = json.optString("sn");
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        result.segment=segment;
        sequence++;
        // Example: sn 1 with "hello" gives key "11", then sn 2 with "world" gives key "22", so
        // text becomes "helloworld" and segment is "world".
        segments.put(bs+sequence,segment);
        StringBuffer sb = new StringBuffer();
        for (String key : segments.keySet())//stringbuffer时间拼接
        {
            sb.append(segments.get(key));
        }
        result.text=sb.toString();
        return result;
    }
    private String parseJsonWords(String j)
    {
        StringBuffer ret = new StringBuffer();
        try
        {
            JSONTokener tokener = new JSONTokener(j);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 循环解析每一“词”
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate of each word is kept; on a parse error the words
                // gathered so far are returned.
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret.toString();
    }
    private void uploadUserWords(List<String> userWords)
    {
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("text_encoding", "utf-8");
        StringBuilder sb=new StringBuilder();
        for (String s:userWords)
        {
            sb.append("\""+s+"\",");
        }
        // The lexicon has a fixed group of command words plus the caller's words; the trailing
        // comma is dropped, so ["a","b"] becomes "a","b" inside the array.
        String lexicon= "{\"userword\":[{\"name\":\"my command word\",\"words\":[\"标签\",\"时间\",\"提醒\",\"事情\",\"一级\",\"二级\",\"三级\",\"四级\",\"五级\",\"标题\",\"删除标题\",\"删除时间\",\"删除提醒\",\"删除重复\",\"删除标签\",\"取消标题\",\"取消时间\",\"取消提醒\",\"取消重复\",\"取消标签\",\"关闭\",\"退出\",\"取消\",\"停止语音\",\"关闭语音\",\"保存\"]},{\"name\":\"my word\",\"words\":["+(sb.length()>0? sb.deleteCharAt(sb.length()-1).toString():sb.toString())+"]}]}";

        int ret = recognizer.updateLexicon("userword", lexicon, lexiconListener);
        // A nonzero return reports failure at once; otherwise the result arrives later through
        // lexiconListener.
        if(ret!=0&&lexiconCallback!=null)
            lexiconCallback.onUploadResult(false);
    }
    private void uploadContacts(List<String> contactWords)
    {
        // A null or empty contact list uploads nothing and reports nothing.
        if(contactWords==null||contactWords.size()<1)return;

        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("text_encoding", "utf-8");
        StringBuilder sb=new StringBuilder();
        for (String s:contactWords)
        {
            // Contacts are sent as plain text with one name per line.
            sb.append(s+"\n");
        }
        int ret = recognizer.updateLexicon("contact", sb.toString(), lexiconListener);
        if(ret!=0&&lexiconCallback!=null)
            lexiconCallback.onUploadResult(false);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        release();
    }

    private LexiconCallback lexiconCallback;

    public enum SpeechErrorEm
    {
        None,InitError, NotSpeakOrLimit, NotNetworking,Other
    }
    public enum SpeechLanguage
    {
        english,china,siChuan,yueYu,heNan
    }
    /**
     * text holds every segment of the session joined in order; segment holds only the latest
     * result.
     */
    public class RecognitionResult
    {
        public String text="";
        public String segment="";
    }
    public class RecognitionError
    {
        public SpeechErrorEm errorType =SpeechErrorEm.None;
        public String message="";
        public RecognitionError(SpeechErrorEm emErr, String msg)
        {
            this.errorType = emErr;
            this.message = msg;
        }
    }
    public interface SpeechListener
    {
        void onInit2(boolean success);
        void onBegin();
        void onEnd();
        void onVolume(int volume);
        void onResult2(RecognitionResult result);
        void onError2(RecognitionError error);
    }
    public interface LexiconCallback
    {
        void onUploadResult(boolean success);
    }
    private InitListener initListener=new InitListener()
    {
        @Override
        public void onInit(int i)
        {
            Log.d(logTag,"IflytekSpeech InitListener init() code = " + i);
            // Initialisation counts as successful only when the code is 0.
            if(listener!=null)listener.onInit2(i==0);
        }
    };
    private LexiconListener lexiconListener=new LexiconListener()
    {
        @Override
        public void onLexiconUpdated(String s, SpeechError speechError)
        {
            if(speechError!=null)
                Log.d(logTag,"Iflytek UploadWord: "+speechError.toString());
            // A null SpeechError means the upload succeeded.
            if(lexiconCallback!=null)lexiconCallback.onUploadResult(speechError==null);
        }
    };
}
