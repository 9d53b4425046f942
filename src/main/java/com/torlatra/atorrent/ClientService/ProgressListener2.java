package com.torlatra.atorrent.ClientService;

public interface ProgressListener2 {
    /**
     * Called on the thread whose looper runs ProgressHandler, once for each what-7 reply.
     */
    public void onProgress(int from, int to);
}
