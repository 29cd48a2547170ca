// Stand-in for Play services tasks (Play services cannot run here): a failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
