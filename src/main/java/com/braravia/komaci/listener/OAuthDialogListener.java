/*
 * Callback pair: the first method receives a token string on success, the second an error string
 * on failure.
 */
package com.braravia.komaci.listener;

public interface OAuthDialogListener {
    void onComplete(String token);
    void onError(String error);
}
