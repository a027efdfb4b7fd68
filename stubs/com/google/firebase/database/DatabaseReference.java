package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.DatabaseServer;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * a location of the tree, written with setValue (a model bean, a map, a String, a number or a
 * Boolean; null deletes, and parents left empty go too) or child by child with updateChildren, and
 * watched through the listeners of {@link Query}.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, 0);
    }

    /** The location below this one; the path may hold several keys ("invites/roomId"). */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(DatabaseServer.split(path));
        return new DatabaseReference(database, childPath);
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        database.write(path, Values.toTree(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    /** Writes the children named in the map; the location's other children stay as they are. */
    public void updateChildren(Map<String, Object> children) {
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            // Firebase applies updateChildren as one atomic write with one round of events; here
            // each entry is a separate write, so listeners get events after each child, and other
            // devices can see the map half applied.
            child(entry.getKey()).setValue(entry.getValue());
        }
    }
}
