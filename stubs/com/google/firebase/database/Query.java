package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DatabaseServer;

/**
 * Replacement of the Firebase Realtime Database client (stand-in), written from the project's callers:
 * a location, optionally with its children ordered (orderByChild, orderByValue; by key otherwise),
 * kept between bounds on that order (startAt, endAt, equalTo) and cut to the first ones
 * (limitToFirst). Listeners added here are told about the children that pass, in that order.
 */
public class Query {

    /** orderBy of orderByValue: a child path cannot hold '$'. */
    private static final String BY_VALUE = "$value";

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object startAt;
    private final Object endAt;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object startAt, Object endAt, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limit = limit;
    }

    /**
     * Each call makes a new query that replaces any ordering already set, while Firebase throws
     * when a query gets a second orderBy call.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, startAt, endAt, limit);
    }

    public Query orderByValue() {
        return new Query(database, path, BY_VALUE, startAt, endAt, limit);
    }

    /**
     * Only String bounds are taken here, and a later startAt, endAt or equalTo silently replaces
     * an earlier bound, while Firebase also takes number and boolean bounds and throws when a
     * bound is set twice.
     */
    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, endAt, limit);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, startAt, value, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, value, limit);
    }

    /**
     * The limit is not checked: 0 or less means no limit in view, while Firebase throws for a
     * limit that is not a positive integer.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, orderBy, startAt, endAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, null, false);
        return listener;
    }

    /** The listener is told the data once, then removed. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, null, listener, false);
        return listener;
    }

    /** Removes this listener (the same object) from this location or query. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener, null);
    }

    /** Removes this listener (the same object) from this location or query. */
    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(this, null, listener);
    }

    /** The key of the location, null for the root. */
    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** What listeners see of the tree: the location's value, or for a query the children that pass. */
    @SuppressWarnings("unchecked")
    Object view(Object tree) {
        Object node = Values.get(tree, path);
        if (whole()) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.removeIf(child -> startAt != null && Values.compare(orderValue(child.getValue()), startAt) < 0
                || endAt != null && Values.compare(orderValue(child.getValue()), endAt) > 0);
        children.sort((a, b) -> {
            int byValue = Values.compare(orderValue(a.getValue()), orderValue(b.getValue()));
            return byValue != 0 ? byValue : Values.compareKeys(a.getKey(), b.getKey());
        });
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limit > 0 && result.size() == limit) {
                break;
            }
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /** True for a location itself, false for a query that orders or filters its children. */
    boolean whole() {
        return orderBy == null && startAt == null && endAt == null && limit == 0;
    }

    private Object orderValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        return orderBy.equals(BY_VALUE) ? child : Values.get(child, DatabaseServer.split(orderBy));
    }

    /** Names the location and its ordering, bounds and limit: a listener is removed from the same spec. */
    String spec() {
        return path + "|" + orderBy + "|" + startAt + "|" + endAt + "|" + limit;
    }
}
