/*
 * Single-method callback receiving a request and the state it ended in.
 */
package net.melsafen.download;

/**
 * Told of each state a download reaches; called on the task's worker thread.
 */
public interface DownloadListener {
	void onStateChanged(DownloadRequest request, DownloadState state);
}
