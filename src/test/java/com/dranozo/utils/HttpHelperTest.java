/*
 * Exercises HttpHelper against a local com.sun HttpServer that echoes each request's Content-Type
 * and body, so assertions see exactly what was sent. Each test fires one request, then
 * Result.await drives Robolectric's main looper until HttpCallback delivers onSuccess or
 * onFailure, and records whether delivery ran on the main thread. Cases cover form, text and
 * multipart posts, an HTTP 500, a closed port and a missing upload file.
 */
package com.dranozo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpHelperTest {

    private HttpServer server;
    private String base;

    /** Answers with the request's content type and body, or 500 on /broken. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, read back into base after start, so runs never
        // depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = read(ex.getRequestBody());
                byte[] answer = (ex.getRequestHeaders().getFirst("Content-Type") + "|" + body).getBytes(StandardCharsets.UTF_8);
                // The exact byte length is declared before the body is written, so the client
                // reads a fixed-length response rather than a chunked one.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/broken") ? 500 : 200, answer.length);
                ex.getResponseBody().write(answer);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Delay 0 closes the listener without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void formPostReachesServerAndAnswerReachesCallbackOnMainThread() {
        Map<String, Object> params = new HashMap<>();
        params.put("u", "user 1&2");
        Result r = new Result();
        HttpHelper.post(base + "/notice", params, r);
        r.await();
        assertNull(r.failure.get());
        assertTrue(r.onMainThread.get());
        // The space becomes + and & becomes %26, so a value holding & cannot split into a second
        // form field.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8|u=user+1%262", r.success.get());
    }

    @Test
    public void textPostSendsBodyAsIs() {
        Result r = new Result();
        HttpHelper.postText(base + "/verify", "order-1;order-2", r);
        r.await();
        assertEquals("text/plain; charset=UTF-8|order-1;order-2", r.success.get());
    }

    @Test
    public void fileUploadSendsFileAsMultipart() throws IOException {
        File file = File.createTempFile("crash-", ".err");
        FileOutputStream out = new FileOutputStream(file);
        out.write("stack trace".getBytes(StandardCharsets.UTF_8));
        out.close();
        Result r = new Result();
        new HttpHelper().upload(base + "/crash", file, r);
        r.await();
        file.delete();
        String answer = r.success.get();
        assertNotNull(answer);
        assertTrue(answer.startsWith("multipart/form-data; boundary="));
        assertTrue(answer.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        // The blank line ends the part headers and \r\n-- opens the next boundary, so the file
        // bytes sit between them unaltered.
        assertTrue(answer.contains("\r\n\r\nstack trace\r\n--"));
    }

    @Test
    public void serverErrorReachesFailureWithStatusCode() {
        Result r = new Result();
        // post accepts null params and still sends the request, since the failure carries the
        // server's status.
        HttpHelper.post(base + "/broken", null, r);
        r.await();
        assertNull(r.success.get());
        assertEquals("500", r.failure.get());
    }

    @Test
    public void unreachableServerReachesFailure() throws IOException {
        // Binding port 0 and then closing it yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Result r = new Result();
        HttpHelper.post("http://127.0.0.1:" + port + "/sync", new HashMap<String, String>(), r);
        r.await();
        assertNull(r.success.get());
        assertNotNull(r.failure.get());
        assertTrue(r.onMainThread.get());
    }

    @Test
    public void missingUploadFileReachesFailure() {
        Result r = new Result();
        new HttpHelper().upload(base + "/crash", new File("/nonexistent/crash.err"), r);
        r.await();
        assertNotNull(r.failure.get());
        assertNull(r.success.get());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * onMainThread holds the thread check of the latest callback, so a delivery made straight from
     * a worker thread would leave it false.
     */
    private static class Result extends HttpCallback {
        final AtomicReference<String> success = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        final AtomicBoolean onMainThread = new AtomicBoolean();

        Result() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onSuccess(String content) {
            onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            success.set(content);
        }

        @Override
        public void onFailure(String message) {
            onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
            failure.set(message);
        }

        /** Runs the main looper until the callback has been delivered (at most 10 s). */
        void await() {
            long end = System.currentTimeMillis() + 10000;
            // Both fields start null and only a non-null callback value ends the wait early; a
            // lost callback runs out the time and then fails the assertions instead of hanging.
            while (success.get() == null && failure.get() == null && System.currentTimeMillis() < end) {
                // Robolectric runs tasks posted to the main looper only when the test idles it, so
                // without this the callback would never arrive.
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
