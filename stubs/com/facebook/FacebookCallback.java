// Stand-in for the Facebook SDK, which is not served here: the outcome of a share.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
