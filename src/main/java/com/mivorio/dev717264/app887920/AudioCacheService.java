package com.mivorio.dev717264.app887920;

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
 * Owns the active AudioCacheMap, which is named by a cache file name. It drives the loader, saver,
 * updater and downloader services through intents and turns their local broadcasts into
 * AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements TrackInfoLoader
{
    public AudioCacheService()
    {
        // A map exists from construction so the accessors work before onCreate. It gets only the
        // delete callback here, and the status listener is attached in onCreate.
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        currentFileName = "";
        queuedFileName = "";
    }

    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        if(Build.VERSION.SDK_INT >= 26)
        {
            // Importance 2 is IMPORTANCE_LOW. Together with the flags below, download progress
            // shows without sound, lights, vibration or badge.
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            // -1 is VISIBILITY_SECRET, so nothing from this channel appears on the lock screen.
            notificationchannel.setLockscreenVisibility(-1);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // The map is replaced only when it is missing or is the shared EMPTY map, so the one built
        // in the constructor is kept.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	    // Attaching the listener routes every status change through statusListener, which stamps
	    // lastChangeTime and rebroadcasts it.
	    cache.statusListener = statusListener;
        // Each receiver is registered once. onDestroy unregisters it and nulls the field, so a
        // later onCreate registers it again.
        if(downloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentfilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentfilter1);
                // The saving name is reset with a new registration, so a result for a save started
                // before it cannot match.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.LOADED");
            intentfilter2.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentfilter2.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter2.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentfilter2);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.SAVED");
            intentfilter3.addAction("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter3.addAction("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentfilter3);
        }
    }

    /**
     * Receivers are unregistered first so no late result touches the map being released. The
     * pending save runs next, while cache is still set, and the callbacks are detached last.
     */
    public void onDestroy()
    {
    	if (downloaderReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(downloaderReceiver);
		    downloaderReceiver = null;
	    }
    	if (saverReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(saverReceiver);
		    saverReceiver = null;
		    savingFileName = "";
	    }
	    if (loaderReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    loadingFileName = "";
	    }
	    if (updaterReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(updaterReceiver);
		    updaterReceiver = null;
	    }
        // This must run before cache is nulled, because startSaver ignores a null map. The saver
        // finds the map through the static caches table after this service is gone.
        saveIfChanged();
	    if (cache != null)
	    {
		    // The map may stay reachable in the static caches table. Detaching the callbacks keeps
		    // it from calling back into this destroyed service.
		    cache.statusListener = null;
		    cache.deleteCallback = null;
	    }
	    cache = null;
        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Return value 2 is START_NOT_STICKY: after being killed, the service is not restarted to
     * redeliver a command.
     */
    public int onStartCommand(Intent intent, int i, int j)
    {
        String s = intent.getAction();
        if(!s.equals("com.mivorio.dev717264.app887920.AudioCache.action.START") && s.equals("com.mivorio.dev717264.app887920.AudioCache.action.SAVE_CACHE"))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
            // An empty FILENAME extra falls back to the current cache file. If both are empty,
            // startSaver ignores the request.
            if((s1 == null || s1.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                s1 = currentFileName;
            boolean flag = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, a save is always requested, even when nothing changed.
            if(!flag || hasChanged())
                requestSave(s1);
        } else
        if(s.equals("com.mivorio.dev717264.app887920.AudioCache.action.LOAD_CACHE"))
        {
            String s2 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
            // loadFile ignores an empty name and a name that is already loading.
            if((s2 == null || s2.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                s2 = currentFileName;
            loadFile(s2);
        } else
        if(!s.equals("com.mivorio.dev717264.app887920.AudioCache.action.SET_ITEM"))
            if(s.equals("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD"))
                download(intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT"));
            else
            if(s.equals("com.mivorio.dev717264.app887920.AudioCache.action.DELETE"))
                deleteDownload(intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI"));
        return 2;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    public final void setProgress(String s, int i)
    {
        if(cache != null)
            cache.setProgress(s, i);
    }

    public final void setProgress(String s, int i, CacheItem.CacheState cachestate)
    {
        if(cache != null)
            cache.setProgress(s, i, cachestate);
    }

    public final void setState(String s, CacheItem.CacheState cachestate)
    {
        if(cache != null)
            cache.setState(s, cachestate);
    }

    public final void setDownloaded(String s, boolean flag)
    {
        if(cache != null)
            cache.setDownloaded(s, flag);
    }

    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Does nothing for an empty name, a name recorded as not found, or the current file, which
     * would merge into itself. The LOADED result with MERGE_AND_DELETE does the merge and deletion
     * in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String s)
    {
        if(s.length() > 0 && !isNotFound(this, s) && !s.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * When no file is named yet, the unnamed map in use is merged into the selected one, so items
     * added earlier are kept. Otherwise the current map is registered and saved under its old name
     * before switching, and no merge takes place. Selecting the current name again does nothing.
     */
    public final void setCacheFile(String s)
    {
        if(s.length() <= 0)
            return;
        if(cache != null)
        {
            if(s.equals(currentFileName))
                return;
            if(currentFileName == null || currentFileName.length() <= 0)
            {
                selectCache(s, true);
                return;
            }
            saveCurrent();
        }
        selectCache(s, false);
    }

    public final boolean download(String s)
    {
        return download(s, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request carries the current cache file
     * name, so the downloader's CANCELLED result can be matched by FileDownloaderReceiver.
     */
    public final void cancelDownload(String s)
    {
        if(cache != null && s != null && s.length() > 0)
        {
            CacheItem.CacheState cachestate = cache.getState(s);
            if(cachestate == CacheItem.CacheState.QUEUED || cachestate == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev717264.app887920.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a deletion was started or the state was reset, and false when there is
     * nothing to do. With an empty stored path it returns true and changes nothing. An existing
     * file is deleted in the background, and the item is reset and DELETED is broadcast only on
     * success. A file that is already gone is reset at once, without a broadcast.
     */
    public final boolean deleteDownload(final String fromUri)
    {
        boolean flag = false;
        if(cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isAvailable() || !cache.isDownloaded(fromUri))
            return flag;
        final String path = cache.getPath(fromUri);
        if(path == null || path.length() <= 0)
            flag = true;
        else
        if(new File(path).exists())
        {
            FileDeleteTask filedeletetask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                public void onResult(boolean flag)
                {
                    if(flag)
                    {
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, new Object[] {
                            path
                        }));
                    }
                }

            });
            filedeletetask.execute(new String[] {
                path
            });
            flag = true;
        } else
        {
            cache.setDownloaded(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheState.READY);
            flag = true;
        }
        return flag;
    }

    /**
     * These accessors return neutral values while no map is held, for example after onDestroy.
     */
    public final CacheItem getItem(String s)
    {
        return cache != null ? cache.getItem(s) : CacheItem.empty();
    }

    public final boolean contains(String s)
    {
        return cache != null ? cache.contains(s) : false;
    }

    public final boolean isDownloaded(String s)
    {
        return cache != null ? cache.isDownloaded(s) : false;
    }

    public final String getPath(String s)
    {
        return cache != null ? cache.getPath(s) : "";
    }

    public final String getFileName(String s)
    {
        return cache != null ? cache.getFileName(s) : "";
    }

    /**
     * Size given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Not-found flags live in private preferences under "notfound_" plus the file name; for a file
     * named x the key is notfound_x. This class only ever sets the flag and never clears it.
     */
    private static boolean isNotFound(Context context, String s)
    {
        if(s == null || s.length() <= 0)
            return false;
        SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", 0);
        if (sharedpreferences != null)
            return sharedpreferences.getBoolean((new StringBuilder()).append("notfound_").append(s).toString(), false);
        return false;
    }

    private static void markNotFound(Context context, String s)
    {
        if(s == null || s.length() <= 0)
            return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", 0);
        if (null != sharedPrefs)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor)
            {
                editor.putBoolean((new StringBuilder()).append("notfound_").append(s).toString(), true);
                editor.apply();
            }
        }
    }

    /**
     * Process-wide table from cache file name to map, so the saver, the loader and later
     * selections all share the same map object. A null map removes the entry, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCache(String s, AudioCacheMap audiocachemap)
    {
        if(s != null && s.length() > 0)
        {
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (audiocachemap != null)
                    caches.put(s, audiocachemap);
                else
                    caches.remove(s);
            }
        }
    }

    public static AudioCacheMap getCache(String s)
    {
        return s != null && s.length() > 0 && caches != null ? caches.get(s) : null;
    }

    /**
     * Only one save per name runs at a time, and a second request for the name already saving is
     * dropped. The map is registered before the saver starts so the saver can look it up by name.
     * Because it is started with startForegroundService, the saver has to enter the foreground
     * promptly on API 26 and later.
     */
    private void startSaver(String s, AudioCacheMap audiocachemap)
    {
        if(s != null && s.length() > 0 && audiocachemap != null && !s.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(s, audiocachemap);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s);
            savingFileName = s;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * flag asks for the current map to be merged into an already registered one. For an unknown
     * name, an empty map is registered at once and loaded from disk. The LOADED result calls back
     * here and then picks up that registered entry.
     */
    private void selectCache(String s, boolean flag)
    {
        AudioCacheMap audiocachemap = getCache(s);
        if(audiocachemap == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
            registerCache(s, cache);
            loadFile(s);
        } else
        {
            // A registered map may have had its callbacks detached by onDestroy, so they are
            // reattached before it becomes the active map.
            audiocachemap.deleteCallback = deleteCallback;
			audiocachemap.statusListener = statusListener;
            if(flag && cache != null && audiocachemap != cache)
                audiocachemap.mergeFrom(cache);
            cache = audiocachemap;
        }
        currentFileName = s;
    }

	/**
	 * Saves the current map only when a status change happened after the last confirmed save.
	 */
	private void saveIfChanged()
	{
        if(hasChanged())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
	}

    private void saveCurrent()
    {
        registerCache(currentFileName, cache);
        requestSave(currentFileName);
    }

    /**
     * lastChangeTime is stamped by status changes and completed loads. lastSaveTime is stamped
     * only when SAVED arrives. Both start at 0, so a new instance reports no change.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A single builder is reused so every progress update edits the same ongoing notification, and
     * setOnlyAlertOnce keeps the updates silent.
     */
    private NotificationCompat.Builder notificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void requestSave(String s)
    {
        startSaver(s, cache);
    }

    /**
     * URIs whose download this instance started or saw begin. Receivers drop the set back to null
     * once it is empty.
     */
    private void addPending(String s)
    {
        if(pendingSet == null)
            pendingSet = new ArraySet<>();
        pendingSet.add(s);
    }

    final boolean isPending(String s)
    {
        return pendingSet != null && s != null && pendingSet.contains(s);
    }

    /**
     * Each call raises the counter. The downloader and updater receivers, and download when it
     * starts no downloader, lower it and leave the foreground only when it reaches 0, clamping it
     * there.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseForeground()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starting the same name twice while it is loading is ignored. If the name was waiting in the
     * queue, it is taken off.
     */
    final void loadFile(String s)
    {
        if(s == null || s.length() <= 0 || s.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s);
        loadingFileName = s;
        startService(intent);
        if(s.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * flag requests overwriting and flag1 requests autoplay. Returns true if the URI is already
     * pending, is already cached, or has been queued. Returns false for a missing map, an empty
     * URI or no network. The foreground notification is shown before any of these checks.
     */
    public final boolean download(String s, boolean flag, boolean flag1, PendingIntent pendingintent)
    {
        if(isPending(s))
            return true;
        showForeground(notificationBuilder().setContentText("").build());
        if(cache != null && s != null && s.length() > 0)
        {
            // an existing file is reused unless overwriting was requested
            if(!flag && cache.isDownloaded(s))
            {
                // A cached entry counts only while its file still exists; otherwise the item is
                // downloaded again.
                String s1 = cache.getPath(s);
                if((new File(s1)).exists())
                {
                    cache.setState(s, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(s, s1);
                    releaseForeground();
                    return true;
                }
            }
            if(NetworkState.isAvailable())
            {
                // The item is QUEUED before the downloader starts, so cancelDownload can act on it
                // at once.
                cache.setState(s, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The new path is stored first, and TO_PATH reads it back from the map.
                String s2 = cache.createPath(s);
                cache.setPath(s, s2);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", cache.getPath(s));
                intent.putExtra("com.mivorio.dev717264.app887920.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", flag1);
                // The downloader echoes this name, which tells the receiver whether a result
                // belongs to this map or to another cache file.
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingintent != null)
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", pendingintent);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev717264.app887920.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
                // Marking the URI pending makes a repeated download call return early.
                addPending(s);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    private void broadcastAlreadyInCache(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILE", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change stamps lastChangeTime, which is what hasChanged compares against
     * lastSaveTime, and is rebroadcast as STATUS_CHANGE with the enum's name.
     */
    private TrackInfoLoader.CacheStatusListener listener, statusListener =
			new TrackInfoLoader.CacheStatusListener()
	{
		public void onStatusChanged(String fileName, CacheItem.CacheState cacheState)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.dev717264.app887920.extra.STATUS", cacheState.name());
			intent.putExtra("com.mivorio.dev717264.app887920.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);
			if (null != listener)
				listener.onStatusChanged(fileName, cacheState);
		}
	};

	/**
	 * Reports the outcome of deletions made by the map itself as DELETED or as an error with the
	 * path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback =
			new AudioCacheMap.DeleteCallback()
	{
	    public void onDeleted(String fromUri, String path, boolean success)
	    {
	        if(success)
		        broadcastDeleted(fromUri, path);
	        else
	            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, new Object[] {path}));
	    }
    };

    /**
     * Turns loader results into AudioCache broadcasts. Plain loads count only for the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.LOADED".equals(s))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (s3 != null && s3.length() > 0)
                {
                    boolean flag1 = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                    // A merge comes from a file other than the current one. Current entries are
                    // merged into that file's registered map, which becomes the active map under
                    // currentFileName. The source file is then deleted, marked not found and
                    // dropped from the table, so mergeAndDelete never picks it again.
                    if (flag1)
                    {
                        AudioCacheMap audiocachemap = null;
                        if (!s3.equals(currentFileName))
                            audiocachemap = getCache(s3);
                        if (audiocachemap != null)
                        {
                            if (audiocachemap != null)
                            {
                            	audiocachemap.deleteCallback = deleteCallback;
                                audiocachemap.statusListener = statusListener;
                                if (audiocachemap != cache && cache != null)
                                    audiocachemap.mergeFrom(cache);
                                cache = audiocachemap;
                                registerCache(currentFileName, cache);
                            }
                            File file = getFileStreamPath(s3);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask filedeletetask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                    public void onResult(boolean flag2)
                                    {
                                    }

                                });
                                filedeletetask.execute(new String[] {
                                    path
                                });
                            }
                            markNotFound(AudioCacheService.this, s3);
                            if (s3 != null && s3.length() > 0 && caches != null)
                                caches.remove(s3);
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(s3);
                        }
                    } else
                    if (s3.equals(currentFileName))
                    {
                        selectCache(s3, true);
                        if (s3.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(s3);
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.CANCELLED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (s2 != null && s2.equals(loadingFileName))
                {
                    broadcastCancelled(s2);
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                boolean flag = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked not found so later merges skip it. Failed
                // merges send no error broadcast.
                if (flag)
                    markNotFound(AudioCacheService.this, s1);
                else
                if (s1 != null && s1.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.ERROR".equals(s))
            {
                String s4 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                boolean flag2 = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                if (!flag2 && s4 != null && s4.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Results count only for the name in savingFileName. After any final result, a queued load
     * starts, so a load never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.SAVED".equals(s))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (s3 != null && s3.equals(savingFileName))
                {
                    // The save time is taken on confirmation, not on request.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", s3);
                    localBroadcastManager.sendBroadcast(intent2);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.CANCELLED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (s2 != null && s2.equals(savingFileName))
                {
                    broadcastCancelled(s2);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            {
                if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.ERROR".equals(s))
                {
                    String s1 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                    if (s1 != null && s1.equals(savingFileName))
                    {
                        broadcastError();
                        savingFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0)
                        {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * flag is true when a result is tagged with the current cache file. Otherwise the result is
     * used only if the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            String s1 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME");
            boolean flag = s1 != null && s1.equals(currentFileName);
            if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADING".equals(s))
            {
                String s8 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                if (s8 != null && s8.length() > 0 && (flag || cache.contains(s8)))
                {
                    String s11 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                    cache.setState(s8, CacheItem.CacheState.DOWNLOADING);
                    addPending(s8);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", s8);
                    intent2.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", s11);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADED".equals(s))
            {
                String s7 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                if (s7 != null && s7.length() > 0)
                {
                    if (flag || cache.contains(s7))
                    {
                        String s10 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        cache.setDownloaded(s7, true);
                        cache.setState(s7, CacheItem.CacheState.DOWNLOADED);
                        boolean flag1 = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                        if (flag1)
                        {
                            PendingIntent pendingintent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT");
                            if (pendingintent != null)
                                try {
                                    pendingintent.send();
                                } catch (PendingIntent.CanceledException canceledexception) {
                                }
                        }
                        // Taken before the URI leaves the pending set, because isPending reads
                        // that set.
                        boolean flag2 = flag || isPending(s7);
                        if (pendingSet != null)
                        {
                            pendingSet.remove(s7);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        broadcastDownloaded(s7, s10);
                        // Only downloads counted here lower the counter. At zero, the map is saved
                        // and the progress notification is removed.
                        if (flag2)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads that belong to another cache file are recorded there
                    if (!flag)
                    {
                        String s9 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        if (s1 != null && s1.length() > 0 && s7 != null && s7.length() > 0 && s9 != null && s9.length() > 0)
                        {
                            // All the download extras are forwarded, including AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater's SAVED result can still trigger
                            // playback. KEY and PATH name the item in the other cache file.
                            Intent intent2 = new Intent("com.mivorio.dev717264.app887920.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", s1);
                            intent2.putExtra("com.mivorio.dev717264.app887920.extra.KEY", s7);
                            intent2.putExtra("com.mivorio.dev717264.app887920.extra.PATH", s9);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else
            {
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.PROGRESS".equals(s))
                {
                    String s6 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (s6 != null && s6.length() > 0 && (flag || cache.contains(s6)))
                    {
                        long l1 = intent.getLongExtra("com.mivorio.dev717264.app887920.extra.PROGRESS_BYTES", 0L);
                        long l2 = intent.getLongExtra("com.mivorio.dev717264.app887920.extra.TOTAL_BYTES", 0L);
                        String s8a = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        if(s8a == null)
                            s8a = "";
                        else
                        {
                            // The notification shows only the file name, for example
                            // "/a/b/song.mp3" becomes "song.mp3". A backslash is the fallback
                            // separator.
                            int i1 = s8a.lastIndexOf('/');
                            if (i1 < 0)
                                i1 = s8a.lastIndexOf('\\');
                            if (i1 >= 0)
                                s8a = s8a.substring(i1 + 1);
                        }
                        Notification notification = notificationBuilder().setContentText(s8a)
                                .setProgress((int) l2, (int) l1, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.CANCELLED".equals(s))
                {
                    String s5 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (s5 != null && s5.length() > 0 && (flag || cache.contains(s5)))
                    {
                        cache.setState(s5, CacheItem.CacheState.CANCELLED);
                        boolean flag3 = flag || isPending(s5);
                        if (flag3)
                        {
                            if (pendingSet != null)
                            {
                                pendingSet.remove(s5);
                                if (pendingSet.isEmpty())
                                    pendingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.ERROR".equals(s))
                {
                    String s3 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (s3 != null && s3.length() > 0 && (flag || cache.contains(s3)))
                    {
                        cache.setState(s3, CacheItem.CacheState.ERROR);
                        String s4 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                        if (s4 != null && s4.length() > 0)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE", s4);
                            intent2.putExtra("com.mivorio.dev717264.app887920.extra.FILE", s3);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        else
                            broadcastError();
                        boolean flag4 = flag || isPending(s3);
                        if (flag4)
                        {
                            if (pendingSet != null)
                            {
                                pendingSet.remove(s3);
                                if (pendingSet.isEmpty())
                                    pendingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }

    /**
     * Handles results for downloads recorded into another cache file. Only pending keys change the
     * foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.SAVED".equals(s))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (s3 != null && s3.length() > 0)
                {
                    String s4 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.PATH");
                    boolean flag1 = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                    if (flag1)
                    {
                        PendingIntent pendingintent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT");
                        if (pendingintent != null)
                            try {
                                pendingintent.send();
                            } catch (PendingIntent.CanceledException canceledexception) {
                            }
                    }
                    if (isPending(s3))
                    {
                        if (pendingSet != null)
                        {
                            pendingSet.remove(s3);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        broadcastDownloaded(s3, s4);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        // A key not pending here is still reported as downloaded, but the counter
                        // is left alone.
                        broadcastDownloaded(s3, s4);
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.CANCELLED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (s2 != null && s2.length() > 0 && isPending(s2))
                {
                    if (pendingSet != null)
                    {
                        pendingSet.remove(s2);
                        if (pendingSet.isEmpty())
                            pendingSet = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (s1 != null && s1.length() > 0 && isPending(s1))
                {
                    if (pendingSet != null)
                    {
                        pendingSet.remove(s1);
                        if (pendingSet.isEmpty())
                            pendingSet = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    LocalBroadcastManager localBroadcastManager;
	private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingSet;
    private AudioCacheMap cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private String currentFileName;
    private String savingFileName;
    private String loadingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    private String queuedFileName;
    private int activeDownloads;
}
