// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.storage.StorageReference: a path in the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Keeps a copy of the file behind a file:// Uri. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try {
            storage.keep(path, uri);
            task.setResult(null);
        } catch (Exception e) {
            task.setException(e);
        }
        return task;
    }

    /** A file:// Uri of the kept copy; fails when nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        Task<Uri> task = new Task<>();
        File copy = storage.copyAt(path);
        if (copy == null) task.setException(new Exception("Object does not exist at location: " + path));
        else task.setResult(Uri.fromFile(copy));
        return task;
    }
}
