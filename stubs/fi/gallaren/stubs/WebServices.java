/*
 * Stand-in for the web services the code calls (the forecast, the IP location, the survey check
 * and the request statistics), which these machines cannot reach: one small HTTP server on
 * 127.0.0.1 that answers each path with the file of that name in the folder it is given, and
 * counts the statistics requests. Defs.Urls is pointed at it.
 */
package fi.gallaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class WebServices {
    public static final String FORECAST_PATH = "/forecast/";
    public static final String IP_LOCATION_PATH = "/iplocation";
    public static final String SURVEY_PATH = "/survey";
    public static final String STATISTICS_PATH = "/statistics";

    public final AtomicInteger statisticsRequests = new AtomicInteger();
    private final HttpServer mServer;
    private final File mFolder;

    public WebServices(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(FORECAST_PATH, "forecast.json");
        serve(IP_LOCATION_PATH, "iplocation.json");
        serve(SURVEY_PATH, "survey.json");
        mServer.createContext(STATISTICS_PATH, exchange -> {
            statisticsRequests.incrementAndGet();
            answer(exchange, 200, new byte[0]);
        });
        mServer.start();
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(String path, final String fileName) {
        mServer.createContext(path, exchange -> {
            File file = new File(mFolder, fileName);
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
