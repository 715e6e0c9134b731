package com.velnovex.TreasureSongsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share. Each handles one request at
 * a time on its worker thread, in the foreground, since AudioCacheService starts them with
 * startForegroundService. Each answers with a broadcast that copies the request's extras, as
 * FileDownloader's do. A stopService while a request runs answers CANCELLED instead.
 */
public abstract class AudioCacheWorker extends IntentService {

    static final String EXTRA_FILENAME = "com.velnovex.TreasureSongsOffline.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    private final String broadcastPrefix;
    private Intent runningRequest;
    LocalBroadcastManager broadcastManager;

    AudioCacheWorker(String name) {
        super(name);
        broadcastPrefix = "com.velnovex.TreasureSongsOffline." + name + ".broadcast.";
    }

    /**
     * Does the request's work and returns the name of the broadcast that answers it.
     */
    abstract String handle(Intent request);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected final void onHandleIntent(Intent request) {
        synchronized (this) {
            runningRequest = request;
        }
        String result = handle(request);
        synchronized (this) {
            if (runningRequest == request) {
                broadcast(result, request);
            }
            runningRequest = null;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (runningRequest != null) {
                broadcast("CANCELLED", runningRequest);
                runningRequest = null;
            }
        }
        super.onDestroy();
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }
}
