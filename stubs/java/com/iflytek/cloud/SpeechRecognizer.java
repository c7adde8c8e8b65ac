package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stands in for SpeechRecognizer of iFlytek's MSC speech SDK (com.iflytek.cloud, not served by
 * Maven Central), with the members the app calls. A recogniser cannot be rebuilt here, so what it
 * "hears" is the text file HEARD_FILE in the app's files dir: each non-empty line is one spoken
 * segment, handed to the listener as the SDK's JSON result ({"sn":1,"ls":false,"ws":[{"cw":
 * [{"w":"..."}]}]}). A session that hears something uses the file up (it is deleted). With no file,
 * or an empty one, the session ends as the SDK ends one in which nobody spoke: onError with code
 * 10118. The captured audio, written to "asr_audio_path" when set, is silence.
 * As with the SDK, callbacks come on the main thread after startListening has returned; stopListening
 * and cancel end the session, and callbacks not yet made are dropped.
 */
public class SpeechRecognizer {
    public static final String HEARD_FILE = "speech_heard.txt";
    private static final String TAG = "SpeechRecognizerStub";
    private static final int ERROR_NO_SPEECH = 10118;
    private static final int SAMPLE_RATE = 16000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> params = new HashMap<>();
    private Runnable session;
    private boolean listening;
    // Bumped when a session ends, so a running session sees that it was stopped from a callback.
    private int sessionId;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer(context.getApplicationContext());
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /**
     * Key "params" with a null value clears every parameter, as with the SDK.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        endSession();
        listening = true;
        final int id = sessionId;
        session = new Runnable() {
            @Override
            public void run() {
                session = null;
                List<String> heard = readHeard();
                if (heard.isEmpty()) {
                    endSession();
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "No speech was heard."));
                    return;
                }
                writeSilence(params.get("asr_audio_path"));
                listener.onBeginOfSpeech();
                for (int i = 0; i < heard.size(); i++) {
                    if (id != sessionId) return;
                    listener.onVolumeChanged(12, new byte[0]);
                    if (id != sessionId) return;
                    boolean last = i == heard.size() - 1;
                    listener.onResult(new RecognizerResult(toResultJson(i + 1, heard.get(i), last)), last);
                }
                if (id != sessionId) return;
                endSession();
                listener.onEndOfSpeech();
            }
        };
        handler.post(session);
        return 0;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        endSession();
    }

    public void cancel() {
        endSession();
    }

    public boolean destroy() {
        endSession();
        return true;
    }

    public int updateLexicon(final String lexiconName, String lexiconContent, final LexiconListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLexiconUpdated(lexiconName, null);
            }
        });
        return 0;
    }

    private void endSession() {
        if (session != null) {
            handler.removeCallbacks(session);
            session = null;
        }
        listening = false;
        sessionId++;
    }

    private List<String> readHeard() {
        List<String> lines = new ArrayList<>();
        File file = new File(context.getFilesDir(), HEARD_FILE);
        if (!file.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "readHeard: " + e.getMessage());
        }
        if (!lines.isEmpty()) {
            file.delete();
        }
        return lines;
    }

    private static String toResultJson(int sn, String text, boolean last) {
        try {
            JSONObject word = new JSONObject().put("sc", 0).put("w", text);
            JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0)
                    .put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * One second of silence as 16 kHz mono 16-bit WAV.
     */
    private static void writeSilence(String path) {
        if (path == null) {
            return;
        }
        int dataLength = SAMPLE_RATE * 2;
        new File(path).getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            out.write(new byte[dataLength]);
        } catch (IOException e) {
            Log.e(TAG, "writeSilence: " + e.getMessage());
        }
    }
}
