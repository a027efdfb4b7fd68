package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.brilenia.murlan.log.LocalLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.DatabaseServer;
import standin.Settings;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * the database of this app, a JSON-like tree (see {@link Values}).
 * <p>
 * Events go to the main thread later, never inside the call that causes them: a new listener is
 * first told the data, then each write that changes what it sees raises its events in write order,
 * each with the data as it stood after that write. As with Firebase's cache, the data a new
 * listener is first told is the data as it stood when it was added if another listener already
 * watches that location; otherwise it is the data as it stands when its turn comes (with the
 * writes made meanwhile).
 * <p>
 * With the setting murlan.db (host:port of a {@link DatabaseServer}) the devices share the server's
 * tree: each write is shown here at once and sent to the server, which applies the writes of all
 * devices in one order and sends each to every device; this device's tree is the server's with its
 * own writes not yet sent back laid over it. Without the setting the tree stays in this process.
 */
public class FirebaseDatabase {

    private static final LocalLog log = new LocalLog(FirebaseDatabase.class);

    private static FirebaseDatabase instance;
    private static Application instanceApp;

    /** The tree as this device sees it. */
    private Object tree;
    /** With a server: its tree as it has sent it, and this device's writes it has not sent back yet. */
    private Object serverTree;
    private final List<Object[]> ownWrites = new ArrayList<>();
    private final List<Listen> listens = new ArrayList<>();
    private Socket socket;
    private Writer out;
    private ExecutorService sender;
    private long clientId;

