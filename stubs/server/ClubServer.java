/*
 * Stand-in for the club's servers (https://fanclub.example), which can't be had here: one small
 * HTTPS server that does their work from the data file club.json. The host names are pointed at
 * this machine by the JVM's hosts file (stubs/hosts); the tests and the start command run it in
 * its own process:
 *   java -Dstub.data=stubs/server/club.json -Dstub.devices=FILE.json stubs/server/ClubServer.java KEYSTORE.p12 PASSWORD [PORT]
 * - POST /ExoApi/GetLCard: the member's card, found by the session cookie, as the JSON that the
 *   app reads ({"result","code","message","data"}); "fail" and a message for no or an unknown
 *   session. A member record that lacks a field makes the request fail with HTTP 500.
 * - GET /barcode/DIGITS.png: the barcode image for those digits.
 * - POST https://card-service.example/api/GetLCard: the card for the card service's session
 *   cookie ({"result":true,"data":{..}}), {"result":false,"data":{"url":..}} for a session that
 *   must first visit a page, {"result":false,"message":..} for no or an unknown session.
 * - POST /ExoAPI/UpdateDeviceForPush: records the device's push registration (form fields) in the
 *   JSON file that -Dstub.devices names, by registration id, and answers 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClubServer {
    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static void getCard(HttpExchange exchange) throws Exception {
        JSONObject data = data();
        String session = cookie(exchange, data.getString("sessionCookie"));
        JSONObject member = session == null ? null : data.getJSONObject("members").optJSONObject(session);
        JSONObject reply = new JSONObject();
        if (member == null) {
            reply.put("result", false).put("code", "fail")
                    .put("message", session == null ? "Please sign in to see your membership card." : "Your session has expired. Please sign in again.");
        } else {
            reply.put("result", true).put("code", "success").put("data", card(member));
        }
        answer(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject card(JSONObject member) throws Exception {
        String barcode = member.getString("barcode");
        return new JSONObject()
                .put("cardNo", member.getString("cardNo"))
                .put("birth", member.getString("birth"))
                .put("name", member.getString("name"))
                .put("barcode", barcode)
                .put("barcodeImg", "https://fanclub.example/barcode/" + barcode + ".png");
    }

    static void getCardServiceCard(HttpExchange exchange) throws Exception {
        JSONObject data = data();
        JSONObject service = data.getJSONObject("cardService");
        String session = cookie(exchange, service.getString("sessionCookie"));
        JSONObject entry = session == null ? null : service.getJSONObject("sessions").optJSONObject(session);
        JSONObject reply = new JSONObject().put("result", false);
        if (entry == null) {
            reply.put("message", session == null ? "Please sign in to the card service first." : "Your card session has expired. Please sign in again.");
        } else if (entry.has("url")) {
            reply.put("data", new JSONObject().put("url", entry.getString("url")));
        } else {
            reply.put("result", true).put("data", card(data.getJSONObject("members").getJSONObject(entry.getString("member"))));
        }
        answer(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return fields;
    }

    static synchronized void updateDeviceForPush(HttpExchange exchange) throws Exception {
        Map<String, String> fields = form(exchange);
        String id = fields.get("deviceRegistrationID");
        if (id == null || id.isEmpty()) {
            answer(exchange, 400, "text/plain", "deviceRegistrationID is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = Paths.get(System.getProperty("stub.devices"));
        JSONObject devices = Files.exists(file) ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONObject();
        devices.put(id, new JSONObject(fields));
        Files.write(file, devices.toString(2).getBytes(StandardCharsets.UTF_8));
        answer(exchange, 200, "application/json; charset=utf-8", "{\"result\":true}".getBytes(StandardCharsets.UTF_8));
    }

    /** Bars for each digit's four bits, wide for 1 and narrow for 0. */
    static void barcode(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String digits = path.substring("/barcode/".length(), path.length() - ".png".length());
        if (!digits.matches("[0-9]{1,32}")) {
            answer(exchange, 404, "text/plain", "no such barcode".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(digits.length() * 4 * 6 + 20, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        int x = 10;
        for (char c : digits.toCharArray()) {
            for (int bit = 3; bit >= 0; bit--) {
                int width = ((c - '0') >> bit & 1) == 1 ? 4 : 2;
                g.fillRect(x, 5, width, 70);
                x += 6;
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    static void route(HttpsServer server, String path, String method, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                if (!exchange.getRequestMethod().equals(method)) {
                    answer(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                } else {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                System.err.println("ClubServer " + path + ": " + e);
                answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        route(server, "/ExoApi/GetLCard", "POST", ClubServer::getCard);
        route(server, "/barcode/", "GET", ClubServer::barcode);
        route(server, "/api/GetLCard", "POST", ClubServer::getCardServiceCard);
        route(server, "/ExoAPI/UpdateDeviceForPush", "POST", ClubServer::updateDeviceForPush);
        server.start();
        System.out.println("ClubServer listening on " + server.getAddress());
    }
}
