/*
 * Starts the stand-ins for the app's server (AppServer) and for the push service (PushServer) in
 * this process, on the ports the app's settings (src/main/res/values/settings.xml) point at.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;

public class StubServers {

    public static final int APP_PORT = 8088;
    public static final int PUSH_PORT = 8089;

    private static boolean started;

    /** Starts both servers; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) return;
        JsonArray places = JsonParser.parseString(Files.readString(Path.of("stubs/stubserver/places.json"))).getAsJsonArray();
        PushServer push = new PushServer(PUSH_PORT);
        AppServer app;
        try {
            app = new AppServer(APP_PORT, push, places);
        } catch (BindException e) {
            // Already serving, started from another class loader of this process (a test sandbox).
            started = true;
            return;
        }
        push.start();
        app.start();
        started = true;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("app server on port " + APP_PORT + ", push service on port " + PUSH_PORT);
    }
}
