// Stand-in for Google Play services' tasks, which are not served here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
