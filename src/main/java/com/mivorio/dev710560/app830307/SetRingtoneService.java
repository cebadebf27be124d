/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound kind from extras and builds the media-store row; open() supplies the bytes,
 * and copy() writes them out. From API 29 the row is inserted first and the bytes are written
 * through its URI. Below that, the file is written to the public folder first and the row then
 * points at its path.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or
 * 4, as RingtoneManager numbers them): copies the asset or file into the media store, in the
 * public folder of its kind, and sets it. Broadcasts RINGTONE_SET, or ERROR; a live
 * stream is refused.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of every extra key and broadcast action here; a caller must build its keys from the
	 * same string.
	 */
	private static final String P = "com.mivorio.dev710560.app830307.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// With no extra, the kind is TYPE_RINGTONE, so the ringtone folder and IS_RINGTONE are
		// chosen.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the failure result; only reaching the end of the try block changes it to
		// RINGTONE_SET.
		String result = "ERROR";
		if (item != null && !item.type.isLiveStream()) {
			// Alarm (4) picks the alarms folder and notification (2) the notifications folder; any
			// other number, 1 included, picks ringtones.
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The last path segment becomes the file name: "sounds/bell.ogg" gives "bell.ogg". A
			// uri with no slash is used whole, since lastIndexOf gives -1 and substring starts at
			// 0.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// At most one of the three flags is true, the one matching the folder; an unknown kind
			// sets none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The source stream is closed on every path, a failed copy or insert included.
			try (InputStream in = open(item, folder)) {
				Uri sound;
				if (Build.VERSION.SDK_INT >= 29) {
					// the media store keeps the file; it is written through its uri
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
					sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					try (OutputStream out = getContentResolver().openOutputStream(sound)) {
						copy(in, out);
					}
				} else {
					File folderOfKind = Environment.getExternalStoragePublicDirectory(dir);
					// The result of mkdirs is not checked; if the folder is missing,
					// FileOutputStream throws and the request ends as ERROR.
					folderOfKind.mkdirs();
					File file = new File(folderOfKind, name);
					try (OutputStream out = new FileOutputStream(file)) {
						copy(in, out);
					}
					// DATA is set only after the copy, so the row is inserted pointing at a
					// complete file.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				// Any exception before this line leaves the previous default sound as it was.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** An asset from the playlist's folder, or a file from its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (!item.isAsset())
			return HttpUtils.openConnection(item.uri, "audio/*", null, 30 * 1000, 60 * 1000).getInputStream();
		// Folder "tones" with uri "bell.ogg" opens asset "tones/bell.ogg"; a null or empty folder
		// opens the uri from the asset root.
		return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Only the n bytes that each read returned are written, so a last read of 300 bytes writes
		// 300, not 8192. Neither stream is closed here; the callers' try blocks own them.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
	}
}
