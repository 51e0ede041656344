package com.brineto.gossip.image;

/**
 * Result of a background task, delivered on the UI thread.
 */
public interface OnTaskResultListener {
    void onResult(boolean result, String message, Object data);
}
