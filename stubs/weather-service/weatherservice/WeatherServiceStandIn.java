// Stand-in for the weather service that YahooWeatherHelper asks (Yahoo's forecastrss), which can't
// be reached from here: an HTTP server on loopback that answers GET /forecastrss?lat=..&lon=.. in
// the service's JSON form with the weather of the place in places.tsv nearest to the location.
package weatherservice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServiceStandIn {
    private static final Path PLACES = Paths.get("stubs/weather-service/places.tsv");
    private static final Pattern LOCATION = Pattern.compile("lat=([-.0-9]+)&lon=([-.0-9]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("weather stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/forecastrss");
    }

    /** Starts the server on a loopback port, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(PLACES, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) places.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/forecastrss", exchange -> {
            Matcher location = LOCATION.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            boolean found = location.find();
            byte[] body = (found ? answer(nearest(places, Double.parseDouble(location.group(1)), Double.parseDouble(location.group(2))))
                    : "{\"error\":\"lat and lon are needed\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The place nearest to the location, on a flat map scaled at the latitude. */
    private static String[] nearest(List<String[]> places, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = Math.abs(Double.parseDouble(place[2]) - lon);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestDistance) {
                best = place;
                bestDistance = dLat * dLat + dLon * dLon;
            }
        }
        return best;
    }

    /** The answer for a line of places.tsv, whose first line names the columns. */
    private static String answer(String[] p) {
        return String.format("{\"location\":{\"city\":\"%s\",\"lat\":%s,\"long\":%s},"
                        + "\"current_observation\":{\"wind\":{\"direction\":%s,\"speed\":%s},"
                        + "\"atmosphere\":{\"humidity\":%s,\"visibility\":%s,\"pressure\":%s,\"rising\":%s},"
                        + "\"condition\":{\"text\":\"%s\",\"temperature\":%s},\"pubDate\":%d},"
                        + "\"forecasts\":[{\"low\":%s,\"high\":%s,\"text\":\"%s\"}]}",
                p[0], p[1], p[2], p[7], p[8], p[9], p[11], p[10], p[12], p[3], p[4],
                System.currentTimeMillis() / 1000, p[6], p[5], p[3]);
    }
}
