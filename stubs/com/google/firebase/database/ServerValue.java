// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.database.ServerValue. TIMESTAMP is a placeholder that the in-memory database
// stores as System.currentTimeMillis() (a Long) when it is written; increment(delta) one that it
// stores as the number already there (0 when none) plus delta, read and written in one step.
package com.google.firebase.database;

import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Map.of(".sv", "timestamp");

    /**
     * Unlike Firebase, no increment(double) overload.
     */
    public static Object increment(long delta) {
        return Map.of(".sv", Map.of("increment", delta));
    }

    private ServerValue() {
    }
}
