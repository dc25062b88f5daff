package lct.vdispatch.appBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A backend that takes every request and never answers, as a server too slow for the app's
 * timers; the app is pointed at it while it is open.
 */
public class SilentBackend implements AutoCloseable {
    /**
     * Port 0 takes any free port. Listening on loopback only; the backlog is 50.
     */
    private final ServerSocket mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Accepted sockets are kept open so each request just waits for the app's own timeout; closing
     * them would end the request with an error instead.
     */
    private final List<Socket> mTaken = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mPaths = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read when the field is set, before the constructor points the app here, so close can restore
     * it.
     */
    private final String mBaseUrl = CompanyConfig.BASE_URL_COMPANY;

    public SilentBackend() throws IOException {
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mSocket.accept();
                    mTaken.add(socket);
                    // "POST /api/v2/psg/trip/details HTTP/1.1"
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    // Only the request line is read; the body is never consumed. "POST
                    // /api/v2/psg/trip/details HTTP/1.1" is recorded as "trip/details".
                    mPaths.add(line.split(" ")[1].replace("/api/v2/psg/", ""));
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so it never keeps the test JVM alive. Closing the socket makes accept
        // throw and ends the loop.
        thread.setDaemon(true);
        thread.start();
        // The app reads this static, so the backend must be closed, for example with
        // try-with-resources, or later tests keep calling a dead server.
        CompanyConfig.BASE_URL_COMPANY = "http://localhost:" + mSocket.getLocalPort() + "/";
    }

    /** How many requests for this endpoint (say "trip/details") have come in. */
    public int requests(String endpoint) {
        // Counts exact matches only, so a path with a query string is counted under its own name.
        return Collections.frequency(mPaths, endpoint);
    }

    @Override
    public void close() throws IOException {
        CompanyConfig.BASE_URL_COMPANY = mBaseUrl;
        mSocket.close();
        for (Socket socket : mTaken) socket.close();
    }
}
