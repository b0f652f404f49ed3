// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.database.Query for the in-memory Realtime Database: orderByChild, equalTo
// and value listeners. Listeners are matched by path and query, not by the reference object.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final String path;
    /** The child the children are ordered by; null for key order. */
    final String orderBy;
    final boolean filtered;
    final Object equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, boolean filtered, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, filtered, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameQuery(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && filtered == other.filtered && Objects.equals(equalTo, other.equalTo);
    }

    /** Orders and filters the children of a key-ordered node; null when no child is left. */
    Object apply(Object node) {
        if (!(node instanceof Map) || (orderBy == null && !filtered)) return node;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (filtered) children.removeIf(child -> !Objects.equals(orderValue(child), equalTo));
        // A stable sort of key-ordered children: equal values stay in key order.
        if (orderBy != null) children.sort((a, b) -> ValueMapper.compareValues(orderValue(a), orderValue(b)));
        if (children.isEmpty()) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) out.put(child.getKey(), child.getValue());
        return out;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : FirebaseDatabase.nodeAt(child.getValue(), orderBy);
    }
}
