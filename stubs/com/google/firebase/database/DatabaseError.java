// Stand-in for the Firebase Realtime Database (not served here): the in-memory database neither
// refuses a write nor cancels a listener, so it makes none of these.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
