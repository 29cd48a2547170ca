// Stand-in for Play services tasks (Play services cannot run here): a success callback.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
