/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a track-info dialog, and drives playback through a bound AudioService.
 * The playlist is either built straight from four resource arrays or, when Playlist.isExpandable
 * says so, requested from Audio364558_PlaylistManager by intent; the manager answers through local
 * broadcasts and hands the result over through its static current playlist. AudioServiceReceiver
 * turns the service's state, position, now-playing text and error broadcasts into UI updates, but
 * only while the service holds this activity's playlist. Shuffle and repeat modes are kept in a
 * shared-preferences file and copied into both the activity's playlist and the service's.
 * Context-menu actions share text, fetch track metadata, drive AudioCacheService downloads, and
 * set ringtone, notification or alarm sounds through SetRingtoneService after a write-settings and
 * storage-permission handshake.
 */
package com.mivorio.dev710560.app830307;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio364558 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent keyed "material" can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Taken from the binder in playerConnection.onServiceConnected and cleared only in onDestroy,
     * so it stays set after onStop unbinds; callers null-check it or go through
     * isCurrentPlaylistPlaying, which does.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still on its way; onStop unbinds when either this or serviceBound
     * is set.
     */
    private boolean serviceConnecting = false;
    /**
     * True while dialog 2 is open; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the views only when it is set, so a restored dialog shows the saved
     * fields.
     */
    boolean showingTrackInfo;
    private AudioCacheService audioCacheService;
    /**
     * When set, updateList or onServiceConnected plays track 0 once and then clears it; onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Replaced by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the
     * service's own instance when onServiceConnected finds both are the same playlist, after which
     * the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each of these three receivers is non-null exactly while registered with broadcastManager:
     * onStart registers a receiver only when its field is null and onStop unregisters it and nulls
     * the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The refresh action item captured by onCreateOptionsMenu when refreshNeeded is set; null
     * means the menu is not built yet or the item was removed, which makes startRefreshAnimation
     * defer through refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found. Saved under StartProgressWhenActionReady so the request
     * survives recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable, and it is saved under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays; it chooses between
     * the manager path and building the playlist directly, and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private AudioLoader cacheBinding;
    private CacheSyncTask cacheTask;
    /**
     * The layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Null until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's ScrollView; saved in onSaveInstanceState and reapplied
     * through a posted scrollTo in onPrepareDialog so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings below are the dialog 2 content; a null or empty value hides that
     * section's heading, divider line and text view in onPrepareDialog. They are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what
     * to fetch, saved under GettingTrackInfo, and cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata came back empty. isNewHtml returns false for that
     * URI, so the next info request for it shows the dialog at once without a fetch. It is saved
     * under the key LastBad7Html and is volatile, so a write from one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Format: title (album, artist, year), listing only the parts present, then the URI for
     * streamable items. For example, "Song" with album "A" and year "1999" gives "Song (A, 1999)".
     * Without a title only the URI is used. A non-empty result passes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String title2 = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (title2 != null && title2.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += title2;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended after a space only for items with a shareable URI; for
                // example "Song (A, 1999)" with URI u gives "Song (A, 1999) u".
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so the share handlers can detect
        // it and fall back to the app-name text.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same codes
     * getRingtoneTypeName accepts. The code and index are stored first so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can finish the job later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so with storage write permission already held
        // the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            // Nothing is left pending after an immediate success.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case -1:
                            // The request reuses pendingRequestCode, so onRequestPermissionsResult
                            // receives the same code 1, 2 or 3 and can pick the ringtone type from
                            // it.
                            ActivityCompat.requestPermissions(Audio364558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // No rationale needed, so the permission is requested directly with the same request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the manager service to load the JSON file and passes maxAgeMillis as its
     * MAX_AGE_MILLISECS extra; callers pass 86400000 ms (24 hours) or 0. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.action.LOAD", null, this, Audio364558_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364558_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the fetch listeners with the item and the fetched metadata. The pending fields are
     * cleared at once, and the dialog work is posted to handler, which was created with the
     * activity on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Identity comparison with the TrackMetadata.empty() instance, so only a null
                    // or that exact empty instance counts as having no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is put below the item title after two line
                        // separators, for example "Radio X", blank line, "Song"; otherwise only
                        // the item title is used.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                        // A non-zero status selects the online text; the listener counts and
                        // bitrate then follow, one per line.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so the dialog hides those three
                    // sections; only title, the listener block and the item's description are
                    // shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no metadata has its URI recorded, so the next
                    // request for it skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()
                            && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with textColor as the active look; every other mode resets the
     * drawable and uses the dimmer iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The activity's playlist is shuffled first and the list redrawn. The service's playlist is
     * shuffled as well only when hasSameOrder says it does not already match, as when both fields
     * hold the object shared in onServiceConnected, so one shuffle is not followed by a second.
     * The mode is stored by enum name, which getShuffleMode reads back with valueOf, and a toast
     * is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active
     * textColor, while OFF and any other value restore the plain drawable with iconTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.themeAttrColor(Audio364558.this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, updates the icon, and stores
     * the enum name under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back or an outside tap, so every way out of the dialog reaches one of the two.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Pause is shown only when the argument is true and the service is on this playlist. Otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean imPlaying) {
        boolean isPlaying = imPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // 0 is View.VISIBLE, so exactly one of play and pause is shown at a time.
            playButton.setVisibility(isPlaying ? View.GONE : 0);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? 0 : View.GONE);
        }
    }

    /**
     * False for null and for the URI stored in lastBadHtml; for example, once a stream at URI u
     * returned no metadata, isNewHtml(u) is false and its info is shown without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks canWriteSettings again and, if granted, resumes with the stored code
     * and index. Declining or cancelling clears both.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of that toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio364558.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means "take the text colour from the toolbar theme"; any other value is used as the text
     * colour. iconTint starts equal to textColor and becomes the theme's inactive shade when the
     * toolbar theme attribute resolves. Play, pause, previous, next, title and times get
     * textColor; the shuffle and repeat indicators get iconTint, which updateShuffleIcon and
     * updateRepeatIcon later switch to textColor for active modes.
     */
    private void applyThemeColors(int color) {
        int themeAttr;
        // With -1 and no toolbar theme attribute, textColor keeps its current value, at first the
        // field's initial colour.
        if (color == -1) {
            themeAttr = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.textColor(ThemeUtils.themed(this, themeAttr));
            }
        } else {
            textColor = color;
        }
        iconTint = textColor;
        themeAttr = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            iconTint = ThemeUtils.inactiveColor(ThemeUtils.themed(this, themeAttr), textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and the device has telephony or the type is not 1. Only then are
     * the item, playlist folder and type handed to SetRingtoneService; each failed check shows a
     * long toast and stops.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist != null && playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                String msg;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        msg = getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)});
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                        return;
                    } else {
                        msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            return;
        }
        String msg = getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)});
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity playlist to the index, hands the playlist to the service with offset 0
     * and continue-playback off, and sends the play action with TRACK_INDEX. Nothing happens when
     * the adapter has no item for the index or the service reference is still null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text.
            titleView = null;
            // When audioService is known but no longer bound, as after onServiceDisconnected, the
            // play intent is bound again and onServiceConnected refreshes the UI; otherwise the UI
            // is refreshed now.
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        String actName = "Audio".toLowerCase();
        String eventName = "_event";
        return actName + eventName;
    }

    /**
     * Accepts the ringtone type codes 1, 2 and 4 used by setRingtone; any other value throws
     * IllegalArgumentException, so callers must map request codes first (3 becomes 4).
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceID;
        switch (ringtoneType) {
            case 1:
                resourceID = R.string.ringtone;
                break;
            case 2:
                resourceID = R.string.notification_sound;
                break;
            case 4:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceID);
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against the no_track text to decide whether the title may be replaced.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Last title text passed to setTrackTitle; null until the first call or a restore.
     */
    private String statusText;

    /**
     * Builds a playlist shell with the stored shuffle and repeat modes and this class as owner,
     * publishes it as the manager's current playlist, then asks the manager to expand it from the
     * four resource arrays and save the result. The refresh animation runs until
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364558_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364558/playlist_830307_710560_364558";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364558_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364558_track_files);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364558_track_titles);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364558_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364558_track_types);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364558_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The scroll
     * position comes from the listIndex preference written by savePlaybackState. When the service
     * is not bound yet, autoplay is left to onServiceConnected, which handles autoPlayIndex and
     * autoPlayPending itself.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio364558.this, this, this, playlist, R.layout.audio_list_row_audio364558));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playing = false;
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. A one-shot autoPlayIndex is cleared after this check whether or not it
            // played.
            if (autoPlayIndex >= 0) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With neither an index nor a pending request there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the player's
     * state; it returns true when any record changed, and onPostExecute then redraws the list.
     * owner must be set before execute. With a bound service each item also gets queued downloads
     * started and its playing, streaming or paused state updated; without one only the file checks
     * run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364558 owner;

        protected final Object doInBackground(Object[] unused) {
            boolean audioChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    AudioItem playerItem;
                    // Player state is applied only when the service holds this playlist; otherwise
                    // a placeholder item is compared instead of the service's current item.
                    boolean playingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (playingCurrent) {
                        playerItem = owner.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int playlistSize = owner.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked before each item; on cancel the changes made so far are still
                        // reported.
                        if (isCancelled()) {
                            audioChanged = changed;
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playerItem);
                            CacheItem cacheItem;
                            if (owner.audioCacheService.contains(uri)) {
                                cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose file
                                // cannot be checked because storage is unavailable, is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    boolean isReal = false;
                                    if (storageAvailable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isReal = true;
                                        }
                                    }
                                    if (!isReal) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isReal = false;
                                    if (storageAvailable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isReal = true;
                                        }
                                    }
                                    if (isReal) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when NetworkState allows
                                // downloads and the item is downloadable and not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !playing)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other service state continue skips marking a change.
                            if (playingCurrent && playing) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                    audioChanged = changed;
                } else {
                    boolean isReal;
                    int playlistSize = owner.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            audioChanged = changed;
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;
                            if (owner.audioCacheService.contains(uri)) {
                                cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    isReal = false;
                                    if (storageAvailable &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isReal = true;
                                        }
                                    }
                                    if (!isReal) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isReal = false;
                                        if (storageAvailable &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                isReal = true;
                                            }
                                        }
                                        if (isReal) {
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    audioChanged = changed;
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(audioChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the adapter is redrawn only for an uncancelled task that changed
         * something.
         */
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean audioChanged = (Boolean) result;
            if (!isCancelled() && audioChanged.booleanValue() && owner.recyclerView != null) {
                adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String actTitle = getActivityTitleForAnalytics();
        String eventName = getEventName();
    }

    @Override // PlaylistAdapter.ContextMenuListener
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting colours until applyThemeColors replaces them.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Fixed enable flags that gate both the context-menu entries and their handlers; with these
     * values only share is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action on the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareVisible = true;
    /**
     * Flipped by the blink runnable on each tick to alternate the current-time view's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time view while playback is paused; stopBlink ends it and makes the view
     * visible again.
     */
    private BlinkController blinker;
    /**
     * Created with the activity on the UI thread; showTrackInfo and onPrepareDialog post dialog
     * work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Passed to AppStrings.appName to build the fallback share text.
     */
    int defaultSourceId = -1;
    private int displayRotation = -1;
    /**
     * Track to play once the service is connected, from the AutoPlayTrack intent extra; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Handles the connection that onStart or playTrack asks for. After taking the service, it
     * refreshes the UI and starts the blink when this playlist is paused. Then playlists are
     * reconciled: a service with no or an empty playlist gets this one, and a service holding the
     * same playlist has its instance adopted, so the list shows the service's current index and
     * state. Finally a requested autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Playlist currentPlaylist;

            ServiceBinder binder = (ServiceBinder) iBinder;
            // serviceRef is read through get(), and the later steps null-check audioService.
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                boolean autoPlay = false;
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(autoPlay);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(autoPlay);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                int index = 0;
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(index);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect the shared cache file "audio_cache.dat" is merged before this activity's own
     * cache file is opened.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364558_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBinding as well leaves no stale handle once the cache service goes
            // away.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Reads the service's position once per second and reposts itself on the seek bar while the
     * service is playing.
     */
    private Runnable progressUpdater;

    /**
     * The blinker and progress runnables are built here, where they can capture this instance's
     * fields.
     */
    public Audio364558() {
        BlinkController blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the current-time view has been looked up; each run shows or
                // hides it, then flips blinkVisible for the next tick.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        blinker = blinkController;
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String curTime = "0:00";
                    // A position of -1 leaves the text at "0:00"; otherwise the seek bar and the
                    // text both follow the position.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(curTime);
                    if (audioService.isPlaying()) {
                        // Rescheduling stops as soon as the service is not playing;
                        // refreshPlaybackUi posts the runnable again when playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback
     * started elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (!isPlaying) {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on an unknown or null name, so the STATE extra must name a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, shows pause, stops the blink
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Stopped resets position and buttons and blanks the title, unless the title
                    // is null or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so the rows show the current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek bar and time text follow SEEK_POSITION; without a seek bar the broadcast is
            // dropped.
            if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }
                return;
            }

            // Empty text becomes the no_track text; while the service is stopped, a received text
            // is replaced by an empty one unless the current title is null or no_track.
            if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // keep the text as received
                        } else {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Error messages replace the track title; a missing message leaves it unchanged.
            if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isRingtoneSet = "com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean isError = "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
            if (isRingtoneSet || isError) {

            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, reconcile it with the service and redraw the list; LOADED also saves
     * it and refreshes the playback UI, while EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerIsPlaying;
            boolean isPlaylistLoaded = "com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isPlaylistLoaded) {
                // Worked out before the playlist field is replaced, so it asks whether the service
                // has no playlist or the old one; in either case the service is then moved to the
                // new playlist.
                playerIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio364558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
                return;
            } else if ("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio364558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant for valueOf; only ERROR_EXPANDING has
                // an effect, ending the refresh animation.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364558_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            // When inflation gives no view, the stub is hidden.
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean extraShowingTrackInfo = false;
        if (bundle != null) {
            boolean z = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = z;
            extraShowingTrackInfo = z;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch still pending at save time counts as showing track info when the load age is
            // chosen below.
            extraShowingTrackInfo = extraShowingTrackInfo || pendingItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is sent; the
        // expandable flags are computed only on a fresh start, since a restore brings them back,
        // and the animation resumes if expansion is running.
        if (Audio364558_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364558_track_types, R.array.Audio364558_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio364558_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364558_track_types, R.array.Audio364558_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // Restoring with track info shown or pending passes 0 instead of the usual
                // 86400000 ms (24 hours).
                if (bundle != null && (extraShowingTrackInfo || showingTrackInfo)) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364558/playlist_830307_710560_364558";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio364558_track_files, R.array.Audio364558_track_titles, R.array.Audio364558_track_descriptions, R.array.Audio364558_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the references dropped before super.onDestroy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, playback state and current index each time the screen leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceConnecting) {
                serviceConnecting = true;
                Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio364558_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceConnecting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface di, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        TextView authorTextView;
        View header, line;
        TextView textView2;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                authorTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setText(trackInfoAlbum);
                        authorTextView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                authorTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setText(trackInfoYear);
                        authorTextView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                authorTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (authorTextView != null) {
                        authorTextView.setText(trackInfoShoutcast);
                        authorTextView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    // The scroll offset is restored after layout through post, and only on this
                    // path, where a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                TrackInfoTask.Listener metadataHandler;
                // A live stream already known to give no metadata is shown at once; any other live
                // stream is fetched with MetadataFetchTask on its URI.
                if (item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    } else {
                        pendingItem = item;
                        metadataHandler = new TrackInfoTask.Listener() {
                            public final void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataHandler);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                } else {
                    pendingItem = item;
                    metadataHandler = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened through the asset manager; other items go to
                    // RemoteMetadataTask with their URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataHandler);
                        pendingTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "music" and URI
                            // "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        String description = "";
                                        if (item.description != null && item.description.length() > 0) {
                                            // A non-empty description is shown after a leading
                                            // line separator.
                                            description = description + System.getProperty("line.separator") + item.description;
                                        }
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataHandler);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent playIntent;
            Playlist.RepeatMode mode;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String actTitle = getActivityTitleForAnalytics();
                    String eventName = getEventName();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String msg;
        AudioItem currentItem;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure settings can be written, then go through the
            // storage-permission step; setRingtoneWithPermission maps 3 to the alarm type 4.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Share uses buildNowPlayingText and falls back to the app-name text when the item
            // gives nothing.
            case 4:
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem currentItem2 = playlist.getItem(trackIndex);
                        if (currentItem2 != null) {
                            text = buildNowPlayingText(currentItem2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppStrings.appName(this, defaultSourceId)});
                            }
                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                            intent = sendIntent;
                        } else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Storing the item and showing dialog 3 makes onPrepareDialog start the fetch.
            case 6:
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download, then play: the play intent names the track, playlist id, manager action
            // prefix and title, and carries a PendingIntent that reloads the playlist; the
            // completed PendingIntent goes to the cache service. Request codes come from
            // IdGenerator.next, and PendingIntents that differ only in extras are treated as the
            // same one, so distinct codes keep them apart.
            case 11:
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364558_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio364558_PlaylistManager.createLoadIntent(this, "Audio364558_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent completePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (completePendingIntent == null) {
                            msg = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; without it, a DOWNLOAD
                        // intent with the autoplay intent does the same.
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri, false, true, completePendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", completePendingIntent);
                            startService(downloadIntent);
                        }
                        String eventName = getEventName();
                        String actTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(trackIndex);
                String eventName = getEventName();
                String actTitle = getActivityTitleForAnalytics();
                return true;
            // Pause, stop and rewind act on playback only when this track is the current one in
            // the service's playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentIndex) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentIndex) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Rewind seeks to 0 and resets the cached position when the track is current;
            // otherwise only the cached position is reset. The list is redrawn when either
            // happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    boolean isCurrentIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentIndex) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        result = true;
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(currentItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Disabled ringtone, notification, alarm or share entries break out of the switch and
        // still report the selection handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem action_share = menu.findItem(R.id.share);
            if (action_share != null) {
                action_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action_share != null) {
                    action_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String actTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus its shareable URI when it is
                // prepared, then the playlist's current item, and finally the app-name text.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppStrings.appName(this, defaultSourceId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int menuItemID;
                MenuItem shuffleItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemID = R.id.shuffle_mode_off;
                } else {
                    menuItemID = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleModeMenu.findItem(menuItemID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatRes;
                repeatRes = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatRes = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatModeMenu.findItem(repeatRes);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            switch (Audio364558_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(86400000);
                    break;
            }
        }
    }

    /**
     * -1 in both fields means no ringtone request is waiting for a permission or settings result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                } else {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            default:
                switch (requestCode) {
                    case 2:
                        if (grantResults.length <= 0 || grantResults[0] != 0) {
                        } else {
                            setRingtone(pendingTrackIndex, 2);
                        }
                        break;
                    case 3:
                        if (grantResults.length <= 0 || grantResults[0] != 0) {
                        } else {
                            setRingtone(pendingTrackIndex, 4);
                        }
                        break;
                    default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        break;
                }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device
        // has no phone radio.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This file holds the repeat and shuffle preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    // Stored preference first, then the playlist, then the service.
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws when the stored string is not a RepeatMode constant; because the
            // default is OFF's name, the fallbacks below run only when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Stored preference first, then the playlist, then the service.
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // valueOf throws when the stored string is not a ShuffleMode constant; the fallbacks
            // below run only when getPrefs returns null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view; before the item exists, the request is kept in
        // refreshPending for onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, since onStop drops it. When the service
        // does not hold this playlist, the controls are reset to zero with the no_track title.
        // Otherwise a prepared service gives maximum, position, times and title, and the progress
        // updater starts if playing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
        } else if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // title was set, or the title is no_track, so an error or status message stays
                // visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String curTime = "0:00";
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    curTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(curTime);

                String totTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totTime = TimeFormatter.format(duration);
                }
                setTotalTimeText(totTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // User drags seek the service only while it holds this playlist, but the time
                    // text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as this activity, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service still holds the activity's old playlist, no index is carried
                // over; only the playback state is copied below.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service on an unrelated playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept when it points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by URI, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, or 0 when none is fully visible; updateList
        // scrolls back to it.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is published as the manager's current playlist before the SAVE intent is
        // sent, so the service has it to save.
        Intent playlistIntent = new Intent("com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.action.SAVE", null, this, Audio364558_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364558_playlist.json");
        Audio364558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void stopBlink() {
        // The view is left visible so a blink stopped mid-cycle does not leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
