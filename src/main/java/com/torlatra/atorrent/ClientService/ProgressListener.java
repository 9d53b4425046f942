/*
 * Callback reporting a download's progress and rate, its id, and completion.
 */
package com.torlatra.atorrent.ClientService;

public interface ProgressListener {
    void onProgress(float progress, long downloadRate);
    int getDownloadId();
    void onComplete();
}
