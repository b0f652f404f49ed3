// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.auth.FirebaseUser: an account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
