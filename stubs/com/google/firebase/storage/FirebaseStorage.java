// Stand-in for Firebase Storage, a server that can't be had here: a small replacement that keeps
// the stored files in a local folder, named by the system property "poke.storage.dir" (by default
// poke-storage under java.io.tmpdir).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    static File getRootDir() {
        return new File(System.getProperty("poke.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "poke-storage").getPath()));
    }

    /**
     * A "gs://bucket/path" URL names the bucket's folder and the path inside it.
     */
    public StorageReference getReferenceFromUrl(String url) {
        // Any other string is taken as a path here; the SDK throws IllegalArgumentException.
        return new StorageReference(url.replaceFirst("^gs://", ""));
    }
}
