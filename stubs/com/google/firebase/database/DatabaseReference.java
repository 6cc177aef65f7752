// Stand-in for the Firebase Realtime Database (not served here): a path in the in-memory database
// of FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** Whether a value is stored at the given path below this one. */
    public boolean hasChild(String pathString) {
        return child(pathString).read() != null;
    }

    public Task<Void> setValue(Object value) {
        setValue(value, null);
        // This task is already complete, whereas in Firebase the task completes only when the
        // server confirms the write.
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(Collections.singletonMap(path, value));
        complete(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each entry at its relative path, in one change. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.write(absolute(update));
        complete(listener);
    }

    /** The value stored here; fails while the client is offline. */
    public Task<DataSnapshot> get() {
        // Offline, this stub always fails, whereas the Firebase client can answer from a value it
        // already holds in its cache.
        if (!Boolean.TRUE.equals(database.read(FirebaseDatabase.split(".info/connected")))) {
            return Tasks.forException(new IllegalStateException("Client is offline"));
        }
        return Tasks.forResult(new DataSnapshot(this, read()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistration(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistration(path, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    @Override
    public String toString() {
        // This stub gives only the path, such as /links/abc, whereas Firebase gives the full URL.
        return "/" + String.join("/", path);
    }

    Object read() {
        return database.read(path);
    }

    Map<List<String>, Object> absolute(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) writes.put(child(entry.getKey()).path, entry.getValue());
        return writes;
    }

    void complete(CompletionListener listener) {
        if (listener != null) database.post(() -> listener.onComplete(null, this));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
