/*
 * Keeps an in-memory map from audio URIs to local files and hands the work of downloading items,
 * saving the map and loading or merging saved maps to separate worker services. Requests arrive
 * through onStartCommand intents or direct calls on the bound service. Each worker answers with
 * local broadcasts, and four inner receivers turn those answers back into state changes on the
 * current map and into the service's own local broadcasts. A static registry keyed by cache file
 * name holds maps that are being saved, loaded or switched away from, while currentFileName,
 * savingFileName and loadingFileName stop the same save or load from being started twice. A
 * counter of outstanding download requests keeps the service in the foreground; when it falls to
 * zero, unsaved changes are saved and the notification is removed.
 */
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

public class AudioCacheService extends Service implements TrackInfoLoader
{
    /**
     * Field initializers run before this body, so deleteCallback and statusListener already exist
     * when the first map is built; onCreate builds another map only if this one was cleared or is
     * AudioCacheMap.EMPTY.
     */
    public AudioCacheService()
    {
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        currentFileName = "";
        queuedFileName = "";
    }

    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    public void onCreate()
    {
        super.onCreate();
        // Must be set before the receivers are registered below and before any broadcast method
        // runs, since all of them send or listen through this in-process manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one used in
        // notificationBuilder, or progress notifications have no channel to post to.
        if(Build.VERSION.SDK_INT >= 26)
        {
            // With low importance and the flags below, download progress
            // shows without sound, lights, vibration or badge.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Nothing from this channel appears on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The statusListener assignment below is what makes every state change stamp
        // lastChangeTime and go out as a STATUS_CHANGE broadcast.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	    cache.statusListener = statusListener;
        // Each receiver is created and registered once per service lifetime; onDestroy unregisters
        // it and sets the field back to null, so a later onCreate registers a fresh one.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev717264.app887920.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the save name here keeps a stale value from making startSaver skip the
                // next save for that name.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, so loadFile is not blocked by a name left over from an
                // earlier lifetime.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    public void onDestroy()
    {
    	// Receivers go first so no late worker result can touch the map while it is being saved
    	// and detached.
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
        // savingFileName was cleared just above, so this final save starts even if a save of the
        // same name is still running.
        saveIfChanged();
	    if (cache != null)
	    {
		    // A map kept in the static registry outlives this service; detaching the callbacks
		    // stops it from calling into a destroyed instance.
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

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Routing by action: SAVE_CACHE saves, LOAD_CACHE loads, DOWNLOAD and DELETE act on one
        // URI; START and SET_ITEM pass every test and do nothing beyond keeping the service
        // started.
        String action = intent.getAction();
        // Any action equal to SAVE_CACHE already differs from START, so only SAVE_CACHE reaches
        // this branch.
        if(!action.equals("com.mivorio.dev717264.app887920.AudioCache.action.START") && action.equals("com.mivorio.dev717264.app887920.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file; if that is empty
            // too, the null or empty name is ignored by startSaver.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change has come after the
            // last successful save; the current map is saved under fileName even when that names
            // another file.
            if(!onlyIfChanged || hasChanged())
                requestSave(fileName);
        } else
        if(action.equals("com.mivorio.dev717264.app887920.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // loadFile ignores an empty name and a name whose load is already in flight.
            loadFile(fileName);
        } else
        if(!action.equals("com.mivorio.dev717264.app887920.AudioCache.action.SET_ITEM"))
            if(action.equals("com.mivorio.dev717264.app887920.AudioCache.action.DOWNLOAD"))
                download(intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT"));
            else
            if(action.equals("com.mivorio.dev717264.app887920.AudioCache.action.DELETE"))
                deleteDownload(intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI"));
        // 2 is Service.START_NOT_STICKY: if the process is killed, the system does not recreate
        // the service just to redeliver this intent.
        return 2;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    public final void setProgress(String fromUri, int progress)
    {
        // These setters forward to the current map and do nothing once onDestroy has cleared it.
        if(cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setProgress(String fromUri, int progress, CacheItem.CacheState cacheState)
    {
        if(cache != null)
            cache.setProgress(fromUri, progress, cacheState);
    }

    public final void setState(String fromUri, CacheItem.CacheState cacheState)
    {
        if(cache != null)
            cache.setState(fromUri, cacheState);
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if(cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    public final String getCacheDirectory()
    {
        // An empty string stands for no directory when the map is gone.
        return cache != null ? cache.getDirectory() : "";
    }

    public final void mergeAndDelete(String fileName)
    {
        // Skipped for an empty name, for a name flagged by markNotFound after an earlier merge
        // attempt, and for the current file, which cannot be merged into itself; a null name
        // throws at length().
        if(fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", true);
            // The MERGE_AND_DELETE flag is what sends the loader's result into the merging branch
            // of AudioCacheLoaderReceiver instead of the plain load path.
            startService(intent);
        }
    }

    /**
     * Switching order matters: the outgoing map is registered and saved before selectCache
     * replaces it, so its entries stay with their own file. Only when no file was current yet are
     * the entries gathered so far merged into the selected map. Example: current "" then
     * setCacheFile("b") with "b" registered merges the current entries into b's map; current "a"
     * then setCacheFile("b") saves a's map under "a" and selects b without merging. With no map at
     * all, nothing is saved or merged.
     */
    public final void setCacheFile(String fileName)
    {
        if(fileName.length() <= 0)
            return;
        if(cache != null)
        {
            if(fileName.equals(currentFileName))
                return;
            if(currentFileName == null || currentFileName.length() <= 0)
            {
                selectCache(fileName, true);
                return;
            }
            saveCurrent();
        }
        selectCache(fileName, false);
    }

    public final boolean download(String fromUri)
    {
        // Plain request: an existing file is reused, nothing is played afterwards.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri)
    {
        // Only QUEUED or DOWNLOADING items get a cancel request; the map's state and the
        // foreground count are left alone here and change when FileDownloaderReceiver handles the
        // CANCELLED result.
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState cacheState = cache.getState(fromUri);
            if(cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev717264.app887920.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache file name and timestamp travel with the request in the same way as in
                // download.
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without acting when there is no map, the URI is empty, NetworkState reports no
     * network, or the item is not marked downloaded. Otherwise it returns true at once, even while
     * removal is still running: an item with no recorded path counts as deleted with no change, a
     * missing file is marked not downloaded and READY on the spot, and an existing file is removed
     * by a FileDeleteTask whose result updates the map later.
     */
    public final boolean deleteDownload(final String fromUri)
    {
        boolean deleted = false;
        if(cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isAvailable() || !cache.isDownloaded(fromUri))
            return deleted;
        final String path = cache.getPath(fromUri);
        if(path == null || path.length() <= 0)
            deleted = true;
        else
        if(new File(path).exists())
        {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                public void onResult(boolean success)
                {
                    // On success the item goes back to not downloaded and READY and DELETED is
                    // broadcast with the old path; on failure only an ERROR broadcast goes out and
                    // the map still says downloaded.
                    if(success)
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
            deleteTask.execute(new String[] {
                path
            });
            deleted = true;
        } else
        {
            cache.setDownloaded(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheState.READY);
            deleted = true;
        }
        return deleted;
    }

    public final CacheItem getItem(String fromUri)
    {
        // These lookups fall back to an empty CacheItem, false or an empty string once onDestroy
        // has cleared the map.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean contains(String fromUri)
    {
        return cache != null ? cache.contains(fromUri) : false;
    }

    public final boolean isDownloaded(String fromUri)
    {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    public final String getPath(String fromUri)
    {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getFileName(String fromUri)
    {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    static int defaultCacheSize()
    {
        // Used as the first constructor argument of every AudioCacheMap built in this service.
        return 1024;
    }

    /**
     * Flags live in the SharedPreferences file "AudioCacheService" (mode 0 is MODE_PRIVATE) under
     * "notfound_" plus the name, for example "notfound_main" for a file called main. Null or empty
     * names are never flagged, and nothing in this service clears a flag once set.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        if(fileName == null || fileName.length() <= 0)
            return false;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", 0);
        if (sharedPrefs != null)
            return sharedPrefs.getBoolean((new StringBuilder()).append("notfound_").append(fileName).toString(), false);
        return false;
    }

    private static void markNotFound(Context context, String fileName)
    {
        if(fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", 0);
        if (null != sharedPrefs)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (null != editor)
            {
                editor.putBoolean((new StringBuilder()).append("notfound_").append(fileName).toString(), true);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so isNotFound sees the flag immediately.
                editor.apply();
            }
        }
    }

    /**
     * The registry is static, so it is shared by every instance in the process and survives
     * onDestroy; passing a null map removes the name, while null or empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (map != null)
                    caches.put(fileName, map);
                else
                    caches.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCache(String fileName)
    {
        // Null for an empty name, an unknown name, or before anything was registered.
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    private void startSaver(String fileName, AudioCacheMap map)
    {
        // A second request for the name already being saved is dropped. savingFileName holds a
        // single name, so the saver receiver reacts only to results for the most recently started
        // save.
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering first puts the map in the registry under this name before the saver
            // service is started.
            registerCache(fileName, map);
            intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * mergeCurrent asks for the current map to be merged into an already registered one. For an
     * unknown name, an empty map is registered at once and loaded from disk. The LOADED result
     * calls back here and then picks up that registered entry.
     */
    private void selectCache(String fileName, boolean mergeCurrent)
    {
        AudioCacheMap map = getCache(fileName);
        if(map == null)
        {
            // The new empty map becomes current at once and is registered under the name; when the
            // load finishes, the LOADED handler calls selectCache(fileName, true) again and picks
            // up whatever map is then registered under that name.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else
        {
            // A map found in the static registry may still carry another instance's callbacks;
            // rewiring sends its events to this service.
            map.deleteCallback = deleteCallback;
			map.statusListener = statusListener;
            // Merging happens only when asked and only between two different maps, so a map is
            // never merged into itself.
            if(mergeCurrent && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // Set last in both branches; the LOADED handler compares incoming names against it.
        currentFileName = fileName;
    }

	private void saveIfChanged()
	{
        // Does nothing without an unsaved change, and startSaver also ignores an empty current
        // file name. Runs from onDestroy and whenever the download count reaches zero.
        if(hasChanged())
        {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
	}

    private void saveCurrent()
    {
        // Registering the outgoing map keeps it reachable by name after cache is replaced, so a
        // later selectCache of the same name reuses it instead of loading from disk.
        registerCache(currentFileName, cache);
        requestSave(currentFileName);
    }

    private boolean hasChanged()
    {
        // Both times start at 0, so a fresh service reports no change. Example: a status change at
        // 5000 ms after a save confirmed at 4000 ms gives true; a SAVED result at 6000 ms makes it
        // false again. Failed or cancelled saves leave lastSaveTime alone, so the change stays
        // pending.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder()
    {
        // One builder is created lazily and then reused, so each PROGRESS update changes the text
        // and bar of the same ongoing notification, and setOnlyAlertOnce keeps the repeated notify
        // calls silent.
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void requestSave(String fileName)
    {
        // Always hands over the current map, whatever file fileName names; for example SAVE_CACHE
        // with FILENAME "x" saves the current entries under "x".
        startSaver(fileName, cache);
    }

    private void addPending(String fromUri)
    {
        // Created lazily; the receivers set it back to null once it empties, which is why
        // isPending checks for null.
        if(pendingSet == null)
            pendingSet = new ArraySet<>();
        pendingSet.add(fromUri);
    }

    final boolean isPending(String fromUri)
    {
        return pendingSet != null && fromUri != null && pendingSet.contains(fromUri);
    }

    /**
     * Each call raises the counter. The downloader and updater receivers, and download when it
     * starts no downloader, lower it and leave the foreground only when it reaches 0, clamping it
     * there.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        // The same notification id is used by PROGRESS updates through notificationManager.notify,
        // so they replace this foreground notification rather than adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseForeground()
    {
        // Example: two queued downloads raise the count to 2; the first release leaves 1 and keeps
        // the foreground, the second reaches 0, saves any change and removes the notification.
        // Clamping keeps a surplus release from driving the count negative.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final void loadFile(String fileName)
    {
        // A load already in flight for this name is not started again; loadingFileName is cleared
        // when its result arrives.
        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
        // Set before starting the loader so a repeat call made before the result arrives is
        // ignored.
        loadingFileName = fileName;
        startService(intent);
        if(fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * overwrite requests overwriting and autoplay requests autoplay. Returns true if the URI is
     * already pending, is already cached, or has been queued. Returns false for a missing map, an
     * empty URI or no network. The foreground notification is shown before any of these checks.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // An outstanding request for the URI returns true without touching the counter, so each
        // pending URI is counted once.
        if(isPending(fromUri))
            return true;
        // The counter rises before any check; every path that returns without queuing a download
        // calls releaseForeground to balance it.
        showForeground(notificationBuilder().setContentText("").build());
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            // an existing file is reused unless overwriting was requested
            if(!overwrite && cache.isDownloaded(fromUri))
            {
                String path = cache.getPath(fromUri);
                // A recorded path whose file has vanished falls through and is downloaded again.
                if((new File(path)).exists())
                {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    releaseForeground();
                    return true;
                }
            }
            // Without a network the request falls through to the release below and returns false.
            if(NetworkState.isAvailable())
            {
                // QUEUED is set here; DOWNLOADING only comes later from the worker's DOWNLOADING
                // broadcast.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The new path is stored in the map first, then read back from it for TO_PATH, so
                // the worker and the map agree on the target.
                String newPath = cache.createPath(fromUri);
                cache.setPath(fromUri, newPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev717264.app887920.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", autoplay);
                // Tagging the request with the current cache file lets FileDownloaderReceiver tell
                // whether a result belongs to the current map or must be recorded in another file.
                intent.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev717264.app887920.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev717264.app887920.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The foreground count raised above stays until a downloader or updater result for
                // this URI releases it.
                addPending(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", toPath);
        // Sent with the existing path so listeners can use the cached file without a download.
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // FILE is set to an empty string, so this error is not tied to any URI; it is used for
        // failed loads and saves and for downloader errors that carry no message.
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Unlike broadcastError, this one names the affected URI and carries a readable message.
        intent.putExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Two fields are declared here: listener, forwarded to only when non-null, and statusListener,
     * which is attached to every map this service adopts.
     */
    private TrackInfoLoader.CacheStatusListener listener, statusListener =
			new TrackInfoLoader.CacheStatusListener()
	{
		public void onStatusChanged(String fileName, CacheItem.CacheState cacheState)
		{
			// Stamping the change time on every status change is what makes hasChanged true, so
			// the map is saved when downloads finish or the service is destroyed.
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

	private AudioCacheMap.DeleteCallback deleteCallback =
			new AudioCacheMap.DeleteCallback()
	{
	    // Turns deletions reported by the map into DELETED or ERROR broadcasts, matching what
	    // deleteDownload sends for its own deletions.
	    public void onDeleted(String fromUri, String path, boolean success)
	    {
	        if(success)
		        broadcastDeleted(fromUri, path);
	        else
	            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, new Object[] {path}));
	    }
    };

    /**
     * Handles AudioCacheLoader results. A LOADED with the merge flag folds a registered map for
     * another file into the current one; a plain LOADED counts only for the current file. Other
     * results are reported only when their name matches loadingFileName, while merge results are
     * flagged as not found or dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean merging = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                    if (merging)
                    {
                        AudioCacheMap map = null;
                        // Nothing happens unless a map is registered under a name other than the
                        // current one.
                        if (!fileName.equals(currentFileName))
                            map = getCache(fileName);
                        if (map != null)
                        {
                            if (map != null)
                            {
                            	map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                // mergeFrom copies the current map's entries into the loaded map,
                                // which then becomes the current map.
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);
                                cache = map;
                                // The current name is re-pointed at the merged map so later
                                // lookups and saves use it.
                                registerCache(currentFileName, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion result is ignored.
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                    public void onResult(boolean success)
                                    {
                                    }

                                });
                                deleteTask.execute(new String[] {
                                    path
                                });
                            }
                            // Flagging the name stops mergeAndDelete from trying it again, and
                            // removing it from the registry drops the loaded map under its old
                            // name.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && caches != null)
                                caches.remove(fileName);
                            // Stamping a change makes the next saveIfChanged save the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if (fileName.equals(currentFileName))
                    {
                        // loadingFileName is cleared only after this call, so if no map is
                        // registered under the name, the loadFile inside selectCache is skipped
                        // rather than starting a second load.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so mergeAndDelete stops asking for it;
                // a missing file during a normal load is reported only for the load in flight.
                if (merging)
                    markNotFound(AudioCacheService.this, fileName);
                else
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without flagging the name, so a later
                // mergeAndDelete can try again.
                if (!merging && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Results are handled only when they match savingFileName; in each case the name is
            // cleared so the next save can start, and a queued load is started afterwards.
            if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Only a confirmed save updates this time; CANCELLED and ERROR below leave it,
                    // so hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev717264.app887920.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            {
                if ("com.mivorio.dev717264.app887920.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                    String fileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName))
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
     * forCurrentFile is true when a result is tagged with the current cache file. Otherwise the
     * result is used only if the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The result's cache file tag decides ownership: results for the current file are
            // applied to the current map, others only when the current map already holds the URI.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                // Marking the URI pending here makes a later download call for it return at once
                // instead of queuing a duplicate.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev717264.app887920.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev717264.app887920.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // This is a separate if, not an else-if, so a DOWNLOADING action also reaches the else
            // chain below and matches none of its actions.
            if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentFile || cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    // The requester may have cancelled its PendingIntent; that
                                    // case is swallowed and the download still counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Must be computed before the URI leaves the pending set, or isPending
                        // would always be false here.
                        boolean counted = forCurrentFile || isPending(fromUri);
                        if (pendingSet != null)
                        {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only results for the current file or a pending URI release the
                        // foreground count raised in download.
                        if (counted)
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
                    if (!forCurrentFile)
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        // The cache file name, URI and target path must all be present to record
                        // the download in another file.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.mivorio.dev717264.app887920.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra from the downloader result is copied, then the cache
                            // file name, KEY and PATH are set explicitly. A URI that the current
                            // map also holds is recorded in both the current map and the other
                            // file.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev717264.app887920.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev717264.app887920.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev717264.app887920.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            {
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri)))
                    {
                        // Sizes are cast to int for the progress bar, so the bar reflects them
                        // only up to Integer.MAX_VALUE bytes.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev717264.app887920.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev717264.app887920.extra.TOTAL_BYTES", 0L);
                        String displayName = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.TO_PATH");
                        if(displayName == null)
                            displayName = "";
                        else
                        {
                            // Keeps the text after the last slash, or after the last backslash
                            // when there is no slash; for example "/sdcard/audio/track.mp3" shows
                            // as "track.mp3".
                            int separatorIndex = displayName.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = displayName.lastIndexOf('\\');
                            if (separatorIndex >= 0)
                                displayName = displayName.substring(separatorIndex + 1);
                        }
                        Notification notification = notificationBuilder().setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Same id as the foreground notification, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri)))
                    {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Pending removal and the count release happen only for results this
                        // service counted, same rule as for DOWNLOADED.
                        boolean counted = forCurrentFile || isPending(fromUri);
                        if (counted)
                        {
                            if (pendingSet != null)
                            {
                                pendingSet.remove(fromUri);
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
                if ("com.mivorio.dev717264.app887920.FileDownloader.broadcast.ERROR".equals(action))
                {
                    String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cache.contains(fromUri)))
                    {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE");
                        // A message from the worker is passed on with the URI; without one only
                        // the generic ERROR broadcast goes out.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev717264.app887920.AudioCache.broadcast.ERROR");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev717264.app887920.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.mivorio.dev717264.app887920.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else
                            broadcastError();
                        boolean counted = forCurrentFile || isPending(fromUri);
                        if (counted)
                        {
                            if (pendingSet != null)
                            {
                                pendingSet.remove(fromUri);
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
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED always
     * broadcasts DOWNLOADED, but only a pending URI releases the foreground count; CANCELLED and
     * ERROR release pending URIs silently and change nothing in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev717264.app887920.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                // As in FileDownloaderReceiver, a cancelled PendingIntent is
                                // ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // A URI that left the pending set already had its count released, so only the
                    // DOWNLOADED broadcast is sent for it.
                    if (isPending(fromUri))
                    {
                        if (pendingSet != null)
                        {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty())
                                pendingSet = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingSet != null)
                    {
                        pendingSet.remove(fromUri);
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
            if ("com.mivorio.dev717264.app887920.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887920.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingSet != null)
                    {
                        pendingSet.remove(fromUri);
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

    /**
     * Package-visible; set in onCreate and used by every broadcast and receiver registration.
     */
    LocalBroadcastManager localBroadcastManager;
	/**
	 * Process-wide registry of maps by cache file name, shared by all instances and kept across
	 * onDestroy.
	 */
	private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a request still outstanding; null whenever empty.
     */
    private Set<String> pendingSet;
    /**
     * The map all public methods act on; null after onDestroy, which is why they check for null.
     */
    private AudioCacheMap cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file the current map belongs to; empty until selectCache sets it.
     */
    private String currentFileName;
    /**
     * Name of the save in flight, or empty when none is running.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty when none is running.
     */
    private String loadingFileName;
    /**
     * Wall-clock milliseconds of the latest status change and of the latest confirmed save,
     * compared by hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Load to start once a running save finishes; loadFile clears it when that name is loaded.
     */
    private String queuedFileName;
    /**
     * showForeground calls not yet matched by a release; kept at zero or above.
     */
    private int activeDownloads;
}
