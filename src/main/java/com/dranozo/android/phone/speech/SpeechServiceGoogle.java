/*
 * Runs as a bound Android service that keeps a gRPC stub for the Google Cloud Speech streaming API
 * and keeps its access token fresh. onCreate starts a background token fetch, which reuses a token
 * cached in shared preferences or gets a new one from the bundled credential resource. Back on the
 * main thread, the result replaces the channel and stub and schedules the next refresh. Token
 * failures (code 10010) and response stream errors (code 10001) go to every registered
 * ErrorListener. Clients get the instance through fromBinder, and endRequests completes the
 * current request stream.
 */
package com.dranozo.android.phone.speech;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dranozo.android.phone.R;
import com.google.auth.Credentials;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.cloud.speech.v1.SpeechGrpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.auth.MoreCallCredentials;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;



public class SpeechServiceGoogle extends Service {
    private static final String TAG = "SpeechServiceGoogle";

    /**
     * Created in onCreate and nulled in onDestroy; onPostExecute checks it to skip work once the
     * service is gone.
     */
    private static Handler mainHandler;

    public static final List<String> scopes =
            Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");

    /**
     * Non-null while a fetch runs, so refreshToken starts at most one task at a time;
     * onPostExecute clears it.
     */
    private volatile TokenFetchTask tokenTask;
    /**
     * Replaced after every token fetch, and the old channel is shut down first.
     */
    private SpeechGrpc.SpeechStub speechStub;

    private final LocalBinder binder = new SpeechServiceGoogle.LocalBinder();

    /**
     * Token failures reach listeners on the main thread; stream errors arrive on a gRPC thread.
     */
    private final ArrayList<SpeechServiceGoogle.ErrorListener> errorListeners = new ArrayList<>();


    /**
     * Works only with the binder this service returns from onBind; any other binder fails the
     * cast.
     */
    public static SpeechServiceGoogle fromBinder(IBinder binder) {
        return ((SpeechServiceGoogle.LocalBinder) binder).getService();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The handler binds to the looper of the thread running onCreate, which is the main thread
        // for a service.
        mainHandler = new Handler();
        refreshToken();
    }

    @Override
    public void onDestroy() {
        // Cancels the pending refresh and waits up to 5 seconds for the channel to shut down;
        // nulling mainHandler makes a fetch still in flight return early.
        super.onDestroy();
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler = null;
        if (speechStub != null) {
            final ManagedChannel channel = (ManagedChannel) speechStub.getChannel();
            if (channel != null && !channel.isShutdown()) {
                try {
                    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error shutting down the gRPC channel.", e);
                }
            }
            speechStub = null;
        }
    }

