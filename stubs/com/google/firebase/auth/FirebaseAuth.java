// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.auth.FirebaseAuth with email and password accounts kept in memory. All mutable
// state hangs off the private static field `instance`; a test may set it to null by reflection.
// Emails are trimmed and compared case-insensitively.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    /** Accounts by normalized email. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Creates the account and signs it in; fails when the email is already taken. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = normalize(email);
        if (key.isEmpty() || password == null || password.isEmpty()) {
            return failed("Email and password must not be empty.");
        }
        if (accounts.containsKey(key)) return failed("The email address is already in use by another account.");
        Account account = new Account(new FirebaseUser(newUid()), password);
        accounts.put(key, account);
        return signedIn(account);
    }

    /** Signs in; fails for an unknown email or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(normalize(email));
        if (account == null) return failed("There is no account with this email address.");
        if (!account.password.equals(password)) return failed("The password is incorrect.");
        return signedIn(account);
    }

    // ---- plumbing for the FirebaseFunctions stand-in (password reset); not Firebase API ----

    /** True when an account uses this email. */
    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(normalize(email));
    }

    /** Sets a new password for the account with this email; false when there is none. */
    public synchronized boolean setPassword(String email, String newPassword) {
        Account account = accounts.get(normalize(email));
        if (account == null) return false;
        account.password = newPassword;
        return true;
    }

    private Task<AuthResult> signedIn(Account account) {
        currentUser = account.user;
        Task<AuthResult> task = new Task<>();
        task.setResult(new AuthResult());
        return task;
    }

    private static Task<AuthResult> failed(String message) {
        Task<AuthResult> task = new Task<>();
        task.setException(new Exception(message));
        return task;
    }

    private String newUid() {
        while (true) {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            boolean taken = accounts.values().stream().anyMatch(a -> a.user.getUid().contentEquals(uid));
            if (!taken) return uid.toString();
        }
    }

    private static String normalize(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Account {
        final FirebaseUser user;
        String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }
}
