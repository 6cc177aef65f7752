// Stand-in for Firebase anonymous sign-in (not served here): what a finished sign-in answers.
package com.google.firebase.auth;

public interface AuthResult {
}