    /** The database of the running app (a new app, as each Robolectric test makes, gets a new one). */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || app != instanceApp) {
            if (instance != null) {
                instance.close();
            }
            instance = new FirebaseDatabase(Settings.get("murlan.db", null));
            instanceApp = app;
        }
        return instance;
    }

    /** A database on the server at host:port, or in this process when server is null. */
    FirebaseDatabase(String server) {
        if (server != null) {
            connect(server);
        }
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseServer.split(path));
    }

    @SuppressWarnings("unchecked")
    private void connect(String server) {
        try {
            int colon = server.lastIndexOf(':');
            socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Map<String, Object> hello = (Map<String, Object>) DatabaseServer.parseJson(in.readLine());
            clientId = (Long) hello.get("c");
            tree = serverTree = hello.get("v");
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            sender = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "database-sender");
                thread.setDaemon(true);
                return thread;
            });
            Thread reader = new Thread(() -> read(in), "database-reader");
            reader.setDaemon(true);
            reader.start();
            log.debug("connected to the database server " + server + " as client " + clientId);
        } catch (IOException | RuntimeException e) {
            // Firebase keeps retrying and syncs queued writes once it connects; here one failed
            // connect leaves this database local for the rest of the process.
            log.error("cannot reach the database server " + server + ": the tree stays in this process", e);
            out = null;
        }
    }

    /** Applies the server's writes, in its order, until the connection ends. */
    @SuppressWarnings("unchecked")
    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                Map<String, Object> write = (Map<String, Object>) DatabaseServer.parseJson(line);
                received(DatabaseServer.split((String) write.get("p")), write.get("v"),
                        Long.valueOf(clientId).equals(write.get("c")));
            }
        } catch (IOException e) {
            log.warn("database server connection: " + e);
        }
        disconnected();
    }

    @SuppressWarnings("unchecked")
    private synchronized void received(List<String> path, Object value, boolean own) {
        serverTree = DatabaseServer.set(serverTree, path, 0, value);
        if (own && !ownWrites.isEmpty()) {
            ownWrites.remove(0);
        }
        Object seen = serverTree;
        for (Object[] write : ownWrites) {
            seen = DatabaseServer.set(seen, (List<String>) write[0], 0, write[1]);
        }
        change(seen);
    }

    private synchronized void disconnected() {
        if (out == null) {
            return;
        }
        // Firebase reconnects by itself and keeps its listeners when the network drops; here a
        // lost server cancels every listener with onCancelled and the tree stays local from then
        // on.
        log.error("lost the database server: the tree stays in this process from now on");
        out = null;
        ownWrites.clear();
        final DatabaseError error = new DatabaseError("Lost the connection to the database server");
        for (final Listen listen : listens) {
            listen.active = false;
            post(() -> listen.cancel(error));
        }
        listens.clear();
    }

    /** Drops the listeners and the server connection (the app this database belonged to is gone). */
    private synchronized void close() {
        for (Listen listen : listens) {
            listen.active = false;
        }
        listens.clear();
        out = null;
        if (sender != null) {
            sender.shutdown();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.warn("closing the database server connection: " + e);
        }
    }

    /** Writes a tree value (null deletes) at the path. */
    synchronized void write(List<String> path, Object value) {
        final Writer writer = out;
        if (writer != null) {
            ownWrites.add(new Object[]{path, value});
            Map<String, Object> write = new HashMap<>();
            write.put("p", String.join("/", path));
            write.put("v", value);
            final String line = DatabaseServer.toJson(write) + "\n";
            sender.execute(() -> {
                try {
                    writer.write(line);
                    writer.flush();
                } catch (IOException e) {
                    log.warn("sending a write to the database server: " + e);
                }
            });
        }
        change(DatabaseServer.set(tree, path, 0, value));
    }

    /** Replaces the tree and posts the events of the listeners whose view changed. */
    private void change(Object newTree) {
        Object oldTree = tree;
        tree = newTree;
        for (Listen listen : listens) {
            if (listen.started) {
                listen.changed(oldTree, newTree);
            }
        }
    }

    /** Adds a value listener (childListener null) or a child listener (valueListener null). */
    synchronized void listen(final Query query, ValueEventListener valueListener, ChildEventListener childListener,
                             final boolean once) {
        final Listen listen = new Listen(query, valueListener, childListener);
        final boolean atHand = watched(query.path);
        final Object viewAtHand = query.view(tree);
        listen.started = atHand && !once;
        listens.add(listen);
        post(() -> {
            Object view;
            synchronized (FirebaseDatabase.this) {
                if (!listen.active) {
                    return;
                }
                view = atHand ? viewAtHand : query.view(tree);
                listen.started = !once;
                if (once) {
                    listen.active = false;
                    listens.remove(listen);
                }
            }
            listen.initial(view);
        });
    }

    /**
     * Whether a lasting listener, already told its data, watches the whole of a location holding
     * path: as with Firebase's cache, the data there is at hand.
     */
    private boolean watched(List<String> path) {
        for (Listen listen : listens) {
            List<String> watchedPath = listen.query.path;
            if (listen.started && listen.query.whole() && watchedPath.size() <= path.size()
                    && watchedPath.equals(path.subList(0, watchedPath.size()))) {
                return true;
            }
        }
        return false;
    }

    synchronized void unlisten(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        for (Iterator<Listen> it = listens.iterator(); it.hasNext(); ) {
            Listen listen = it.next();
            if (listen.valueListener == valueListener && listen.childListener == childListener
                    && listen.query.spec().equals(query.spec())) {
                listen.active = false;
                it.remove();
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** One listener added to one location or query. */
    private static final class Listen {

        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        /** False once removed: its events still queued are dropped. */
        volatile boolean active = true;
        /**
         * True once told the data as it stood (where the data is at hand, once added): from then on
         * each change raises events.
         */
        boolean started;

        Listen(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void initial(Object view) {
            if (valueListener != null) {
                valueListener.onDataChange(new DataSnapshot(query.key(), view));
                return;
            }
            String previous = null;
            for (DataSnapshot child : new DataSnapshot(query.key(), view).getChildren()) {
                childListener.onChildAdded(child, previous);
                previous = child.getKey();
            }
        }

        void changed(Object oldTree, Object newTree) {
            Object before = query.view(oldTree);
            Object after = query.view(newTree);
            if (Values.same(before, after)) {
                return;
            }
            if (valueListener != null) {
                final DataSnapshot snapshot = new DataSnapshot(query.key(), after);
                post(() -> {
                    if (active) valueListener.onDataChange(snapshot);
                });
                return;
            }
            Map<?, ?> beforeMap = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
            Map<?, ?> afterMap = after instanceof Map ? (Map<?, ?>) after : new HashMap<>();
            for (String key : Values.keys(before)) {
                if (!afterMap.containsKey(key)) {
                    final DataSnapshot snapshot = new DataSnapshot(key, beforeMap.get(key));
                    post(() -> {
                        if (active) childListener.onChildRemoved(snapshot);
                    });
                }
            }
            String previous = null;
            // Firebase raises all child-added events of a change before its child-changed events;
            // here added and changed events come interleaved, in key order.
            for (String key : Values.keys(after)) {
                final DataSnapshot snapshot = new DataSnapshot(key, afterMap.get(key));
                final String previousKey = previous;
                if (!beforeMap.containsKey(key)) {
                    post(() -> {
                        if (active) childListener.onChildAdded(snapshot, previousKey);
                    });
                } else if (!Values.same(beforeMap.get(key), afterMap.get(key))) {
                    post(() -> {
                        if (active) childListener.onChildChanged(snapshot, previousKey);
                    });
                }
                previous = key;
            }
        }

        void cancel(DatabaseError error) {
            if (valueListener != null) {
                valueListener.onCancelled(error);
            } else {
                childListener.onCancelled(error);
            }
        }
    }
}
