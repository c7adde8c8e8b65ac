package com.dranozo.android.phone;

import com.dranozo.android.phone.app.ConfigCenter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Runs the server stand-in (stubs/server/SyncServer.java) on 127.0.0.1 for a test and points the
 * app's server setting at it.
 */
public class StubServer {
    private final Process process;
    public final File dataDir;
    public final String url;

    public StubServer() throws IOException, InterruptedException {
        this(Files.createTempDirectory("stubserver").toFile());
    }

    public StubServer(File dataDir) throws IOException, InterruptedException {
        this.dataDir = dataDir;
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed so the child
        // process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/SyncServer.java", String.valueOf(port), dataDir.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        url = "http://127.0.0.1:" + port;
        // Tries up to 300 times, 100 ms apart, which is about 30 seconds. The app's URL is applied
        // only after a connection succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                ConfigCenter.setServerUrl(url);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // The child is stopped before the failure is thrown, so no server process stays behind.
        process.destroy();
        throw new IOException("the server stand-in did not start");
    }

    public void stop() {
        process.destroy();
    }
}
