// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.storage.UploadTask: the task of StorageReference.putFile. The app reads only
// success or failure, so it carries no result.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<Void> {
    UploadTask() {
    }
}
