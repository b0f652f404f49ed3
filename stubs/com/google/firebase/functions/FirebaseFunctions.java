// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.functions.FirebaseFunctions and the app's two server functions, which work
// against the FirebaseAuth stand-in:
//   requestPasswordResetOtp {email}: a random 6-digit code for a known email, "mailed" by writing it
//     to the log (Log.i, tag "FirebaseFunctions", with the email and the code in the message);
//   verifyOtpAndResetPassword {email, otp, newPassword}: with the right code, sets the new password
//     and uses up the code.
// All mutable state (the codes) hangs off the private static field `instance`.
package com.google.firebase.functions;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseFunctions {
    private static final String TAG = "FirebaseFunctions";

    private static FirebaseFunctions instance;

    /** Reset codes by normalized email. */
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /** Runs the named function; throws with the message the caller sees when it fails. */
    synchronized void run(String name, Object data) throws Exception {
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        String email = text(args.get("email"));
        String key = email.toLowerCase(Locale.ROOT);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        switch (name) {
            case "requestPasswordResetOtp": {
                if (email.isEmpty() || !auth.hasAccount(email)) throw new Exception("No account exists for this email address.");
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                codes.put(key, code);
                Log.i(TAG, "Password reset code for " + email + ": " + code);
                break;
            }
            case "verifyOtpAndResetPassword": {
                String code = codes.get(key);
                if (code == null || !code.equals(text(args.get("otp")))) throw new Exception("The code is wrong or has expired.");
                Object newPassword = args.get("newPassword");
                if (newPassword == null || newPassword.toString().isEmpty()) throw new Exception("The new password must not be empty.");
                if (!auth.setPassword(email, newPassword.toString())) throw new Exception("No account exists for this email address.");
                codes.remove(key);
                break;
            }
            default:
                throw new Exception("Function not found: " + name);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
