// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.functions.HttpsCallableResult. The app reads only success or failure.
package com.google.firebase.functions;

public class HttpsCallableResult {
    HttpsCallableResult() {
    }
}
