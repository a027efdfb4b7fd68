package standin;

import com.brilenia.murlan.log.LocalLog;
import com.brilenia.murlan.util.crypt.AESCryptingUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the game's time server, the one ActivityInappBillUtil talks to: a small HTTP server
 * on this machine (port 8089 unless main is given another) that keeps, in memory, each account's
 * minutes and first-done flag as the app uploads them.
 * <p>
 * Each call is a POST of the form fields ti (the account id), pa (the post action, echoed back),
 * t (the AES hex of "time_number_N") and o (the AES hex of the order id). The answer is the AES hex
 * of {success, message, action, time_obj:[{time:"time_number_N", first_done_flag:"first_time_Y|N"}],
 * post_action}, with success 0 when the call was done. The paths are those of the *_url strings of
 * strings.xml, and the AES iv and key its aes_crypt_iv and aes_crypt_key: run it from the project
 * folder, {@code java -cp target/classes standin.TimeServer [port]}.
 * <p>
 * It also stands in for the game's web site, which publishes new.version in the properties file at
 * update_ceck_property_url (see {@link #publishVersion}).
 */
public class TimeServer {

    private static final LocalLog log = new LocalLog(TimeServer.class);

    public static final int DEFAULT_PORT = 8089;
    static final String STRINGS_XML = "src/main/res/values/strings.xml";

    private static final int OK = 0;
    private static final int FAILED = 1;
    private static final String TIME_NUMBER_PREFIX = "time_number_";
    private static final String FIRST_TIME_PREFIX = "first_time_";
    private static final String GET_FIRST_TIME_ACTION = "getFirstTime";
    private static final String SAVE_FIRST_TIME_ACTION = "uploadFirstTime";
    private static final String GET_TIME_ACTION = "getTime";
    private static final String SAVE_TIME_ACTION = "uploadTime";
    private static final String SAVE_TIME_PURCHASED_ACTION = "uploadTimePurchased";

    /** An account's time: the minutes last uploaded (null before any) and whether the first grant was given. */
    private static class Account {
        Integer minutes;
        boolean firstDone;
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final AESCryptingUtil aes;
    private final HttpServer server;

    public TimeServer(int port, File stringsXml) throws Exception {
        Map<String, String> strings = readStrings(stringsXml);
        if (strings.get("aes_crypt_iv") == null || strings.get("aes_crypt_key") == null) {
            throw new IllegalStateException(stringsXml + " has no aes_crypt_iv / aes_crypt_key");
        }
        aes = new AESCryptingUtil(strings.get("aes_crypt_iv"), strings.get("aes_crypt_key"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve(strings, "get_first_time_url", GET_FIRST_TIME_ACTION);
        serve(strings, "upload_first_time_url", SAVE_FIRST_TIME_ACTION);
        serve(strings, "get_time_url", GET_TIME_ACTION);
        serve(strings, "upload_time_url", SAVE_TIME_ACTION);
        serve(strings, "upload_time_purchased_url", SAVE_TIME_PURCHASED_ACTION);
        server.createContext(URI.create(strings.get("update_ceck_property_url")).getPath(), this::publishVersion);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TimeServer timeServer = new TimeServer(port, new File(STRINGS_XML));
        timeServer.start();
        log.debug("Time server listening on port " + timeServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves the action at the path of the url string, or at "/name" without "_url" when it is missing. */
    private void serve(Map<String, String> strings, String urlName, final String action) {
        String url = strings.get(urlName);
        String path = url != null ? URI.create(url).getPath() : "/" + urlName.substring(0, urlName.length() - "_url".length());
        log.debug("Serving " + action + " at " + path);
        server.createContext(path, exchange -> answer(exchange, action));
    }

    /**
     * The game's web site: its properties file holds the version published, the setting
     * murlan.new.version; unset, nothing is published (404).
     */
    private void publishVersion(HttpExchange exchange) throws IOException {
        String version = Settings.get("murlan.new.version", null);
        if (version == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] page = ("new.version=" + version + "\n").getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(page);
            }
        }
        exchange.close();
    }

    private void answer(HttpExchange exchange, String action) throws IOException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String json = respond(action, params);
            log.debug("[answer] " + action + " " + params + " -> " + json);
            byte[] answer = AESCryptingUtil.bytesToHex(aes.encrypt(json)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        } catch (Exception e) {
            log.error("[answer] " + action, e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    synchronized String respond(String action, Map<String, String> params) {
        String timeId = params.get("ti");
        String postAction = params.get("pa");
        if (timeId == null || timeId.isEmpty()) {
            return json(FAILED, "No time id.", action, null, postAction);
        }
        Account account = accounts.get(timeId);
        if (account == null) {
            account = new Account();
            accounts.put(timeId, account);
        }
        try {
            if (action.equals(SAVE_FIRST_TIME_ACTION)) {
                account.firstDone = true;
            } else if (action.equals(GET_TIME_ACTION) && account.minutes == null) {
                return json(FAILED, "No time uploaded for this account.", action, account, postAction);
            } else if (action.equals(SAVE_TIME_ACTION)) {
                account.minutes = minutes(params.get("t"));
            } else if (action.equals(SAVE_TIME_PURCHASED_ACTION)) {
                int bought = minutes(params.get("t"));
                String orderId = new String(aes.decrypt(params.get("o")), StandardCharsets.UTF_8);
                account.minutes = (account.minutes == null ? 0 : account.minutes) + bought;
                log.debug("[respond] order " + orderId + ": " + bought + " minutes bought");
            }
        } catch (Exception e) {
            log.warn("[respond] " + action + " refused", e);
            return json(FAILED, "Bad request.", action, account, postAction);
        }
        return json(OK, "Done.", action, account, postAction);
    }

    /** The number of an AES hex "time_number_N". */
    private int minutes(String timeHex) throws Exception {
        String time = new String(aes.decrypt(timeHex), StandardCharsets.UTF_8);
        if (!time.startsWith(TIME_NUMBER_PREFIX)) {
            throw new IllegalArgumentException("Malformed time: " + time);
        }
        return Integer.parseInt(time.substring(TIME_NUMBER_PREFIX.length()));
    }

    private static String json(int success, String message, String action, Account account, String postAction) {
        String time = account == null || account.minutes == null ? "null" : quote(TIME_NUMBER_PREFIX + account.minutes);
        String flag = account == null ? "null" : quote(FIRST_TIME_PREFIX + (account.firstDone ? "Y" : "N"));
        return "{\"success\":" + success + ",\"message\":" + quote(message) + ",\"action\":" + quote(action)
                + ",\"time_obj\":[{\"time\":" + time + ",\"first_done_flag\":" + flag + "}]"
                + ",\"post_action\":" + quote(postAction == null ? "" : postAction) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The string resources of a values/strings.xml, by name. */
    static Map<String, String> readStrings(File stringsXml) throws Exception {
        Map<String, String> strings = new HashMap<String, String>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stringsXml)
                .getElementsByTagName("string");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            strings.put(element.getAttribute("name"), element.getTextContent().trim());
        }
        return strings;
    }
}
