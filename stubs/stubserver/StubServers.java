/*
 * Starts the stand-ins for the app's server (AppServer), the push service (PushServer) and the
 * movie service (MovieServer) in this process, on the ports the app's settings
 * (src/main/res/values/settings.xml) point at.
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
    public static final int MOVIE_PORT = 8090;

    private static boolean started;

    /** Starts the servers; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started) return;
        JsonArray places = JsonParser.parseString(Files.readString(Path.of("stubs/stubserver/places.json"))).getAsJsonArray();
        JsonArray movies = JsonParser.parseString(Files.readString(Path.of("stubs/stubserver/movies.json"))).getAsJsonArray();
        PushServer push = new PushServer(PUSH_PORT);
        AppServer app;
        MovieServer movie;
        try {
            app = new AppServer(APP_PORT, push, places);
            movie = new MovieServer(MOVIE_PORT, movies);
        } catch (BindException e) {
            // Already serving, started from another class loader of this process (a test sandbox).
            started = true;
            return;
        }
        push.start();
        app.start();
        movie.start();
        started = true;
    }
}
