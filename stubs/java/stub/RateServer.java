/*
 * Stand-in for the three rate services that can't be reached from here: an HTTP server on loopback
 * that serves the rates of a data file (see stubs/rates.properties) as the ECB's daily XML and as the
 * latest-rates JSON of fixer.io and exchangeratesapi.io, with their error JSON for a missing or
 * unknown access_key. stub.https.Handler sends those services' URLs to it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RateServer {
    /** The system property that tells stub.https.Handler where the server listens. */
    public static final String PORT_PROPERTY = "stub.port";

    private final HttpServer mServer;
    private final String mDate;
    private final String[] mKeys;
    private final Map<String, String> mRates = new TreeMap<>();

    private RateServer(Path dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        mDate = data.getProperty("date");
        mKeys = data.getProperty("keys", "").split(",");
        for (String name : data.stringPropertyNames()) {
            if (name.matches("[A-Z]{3}")) {
                mRates.put(name, data.getProperty(name));
            }
        }

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/stats/eurofxref/eurofxref-daily.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "text/xml", ecbXml());
            }
        });
        HttpHandler latest = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only access_key is read from the query; the base and symbols parameters that the
                // fixer.io latest endpoint accepts are ignored, so every reply is EUR-based and
                // lists all rates of the data file.
                send(exchange, "application/json", latestJson(accessKey(exchange.getRequestURI().getRawQuery())));
            }
        };
        mServer.createContext("/api/latest", latest);
        mServer.createContext("/latest", latest);
    }

    /** Starts a server for the data file and points the system property PORT_PROPERTY at it. */
    public static RateServer start(Path dataFile) throws IOException {
        RateServer server = new RateServer(dataFile);
        server.mServer.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.mServer.getAddress().getPort()));
        return server;
    }

    public void stop() {
        System.clearProperty(PORT_PROPERTY);
        mServer.stop(0);
    }

    private String ecbXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\""
                + " xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n"
                + "\t<gesmes:subject>Reference rates</gesmes:subject>\n"
                + "\t<gesmes:Sender>\n\t\t<gesmes:name>European Central Bank</gesmes:name>\n\t</gesmes:Sender>\n"
                + "\t<Cube>\n\t\t<Cube time='" + mDate + "'>\n");
        for (Map.Entry<String, String> rate : mRates.entrySet()) {
            xml.append("\t\t\t<Cube currency='").append(rate.getKey())
                    .append("' rate='").append(rate.getValue()).append("'/>\n");
        }
        return xml.append("\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n").toString();
    }

    private String latestJson(String accessKey) {
        if (accessKey == null || accessKey.isEmpty()) {
            return errorJson(101, "missing_access_key", "No access key was supplied: add access_key=YOUR_KEY.");
        }
        if (!Arrays.asList(mKeys).contains(accessKey)) {
            return errorJson(101, "invalid_access_key", "The access key supplied is not valid.");
        }
        StringBuilder json = new StringBuilder("{\"success\":true,\"timestamp\":")
                .append(System.currentTimeMillis() / 1000)
                .append(",\"base\":\"EUR\",\"date\":\"").append(mDate).append("\",\"rates\":{");
        String separator = "";
        for (Map.Entry<String, String> rate : mRates.entrySet()) {
            json.append(separator).append('"').append(rate.getKey()).append("\":").append(rate.getValue());
            separator = ",";
        }
        return json.append("}}").toString();
    }

    private static String errorJson(int code, String type, String info) {
        return "{\"success\":false,\"error\":{\"code\":" + code + ",\"type\":\"" + type
                + "\",\"info\":\"" + info + "\"}}";
    }

    private static String accessKey(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("access_key=")) {
                    return URLDecoder.decode(parameter.substring("access_key=".length()), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
