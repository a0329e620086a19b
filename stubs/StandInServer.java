/*
 * Stand-in for the app's online services, which can't be had here: the sign-in service
 * (api.example: /login/loginfpc.php, /login/getup.php) and the AI chat engine (service.example:
 * /api/msainew.php, /api/usecnt.php). One HTTPS server on the JDK alone, listening on
 * 127.0.0.1:443; the app's JVM reaches it through stubs/hosts and trusts stubs/trust.p12.
 * Accounts come from stubs/accounts.txt; every answer is computed from the request.
 *
 * Start (as root, from the project's root): java stubs/StandInServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String[] PROFILE_FIELDS = {"fname", "lname", "city", "area", "country", "gender", "birthdate", "email"};

    static class Account {
        String password;
        int quota;
        String[] profile;
    }

    static class Session {
        Account account;
        String device;
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            Account account = new Account();
            account.password = f[1];
            account.quota = Integer.parseInt(f[2]);
            account.profile = java.util.Arrays.copyOfRange(f, 3, 3 + PROFILE_FIELDS.length);
            accounts.put(f[0], account);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/login/loginfpc.php", handler(StandInServer::login));
        server.createContext("/login/getup.php", handler(StandInServer::profile));
        server.createContext("/api/msainew.php", handler(StandInServer::chat));
        server.createContext("/api/usecnt.php", handler(StandInServer::quota));
        server.start();
        System.out.println("Stand-in server listening on 127.0.0.1:443");
    }

    interface Answer {
        List<String> lines(Map<String, String> form);
    }

    /** Reads the form body and writes the answer's lines, each flushed as it is written. */
    private static HttpHandler handler(Answer answer) {
        return (HttpExchange exchange) -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            List<String> lines;
            synchronized (StandInServer.class) {
                lines = answer.lines(form);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String line : lines) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        };
    }

    private static List<String> login(Map<String, String> form) {
        Account account = accounts.get(form.getOrDefault("usrname", ""));
        String device = form.get("dev");
        if (account == null || !account.password.equals(form.get("passwrd")) || device == null || device.isEmpty())
            return List.of("lfail: wrong user name or password");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String key = HexFormat.of().formatHex(bytes);
        Session session = new Session();
        session.account = account;
        session.device = device;
        sessions.put(key, session);
        return List.of("lsuccess:" + key);
    }

    private static Session session(Map<String, String> form, String keyField) {
        return sessions.get(form.getOrDefault(keyField, ""));
    }

    private static List<String> profile(Map<String, String> form) {
        Session session = session(form, "ck");
        if (session == null || !session.device.equals(form.get("dev")))
            return List.of("fail: unknown key");
        StringBuilder json = new StringBuilder("[{");
        for (int i = 0; i < PROFILE_FIELDS.length; i++)
            json.append(i == 0 ? "" : ",").append('"').append(PROFILE_FIELDS[i]).append("\":\"")
                    .append(session.account.profile[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return List.of("ok:" + json + "}]");
    }

    private static List<String> quota(Map<String, String> form) {
        Session session = session(form, "ur");
        if (session == null)
            return List.of("Invalid key");
        return List.of(String.valueOf(session.account.quota));
    }

    /** Spends one request of the account's quota and answers from the messages array in rq. */
    private static List<String> chat(Map<String, String> form) {
        Session session = session(form, "ck");
        if (session == null || !session.device.equals(form.get("dev")))
            return List.of("Invalid key or device. Please log in again.");
        List<String> strings = jsonStrings(form.getOrDefault("rq", ""));
        // each message is {"role":R,"content":C}: four strings, the query's content last
        if (strings.size() < 4 || strings.size() % 4 != 0)
            return List.of("Bad request.");
        if (session.account.quota <= 0)
            return List.of("Your request quota is used up.");
        session.account.quota--;
        List<String> lines = new ArrayList<>();
        lines.add("You asked: " + strings.get(strings.size() - 1));
        lines.add("Earlier messages sent with it: " + (strings.size() / 4 - 1));
        lines.add("Requests left: " + session.account.quota);
        return lines;
    }

    /** The string literals of a JSON text, in order, unescaped. */
    private static List<String> jsonStrings(String json) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            if (json.charAt(i) != '"')
                continue;
            StringBuilder s = new StringBuilder();
            for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) {
                    c = json.charAt(++i);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                            i += 4;
                            break;
                        default: break;
                    }
                }
                s.append(c);
            }
            strings.add(s.toString());
        }
        return strings;
    }
}
