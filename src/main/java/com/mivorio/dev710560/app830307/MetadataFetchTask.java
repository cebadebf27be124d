package com.mivorio.dev710560.app830307;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page. Any failure gives
 * TrackMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

	/** A SHOUTcast server sends the page only to a browser; other clients get the stream. */
	private static final String BROWSER = "Mozilla/5.0 (Linux; Android) Mivorio";

	public MetadataFetchTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUrls) {
		try {
			URL stream = new URL(streamUrls[0]);
			String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
			HttpURLConnection connection = HttpUtils.openConnection(page, null, BROWSER, 30 * 1000, 60 * 1000);
			try (InputStream in = connection.getInputStream()) {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return TrackMetadata.empty();
				byte[] data = new byte[8192];
				int length = 0;
				for (int n; length < data.length && (n = in.read(data, length, data.length - length)) != -1; )
					length += n;
				String html = new String(data, 0, length, StandardCharsets.ISO_8859_1);
				String lower = html.toLowerCase(Locale.US);
				int start = lower.indexOf("<body>");
				int end = lower.indexOf("</body>");
				if (start < 0 || end < start)
					return TrackMetadata.empty();
				return TrackMetadata.parse(html.substring(start + 6, end));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