    private void refreshToken() {
        if (tokenTask == null) {
            tokenTask = new TokenFetchTask();
            tokenTask.execute();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    public interface ErrorListener {
        void onError(int errorCode,String message);
    }

    public void addErrorListener(@NonNull SpeechServiceGoogle.ErrorListener listener) {
        errorListeners.add(listener);
    }


    /**
     * Responses are only logged; each stream error reaches every listener as code 10001 with the
     * throwable's message.
     */
    private final StreamObserver<StreamingRecognizeResponse> responseObserver = new StreamObserver<StreamingRecognizeResponse>() {
        @Override
        public void onNext(StreamingRecognizeResponse response) {
            Log.i(TAG, "API response: " + response);
        }

        @Override
        public void onError(Throwable t) {
            Log.e(TAG, "API error.", t);
            for (ErrorListener l : errorListeners) {
                l.onError(10001, t.getMessage());
            }
        }

        @Override
        public void onCompleted() {
            Log.i(TAG, "API completed.");
        }
    };

    private StreamObserver<StreamingRecognizeRequest> requestObserver;

    /**
     * Completing the stream tells the server no more audio follows; clearing the field makes
     * repeated calls do nothing.
     */
    public void endRequests() {
        if (requestObserver != null) {
            requestObserver.onCompleted();
            requestObserver = null;
        }
    }


    /**
     * Attaches the given credentials as call credentials to every call on the channel.
     */
    private static class CredentialsInterceptor implements ClientInterceptor {
        private final Credentials credentials;

        CredentialsInterceptor(Credentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
            return next.newCall(method, callOptions.withCallCredentials(MoreCallCredentials.from(credentials)));
        }
    }

    /**
     * Posted by onPostExecute to start the next token fetch.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshToken();
        }
    };

    private class TokenFetchTask extends AsyncTask<Void, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(Void... voids) {
            // Runs on a background thread. Example: a cached token that expires in 20 minutes is
            // fetched again, while one that expires in 40 minutes is reused.
            final SharedPreferences prefs =
                    getSharedPreferences("SpeechServiceGoogle", MODE_PRIVATE);
            String tokenValue = prefs.getString(
                    "access_token_value", null);
            long expirationTime = prefs.getLong(
                    "access_token_expiration_time", -1);

            // Reuse the cached token while it stays valid for more than 30 minutes.
            if (tokenValue != null && expirationTime > 0
                    && expirationTime > System.currentTimeMillis() + 1800 * 1000) {
                return new AccessToken(tokenValue, new Date(expirationTime));
            }

            // A failure to read or refresh the credential is reported on the main thread with code
            // 10010, and the task returns null.
            InputStream stream = getResources().openRawResource(R.raw.credential);

            AccessToken token;
            try {
                final GoogleCredentials credentials = GoogleCredentials.fromStream(stream)
                        .createScoped(scopes);
                token = credentials.refreshAccessToken();
                prefs.edit()
                        .putString("access_token_value", token.getTokenValue())
                        .putLong("access_token_expiration_time",
                                token.getExpirationTime().getTime())
                        .apply();
            } catch (IOException e) {
                Log.e(TAG, "Failed to obtain access token.", e);
                final String message = e.getMessage();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (ErrorListener l: errorListeners){
                            l.onError(10010,"Failed to obtain access tokeni:" + message);
                        }
                    }
                });
                token = null;
            }

            return token;
        }

        @Override
        protected void onPostExecute(AccessToken token) {
            // Runs on the main thread; tokenTask is cleared first so a later refreshToken can
            // start a new fetch.
            tokenTask = null;
            if (mainHandler == null) {
                return;
            }
            if (speechStub != null) {
                ((ManagedChannel) speechStub.getChannel()).shutdown();
            }
            // A new channel is built even when token is null; listeners then receive a second
            // 10010 error after the one posted from doInBackground.
            final ManagedChannel channel =
                    new OkHttpChannelProvider()
                            .builderForAddress("speech.googleapis.com", 443)
                            .nameResolverFactory(new DnsNameResolverProvider())
                            .intercept(new SpeechServiceGoogle.CredentialsInterceptor(
                                    new GoogleCredentials(token).createScoped(scopes)))
                            .build();
            speechStub = SpeechGrpc.newStub(channel);

            // A null token, or one without an expiry, schedules nothing. Example: a token expiring
            // in 60 minutes refreshes after 59 minutes, and one expiring in 10 minutes refreshes
            // after 30.
            if (mainHandler != null) {
                if (token == null || token.getExpirationTime() == null){
                    for (ErrorListener l : errorListeners) {
                        l.onError(10010,
                                "Failed to obtain access tokeni");
                    }
                }
                else {
                    // Refresh one minute before expiry, but wait at least 30 minutes.
                    mainHandler.postDelayed(refreshRunnable, Math.max(
                            token.getExpirationTime().getTime()
                                    - System.currentTimeMillis() - 60000,
                            1800 * 1000));
                }
            }
        }
    }

    /**
     * Returns the running service instance to clients in the same process.
     */
    private class LocalBinder extends Binder {
        SpeechServiceGoogle getService() {
            return SpeechServiceGoogle.this;
        }
    }
}
