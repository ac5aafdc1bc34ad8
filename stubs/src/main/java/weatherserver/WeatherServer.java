/*
 * Stand-in for the weather server that the weather daemon (004) and the companion weather app of
 * the weather clock (005) fetch from, which can't be had here. It listens on 127.0.0.1, port from
 * the system property weather.port (0, the default, picks a free one), and answers the two
 * requests that the parts build, computing each answer from the request and the cities in
 * cities.txt beside this class:
 *   .../city-find.asp?latitude=..&longitude=..[&langid=9]  the nearest city as citylist/location
 *                                                          (langid 9: its German name, empty if none)
 *   .../weather-data.asp?metric=0|1&location=<code>         its weather in Fahrenheit (0) or Celsius
 *                                                          (1); an unknown code gets 404
 * main() starts it, prints its address and sets the system property weather.base to it unless it
 * is set already: that setting points the parts' weather URLs here.
 */
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {
    private final List<String[]> cities = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("cities.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("#") && !line.isEmpty()) {
                    cities.add(line.split("\t"));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = new WeatherServer(Integer.parseInt(System.getProperty("weather.port", "0")));
        if (System.getProperty("weather.base") == null) {
            System.setProperty("weather.base", server.base());
        }
        System.out.println("weather server listening at " + server.base());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.endsWith("/city-find.asp") && query.containsKey("latitude") && query.containsKey("longitude")) {
            body = cityFind(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")),
                    "9".equals(query.get("langid")));
        } else if (path.endsWith("/weather-data.asp")) {
            for (String[] city : cities) {
                if (city[0].equals(query.get("location"))) {
                    body = weather(city, !"0".equals(query.get("metric")));
                }
            }
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String cityFind(double latitude, double longitude, boolean german) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] city : cities) {
            double dLat = Double.parseDouble(city[4]) - latitude;
            double dLon = (Double.parseDouble(city[5]) - longitude) * Math.cos(Math.toRadians(latitude));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = city;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n<citylist us=\"0\" intl=\"1\" extra_cities=\"0\">\n"
                + "<location cnt=\"1\" city=\"" + escape(german ? nearest[2] : nearest[1]) + "\" state=\"" + escape(nearest[3])
                + "\" location=\"" + escape(nearest[0]) + "\" latitude=\"" + nearest[4] + "\" longitude=\"" + nearest[5] + "\"/>\n"
                + "</citylist>\n</adc_database>\n";
    }

    private String weather(String[] city, boolean metric) {
        String offset = String.valueOf(Double.parseDouble(city[6]));
        String page = base() + "/forecast?location=" + city[0];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n")
                .append("<units><temp>").append(metric ? "C" : "F").append("</temp><speed>").append(metric ? "KM/H" : "MPH").append("</speed></units>\n")
                .append("<local><city>").append(escape(city[1])).append("</city><state>").append(escape(city[3]))
                .append("</state><lat>").append(city[4]).append("</lat><lon>").append(city[5])
                .append("</lon><timeZone>").append(offset).append("</timeZone><obsDaylight>0</obsDaylight><currentGmtOffset>")
                .append(offset).append("</currentGmtOffset></local>\n")
                .append("<planets><sun rise=\"").append(city[13]).append("\" set=\"").append(city[14]).append("\"/></planets>\n")
                .append("<currentconditions><url>").append(escape(page)).append("</url><temperature>").append(temp(city[7], metric))
                .append("</temperature><realfeel>").append(temp(city[8], metric)).append("</realfeel><weathertext>")
                .append(escape(city[10])).append("</weathertext><weathericon>").append(city[9])
                .append("</weathericon><windspeed>").append(metric ? city[11] : String.valueOf(Math.round(Integer.parseInt(city[11]) / 1.609)))
                .append("</windspeed><winddirection>").append(city[12]).append("</winddirection></currentconditions>\n<forecast>\n");
        String[] days = city[15].split(" ");
        for (int i = 0; i < days.length; i++) {
            String[] day = days[i].split("/");
            xml.append("<day number=\"").append(i + 1).append("\"><url>").append(escape(page + "&day=" + (i + 1)))
                    .append("</url><daytime><weathericon>").append(day[2]).append("</weathericon><hightemperature>")
                    .append(temp(day[0], metric)).append("</hightemperature><lowtemperature>").append(temp(day[1], metric))
                    .append("</lowtemperature></daytime></day>\n");
        }
        return xml.append("</forecast>\n</adc_database>\n").toString();
    }

    private static String temp(String celsius, boolean metric) {
        double c = Double.parseDouble(celsius);
        return String.valueOf(Math.round(metric ? c : c * 1.8 + 32));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
