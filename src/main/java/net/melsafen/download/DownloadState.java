/*
 * Small value class used like an enum. The shared constants act as the states. error builds a
 * fresh ERROR-kind instance that carries a message. Because equals and hashCode use only kind,
 * every error instance equals ERROR and hashes the same.
 */
package net.melsafen.download;

/**
 * Outcome of a download. States are compared by kind; ERROR carries the failure's message.
 */
public class DownloadState {

	/**
	 * The constants carry a null message; only instances made by error have one.
	 */
	public static final DownloadState CANCELLED = new DownloadState("CANCELLED", null);
	public static final DownloadState ERROR = new DownloadState("ERROR", null);
	public static final DownloadState DOWNLOADED = new DownloadState("DOWNLOADED", null);
	public static final DownloadState IGNORED = new DownloadState("IGNORED", null);
	public static final DownloadState HTTP_ERROR = new DownloadState("HTTP_ERROR", null);

	private final String kind;
	public String message;

	private DownloadState(String kind, String message) {
		this.kind = kind;
		this.message = message;
	}

	static DownloadState error(String message) {
		// For example, error("timeout") has kind "ERROR", so it equals ERROR, and toString gives
		// "ERROR" rather than the message.
		return new DownloadState(ERROR.kind, message);
	}

	@Override
	public boolean equals(Object o) {
		// HTTP_ERROR and ERROR differ in kind, so they are not equal.
		return o instanceof DownloadState && ((DownloadState) o).kind.equals(kind);
	}

	@Override
	public int hashCode() {
		return kind.hashCode();
	}

	@Override
	public String toString() {
		return kind;
	}
}
