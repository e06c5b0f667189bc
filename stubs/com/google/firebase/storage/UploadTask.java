// Stand-in for Firebase Storage, a server that can't be had here: the outcome of one upload.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public class TaskSnapshot {
    }

    void succeed(TaskSnapshot snapshot) {
        setResult(snapshot);
    }

    void fail(Exception e) {
        setException(e);
    }
}
