// Stand-in written for this project, not the real library: replaces Google Play services'
// com.google.android.gms.auth.api.signin.GoogleSignInClient. Only signOut, which always succeeds.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<Void> signOut() {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
