package com.mivorio.dev710560.app830307;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page. A server that gives no page is bad
 * (code -1), so is a page that cannot be parsed (-3); a failed fetch is code -2.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

	/** A SHOUTcast server sends the page only to a browser; other clients get the stream. */
	private static final String BROWSER = "Mozilla/5.0 (Linux; Android) Mivorio";

	/**
	 * The track with its stream's status, or with null and, when the server gave no usable page,
	 * the URL that was asked.
	 */
	public interface MetadataFetchResultListener extends TrackInfoTask.Receiver {
		void onPostExecute(AudioItem item, TrackMetadata m, String html);

		@Override
		default void deliver(Outcome o) {
			onPostExecute(o.item, o.metadata, o.kind == Outcome.Kind.BAD ? o.url : null);
		}
	}

	/** A stream's status, or the URL whose server gave no usable page (null when the fetch failed). */
	public interface Listener extends TrackInfoTask.Receiver {
		void onMetadataReady(TrackMetadata m);

		void onMetadataFailed(String url);

		@Override
		default void deliver(Outcome o) {
			if (o.kind == Outcome.Kind.OK)
				onMetadataReady(o.metadata);
			else
				onMetadataFailed(o.kind == Outcome.Kind.BAD ? o.url : null);
		}
	}

	/**
	 * A stream's status; when it could not be had, the error code (-1 no status page, -2 no
	 * fetch, -3 a page that cannot be parsed) with the URL, then TrackMetadata.empty().
	 */
	public interface DownloadListener2 extends TrackInfoTask.Receiver {
		void onMetadataLoaded(TrackMetadata m);

		void onError(String url, int code);

		@Override
		default void deliver(Outcome o) {
			if (o.kind != Outcome.Kind.OK)
				onError(o.url, o.code);
			onMetadataLoaded(o.kind == Outcome.Kind.OK ? o.metadata : TrackMetadata.empty());
		}
	}

	public MetadataFetchTask(TrackInfoTask.Receiver receiver) {
		super(receiver);
	}

	@Override
	protected Outcome doInBackground(String... streamUrls) {
		try {
			URL stream = new URL(streamUrls[0]);
			String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestProperty("User-Agent", BROWSER);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return Outcome.bad(streamUrls[0], -1, "HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				byte[] data = new byte[8192];
				int length = 0;
				for (int n; length < data.length && (n = in.read(data, length, data.length - length)) != -1; )
					length += n;
				String html = new String(data, 0, length, StandardCharsets.ISO_8859_1);
				String lower = html.toLowerCase(Locale.US);
				int start = lower.indexOf("<body>");
				int end = lower.indexOf("</body>");
				if (start < 0 || end < start)
					return Outcome.bad(streamUrls[0], -1, "no status page");
				return Outcome.ok(streamUrls[0], TrackMetadata.parse(html.substring(start + 6, end)));
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException e) {
			return Outcome.bad(streamUrls[0], -3, e.getMessage());
		} catch (IOException e) {
			return Outcome.io(streamUrls[0], String.valueOf(e.getMessage()));
		}
	}
}
