/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, starts download,
 * save and load worker services, and reacts to their local broadcasts. Work arrives as
 * onStartCommand actions or as AudioCacheApi calls on the instance handed out by onBind. The
 * changes land in the current AudioCacheMap, and results go out again as local broadcasts. The
 * static cacheMap passes maps to the saver and loader by file name, and currentKey names the map
 * in use. The map counts as dirty while lastChangeTime, stamped on status changes and loads, is
 * later than lastSaveTime, which is set when a save completes. activeDownloads and
 * pendingDownloads track downloads in flight so the foreground notification can stop, and an
 * unsaved map can be saved, once the last one ends.
 */
package com.velnovex.TreasureSongsOffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate registers four local receivers and onDestroy unregisters them, so worker results only
 * reach this class while the service exists.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed to every map this service creates and set again on any map it adopts. It turns a
     * map's own delete result into a DELETED broadcast, or into an ERROR broadcast whose message
     * names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * When non-null, it is called after each STATUS_CHANGE broadcast with the same key and status.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Each receiver field holds the registered instance so onDestroy can unregister exactly that
     * object; null means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose downloads this service counts as in flight. Every removal site sets it back to
     * null once it is empty, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or "" for none. startSaver will not start a second save under
     * the same name while it is set, and the saver receiver ignores results whose FILENAME does
     * not match it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or "" for none. startLoad skips a name equal to it, and the
     * loader receiver uses it to filter CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Shared by name with the worker services, whose intents carry only FILENAME. putCache creates
     * it lazily as a ConcurrentHashMap, because the receivers and the workers may touch it.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Example: a change at 1000 ms and a save started at 2000 ms, followed by another change at
     * 2500 ms. When the save finishes, lastSaveTime becomes 2000, which is still below 2500, so
     * the map stays dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when a save is started, and copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Increased once per startForegroundNotification call and decreased by the completion
     * handlers. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * File name of the map held in cache, or "" until switchToCache sets it. It is the fallback
     * name for SAVE_CACHE and LOAD_CACHE, and it is sent to the downloader as AUDIO_CACHE_FILENAME
     * so results can be matched back.
     */
    String currentKey = "";
    /**
     * A load name to start after the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and startLoad and the loader receiver clear it once that name is
     * handled.
     */
    private String queuedFileName = "";
    /**
     * Built in the field initializer, so getDefaultCapacity must be static. onCreate replaces this
     * map if it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Installed on each map the service uses. It marks the map dirty by stamping lastChangeTime
     * before it sends STATUS_CHANGE with the status name and the key.
     */
    private AudioCacheApi.StatusListener statusBroadcastListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.velnovex.TreasureSongsOffline.extra.STATUS", status.name());
            intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands this instance to a ServiceBinder, so bound clients call the AudioCacheApi methods
        // on the same object that the intents drive.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // None of these commands is redelivered if the process is killed.
        String action = intent.getAction();
        // START only makes sure the service exists, with onCreate run and the receivers
        // registered; it does nothing else.
        if (action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // SAVE_CACHE: an empty or absent FILENAME falls back to currentKey. If both are empty,
        // startSaver ignores the request.
        if (action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                fileName = this.currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only if lastChangeTime is later than
            // lastSaveTime. Without the flag, it always reaches startSaver.
            if (!intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same currentKey fallback. startLoad drops empty names and names
            // already loading.
            String loadFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
            if ((loadFileName == null || loadFileName.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                loadFileName = this.currentKey;
            }
            startLoad(loadFileName);
        } else if (!action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.DOWNLOAD")) {
                // Absent boolean extras default to false. A null FROM_URI makes startDownload
                // return false without starting anything.
                startDownload(intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI"), intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.velnovex.TreasureSongsOffline.AudioCache.action.DELETE")) {
                // DELETE reads the item key from FROM_URI, the same extra that DOWNLOAD uses.
                deleteItem(intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because every receiver registration and broadcast below and in later
        // callbacks goes through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // These static fields are set before any map builds a file path or any download checks the
        // network.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        // Channels exist only from Android O. The id "audio_cache" must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so progress updates make no sound. The channel is also hidden on the
            // lock screen and shows no badge, light or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Attached here so that status changes on the initial map broadcast and mark it dirty.
        this.cache.statusListener = statusBroadcastListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.ERROR");
            // Every sender in this code adds DEFAULT, and a filter matches only if it lists every
            // category of the intent, so each filter has to list it too.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Starts with no save in progress, so no stale name can block startSaver.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no worker result reaches a handler after cache
        // is set to null below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs while cache is still set. startSaver publishes the map in the static cacheMap, so
        // the saver can still reach it after this service drops its reference.
        saveIfChanged();
        if (this.cache != null) {
            // The map may stay in the static cacheMap, so its listeners are cleared to stop it
            // calling back into the destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void startForegroundNotification(Notification notification) {
        // Each call counts one more active download. All calls use the same notification id, so
        // they share one ongoing notification that the completion paths remove once the count
        // reaches zero.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (audioCacheMap != null) {
                    cacheMap.put(fileName, audioCacheMap);
                    return;
                }
                cacheMap.remove(fileName);
            }
        }
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Stores true under "notfound_" plus the name in the private "AudioCacheService"
            // preferences. apply writes it asynchronously.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
                    edit.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {
      // An empty name, a null map, or a name already being saved ends the call without work. A
      // skipped change stays dirty for a later saveIfChanged.
      if(fileName != null && fileName.length() >  0){
        if(cacheMap != null && !fileName.equals(this.savingFileName)) {
          Intent intent = new Intent(this, AudioCacheSaver.class);
          // The map is published under the name before the saver starts, because the intent
          // carries only FILENAME.
          AudioCacheService.putCache(fileName, cacheMap);
          intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME", fileName);
          this.savingFileName = fileName;
          // The stamp is taken before the saver starts, so anything changed during the write is
          // later than lastSaveTime and still counts as unsaved.
          this.saveStartTime = System.currentTimeMillis();
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, before any putCache, or when no map is registered under
        // that name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                return cacheMap.get(fileName);
            }
        }
        return null;
    }

    private void saveIfChanged() {
        // Saves under currentKey. While currentKey is empty, startSaver ignores the call and the
        // map stays dirty.
        if (isChangedSinceSave()) {
            startSaver(this.currentKey, this.cache);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds an existing cached file, with the same
     * FROM_URI and TO_PATH extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: both start at 0, so a fresh service counts as clean until its first
        // change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * recorded under another cache file. Only pending keys change the download counters; other
     * keys just get the DOWNLOADED broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.PATH");
                    // Fires the caller's autoplay intent after the item is recorded. A cancelled
                    // PendingIntent is ignored so the bookkeeping below still runs.
                    if (intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Pending keys release one active download. When the last one ends, the map is
                    // saved if dirty and the foreground notification is removed.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own. They only release
                // the pending entry and the active count.
                String cancelledKey = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.KEY");
                if (cancelledKey != null && cancelledKey.length() > 0 && AudioCacheService.this.isPending(cancelledKey)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(cancelledKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String failedKey = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.KEY");
                if (failedKey != null && failedKey.length() > 0 && AudioCacheService.this.isPending(failedKey)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(failedKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load replaces or fills the map for currentKey,
     * while MERGE_AND_DELETE folds another file's map into the current one and then discards that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheMap audioCacheMap;
            String action = intent.getAction();
            if ("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                // A LOADED result without a name has nothing to match and ends here.
                if (fileName == null) {
                    return;
                }
                if (fileName.length() > 0) {
                    if (!intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.MERGE_AND_DELETE", false)) {
                        // A plain load is applied only if its name is still currentKey, so a
                        // result for a name the service has switched away from does not replace
                        // the map.
                        if (fileName.equals(AudioCacheService.this.currentKey)) {
                            // switchToCache adopts the map the loader registered under this name,
                            // and merge=true copies the entries from the map in use into it.
                            AudioCacheService.this.switchToCache(fileName, true);
                            if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                                AudioCacheService.this.queuedFileName = "";
                            }
                            // Marks the map dirty so the combined entries reach the next save.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            // Cleared so that the same name can be loaded again.
                            AudioCacheService.this.loadingFileName = "";
                        }
                    } else if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentKey) && (audioCacheMap = AudioCacheService.getCache(fileName)) != null) {
                        // Merge the loaded cache into the current one, then delete its file
                        audioCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                        // The adopted map gets this service's listeners so it reports deletions
                        // and status changes like a map the service created.
                        audioCacheMap.statusListener = AudioCacheService.this.statusBroadcastListener;
                        // The merge runs only if the two maps differ and a current map exists. The
                        // loaded map receives the entries of the map in use and then replaces it.
                        if (!(audioCacheMap == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                            audioCacheMap.mergeFrom(AudioCacheService.this.cache);
                        }
                        AudioCacheService.this.cache = audioCacheMap;
                        // Registered under currentKey rather than under the loaded file's name, so
                        // the merged data is saved into the current file.
                        AudioCacheService.putCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
                        // The source file is deleted in the background, and the callback ignores
                        // the result.
                        final File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                        if (fileStreamPath.exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                }
                            }).execute(fileStreamPath.getAbsolutePath());
                        }
                        // The name is flagged in preferences once its file has been queued for
                        // deletion.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        // Drops the static entry for the consumed name, so only currentKey refers
                        // to the merged map.
                        if (AudioCacheService.cacheMap != null) {
                            AudioCacheService.cacheMap.remove(fileName);
                        }
                        // Marks the map dirty so the merged entries are saved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                // Only a cancellation of the tracked load is reported; results for other names are
                // ignored.
                if (cancelledFileName != null && cancelledFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                // For a merge load, a missing file is only flagged in preferences and no error is
                // broadcast. For a plain load, the error is reported if the name matches the
                // tracked load.
                if (intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, missingFileName);
                } else if (missingFileName != null && missingFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String failedFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                // Errors from merge loads are ignored. Errors from plain loads are reported only
                // if the name matches loadingFileName.
                if (!intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.MERGE_AND_DELETE", false) && failedFileName != null && failedFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFileName. Every outcome frees
     * the save slot and starts any queued load, but only SAVED moves lastSaveTime, so after a
     * cancellation or error the map stays dirty and a later saveIfChanged saves it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a matching successful save clears the dirty state. It is stamped with the
                    // time the save started, so a change made while the saver wrote stays unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load starts, so the save slot is free whatever
                    // that load triggers.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                // A cancelled save is reported with the same CANCELLED broadcast that load
                // cancellations use.
                if (cancelledFileName != null && cancelledFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String failedFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME");
                if (failedFileName != null && failedFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is accepted when its AUDIO_CACHE_FILENAME equals
     * currentKey or its URI is already in the current map. Downloads recorded under another cache
     * file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPending;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentKey that startDownload stamped when the download
            // began. A null name never matches.
            final boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentKey);
            // This check is a separate if. The chain below cannot match the same action, so at
            // most one branch runs per broadcast.
            if ("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH");
                    // The status change goes through statusBroadcastListener, so it also marks the
                    // map dirty and sends STATUS_CHANGE.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding is idempotent because pendingDownloads is a set, and startDownload
                    // has usually added the URI already.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadedUri = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(downloadedUri)) {
                        String downloadedPath = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener that reacts to
                        // DOWNLOADED already sees the item as cached.
                        AudioCacheService.this.cache.setCached(downloadedUri, true);
                        AudioCacheService.this.cache.setStatus(downloadedUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Downloads for the current cache file release an active count even when
                        // their URI is not in pendingDownloads. For other files, only pending URIs
                        // do.
                        if (isCurrentCache || AudioCacheService.this.isPending(downloadedUri)) {
                            wasPending = true;
                        } else {
                            wasPending = false;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(downloadedUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(downloadedUri, downloadedPath);
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A URI from another cache file that is also in the current map was handled
                    // above and is still forwarded here.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there
                        String targetPath = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH");
                        // The forward needs a cache file name, a URI and a target path; if any of
                        // them is empty, nothing is forwarded.
                        if (!(cacheFileName == null || cacheFileName.length() <= 0 || downloadedUri == null || downloadedUri.length() <= 0 || targetPath == null || targetPath.length() <= 0)) {
                            Intent updaterIntent = new Intent("com.velnovex.TreasureSongsOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied over first, and the three extras below then overwrite
                                // their keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.KEY", downloadedUri);
                            updaterIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.PATH", targetPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressUri = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI");
                if (progressUri != null && progressUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(progressUri))) {
                    long progressBytes = intent.getLongExtra("com.velnovex.TreasureSongsOffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.velnovex.TreasureSongsOffline.extra.TOTAL_BYTES", 0);
                    String progressPath = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH");
                    // The last '/' wins and '\\' is tried only if there is no '/'. Example:
                    // "dir/sub/a.mp3" gives index 7, plus 1 is 8, so the text is "a.mp3". A name
                    // with no separator is shown whole.
                    int separatorIndex = -1;
                    String fileName = "";
                    if (progressPath != null) {
                        // Show only the last path segment ('/' or '\\' separated)
                        separatorIndex = progressPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = progressPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            separatorIndex++;
                            fileName = progressPath.substring(separatorIndex);
                        } else {
                            fileName = progressPath;
                        }
                    }
                    // Absent progress extras default to 0. The shared builder is updated in place
                    // each time.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posting under the id passed to startForeground updates the single ongoing
                    // notification instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(cancelledUri)) {
                        // A cancellation sends no broadcast of its own beyond the STATUS_CHANGE
                        // that the status listener emits.
                        AudioCacheService.this.cache.setStatus(cancelledUri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isPending(cancelledUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(cancelledUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String failedUri = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI");
                if (failedUri != null && failedUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(failedUri))) {
                    AudioCacheService.this.cache.setStatus(failedUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.velnovex.TreasureSongsOffline.extra.ERROR_MESSAGE");
                    // Without an ERROR_MESSAGE, a generic ERROR is sent with an empty FILE.
                    // Otherwise the message is sent together with the URI.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(failedUri, errorMessage);
                    }
                    // Failed downloads release the pending entry and active count under the same
                    // rule as cancellations.
                    if (isCurrentCache || AudioCacheService.this.isPending(failedUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(failedUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update only overwrites the content text and
        // progress. setOnlyAlertOnce keeps those repeated updates silent.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // Created on first use; the completion handlers set it back to null once it is empty.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe: a null key or an absent set is never pending.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Also sent from the updater receiver, so listeners get DOWNLOADED whether the item was
     * recorded in the current map or in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters do nothing once onDestroy has set cache to null.
     */
    public final void setItemPriority(String key, int priority) {
        if (this.cache != null) {
            this.cache.setPriority(key, priority);
        }
    }

    public final void setItemPriorityStatus(String key, int priority, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setPriorityAndStatus(key, priority, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(key, cached);
        }
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    /**
     * Without a map, both name getters return "".
     */
    public final String getItemFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }

    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already downloading returns true at once without starting a second download or
        // counting it again.
        if (isPending(uri)) {
            return true;
        }
        if (this.cache != null && uri != null) {
            if (uri.length() > 0) {
                // Unless overwrite is set, a cached item whose file still exists is only marked
                // READY and answered with ALREADY_IN_CACHE. If the file is gone, the code falls
                // through and downloads it again.
                if (!overwrite && this.cache.isCached(uri)) {
                    String existingPath = this.cache.getFilePath(uri);
                    if (new File(existingPath).exists()) {
                        this.cache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, existingPath);
                        return true;
                    }
                }
                // Without a network, or with a null or empty URI or no map, the method returns
                // false and changes nothing.
                if (NetworkChecker.isAvailable()) {
                    this.cache.setStatus(uri, CacheItem.Status.QUEUED);
                    // The directory is created before the file name is stored, so the TO_PATH sent
                    // below points into an existing folder.
                    new File(this.cache.getDirectory()).mkdirs();
                    String fileName = this.cache.createFileName(uri);
                    this.cache.setFileName(uri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH", this.cache.getFilePath(uri));
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY", autoplay);
                    // Stamps currentKey so the receiver can tell whether the result belongs to the
                    // map in use or must be forwarded to the updater.
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.velnovex.TreasureSongsOffline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.velnovex.TreasureSongsOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The foreground notification, and with it activeDownloads, is started before
                    // the downloader service, and the URI is marked pending afterward.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean download(String uri) {
        // Shorthand for a plain download: no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    public final boolean deleteItem(final String key) {
        // Deletion requires a non-empty key, an existing map and a cached record. Otherwise it
        // returns false.
        if (this.cache != null && key != null && key.length() > 0 && this.cache.isCached(key)) {
            // A cached item with an empty path returns true without any change.
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in the background. Only a successful delete clears the
                    // cached flag, resets the status to READY and broadcasts DELETED; a failure
                    // broadcasts an error naming the path.
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setCached(key, false);
                                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the record is reset at once and nothing is
                    // broadcast.
                    this.cache.setCached(key, false);
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; receivers tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // FILE is sent as "" so listeners reading it get a string, not null.
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.TreasureSongsOffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void saveCache(String fileName) {
        // Saves the map in use under the given name, which may differ from currentKey. startSaver
        // also registers the map under that name in cacheMap.
        startSaver(fileName, this.cache);
    }

    final void switchToCache(String fileName, boolean merge) {
        // With no map registered under the name, a fresh empty map becomes current and a load
        // starts to fill it. Otherwise the registered map is adopted, optionally merged with the
        // map in use. Either way, currentKey becomes the name.
        AudioCacheMap audioCacheMap = getCache(fileName);
        if (audioCacheMap == null) {
            this.cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            this.cache.statusListener = statusBroadcastListener;
            putCache(fileName, this.cache);
            startLoad(fileName);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusBroadcastListener;
            // Merging is skipped when there is no map in use or when the registered map is already
            // the one in use.
            if (merge && !(this.cache == null || audioCacheMap == this.cache)) {
                audioCacheMap.mergeFrom(this.cache);
            }
            this.cache = audioCacheMap;
        }
        this.currentKey = fileName;
    }

    final void startLoad(String fileName) {
        // An empty name, or the name already loading, is ignored. The new name becomes
        // loadingFileName before the loader starts.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velnovex.TreasureSongsOffline.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // A queued load for the same name is dropped, since it is now running.
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    public final String getCacheDirectory() {
        // Returns "" once the map has been dropped in onDestroy.
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * The capacity of the maps the service creates.
     */
    static int getDefaultCapacity() {
        // Static so the field initializer for cache can call it before onCreate runs.
        return 1024;
    }
}
