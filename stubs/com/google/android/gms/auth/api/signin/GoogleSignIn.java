// Stand-in written for this project, not the real library: replaces Google Play services'
// com.google.android.gms.auth.api.signin.GoogleSignIn. Only getClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
