// Stand-in for the Firebase Realtime Database (a server, not served here): a small working
// in-memory database that contacts nothing and lives as long as the app's process. It keeps a
// tree of values at slash paths, resolves ServerValue.TIMESTAMP on write, fires value and child
// listeners once on attach and again on each change at or below their path, keeps onDisconnect
// writes until goOffline, and answers .info/connected and .info/serverTimeOffset. Listeners,
// completions and tasks run on the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private static Application process;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Map<List<String>, Object>> disconnectWrites = new ArrayList<>();
    /** Immutable tree: each write copies the maps along its path, so an old root stays a snapshot. */
    private Object root;
    private boolean online = true;
    private long pushCount;

    /**
     * Instances are keyed by the raw string and the map is cleared when the application object
     * changes; the real client parses the URL and throws DatabaseException for one it cannot use,
     * which this stub never does.
     */
    public static synchronized FirebaseDatabase getInstance(String url) {
        Application current = ActivityThread.currentApplication();
        if (process != current) {
            instances.clear();
            process = current;
        }
        FirebaseDatabase database = instances.get(url);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(url, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** Applies the kept onDisconnect writes, as the server does when the client goes away. */
    public synchronized void goOffline() {
        if (!online) return;
        Object next = root;
        for (Map<List<String>, Object> writes : disconnectWrites) next = withAll(next, writes);
        disconnectWrites.clear();
        commit(next, false);
    }

    public synchronized void goOnline() {
        if (!online) commit(root, true);
    }

    /** Every write is applied at once here, so none is ever outstanding. */
    public void purgeOutstandingWrites() {
    }

    // ---- used by DatabaseReference, DataSnapshot and OnDisconnect ----

    synchronized Object read(List<String> path) {
        return read(root, online, path);
    }

    synchronized void write(Map<List<String>, Object> writes) {
        commit(withAll(root, writes), online);
    }

    synchronized void keepForDisconnect(Map<List<String>, Object> writes) {
        disconnectWrites.add(writes);
    }

    /** Unique keys that sort in the order they were made: 8 characters of time, 12 of count. */
    synchronized String pushKey() {
        // The last 12 characters come from a per-instance counter, where the real client uses
        // random characters.
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    synchronized void addRegistration(DatabaseReference ref, Object listener) {
        Registration registration = new Registration(ref, listener);
        registrations.add(registration);
        registration.fire(null, read(ref.path));
    }

    synchronized void removeRegistration(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.ref.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** The stored form of a written value: maps and lists become maps, whole numbers Long. */
    @SuppressWarnings("unchecked")
    static Object stored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
            }
            return ((Number) value).longValue();
        }
        // The timestamp comes from the device clock, not a server. Any other ".sv" map, such as
        // the real ServerValue.increment one, is stored here as an ordinary child.
        if (value instanceof Map && ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        Map<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = stored(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int index = 0; index < list.size(); index++) {
                Object child = stored(list.get(index));
                if (child != null) node.put(String.valueOf(index), child);
            }
        } else {
            // Plain Java objects, which the real client maps field by field, are rejected here.
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        return node.isEmpty() ? null : Collections.unmodifiableMap(node);
    }

    static Object child(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return keys;
    }

    private static Object read(Object root, boolean online, List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            Map<String, Object> info = new HashMap<>();
            info.put("connected", online);
            // Fixed at zero, where the real client reports its estimated offset.
            info.put("serverTimeOffset", 0L);
            return child(info, path.subList(1, path.size()));
        }
        return child(root, path);
    }

    private static Object withAll(Object root, Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            root = with(root, write.getKey(), 0, stored(write.getValue()));
        }
        return root;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    private void commit(Object nextRoot, boolean nextOnline) {
        Object previousRoot = root;
        boolean previousOnline = online;
        root = nextRoot;
        online = nextOnline;
        for (Registration registration : new ArrayList<>(registrations)) {
            Object before = read(previousRoot, previousOnline, registration.ref.path);
            Object after = read(nextRoot, nextOnline, registration.ref.path);
            if (!Objects.equals(before, after)) registration.fire(before, after);
        }
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int index = length - 1; index >= 0; index--) {
            chars[index] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** One attached listener; its events are posted, and dropped if it was removed meanwhile. */
    private final class Registration {
        final DatabaseReference ref;
        final Object listener;
        boolean active = true;

        Registration(DatabaseReference ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }

        void fire(Object before, Object after) {
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(ref, after);
                post(() -> {
                    if (active) ((ValueEventListener) listener).onDataChange(snapshot);
                });
                return;
            }
            ChildEventListener children = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
            for (Object key : new TreeSet<>(old.keySet())) {
                if (!now.containsKey(key)) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child((String) key), old.get(key));
                    post(() -> {
                        if (active) children.onChildRemoved(snapshot);
                    });
                }
            }
            String previous = null;
            // Keys sort as plain strings, so "10" precedes "9"; the real database puts
            // integer-like keys first in numeric order. onChildMoved is never called here.
            for (Object key : new TreeSet<>(now.keySet())) {
                DataSnapshot snapshot = new DataSnapshot(ref.child((String) key), now.get(key));
                String previousKey = previous;
                if (!old.containsKey(key)) {
                    post(() -> {
                        if (active) children.onChildAdded(snapshot, previousKey);
                    });
                } else if (!Objects.equals(old.get(key), now.get(key))) {
                    post(() -> {
                        if (active) children.onChildChanged(snapshot, previousKey);
                    });
                }
                previous = (String) key;
            }
        }
    }
}
