// Stand-in written for this project, not the real library: replaces Firebase's
// com.google.firebase.storage.FirebaseStorage. Uploads are copied into a folder under
// java.io.tmpdir; each upload gets a new file, so its download Uri changes as a real one does.
// All mutable state (which copy is at which path) hangs off the private static field `instance`.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final Map<String, File> copies = new HashMap<>();
    private Path folder;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        // Needs no FirebaseApp in this stub, unlike Firebase, which throws when none is
        // initialized.
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path.replaceAll("^/+", ""));
    }

    // ---- plumbing for StorageReference ----

    synchronized void keep(String path, Uri uri) throws IOException {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IOException("Only file:// Uris can be uploaded here: " + uri);
        }
        if (folder == null) folder = Files.createTempDirectory("firebase-storage");
        String name = path.substring(path.lastIndexOf('/') + 1);
        Path copy = Files.createTempFile(folder, "upload-", "-" + name);
        Files.copy(new File(uri.getPath()).toPath(), copy, StandardCopyOption.REPLACE_EXISTING);
        copies.put(path, copy.toFile());
    }

    synchronized File copyAt(String path) {
        return copies.get(path);
    }
}
