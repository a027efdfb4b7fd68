package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * the data at a location (or a query's children) as it stood when the event was made.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** A HashMap, String, Long, Double or Boolean (a copy the caller may change), null if none. */
    public Object getValue() {
        return Values.copy(value);
    }

    /** The value as the given class: a model bean (by its setters), a map, a String, a number or a Boolean. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.fromTree(value, valueType);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in order: a query's order, otherwise by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String childKey : Values.keys(value)) {
            children.add(new DataSnapshot(childKey, ((Map<?, ?>) value).get(childKey)));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
