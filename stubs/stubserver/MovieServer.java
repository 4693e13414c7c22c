/*
 * Stand-in for the movie service that CinemaActivity asks (R.string.movie_service_url), written
 * from that caller: an HTTP server answering request.php with the movies of movies.json whose
 * title holds the ask text (letter case aside), as a JSON array.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MovieServer {

    private final HttpServer http;
    private final JsonArray movies;

    public MovieServer(int port, JsonArray movies) throws IOException {
        this.movies = movies;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/0.8/request.php", this::handle);
    }

    public void start() {
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String ask = AppServer.params(exchange).getOrDefault("ask", "").toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonElement movie : movies) {
            if (movie.getAsJsonObject().get("title").getAsString().toLowerCase().contains(ask)) found.add(movie);
        }
        byte[] body = found.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
