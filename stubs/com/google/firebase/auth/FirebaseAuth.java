// Stand-in for Firebase anonymous sign-in (a sign-in service, not served here): signing in makes an
// anonymous user with a random uid at once. One instance lives as long as the app's process.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth implements E2.a_2 {
    private static FirebaseAuth instance;
    private static Application process;

    // Other libraries' internals that PluginTask reads; the stand-in itself leaves them alone.
    public Object a;
    public final List<I2.b_2> d = new CopyOnWriteArrayList<>();
    public E2.r_2 r;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || process != current) {
            instance = new FirebaseAuth();
            process = current;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
