package standin;

import com.brilenia.murlan.log.LocalLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers of the Firebase Realtime Database, for the replacement of its client
 * (com.google.firebase.database in stubs/): a small TCP server on this machine (port 8090 unless
 * main is given another) that keeps the tree in memory, so that several devices share it. Run it
 * from the project folder, {@code java -cp target/classes standin.DatabaseServer [port]}, and give
 * each device the setting murlan.db=localhost:port.
 * <p>
 * The protocol is lines of JSON (objects, strings, whole numbers, decimals, true, false, null).
 * A device sends a write as {"p":"rooms/r1/players/p1","v":value} (v null deletes). The server
 * applies the writes of all devices in the order they come and sends each, as
 * {"p":...,"v":...,"c":id of the device that wrote it}, to every device, the writer too. On
 * connecting, a device is first sent {"p":"","v":the whole tree,"c":its own id}.
 */
public class DatabaseServer {

    private static final LocalLog log = new LocalLog(DatabaseServer.class);

    public static final int DEFAULT_PORT = 8090;

    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Writer> devices = new ArrayList<>();
    private Object tree;
    private long lastId;

    public DatabaseServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        DatabaseServer server = new DatabaseServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        log.debug("database server listening on localhost:" + server.getPort());
    }

    /** Accepts devices on a thread of its own, each then served on its own thread. */
    public void start() {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "database-device").start();
                }
            } catch (IOException e) {
                log.debug("database server stopped: " + e);
            }
        }, "database-server").start();
    }

    public void stop() {
        try {
            serverSocket.close();
            synchronized (this) {
                for (Socket socket : sockets) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            log.warn("stopping the database server: " + e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        Writer device = null;
        try {
            device = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            long id;
            synchronized (this) {
                id = ++lastId;
                send(device, "", tree, id);
                sockets.add(socket);
                devices.add(device);
            }
            log.debug("device " + id + " connected");
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> write = (Map<String, Object>) parseJson(line);
                synchronized (this) {
                    // Every write is applied without any check: any device may write any path,
                    // while Firebase's servers apply the database's security rules first.
                    tree = set(tree, split((String) write.get("p")), 0, write.get("v"));
                    for (Writer each : new ArrayList<>(devices)) {
                        try {
                            send(each, (String) write.get("p"), write.get("v"), id);
                        } catch (IOException e) {
                            devices.remove(each);
                        }
                    }
                }
            }
            log.debug("device " + id + " left");
        } catch (IOException e) {
            log.debug("device connection ended: " + e);
        } finally {
            synchronized (this) {
                devices.remove(device);
                sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("closing a device connection: " + e);
            }
        }
    }

    private static void send(Writer device, String path, Object value, long id) throws IOException {
        Map<String, Object> write = new HashMap<>();
        write.put("p", path);
        write.put("v", value);
        write.put("c", id);
        device.write(toJson(write) + "\n");
        device.flush();
    }

    /** The keys of a path ("a/b/c"), empty for the root. */
    public static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * The tree with value at path (from index i); null deletes, and maps left empty go too. The
     * maps along the path are new; the rest is shared, so a tree once built never changes.
     */
    @SuppressWarnings("unchecked")
    public static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        HashMap<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** JSON of a tree value: a Map, String, Long, Double, Boolean or null. */
    public static String toJson(Object value) {
        StringBuilder json = new StringBuilder();
        appendJson(json, value);
        return json.toString();
    }

    private static void appendJson(StringBuilder json, Object value) {
        if (value instanceof Map) {
            json.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(separator);
                appendJson(json, String.valueOf(entry.getKey()));
                json.append(':');
                appendJson(json, entry.getValue());
                separator = ",";
            }
            json.append('}');
        } else if (value instanceof String) {
            json.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    json.append('\\').append(c);
                } else if (c < 0x20) {
                    json.append(String.format("\\u%04x", (int) c));
                } else {
                    json.append(c);
                }
            }
            json.append('"');
        } else {
            json.append(value);
        }
    }

    /** The tree value of JSON written by toJson (maps as HashMaps, numbers as Long or Double). */
    public static Object parseJson(String json) {
        return parse(json, new int[]{0});
    }

    private static Object parse(String json, int[] at) {
        char c = json.charAt(at[0]);
        if (c == '{') {
            HashMap<String, Object> map = new HashMap<>();
            at[0]++;
            while (json.charAt(at[0]) != '}') {
                String key = (String) parse(json, at);
                at[0]++; // ':'
                map.put(key, parse(json, at));
                if (json.charAt(at[0]) == ',') {
                    at[0]++;
                }
            }
            at[0]++;
            return map;
        }
        if (c == '"') {
            StringBuilder text = new StringBuilder();
            for (at[0]++; (c = json.charAt(at[0]++)) != '"'; ) {
                if (c == '\\') {
                    c = json.charAt(at[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(json.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    }
                }
                text.append(c);
            }
            return text.toString();
        }
        int start = at[0];
        while (at[0] < json.length() && ",}".indexOf(json.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = json.substring(start, at[0]);
        if (word.equals("null")) {
            return null;
        }
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        return word.matches("-?[0-9]+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
    }
}
