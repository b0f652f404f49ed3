// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.database.DatabaseReference: a path into the in-memory Realtime Database.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, false, null);
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public Task<Void> setValue(Object value) {
        return database.write(path, Collections.singletonMap("", value));
    }

    /** Keys may be paths of several segments, such as "monthlyScore/2026_12". */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.write(path, update);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<DataSnapshot> get() {
        Task<DataSnapshot> task = new Task<>();
        task.setResult(database.snapshot(this));
        return task;
    }

    /** Nothing to sync: the whole database is in memory. */
    public void keepSynced(boolean keepSynced) {
    }
}
