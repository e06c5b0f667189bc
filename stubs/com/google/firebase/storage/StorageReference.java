// Stand-in for Firebase Storage, a server that can't be had here: a path in the local store.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    /**
     * Writes the stream's bytes to the file of this path; the task reports the outcome.
     */
    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask();
        File file = new File(FirebaseStorage.getRootDir(), path);
        try {
            file.getParentFile().mkdirs();
            // This finishes before returning; the SDK uploads in the background.
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.succeed(task.new TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            task.fail(e);
        }
        return task;
    }
}
