/*
 * Mutable holder: the caller sets url, while DownloadTask fills statusCode and the package-private
 * body, which getBody exposes.
 */
package net.melsafen.download;

/**
 * One HTTP request: its url and method, and after the download the response status and body.
 */
public class DownloadRequest {

	public enum HttpMethod {
		GET
	}

	public String url;
	public HttpMethod method = HttpMethod.GET;
	public int statusCode;
	/**
	 * Stays null unless a 2xx response was read.
	 */
	byte[] body;

	public DownloadRequest(String url) {
		this.url = url;
	}

	public byte[] getBody() {
		return body;
	}
}
