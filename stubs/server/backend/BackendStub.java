/*
 * Unlike the real hosts, every path is answered on both ports whatever the Host header says.
 * Naver's /v1/nid/me is therefore served under the app's host names, and the app's paths under
 * Naver's. A "maintenance" message also turns Naver's answers into 503s, which Naver's own API
 * would not do.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (app-server.example, checkin-api.example, api-server.example) and for
 * Naver's profile API (openapi.naver.com), which can't be had here. It serves HTTP on 127.0.0.1:80 and
 * HTTPS on 127.0.0.1:443 (the certificate is the trust store that the JVM is given, target/stub.jks), and
 * answers from stubs/server/backend.json; stubs/server/hosts points the host names at it.
 */
public class BackendStub {

    /**
     * The data that the answers are computed from; start() loads it again. Each request sets its lastUrl;
     * a "maintenance" message makes every answer an HTTP 503, as a server down for maintenance.
     */
    public static JsonObject data;
    private static HttpServer[] servers;

    public static synchronized void start() throws Exception {
        try (FileReader reader = new FileReader("stubs/server/backend.json", StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (servers != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers = new HttpServer[]{http, https};
        for (HttpServer server : servers) {
            server.createContext("/", BackendStub::handle);
            server.start();
        }
    }

    /** Stops answering, as a backend out of reach. */
    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> args = form(exchange.getRequestURI().getRawQuery());
        args.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        data.addProperty("lastUrl", (exchange instanceof HttpsExchange ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host") + path);
        JsonObject answer;
        int status = 200;
        if (data.has("maintenance")) {
            answer = result(503, data.get("maintenance").getAsString());
            status = 503;
        } else switch (path) {
            case "/elijabeth/version.php": answer = version(); break;
            case "/elijabeth/account/json/login.php": answer = login(args); break;
            case "/elijabeth/account/joinSocial.php": answer = joinSocial(args); break;
            case "/elijabeth/account/json/logout.php": answer = logout(args); break;
            case "/elijabeth/account/json/out_member.php": answer = outMember(args); break;
            case "/elijabeth/json/lastCheck.php": answer = lastCheck(args.get("serial")); break;
            case "/v1/nid/me":
                answer = naverMe(exchange.getRequestHeaders().getFirst("Authorization"));
                if (!answer.has("response")) status = 401;
                break;
            default: answer = result(404, "not found"); status = 404;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> args = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return args;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            args.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return args;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    public static JsonObject account(String id) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("id").getAsString().equals(id)) return account.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject version() {
        if (!data.get("update").isJsonNull()) return result(2, data.get("update").getAsString());
        JsonObject answer = result(1, "");
        answer.add("version", data.get("version"));
        return answer;
    }

    private static JsonObject login(Map<String, String> args) {
        JsonObject account = account(args.get("login_id"));
        if (account == null) return result(1, "가입되지 않은 아이디입니다.");
        if (!account.get("pass").getAsString().equals(args.get("pass"))) return result(2, "비밀번호가 일치하지 않습니다.");
        account.addProperty("token", args.get("token"));
        JsonObject answer = result(0, "로그인되었습니다.");
        for (String field : new String[]{"id", "name", "type", "serial"}) answer.add(field, account.get(field));
        return answer;
    }

    private static JsonObject joinSocial(Map<String, String> args) {
        if (account(args.get("id")) != null) return result(0, "이미 가입된 계정입니다.");
        JsonObject account = new JsonObject();
        account.addProperty("id", args.get("id"));
        account.addProperty("pass", args.get("id"));
        account.addProperty("name", args.get("name"));
        account.addProperty("type", args.get("platform"));
        account.add("serial", null);
        data.getAsJsonArray("accounts").add(account);
        return result(0, "가입되었습니다.");
    }

    private static JsonObject logout(Map<String, String> args) {
        JsonObject account = account(args.get("login_id"));
        if (account == null) return result(1, "가입되지 않은 아이디입니다.");
        account.remove("token");
        return result(0, "로그아웃되었습니다.");
    }

    private static JsonObject outMember(Map<String, String> args) {
        JsonObject account = account(args.get("login_id"));
        if (account == null) return result(1, "가입되지 않은 아이디입니다.");
        data.getAsJsonArray("accounts").remove(account);
        return result(0, "탈퇴되었습니다.");
    }

    private static JsonObject lastCheck(String serial) {
        JsonObject newest = null;
        for (JsonElement check : data.getAsJsonArray("checks")) {
            JsonObject record = check.getAsJsonObject();
            if (record.get("serial").getAsString().equals(serial)
                    && (newest == null || record.get("date").getAsString().compareTo(newest.get("date").getAsString()) > 0)) {
                newest = record;
            }
        }
        JsonElement place = data.getAsJsonObject("serials").get(serial);
        JsonObject answer = newest == null ? result(1, "검사 기록이 없습니다.") : result(0, "");
        answer.addProperty("name", place == null ? "" : place.getAsString());
        if (newest == null) return answer;
        String day = newest.get("date").getAsString().substring(0, 10);
        int qrcount = 0, spcount = 0, ycount = 0, ncount = 0;
        for (JsonElement check : data.getAsJsonArray("checks")) {
            JsonObject record = check.getAsJsonObject();
            if (!record.get("serial").getAsString().equals(serial) || !record.get("date").getAsString().startsWith(day)) continue;
            if (record.get("type").getAsString().equals("Q")) qrcount++; else spcount++;
            if (record.get("mask").getAsString().equals("Y")) ycount++; else ncount++;
        }
        JsonObject info = new JsonObject();
        for (String field : new String[]{"date", "temp", "type", "phone", "address"}) info.add(field, newest.get(field));
        info.addProperty("qrcount", qrcount);
        info.addProperty("spcount", spcount);
        info.addProperty("ycount", ycount);
        info.addProperty("ncount", ncount);
        answer.add("info", info);
        return answer;
    }

    private static JsonObject naverMe(String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JsonObject profile = data.getAsJsonObject("naver").getAsJsonObject(token);
        if (profile == null) {
            JsonObject refused = new JsonObject();
            refused.addProperty("resultcode", "024");
            refused.addProperty("message", "Authentication failed");
            return refused;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("resultcode", "00");
        answer.addProperty("message", "success");
        answer.add("response", profile);
        return answer;
    }
}
