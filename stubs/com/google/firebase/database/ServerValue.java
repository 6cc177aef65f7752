// Stand-in for the Firebase Realtime Database (not served here): FirebaseDatabase writes the
// current time where this placeholder is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
