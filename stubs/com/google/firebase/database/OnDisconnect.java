// Stand-in for the Firebase Realtime Database (not served here): writes kept by FirebaseDatabase
// and applied when the client goes offline.
package com.google.firebase.database;

import java.util.Map;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void updateChildren(Map<String, Object> update, DatabaseReference.CompletionListener listener) {
        ref.database.keepForDisconnect(ref.absolute(update));
        ref.complete(listener);
    }
}
