/*
 * Keeps the state of cached audio downloads for one open cache file at a time and runs the
 * download, save, load and update work by starting helper services with intents. Their results
 * come back as local broadcasts, which the inner receivers turn into changes to the current map
 * and into AudioCache.* broadcasts for the rest of the app. Shared fields link the paths:
 * currentFilename tags every new download, savingFilename and loadingFilename match replies to the
 * requests in flight, and pendingDownloads with activeDownloads decides when the service may leave
 * the foreground. A static registry hands whole maps between this service and the helpers by file
 * name. onCreate must run before any broadcasting method, since it sets broadcastManager.
 */
package com.mivorio.dev710560.app830307;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev710560.app830307.AudioCacheMap.MapCallback;
import com.mivorio.dev710560.app830307.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service. Its receivers are registered with LocalBroadcastManager, which
 * delivers on the main thread, so most instance fields are read and written from that thread along
 * with the service callbacks.
 */
public class AudioCacheService extends Service
        implements CacheCallbacks {
    /**
     * Process-wide registry of cache maps keyed by cache file name. It stays null until the first
     * putCacheMap with a non-empty key. It is a ConcurrentHashMap because code outside this
     * service may read it too.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of download requests that have entered the foreground and not yet ended. Every
     * decrement that takes it to zero or below resets it to 0, and that is when the pending save
     * runs and the foreground is dropped.
     */
    private int activeDownloads;
    /**
     * An empty string means no cache file is open yet; openCache uses that case to merge items
     * gathered so far into the first file opened.
     */
    private String currentFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load request in flight. loadCache skips a second request for the same name. The
     * loader receiver clears it on CANCELLED, FILE_NOT_FOUND, ERROR, and on LOADED for the current
     * file.
     */
    private String loadingFilename;

    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download was started or reported as DOWNLOADING. Each removal resets the set to
     * null once it is empty, so isPending treats null as the empty set.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save in flight. Saver replies for any other name are ignored, and startSaver
     * will not start a second save of this name until a reply clears it.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Time of the last status change, set by statusForwarder and after loads. Compared with
     * lastSaveTime by isDirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When non-empty, the next SAVED, CANCELLED or ERROR reply from the saver loads this name and
     * then clears it.
     */
    private String pendingFilename = "";

    /**
     * Receives deletion results from the map. Success becomes a DELETED broadcast; failure becomes
     * an ERROR broadcast that carries a localized message built from the second argument.
     */
    private MapCallback mapCallback = new MapCallback() {
        @Override
        public final void onFileDeleted(String PackageSpec, String str, boolean result) {
            if (result) {
                broadcastDeleted(PackageSpec, str);

            } else {
                broadcastFileError(PackageSpec, getString(R.string.unable_to_delete_file, str));

            }
        }
    };

    /**
     * Field initializers run before onCreate, so this map exists from the start. onCreate keeps it
     * and attaches statusForwarder, which this initial instance does not yet have.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Each map that becomes current gets this listener (in onCreate, switchCache and the merge
     * path). A status change stamps lastChangeTime, which makes isDirty true. It then rebroadcasts
     * the change as STATUS_CHANGE with the enum name and forwards it to statusListener if one is
     * set.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public final void onStatusChanged(String str, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev710560.app830307.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.FILE", str);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(str, state);

            }
        }
    };


    /**
     * Optional second listener. When non-null, it is called after each STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;


    /**
     * Ignores a null or empty key. A null map removes the entry rather than storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String key, AudioCacheMap acm) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();

            }
            if (cacheMaps != null) {
                if (acm != null) {
                    cacheMaps.put(key, acm);

                } else {
                    cacheMaps.remove(key);

                }
            }
        }
    }

    /**
     * Returns null for an empty or null key, before any map was registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cm = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cm = cacheMaps.get(key);

        }
        return cm;
    }

    /**
     * Saves only when a status change is newer than the last confirmed save. The target is
     * currentFilename, and startSaver ignores an empty name, so nothing is saved before a cache
     * file is opened.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);

        }
    }

    /**
     * apply writes asynchronously. For "cache2" the key is "notfound_cache2".
     */
    private static void putNotFound(Context context, String savePath) {
        // mergeCache reads this flag and skips any file marked here, so a missing or already
        // merged file is not loaded again.
        if (savePath != null &&
                savePath.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + savePath, true);
                    editor.apply();
                    return;

                }
                return;
            }
        }
    }

    /**
     * Starts at most one save per file name at a time. It does nothing for an empty name, a null
     * map, or a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap acm) {
        if (filename != null &&
                filename.length() > 0) {
            if (acm != null &&
                    !filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The intent carries only the file name. The map itself is placed in the static
                // registry under that same name first.
                putCacheMap(filename, acm);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filename);
                // Set before the service starts, so a repeated request for this name is dropped
                // until the saver receiver resets savingFilename to an empty string.
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);

            }
        }
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, a fresh map
     * is created, registered and filled by a loader request. The LOADED reply then calls this
     * again, and the name is found this time. With copy set, the outgoing map is passed to merge
     * on the found map. For example, openCache("a") with no file open yet calls switchCache("a",
     * true).
     */
    private void switchCache(String filename, boolean copy) {
        AudioCacheMap acm = getCacheMap(filename);
        if (acm == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            // Without statusForwarder, changes in the new map would not mark the cache dirty or
            // reach listeners.
            cacheMap.statusListener = statusForwarder;
            putCacheMap(filename, cacheMap);
            loadCache(filename);

        } else {
            // A map taken from the registry may have been built elsewhere, so both hooks are
            // pointed back at this service before use.
            acm.callback = mapCallback;
            acm.statusListener = statusForwarder;
            if (copy) {
                // Skipped when the registered map is already the current one, because merging a
                // map into itself has no source to copy from.
                if (cacheMap != null &&
                        acm != cacheMap) {
                    acm.merge(cacheMap);

                }
            }
            cacheMap = acm;

        }
        // Set last, so downloads started after the switch are tagged with the new name.
        currentFilename = filename;
    }

    private boolean isDirty() {
        // Strictly greater, so equal times count as saved. With a change at 1000 and a save at 900
        // the cache is dirty; with the save at 1000 it is not.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update only changes its text and bar. The
     * "audio_cache" channel is created in onCreate on API 26 and later. setOnlyAlertOnce keeps
     * repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Saves the given name with whatever map is current, even if that name is not currentFilename.
     */
    private void startSaving(String last) {
        startSaver(last, cacheMap);

    }

    /**
     * Balances the increment made by download() when no download actually starts. At zero it saves
     * if dirty and leaves the foreground; passing true also removes the notification.
     */
    private void endUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);

        }
    }

    /**
     * A set, so adding a URI that is already pending has no further effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();

        }
        pendingDownloads.add(key);

    }

    /**
     * Handles replies from the updater service, which is started for downloads that finished for a
     * cache file other than the open one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.PATH");
                        // The autoplay intent travels in the extras copied from the original
                        // download broadcast. A cancelled PendingIntent is ignored.
                        boolean autostart = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                        if (autostart) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A key that is not pending is only announced. A pending key is also
                        // removed, and its slot in activeDownloads is released.
                        if (!AudioCacheService.this.isPending(key)) {
                            AudioCacheService.this.broadcastDownloaded(key, path);

                        } else {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                // Dropping the empty set keeps isPending's null test as the single
                                // empty case.
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;

                                }
                            }
                            AudioCacheService.this.broadcastDownloaded(key, path);
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);

                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no AudioCache broadcast. It only releases the slot if
                // the key was still pending.
                String key = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.KEY");
                if (key != null &&
                        key.length() > 0 &&
                        AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;

                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);

                    }
                }
            } else if ("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error likewise sends no AudioCache broadcast. It only clears the
                // pending key and releases its slot.
                String key = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.KEY");
                if (key != null &&
                        key.length() > 0 &&
                        AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;

                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);

                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as current when it was started for the
     * open cache file. Downloads for other files are still handled when the current map knows
     * their URI.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.AUDIO_CACHE_FILENAME");
            // A null cache file name in the broadcast makes current false.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUriExtra = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
                if (fromUriExtra != null &&
                        fromUriExtra.length() > 0 &&

                        (current || cacheMap.contains(fromUriExtra))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.TO_PATH");
                    cacheMap.setState(fromUriExtra, CacheState.DOWNLOADING);
                    // Registering the URI here lets the later DOWNLOADED, CANCELLED or ERROR
                    // broadcast release its activeDownloads slot even when the download is not
                    // current.
                    addPending(fromUriExtra);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", fromUriExtra);
                    downloadingIntent.putExtra("com.mivorio.dev710560.app830307.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }

            }
            if ("com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.TO_PATH");
                        // The downloaded flag is set before the state, so anything reacting to the
                        // DOWNLOADED status sees the item already marked as cached.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                        boolean autostart = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                        if (autostart) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because after the
                        // removal isPending would always answer false.
                        boolean complete = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;

                            }
                        }
                        // Announced even when no slot is released, so listeners hear of every
                        // finished download the current map knows about.
                        broadcastDownloaded(fromUri, toPath);
                        if (complete) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);

                            }
                        }
                    }
                    // Runs for any download tagged with another file name, even when the current
                    // map also holds the URI and was updated above. In that case both maps get the
                    // result.
                    if (!current) {
                        // The download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.TO_PATH");
                        if (cacheFilename != null &&
                                cacheFilename.length() > 0 &&
                                fromUri != null &&
                                fromUri.length() > 0 &&
                                toPath != null &&
                                toPath.length() > 0) {
                            Intent serviceIntent = new Intent("com.mivorio.dev710560.app830307.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three lines below then set the file name,
                                // key and path under the names the updater reply uses.
                                serviceIntent.putExtras(intent.getExtras());

                            }
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);

                        }

                    }

                }

            } else if ("com.mivorio.dev710560.app830307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (current || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev710560.app830307.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev710560.app830307.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.TO_PATH");
                    // Shows only the last path segment. For example, "/data/files/song.mp3" gives
                    // "song.mp3". A path with no '/' falls back to '\\', so "a\\b.mp3" gives
                    // "b.mp3". With no separator the whole path is used, and a null path gives "".
                    String filename = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');

                        }
                        if (pos >= 0) {
                            filename = toPath.substring(pos + 1);

                        } else {
                            filename = toPath;

                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }

            } else if ("com.mivorio.dev710560.app830307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (current ||
                                cacheMap.contains(fromUri))) {
                    // The state changes for any known URI. The counter only moves for a current or
                    // pending download, because only those hold a slot.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;

                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        (current || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    // With a non-empty message, the message goes out in the FILE extra of the
                    // ERROR broadcast. Otherwise broadcastError sends ERROR with an empty FILE.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                    if (message != null &&
                            message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev710560.app830307.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);

                    } else {
                        broadcastError();

                    }

                    if (current ||
                            isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;

                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }



    /**
     * Replies are matched to savingFilename, so a reply for a superseded save changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameExtra = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                if (filenameExtra != null && filenameExtra.equals(savingFilename)) {
                    // Records the save time. isDirty stays false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filenameExtra);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the deferred load, so a later save of the same name is
                    // accepted.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";

                    }
                }

            } else if ("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameExtra = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                if (filenameExtra != null && filenameExtra.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so the cache stays dirty and the
                    // next saveCurrentIfChanged tries again.
                    broadcastCancelled(filenameExtra);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";

                    }
                }

            } else if ("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filenameExtra = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                if (filenameExtra != null && filenameExtra.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";

                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no message. broadcastFileError is the form that
     * carries one.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Ignores an empty name and a name whose load is already in flight. Loading the deferred name
     * here also consumes pendingFilename.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as a plain service, unlike the saver and updater, which are started as
            // foreground services.
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";

            }
        }
    }

    /**
     * This and the following map delegates do nothing once onDestroy has set cacheMap to null.
     */
    public final void setProgress(String PackageSpec, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(PackageSpec, percent);

        }
    }

    public final void setState(String PackageSpec, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(PackageSpec, state);

        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app830307.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    public final void setDownloaded(String url, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, cached);

        }
    }

    /**
     * Handles two kinds of load. Plain loads come from switchCache and loadCache. Loads flagged
     * MERGE_AND_DELETE come from mergeCache, and their contents are folded into the open cache and
     * their file removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean merge = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.MERGE_AND_DELETE", false);
                        if (merge) {
                            boolean doWork = false;
                            if (filename.length() > 0) {
                                // Merging the open file into itself is skipped, and then no LOADED
                                // broadcast follows.
                                if (!filename.equals(currentFilename)) {
                                    doWork = true;

                                }
                            }
                            if (doWork) {
                                doWork = false;
                                // Merge the loaded cache into the current one, then delete its file
                                AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
                                // If no map was registered under the loaded name, nothing is
                                // merged and no LOADED is sent.
                                if (acm != null) {
                                    acm.callback = mapCallback;
                                    acm.statusListener = statusForwarder;
                                    if (acm != cacheMap) {
                                        if (cacheMap != null) {
                                            acm.merge(cacheMap);

                                        }
                                    }
                                    // The loaded map, now holding the current items as well, takes
                                    // over and is registered under the current file name. Its
                                    // contents will be saved into the open file.
                                    cacheMap = acm;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                    // The merged file is deleted from the app's private files
                                    // directory in the background. The deletion result is not
                                    // used.
                                    File deleteFile = getFileStreamPath(filename);
                                    String deletePath = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {

                                            }
                                        });
                                        fd.execute(deletePath);

                                    }
                                    // Flagged so that mergeCache will not request this file again.
                                    putNotFound(AudioCacheService.this, filename);
                                    if (filename != null) {
                                        if (filename.length() > 0) {
                                            if (cacheMaps != null) {
                                                cacheMaps.remove(filename);

                                            }
                                        }
                                    }
                                    doWork = true;

                                }
                            }
                            if (doWork) {
                                // Marks the cache dirty so the next save writes the merged
                                // contents.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);

                            }

                        } else if (filename.equals(currentFilename)) {
                            // With copy true, the map now registered under this name becomes
                            // current. If it is a different object from cacheMap, merge is called
                            // on it with cacheMap as argument.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";

                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";

                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";

                }

            } else if ("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only flagged so it is not tried again. For a
                // plain load of the awaited file it becomes an ERROR broadcast.
                if (merge) {
                    putNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";

                }

            } else if ("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped; only the awaited plain load reports one.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";

                    }
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app830307.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * The file name must not be null. Files flagged as not found and the open file are skipped.
     * The result arrives in the loader receiver's merge branch.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);

                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.MERGE_AND_DELETE", true);
                    startService(intent);

                }
            }
        }
    }

    final void broadcastFileError(String FileUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FILE", FileUri);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Switches the open cache file; a null name throws. The same name does nothing. With a file
     * already open, its map is registered under the old name and saved, and the new one is opened
     * without merging. With no file open yet, the current map's items are merged into the new
     * file's map. If cacheMap is null after onDestroy, the switch is done without merging.
     */
    public final void openCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;

                }
                if (currentFilename != null &&
                        currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    startSaving(currentFilename);

                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);

        }
    }

    final boolean isPending(String filename) {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);

    }

    /**
     * Uses the argument as the URI to fetch, with overwrite and autoplay off and no autoplay
     * intent.
     */
    public final boolean download(String currentFilename) {
        boolean checkCached = false;
        return download(currentFilename, checkCached, false, null);

    }

    /**
     * Returns true when a download is queued, the file is already cached, or the URI is already
     * pending. Returns false when nothing could start. A pending URI returns at once without
     * touching the counter or the foreground.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;

        }

        // Clears the text left by earlier progress updates before the notification is shown again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised and the service enters the foreground on every call whose URI is
        // not already pending. Each DOWNLOADED, CANCELLED or ERROR broadcast for a pending or
        // current key lowers it again, and a call that starts no download lowers it before it
        // returns.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null &&
                fromUri != null &&
                fromUri.length() > 0) {
            // Served from the cache only when overwriting is off, the map marks the URI
            // downloaded, and the file is still on disk. A missing file falls through to a fresh
            // download.
            if (!overwrite &&
                    cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory("android.intent.category.DEFAULT");
                    cachedIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.mivorio.dev710560.app830307.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(cachedIntent);
                    // Nothing was started, so the slot just taken is released, which may end the
                    // foreground state.
                    endUnstartedDownload();

                    return true;

                }

            }

            // Without a network, a current map or a non-empty URI, control falls to the release at
            // the end and false is returned.
            if (NetworkState.isAvailable()) {
                cacheMap.setState(fromUri, CacheState.QUEUED);
                File folder = new File(cacheMap.getFolder());
                folder.mkdirs();
                // The target path is created and stored in the map before the download starts, so
                // getPath already returns it while the download runs.
                String ifNot = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, ifNot);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev710560.app830307.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", autoplay);
                // Tags the download with the open file. FileDownloaderReceiver compares this tag
                // to decide whether a result is current.
                intent.putExtra("com.mivorio.dev710560.app830307.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", autoplayIntent);

                }
                intent.putExtra("com.mivorio.dev710560.app830307.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable for the download.
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev710560.app830307.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
                startService(intent);
                // Marked pending after the start request. startService returns before the
                // downloader runs, so the mark is in place before any reply is handled on this
                // thread.
                addPending(fromUri);
                return true;

            }
        }
        endUnstartedDownload();
        return false;
    }

    /**
     * Only a queued or downloading item is cancelled. The downloader's CANCELLED broadcast then
     * updates the state and releases the counter slot.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if (url != null) {
                if (url.length() > 0) {
                    CacheState state = cacheMap.getState(url);
                    if (state == CacheState.QUEUED || (state == CacheState.DOWNLOADING)) {
                        Intent intent = new Intent("com.mivorio.dev710560.app830307.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.TIMESTAMP", System.currentTimeMillis());
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(intent);

                    }
                }
            }
        }
    }

    /**
     * Returns true when the map marks the URI downloaded and the network is available. If the file
     * exists it is deleted in the background and the map is updated when the deletion reports
     * back. If the file is gone, the item is reset at once. If the stored path is empty, true is
     * returned with no change. Any other case returns false.
     */
    public final boolean delete(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null &&
                    fromUri.length() > 0) {
                if (NetworkState.isAvailable()) {
                    if (cacheMap.isDownloaded(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if (path != null &&
                                path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setState(fromUri, CacheState.READY);
                                            broadcastDeleted(fromUri, path);

                                        } else {
                                            broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));

                                        }
                                    }
                                });
                                deleter.execute(path);

                                return true;

                            } else {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheState.READY);

                            }
                        }
                        return true;

                    }

                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is current.
     */
    public final CacheItem getItem(String PackageSpec) {
        if (cacheMap != null) {
            return cacheMap.getItem(PackageSpec);

        }
        return CacheItem.empty();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);

    }

    public final boolean contains(String PackageSpec) {
        if (cacheMap != null) {
            return cacheMap.contains(PackageSpec);

        }
        return false;

    }

    public final boolean isDownloaded(String PackageSpec) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(PackageSpec);

        }
        return false;

    }

    /**
     * The full path of a cache item's file name.
     */
    public final String getFilePath(String fileName) {
        // Resolved by AudioCacheMap alone, without the current map, so it works even after
        // onDestroy.
        return AudioCacheMap.resolve(fileName);
    }

    public final void setPosition(String url, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(url, ms);
        }
    }

    /**
     * Returns an empty string when no map is current.
     */
    public final String getPath(String PackageSpec) {
        if (cacheMap != null) {
            return cacheMap.getPath(PackageSpec);

        }
        return "";

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every broadcast and receiver registration below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialized before any download() call, which checks NetworkState.isAvailable().
        NetworkState.init(this);
        // The string "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager) getSystemService("notification");
        // Notification channels exist from API 26. Low importance makes no sound, and secret
        // visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }
        // Replaces a missing map or the shared EMPTY instance, so status listeners and callbacks
        // are never attached to that shared object.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);

        }
        cacheMap.statusListener = statusForwarder;
        // Each receiver is registered only if it is not yet set, so a second registration of the
        // same receiver cannot happen.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev710560.app830307.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev710560.app830307.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);

            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be in flight when the saver receiver is first registered, so any
                // earlier name is discarded.
                savingFilename = "";

            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load is in flight yet, so loadingFilename starts empty instead of
                // null.
                loadingFilename = "";

            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);

            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app830307.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. The reply to the final save started below therefore
        // reaches no receiver of this instance.
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";

        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";

        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // The final save still starts here if there are unsaved changes, using the current map and
        // file name.
        saveCurrentIfChanged();

        // Detaches the map, which may stay in the static registry, so later changes do not call
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.callback = null;

        }
        // With no map, the delegate methods become no-ops or return their defaults.
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START only brings the service up, SET_ITEM is accepted
        // and ignored, and the other actions map to the public methods.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.

        } else if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the open file name when no name is given.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the cache is dirty; without it, it
            // always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                startSaving(filename);
            }

        } else if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);

        } else if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.SET_ITEM")) {
            // Not handled.

        } else if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD")) {

            String source = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI");
            boolean overwriteExtra = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT");
            download(source, overwriteExtra, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev710560.app830307.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev710560.app830307.extra.FROM_URI"));

        }
        // The service is not restarted after the system kills it unless a new start request
        // arrives.
        return Service.START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;

    }
}
