/*
 * Checks the track-info and toast behaviour that only some screen classes have, each test naming
 * the screens it covers. Asset tags or failures are set through Robolectric's media shadows before
 * a screen opens. Every asset file descriptor maps to one data source, so all asset tracks share
 * the same tags or the same failure. Track info is opened with context group 6, and the tests then
 * poll for the dialog or the toast, because it appears only after Services.await has run the
 * looper.
 */
package com.mivorio.dev710560.app830307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.Callable;

/** The rules in which a playlist screen's own code differs from the others: its track info and its toasts. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ScreenRulesTest extends ScreenTest {

	/**
	 * The tag and failure maps are static shadow state, so they are cleared after each test to
	 * keep them out of the next one.
	 */
	@After
	public void forgetTags() {
		DataSource.reset();
		ShadowMediaMetadataRetriever.reset();
	}

	/** Gives every asset these tags, as the media framework would read them. */
	static void tagAssets(String title, String artist, String album, String year) {
		// Every asset descriptor, at any offset, becomes the same data-source key, so the tags
		// added below apply to each asset track.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(java.io.FileDescriptor fd, long offset) {
				return "an asset";
			}
		});
		DataSource asset = DataSource.toDataSource("an asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Makes the media framework fail to read every asset. */
	static void breakAssets() {
		// Registers the data source with empty tags, then adds an exception so any read of an
		// asset fails with the message unreadable.
		tagAssets("", "", "", "");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("an asset"), new IllegalArgumentException("unreadable"));
	}

	/** Opens the track info of the screen's first track, an asset. */
	Dialog assetInfo(Class<? extends Activity> type) {
		open(type, 3);
		contextItem(0, 6);
		return awaitInfoDialog();
	}

	/**
	 * Polls because a toast appears only after the looper runs; the latest toast must match the
	 * text exactly.
	 */
	void awaitToast(int text) {
		awaitToast(app.getString(text));
	}

	void awaitToast(final String text) {
		services.await(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void screen03DescribesAFileByItsTags() {
		// With an empty title tag, the description joins artist, album and year with a comma and a
		// space.
		tagAssets("", "The Artist", "The Album", "1999");
		assertEquals("The Artist, The Album, 1999", text(assetInfo(Audio364503.class), R.id.description_text));
	}

	@Test
	public void screen05ClosesTheProgressSilentlyWhenAFileCannotBeRead() {
		// Waits until dialog 3, the progress, is gone; then there must be no dialog 2 and no toast
		// at all.
		breakAssets();
		open(Audio364505.class, 3);
		contextItem(0, 6);
		// (the host's removeDialog forgets a dialog without closing it)
		services.await("the progress to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(screen).getDialogById(3) == null;
			}
		});
		assertNull(shadowOf(screen).getDialogById(2));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screen08ShowsTitleArtistAndAlbumOfAFile() {
		tagAssets("Song", "The Artist", "The Album", "1999");
		Dialog info = assetInfo(Audio364508.class);
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("The Artist", text(info, R.id.artist_text));
		assertEquals("The Album", text(info, R.id.album_text));
		// The year tag is set, but this screen hides the year view.
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void screen08SaysSoWhenAFileHasNoTags() {
		// No tags are set here, so the file has none and the screen shows unable_to_load.
		open(Audio364508.class, 3);
		contextItem(0, 6);
		awaitToast(R.string.unable_to_load);
	}

	@Test
	public void screen10NamesTheTrackWhoseFileCannotBeRead() {
		breakAssets();
		open(Audio364510.class, 3);
		contextItem(0, 6);
		// The toast ends with the track title in angle brackets, after a blank line.
		awaitToast(app.getString(R.string.metadata_error_unknown) + "\n\n<Track one>");
	}

	@Test
	public void screen11ShowsTheTagsOfAFile() {
		tagAssets("Song", "The Artist", "The Album", "1999");
		Dialog info = assetInfo(Audio364511.class);
		assertEquals("Song", text(info, R.id.title_text));
		assertEquals("The Artist", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
	}

	@Test
	public void screen34ShowsWhyAFileCannotBeRead() {
		breakAssets();
		open(Audio364534.class, 3);
		contextItem(0, 6);
		// The toast is the exception's own message.
		awaitToast("unreadable");
	}

	@Test
	public void screensThatSayWhyAStreamHasNoTrackInfo() throws IOException {
		// Closing the stream server before any screen opens makes the stream's track info fail on
		// every listed screen.
		streamServer.close();
		Object[][] screens = {{Audio364501.class, R.string.error_no_track_info},
				{Audio364509.class, R.string.error_could_not_get_metadata}, {Audio364511.class, R.string.error_no_track_info}};
		for (Object[] s : screens) {
			// Cleared so that a toast from the previous screen cannot satisfy the wait.
			ShadowToast.reset();
			open((Class<? extends Activity>) s[0], 3);
			contextItem(1, 6);
			awaitToast((Integer) s[1]);
			closeScreen();
		}
	}

	@Test
	public void screensThatShowTheTagsOfAFileUnderTheTrackTitle() {
		// With an empty title tag, these screens show the row title Track one together with the
		// file's other tags.
		tagAssets("", "The Artist", "The Album", "1999");
		Class<?>[] screens = {Audio364502.class, Audio364513.class, Audio364554.class, Audio364564.class, Audio364566.class};
		for (Class<?> type : screens) {
			Dialog info = assetInfo((Class<? extends Activity>) type);
			String name = type.getSimpleName();
			assertEquals(name, "Track one", text(info, R.id.title_text));
			assertEquals(name, "The Artist", text(info, R.id.artist_text));
			assertEquals(name, "The Album", text(info, R.id.album_text));
			assertEquals(name, "1999", text(info, R.id.year_text));
			// Closing each screen before the next opens keeps controller and screen pointing at
			// the screen under test.
			closeScreen();
		}
	}
}
