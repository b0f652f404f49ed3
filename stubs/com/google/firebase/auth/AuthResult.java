// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.auth.AuthResult, the result of a sign-in task. The app never reads it.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
