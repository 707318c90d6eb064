/*
 * Stand-in for the sign-in and app-catalogue server that ApiService calls (stubs/: the real
 * server cannot be had here). It serves the paths of ApiService on loopback, keeps the accounts,
 * the app catalogue and the posted logs that it loads from a data file (stubs/server/data.json),
 * answers from them, and serves the catalogue's .apk downloads itself.
 *
 * Run alone: java apiserver.ApiServer [port] [data file]
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ApiServer {
    public static final String DATA_FILE = "stubs/server/data.json";
    private static final int MAX_FAILS = 3;
    private static final int APK_SIZE = 64 * 1024;

    private final HttpServer server;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, Integer> failCounts = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private JsonArray apps = new JsonArray();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static ApiServer start(int port, Reader data) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.load(data);
        apiServer.server.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : DATA_FILE;
        start(port, Files.newBufferedReader(Paths.get(file)));
        System.out.println("API server stand-in on http://127.0.0.1:" + port + "/ with " + file);
    }

    /** Replaces every account, app, token and log with those of the data file's JSON. */
    public synchronized void load(Reader data) {
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        accounts.clear();
        failCounts.clear();
        tokens.clear();
        logs.clear();
        for (JsonElement account : root.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
        }
        apps = root.getAsJsonArray("apps");
    }

    public synchronized List<JsonObject> logs() {
        return new ArrayList<>(logs);
    }

    public synchronized JsonObject account(String username) {
        return accounts.get(username);
    }

    public void stop() {
        server.stop(0);
    }

    /** The bytes served for an .apk path: APK_SIZE bytes that follow from the path. */
    public static byte[] apkBytes(String path) {
        byte[] bytes = new byte[APK_SIZE];
        byte[] seed = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (seed[i % seed.length] + i / seed.length);
        return bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith(".apk") && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "application/vnd.android.package-archive", apkBytes(path));
                return;
            }
            JsonObject body;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            }
            JsonObject answer;
            synchronized (this) {
                answer = answer(path, exchange.getRequestHeaders().getFirst("x-QueQApplock-Token"), body,
                        exchange.getRequestHeaders().getFirst("Host"));
            }
            if (answer == null) {
                sendJson(exchange, 401, result("9401", "Invalid or expired token"));
            } else {
                sendJson(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 404, result("9404", "Unknown request " + path));
        }
    }

    /** The answer to one API call, or null when the call needs a token that is not live. */
    private JsonObject answer(String path, String token, JsonObject body, String host) {
        switch (path) {
            case "/QueQAppLock/Authen/reqLogin":
                return login(body);
            case "/QueQAppLock/Authen/reqCheckAuth": {
                JsonObject account = accounts.get(string(body, "username"));
                boolean valid = account != null && string(account, "password").equals(string(body, "password"));
                JsonObject answer = valid ? result("0000", "Success") : result("9002", "Invalid username or password");
                answer.addProperty("valid", valid);
                answer.addProperty("user_id", valid ? account.get("user_id").getAsString() : "");
                return answer;
            }
            default:
                break;
        }
        JsonObject account = token == null ? null : tokens.get(token);
        if (account == null) return null;
        switch (path) {
            case "/QueQAppLock/Authen/reqChangePwd": {
                boolean valid = string(account, "password").equals(string(body, "old_password"));
                JsonObject answer = valid ? result("0000", "Password changed") : result("9003", "The old password is incorrect");
                if (valid) {
                    account.addProperty("password", string(body, "password"));
                    account.addProperty("force_change_pwd_flag", false);
                }
                answer.addProperty("valid", valid);
                return answer;
            }
            case "/QueQAppLock/Authen/reqLogout":
                tokens.remove(token);
                return result("0000", "Signed out");
            case "/QueQAppLock/Authen/reqUserProfile": {
                JsonObject answer = account.getAsJsonObject("profile").deepCopy();
                answer.addProperty("return_code", "0000");
                answer.addProperty("return_message", "Success");
                return answer;
            }
            case "/QueQAppLock/Authen/reqAppList": {
                JsonArray list = apps.deepCopy();
                for (JsonElement app : list) {
                    JsonObject object = app.getAsJsonObject();
                    object.addProperty("url", "http://" + host + string(object, "url"));
                }
                JsonObject answer = result("0000", "Success");
                answer.add("applist", list);
                return answer;
            }
            case "/QueQAppLock/log/reqCreateLog": {
                JsonObject log = body.deepCopy();
                log.addProperty("username", string(account, "username"));
                logs.add(log);
                return result("0000", "Logged");
            }
            default:
                throw new IllegalArgumentException(path);
        }
    }

    private JsonObject login(JsonObject body) {
        String username = string(body, "username");
        JsonObject account = accounts.get(username);
        int fails = failCounts.getOrDefault(username, 0);
        JsonObject answer;
        boolean rightPassword = account != null && string(account, "password").equals(string(body, "password"));
        if (account != null && !rightPassword && fails < MAX_FAILS) {
            failCounts.put(username, ++fails);
        }
        if (account != null && fails >= MAX_FAILS) {
            answer = result("9007", "This account is locked after " + MAX_FAILS + " failed sign-ins.");
        } else if (!rightPassword) {
            answer = result("9002", "Invalid username or password");
        } else {
            fails = 0;
            failCounts.put(username, 0);
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            answer = result("0000", "Success");
            answer.addProperty("token", token);
            answer.addProperty("user_id", account.get("user_id").getAsInt());
            answer.addProperty("force_change_pwd_flag", account.get("force_change_pwd_flag").getAsBoolean());
        }
        answer.addProperty("valid", "0000".equals(answer.get("return_code").getAsString()));
        answer.addProperty("pwd_fail_count", fails);
        if (!answer.has("token")) answer.addProperty("token", "");
        return answer;
    }

    private static JsonObject result(String code, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("return_code", code);
        object.addProperty("return_message", message);
        return object;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
