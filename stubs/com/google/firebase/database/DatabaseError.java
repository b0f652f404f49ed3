// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.database.DatabaseError. The in-memory database never cancels a listener,
// so nothing creates one today.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    /**
     * Only a message here; Firebase's also has code and details.
     */
    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
