// Stand-in for the Firebase Realtime Database (not served here): the value at a path at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.child(value, FirebaseDatabase.split(path)));
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            // TreeSet orders keys as plain strings, so "10" comes before "2". Firebase instead
            // puts keys that parse as integers first, in numeric order.
            for (Object key : new TreeSet<>(((Map<?, ?>) value).keySet())) children.add(child((String) key));
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** Whole numbers come back as Long, nodes as Map, and nodes keyed 0, 1, 2… as List. */
    public Object getValue() {
        return copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type == long.class || type == Long.class) return (T) (Long) number(type).longValue();
        if (type == int.class || type == Integer.class) return (T) (Integer) number(type).intValue();
        if (type == double.class || type == Double.class) return (T) (Double) number(type).doubleValue();
        if (type == boolean.class) type = (Class<T>) Boolean.class;
        if (!type.isInstance(value)) throw new IllegalArgumentException("Failed to convert " + value.getClass().getName() + " to " + type.getName());
        return (T) copy(value);
    }

    private Number number(Class<?> type) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Failed to convert " + value.getClass().getName() + " to " + type.getName());
        return (Number) value;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        List<Object> list = new ArrayList<>();
        for (int index = 0; index < map.size(); index++) list.add(copy(map.get(String.valueOf(index))));
        // This stub makes a List only when the keys are exactly 0 to size−1. Firebase also turns
        // sparser integer-keyed nodes into lists padded with null.
        if (!list.contains(null)) return list;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) copy.put((String) entry.getKey(), copy(entry.getValue()));
        return copy;
    }
}
