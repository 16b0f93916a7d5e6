/*
 * Callbacks for a streamed reply: answer chunks, thinking chunks, completion and errors.
 */
package com.solrotra.nmr.aichat.interfaces;

public interface StreamCallback {
    void onChunkReceived(String chunk);
    void onChunkReceivedThinking(String chunk);
    void onComplete();
    void onError(Throwable error);
}
