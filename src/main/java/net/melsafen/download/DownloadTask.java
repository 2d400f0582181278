/*
 * Each task is a one-shot runner. start spawns a thread that runs run. run opens the connection,
 * reads the status, and reads the whole body into memory on 2xx. It always ends with exactly one
 * listener call. cancel may be called from any thread. It sets the volatile flag and disconnects
 * the volatile connection, which breaks a blocked read.
 */
package net.melsafen.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a DownloadRequest over HttpURLConnection on its own worker thread and reports the outcome
 * to the listener: DOWNLOADED (2xx, body read), HTTP_ERROR (any other status, kept in
 * request.statusCode), ERROR (connection or read failure) or CANCELLED.
 */
public class DownloadTask implements Runnable {

	private final DownloadRequest request;
	private final DownloadListener listener;
	/**
	 * Volatile so the worker sees a cancel made on another thread before its next read.
	 */
	private volatile boolean cancelled;
	/**
	 * Published by run so cancel can disconnect it; null before run opens it.
	 */
	private volatile HttpURLConnection connection;

	public DownloadTask(DownloadRequest request, DownloadListener listener) {
		this.request = request;
		this.listener = listener;
	}

	public void start() {
		new Thread(this, "DownloadTask").start();
	}

	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		// Before run has opened the connection, only the flag is set; run checks it after the read
		// loop.
		if (c != null)
			c.disconnect();
	}

	@Override
	public void run() {
		DownloadState state;
		try {
			connection = (HttpURLConnection) new URL(request.url).openConnection();
			connection.setRequestMethod(request.method.name());
			// The connection may take up to 15 s and each read may wait up to 30 s; a timeout
			// raises an IOException, which becomes ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			request.statusCode = connection.getResponseCode();
			// Integer division sorts by status class, e.g. 204 / 100 = 2 gives DOWNLOADED, 304 /
			// 100 = 3 gives HTTP_ERROR without reading the body.
			if (request.statusCode / 100 != 2) {
				state = DownloadState.HTTP_ERROR;
			} else {
				InputStream in = connection.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					// The flag is tested before each read, so a cancel stops the copy at the next
					// 8 KB chunk; the partial body is still stored.
					while (!cancelled && (n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
					request.body = out.toByteArray();
				} finally {
					in.close();
				}
				state = DownloadState.DOWNLOADED;
			}
		} catch (IOException e) {
			// A MalformedURLException is also an IOException, so a bad url ends here. An exception
			// with no message falls back to its toString.
			state = DownloadState.error(e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			// Runs on every path, so the connection is closed even after a failure.
			if (connection != null)
				connection.disconnect();
		}
		// Cancellation overrides any other result, including the IOException that a disconnect
		// from cancel may cause.
		listener.onStateChanged(request, cancelled ? DownloadState.CANCELLED : state);
	}
}
