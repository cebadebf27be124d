package com.mivorio.dev710560.app830307;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** The HTTP requests of the downloader. */
final class HttpUtils {

	/** Told of a download's size and progress; onProgress returning true stops the download. */
	interface DownloadListener {
		int getProgressInterval();

		void setTotalBytes(long bytes);

		boolean onProgress(long downloadedBytes);
	}

	private HttpUtils() {
	}

	/**
	 * A GET request to url, with an Accept header and a User-Agent where given, that has received
	 * its response head. An HTTP error status throws.
	 */
	static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/** True when the response's type, without its parameters, is one of mimeTypes. */
	static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		type = type.split(";")[0].trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes)
			if (type.equals(mimeType.toLowerCase(Locale.US)))
				return true;
		return false;
	}

	/**
	 * Writes the response body to file and reports progress every getProgressInterval() bytes and
	 * at the end. A stopped or failed download leaves no file behind.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		listener.setTotalBytes(connection.getContentLengthLong());
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long total = 0;
			long reported = 0;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				total += n;
				if (total - reported >= listener.getProgressInterval()) {
					reported = total;
					if (listener.onProgress(total))
						return;
				}
			}
			complete = !listener.onProgress(total);
		} finally {
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
