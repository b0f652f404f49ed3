// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.database.FirebaseDatabase (the Realtime Database) with one in-memory tree per
// process. All mutable state (the tree, the value listeners, the push-key clock) hangs off the
// private static field `instance`; a test may set it to null by reflection to start empty.
// Callbacks are delivered later on the main looper, with a snapshot taken at delivery.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    /** The stored tree: HashMap nodes; leaves Long, Double, Boolean or String; null when empty. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime = -1;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Needs no FirebaseApp in this stub; Firebase throws when the default app was never
        // initialized.
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // Takes any path in this stub; Firebase rejects paths containing '.', '#', '$', '[' or
        // ']'.
        return new DatabaseReference(this, join("", path));
    }

    // ---- plumbing for DatabaseReference, Query and DataSnapshot ----

    /** Writes each value at base/key (null removes), then notifies the listeners at, above or below. */
    Task<Void> write(String base, Map<String, ?> values) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            stored.put(join(base, entry.getKey()), ValueMapper.toStored(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, Object> entry : stored.entrySet()) {
                Object value = entry.getValue();
                Object increment = value instanceof Map ? ((Map<?, ?>) value).get(".sv") : null;
                if (increment instanceof Map) {
                    Object current = nodeAt(root, entry.getKey());
                    long start = current instanceof Number ? ((Number) current).longValue() : 0;
                    value = start + ((Number) ((Map<?, ?>) increment).get("increment")).longValue();
                }
                root = put(root, segments(entry.getKey()), 0, value);
            }
            for (Registration registration : registrations) {
                if (registration.single) continue;
                for (String path : stored.keySet()) {
                    if (within(path, registration.query.path) || within(registration.query.path, path)) {
                        // Posts even when the listener's data is unchanged; Firebase raises a
                        // value event only when that data differs.
                        post(registration);
                        break;
                    }
                }
            }
        }
        // Already complete here; Firebase's task completes only once the server has accepted the
        // write.
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** Puts value at path below node, pruning maps left empty; returns the node's new value. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        if (!(node instanceof Map)) {
            if (value == null) return node;
            node = new HashMap<String, Object>();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) node;
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    synchronized DataSnapshot snapshot(Query query) {
        Object node = ValueMapper.ordered(nodeAt(root, query.path));
        return new DataSnapshot(new DatabaseReference(this, query.path), query.apply(node));
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(query, listener, single);
        registrations.add(registration);
        post(registration);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        registrations.removeIf(registration -> {
            boolean match = registration.listener == listener && registration.query.sameQuery(query);
            if (match) registration.active = false;
            return match;
        });
    }

    /** A new push key: 8 characters of time, then 12 that count up within the same millisecond. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            for (int i = 0; i < lastPushRandom.length; i++) lastPushRandom[i] = random.nextInt(64);
        } else {
            int i = lastPushRandom.length - 1;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        }
        char[] key = new char[20];
        long time = lastPushTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    private void post(Registration registration) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(registration));
    }

    private void deliver(Registration registration) {
        DataSnapshot snapshot;
        synchronized (this) {
            if (!registration.active) return;
            if (registration.single) {
                registration.active = false;
                registrations.remove(registration);
            }
            snapshot = snapshot(registration.query);
        }
        registration.listener.onDataChange(snapshot);
    }

    // ---- paths: segments joined by '/', the root is "" ----

    static String join(String base, String relative) {
        StringBuilder out = new StringBuilder(base);
        for (String segment : relative.split("/")) {
            if (segment.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return out.toString();
    }

    static List<String> segments(String path) {
        return path.isEmpty() ? Collections.emptyList() : Arrays.asList(path.split("/"));
    }

    /** True when path is outer itself or lies below it. */
    static boolean within(String path, String outer) {
        return outer.isEmpty() || path.equals(outer) || path.startsWith(outer + "/");
    }

    static Object nodeAt(Object node, String path) {
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }
}
