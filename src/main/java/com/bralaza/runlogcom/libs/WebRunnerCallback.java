/*
 * Receives the response body from WebRunner on the main thread, or an empty string when the
 * request failed.
 */
package com.bralaza.runlogcom.libs;

public interface WebRunnerCallback {
    public void onDownloadFinished(String result);
}
