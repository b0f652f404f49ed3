// Stand-in written for this project, not the real library: replaces Google Play services'
// com.google.android.gms.tasks.OnFailureListener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
