// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.functions.HttpsCallableReference: a named function of the FirebaseFunctions
// stand-in.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Task<HttpsCallableResult> task = new Task<>();
        try {
            functions.run(name, data);
            task.setResult(new HttpsCallableResult());
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }
}
