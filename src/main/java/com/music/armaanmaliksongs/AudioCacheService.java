/*
 * Keeps the app's audio cache as a map from source URIs to cached entries and drives the separate
 * downloader, saver, loader and updater services through intents, reacting to their local
 * broadcasts. Downloads move an entry through QUEUED, DOWNLOADING and then DOWNLOADED, CANCELLED
 * or ERROR. Each change is stamped into lastChangeTime, and a save is started when it is newer
 * than lastSaveTime. The current map and its cache filename live in cacheMap and currentFile,
 * while a static filename-keyed registry lets maps be handed between services. The savingFile and
 * loadingFile guards stop a second save or load of the same file, and a pending load waits for the
 * running save to finish. The service stays in the foreground while activeDownloads is above zero,
 * and receivers must be registered in onCreate before any of this works.
 */
package com.music.armaanmaliksongs;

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
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service driven by onStartCommand actions and as a bound CacheService;
 * every CacheService query falls back to an empty result once onDestroy has cleared cacheMap.
 */
public class AudioCacheService extends Service implements CacheService {
	
	/**
	 * Cache filename that cacheMap belongs to, or empty when none is chosen yet; it is the default
	 * for SAVE_CACHE and LOAD_CACHE and is stamped into each download so results can be matched
	 * back to it.
	 */
	String currentFile="";
	
	AudioCacheMap cacheMap;
	/**
	 * Static, so maps outlive one service instance and can be found by cache filename; it is
	 * created lazily by putCacheMap and stays null until the first non-empty filename is
	 * registered.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private StatusListener listener;
	/**
	 * Number of downloads started by download() that hold the service in the foreground;
	 * finishDownload decrements it and clamps it at zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs whose downloads this instance is tracking; it is created on first add and set back to
	 * null when it becomes empty, so null means none.
	 */
	private Set<String> downloadingSet;
	/**
	 * Filename of the save in flight, empty when idle; startSaver refuses to start a second save
	 * of the same name, and the saver receiver clears it.
	 */
	private String savingFile;
	/**
	 * Filename of the load in flight, empty when idle; startLoad uses it the same way savingFile
	 * is used for saves, and the loader receiver clears it.
	 */
	private String loadingFile;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Filename to load once the running save reports back; startLoad and the saver receiver reset
	 * it to empty.
	 */
	private String pendingFile = "";
	/**
	 * Compared with lastSaveTime by hasUnsavedChanges, for example a change at 5000 ms and a save
	 * at 4000 ms means unsaved, and a later save at 6000 ms clears it.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * Receives the result of a delete performed inside AudioCacheMap and turns it into a DELETED
	 * broadcast, or an ERROR broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onItemDeleted(String fileUri, String path, boolean deleted)
		{
			if (deleted) {
				broadcastDeleted(fileUri, path);
			} else {
				broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};


	/**
	 * The map exists before onCreate, but its statusListener is only attached in onCreate.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(deleteListener);
	}

	@Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this service, so clients reach it only
        // through the CacheService interface.
        return new ServiceBinder<CacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients come back
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before the receivers are registered below and before any broadcast helper
        // runs.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        
        // From API 26 a notification needs a channel; the id "audio_cache" must match the one used
        // in getNotificationBuilder, and the channel is low importance, without badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    String name = getString(R.string.audio_manager_notification_channel);
		    NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
		    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    mChannel.setShowBadge(false);
		    mChannel.enableLights(false);
            mChannel.enableVibration(false);
		    notificationManager.createNotificationChannel(mChannel);
	    }
        
        // Replaces a missing map or the shared EMPTY placeholder, so that later setters never
        // write into the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        	cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this callback, item changes would neither broadcast STATUS_CHANGE nor stamp
        // lastChangeTime, and saveIfChanged would never fire.
        cacheMap.statusListener = statusCallback;
        
        // Each receiver is registered only once; its filter lists every result action of the
        // matching service, and the same instance is later unregistered in onDestroy.
        if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.armaanmaliksongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.music.armaanmaliksongs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.music.armaanmaliksongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.music.armaanmaliksongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.music.armaanmaliksongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save marked in flight, so the first startSaver call is not
				// blocked by a leftover name.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
    }

 	@Override
    public void onDestroy() {
		// Receivers are unregistered first, so results from still-running services, including the
		// save started below, no longer reach this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before saveIfChanged keeps the guard in startSaver from blocking
			// the final save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cacheMap is still set, since startSaver returns without doing anything
		// for a null map.
		saveIfChanged();
		if (cacheMap != null) {
			// The map may stay registered in cacheMaps after this service is gone, so its
			// listeners are detached to stop callbacks into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The intent and its action are expected to be non-null; START_NOT_STICKY below means the
		// system does not recreate the service with a null intent after killing it.
		final String action = intent.getAction();
		if (action.equals("com.music.armaanmaliksongs.AudioCache.action.START")) {
		    // nothing...
		} else if (action.equals("com.music.armaanmaliksongs.AudioCache.action.SAVE_CACHE")) {
			// Without a FILENAME extra the current cache file is used; if both are empty,
			// startSaver ignores the request.
			String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME"); 
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED absent or false the save always starts; with true it starts
			// only when a change is newer than the last completed save.
			if (intent.getBooleanExtra("com.music.armaanmaliksongs.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges()) {
				saveCacheFile(filename);
			}
		} else if (action.equals("com.music.armaanmaliksongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			// startLoad ignores an empty name or the name of a load that is already running.
			startLoad(filename);
		} else if (action.equals("com.music.armaanmaliksongs.AudioCache.action.SET_ITEM")) {
		    // nothing...
		} else if (action.equals("com.music.armaanmaliksongs.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI arrives as null, which download rejects with false.
            download(intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI"),
            		intent.getBooleanExtra("com.music.armaanmaliksongs.extra.OVERWRITE", false),
            		intent.getBooleanExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", false),
            		intent.getParcelableExtra("com.music.armaanmaliksongs.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.music.armaanmaliksongs.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI"));
		}
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
 	@Override
    public boolean downloadFile(final String uriString) {
		// Plain download with no overwrite and no autoplay.
		return download(uriString, false, false, null);
    }
    
 	@Override
    public boolean deleteItem(final String fileUri) {
		// Returns false without a map, with an empty URI, while offline, or when the entry is not
		// marked cached. A true result only means the request was accepted, since the actual
		// deletion reports back later through onDeleted.
		if (cacheMap == null
				|| fileUri == null
				|| fileUri.length() == 0
				|| !ConnectivityChecker.isConnected()
				|| !cacheMap.isCached(fileUri)) {
			return false;
		}
		final String path = cacheMap.getPath(fileUri);
		// A cached entry without a path has nothing on disk to remove, so it counts as done.
		if (path == null || path.length() == 0) {
			return true;
		}
		final File file = new File(path);
		// When the file is still on disk, the entry is reset only after FileDeleter reports
		// success, and a failure leaves it cached and sends an ERROR broadcast. When the file is
		// already gone, the entry is reset at once with no DELETED broadcast.
		if (file.exists()) {
			new FileDeleter(new FileDeleter.FileDeleteListener() {
				@Override
				public final void onDeleted(final boolean success) {
					if (success) {
						cacheMap.setCached(fileUri, false);
						cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
						broadcastDeleted(fileUri, path);
					} else {
						broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
					}
				}
			}
			).execute(path);
		} else {
			cacheMap.setCached(fileUri, false);
			cacheMap.setStatus(fileUri, CacheItem.CacheStatus.READY);
		}
		return true;
    }
    
    /*
     * CacheService...
     */
 	
 	@Override
    public final void setItemStatus(final String fileUri, final CacheItem.CacheStatus status) {
    	// Each setter does nothing after onDestroy has cleared cacheMap.
    	if (cacheMap != null) {
    		cacheMap.setStatus(fileUri, status);
    	}
    }
    
 	@Override
    public final void setItemCached(final String fileUri, final boolean exists) {
    	if (cacheMap != null) {
    		cacheMap.setCached(fileUri, exists);
    	}
    }
    
 	@Override
    public final void setItemProgress(final String fileUri, final int progress) {
    	if (cacheMap != null) {
    		cacheMap.setProgress(fileUri, progress);
    	}
    }
    
 	@Override
    public final CacheItem getItem(final String fileUri) {
    	if (cacheMap != null) {
    		return cacheMap.getItem(fileUri);
    	} else {
    		// Callers get CacheItem.empty() rather than null when no map is present.
    		return CacheItem.empty();
    	}
    }
    
 	@Override
    public final boolean isDownloaded(final String fileUri) {
    	if (cacheMap != null) {
    		// Reports whether the map holds an entry for the URI, not whether the file is cached;
    		// isCached answers that.
    		return cacheMap.hasItem(fileUri);
    	}
    	return false;
    }
    
 	@Override
    public final boolean isCached(final String fileUri) {
    	if (cacheMap != null) {
    		return cacheMap.isCached(fileUri);
    	}
    	return false;
    }
    
 	@Override
    public final String getItemPath(final String fileUri) {
    	if (cacheMap != null) {
    		return cacheMap.getPath(fileUri);
    	}
    	// An empty string, not null, signals that there is no map.
    	return "";
    }

    /**
     * The broadcast helpers below all send in-process local broadcasts with the default category,
     * keying the URI and path under FROM_URI and TO_PATH.
     */
    final void broadcastDeleted(final String fileUri, final String path) {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", fileUri);
		intent.putExtra("com.music.armaanmaliksongs.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastDownloaded(final String uriString, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", uriString);
		intent.putExtra("com.music.armaanmaliksongs.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.armaanmaliksongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.armaanmaliksongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * The URI goes under FILE and the human-readable text under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String fileUri, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.music.armaanmaliksongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.music.armaanmaliksongs.extra.FILE", fileUri);

		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Error with no message and an empty FILE extra, used when the failing item or reason is not
     * known here.
     */
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.armaanmaliksongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

    /** removeDownloading
     * removes the URI from downloadingSet,
     * dropping the set once it is empty
     * */
	private void removeDownloading(final String filename) {
		// Null-safe: removing from a null set or removing an unknown URI changes nothing.
		if (downloadingSet != null) {
			downloadingSet.remove(filename);
			if (downloadingSet.isEmpty()) {
				downloadingSet = null;
			}
		}
	}
	
	/**
	 * False for a null name or when nothing is tracked.
	 */
	final boolean isDownloading(final String filename) {
		return (downloadingSet != null && filename != null && downloadingSet.contains(filename));
	}
	
	/**
	 * The last finished download drops the count to zero, saves pending changes and leaves the
	 * foreground, removing the notification. For example, two running downloads give 2; the first
	 * finish leaves 1 and stays foreground, and the second reaches 0 and stops.
	 */
	private void finishDownload() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			AudioCacheService.this.stopForeground(true);
		}
	}

	private void addDownloading(final String filename) {
		if (downloadingSet == null) {
			// ArraySet keeps each URI at most once, so a second addDownloading for the same URI
			// has no effect.
			downloadingSet = new ArraySet<>();
		}
		downloadingSet.add(filename);
	}
	
	private static String fileName(final String uri) {
		if (uri == null) {
			return "";
		}
		int slashIndex = uri.lastIndexOf('/');
		if (slashIndex < 0) {
			slashIndex = uri.lastIndexOf('\\');
		}
		return (slashIndex >= 0) ? uri.substring(slashIndex + 1) : uri;
	}
	
	public final boolean download(final String uriString, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
    	
		// Checked before the null test; isDownloading is null-safe, so a repeat request for a
		// running URI just reports success.
		if (isDownloading(uriString)) {
			return true;
		}
		if (cacheMap == null
    			|| uriString == null
    			|| uriString.length() == 0) {
    		return false;
    	}
		// A cached entry whose file still exists is answered with ALREADY_IN_CACHE and no network
		// use; if the file has vanished, it falls through and is fetched again. With overwrite
		// set, this shortcut is skipped.
		if (!overwrite && cacheMap.isCached(uriString)) {
			String path = cacheMap.getPath(uriString);
    		File file = new File(path);
    		if (file.exists()) {
    			cacheMap.setStatus(uriString, CacheItem.CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", uriString);
				intent.putExtra("com.music.armaanmaliksongs.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		// The connectivity check comes after the cache check, so cached items are served offline.
		if (!ConnectivityChecker.isConnected()) {
			return false;
		}
		// QUEUED is set before the folder and filename are prepared; the downloader's DOWNLOADING
		// broadcast later moves it on.
		cacheMap.setStatus(uriString, CacheItem.CacheStatus.QUEUED);
		String folderPath = cacheMap.getFolderPath();
    	final File folder = new File(folderPath);
    	folder.mkdirs();
    	// The generated filename is stored in the map first, so that getPath below returns the
    	// destination path under the cache folder.
    	String filename = cacheMap.createFilename(uriString);
    	cacheMap.setFilename(uriString, filename);
	    Intent intent = new Intent(this, FileDownloader.class);
	    intent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", uriString);
		intent.putExtra("com.music.armaanmaliksongs.extra.TO_PATH", cacheMap.getPath(uriString));
		intent.putExtra("com.music.armaanmaliksongs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", autoplay);
		// The receiver compares this filename with currentFile when results arrive, to decide
		// whether they belong to the current map or must go through AudioCacheUpdater.
		intent.putExtra("com.music.armaanmaliksongs.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.music.armaanmaliksongs.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.music.armaanmaliksongs.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.music.armaanmaliksongs.extra.OVERWRITE", false);
		ArrayList<String> mimeArray = new ArrayList<String>();
		mimeArray.add("text/html");
		// The downloader is given text/html as a MIME type it should not accept.
		intent.putStringArrayListExtra("com.music.armaanmaliksongs.extra.UNACCEPTABLE_MIME_TYPES", mimeArray);
		// Uses the same notification id that PROGRESS updates reuse, so those updates replace this
		// notification in place.
		Notification notification = getNotificationBuilder().setContentText("").build();
		++activeDownloads;
		// Going foreground before starting the downloader keeps the service alive for the whole
		// transfer; the count rises first so finishDownload can balance it.
		startForeground(R.id.audio_download_notification, notification);
	    startService(intent);
	    addDownloading(uriString);
		return true;
	}
    
    
     final void startSetDownloaded(final String filename, final String uriString, final String filePath, final Intent intent) {
    	
		// Any empty argument drops the update silently.
		if (filename == null || filename.isEmpty()
				|| uriString == null || uriString.isEmpty()
				|| filePath == null || filePath.isEmpty()) {
			return;
		}
		
    	// Sends a download result to AudioCacheUpdater for a cache file that is not the current
    	// one. The original downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
    	// first, and the three puts that follow override any clashing keys.
    	final Intent serviceIntent = new Intent("com.music.armaanmaliksongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    	if (intent != null) {
    		serviceIntent.putExtras(intent.getExtras());
    	}
    	serviceIntent.putExtra("com.music.armaanmaliksongs.extra.AUDIO_CACHE_FILENAME", filename);
    	serviceIntent.putExtra("com.music.armaanmaliksongs.extra.KEY", uriString);
    	serviceIntent.putExtra("com.music.armaanmaliksongs.extra.PATH", filePath);
    	
    	ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * If no map is registered under filename, a fresh one is created, registered and filled by a
     * load from disk. Otherwise the registered map is reused with this service's listeners, and
     * with orphan set the entries of the previous map are merged into it. In both cases
     * currentFile becomes filename.
     */
    final void switchCache(final String filename, final boolean orphan) {
		AudioCacheMap map = getCacheMap(filename);
    	if (map == null) {
    		cacheMap = new AudioCacheMap(deleteListener);
    		cacheMap.statusListener = statusCallback;
    		putCacheMap(filename, cacheMap);
    		startLoad(filename);
    	} else {
    		map.deleteListener = deleteListener;
        	map.statusListener = statusCallback;
        	if (orphan && cacheMap != null && map != cacheMap) {
        		map.merge(cacheMap);
        	}
        	cacheMap = map;
    	}
    	currentFile = filename;
    }

    /**
     * A null or empty filename is ignored, and a null map removes the entry; the ConcurrentHashMap
     * is created on first use.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
		if (filename == null) {
			return;
		}
    	if (filename.length() > 0) {
    		if (cacheMaps == null) {
    			cacheMaps = new ConcurrentHashMap<>();
    		}
    		if (cacheMaps != null) {
    			if (map != null) {
    				cacheMaps.put(filename, map);
    			} else {
    				cacheMaps.remove(filename);
    			}
    		}
    	}
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void saveCacheFile(final String filename) {
    	startSaver(filename, cacheMap);
    }
    
    private void saveIfChanged() {
    	if (hasUnsavedChanges()) {
    		// Saves under currentFile, so nothing happens while no cache file is chosen.
    		startSaver(currentFile, cacheMap);
    	}
    }
    
    /** startSaver
     * starts the audio file cache saver service
     * */
    private void startSaver(final String filename, final AudioCacheMap map) {
		// Skipped for an empty name, a null map, or a save of the same name already in flight. The
		// intent carries only the filename, so the map is registered in cacheMaps under that name
		// before the saver starts.
		if (filename == null
				|| filename.length() == 0
				|| map == null
				|| filename.equals(this.savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
	    putCacheMap(filename, map);
    	intent.putExtra("com.music.armaanmaliksongs.extra.FILENAME", filename);
    	this.savingFile = filename;
    	ContextCompat.startForegroundService(this, intent);
    }
    
    public static AudioCacheMap getCacheMap(final String filename) {
		if (filename == null) {
			return null;
		}
    	// An empty name or an uncreated registry yields null.
    	if (filename.length() > 0 && cacheMaps != null) {
    		return cacheMaps.get(filename);
    	}
    	return null;
    }

    final void startLoad(final String filename) {
		// loadingFile is set before the loader starts, so a repeat call for the same file is
		// ignored until the loader reports back. A matching pendingFile is consumed here, so the
		// saver receiver does not load it a second time.
		if (filename == null
				|| filename.length() == 0
				|| filename.equals(this.loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
    	intent.putExtra("com.music.armaanmaliksongs.extra.FILENAME", filename);
    	this.loadingFile = filename;
    	startService(intent);
    	if (filename.equals(pendingFile)) {
    		pendingFile = "";
    	}
    }

    final boolean mergeCache(final String filename) {
		
		// Does nothing when filename is empty, is the current file, or has no registered map, and
		// then returns false.
		if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
			AudioCacheMap otherCache = getCacheMap(filename);
		
			if (otherCache != null) {
			
				if (otherCache != null) {
					otherCache.deleteListener = deleteListener;
					otherCache.statusListener = statusCallback;
					// Current entries are merged into the other map, which then becomes the
					// current map and is registered under currentFile, not under its own name.
					if (otherCache != cacheMap && cacheMap != null) {
						otherCache.merge(cacheMap);
					}
					cacheMap = otherCache;
					putCacheMap(currentFile, cacheMap);
				}
		    
				// Resolves the name inside the app's private files directory; deletion runs in the
				// background and its result is ignored.
				File file = getFileStreamPath(filename);
				final String filePath = file.getAbsolutePath();
	    	if (file.exists()) {
	    		new FileDeleter(new FileDeleter.FileDeleteListener() {
	
						@Override
						public final void onDeleted(final boolean success) {
							
						}
	    		
	    		}).execute(filePath);
	    	}
	    	// The merged file is marked not found and removed from the registry, so it is neither
	    	// looked up nor merged again.
	    	markNotFound(this, filename);
	    	putCacheMap(filename, null);
	    	return true;
		    }
    	}
    	return false;
    }

    static boolean isNotFound(final Context context, final String filename) {
		// filename must be non-null, since length() is called on it; the flag key is "notfound_"
		// followed by the name, for example "notfound_cache2".
		if (filename.length() > 0) {
    		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if (prefs != null) {
    			return prefs.getBoolean("notfound_" + filename, false);
    		}
    	}
		return false;
    }

    private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
    		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null) {
    				editor.putBoolean("notfound_" + filename, true);
    				// apply() writes to disk asynchronously while the in-memory preferences update
    				// at once.
    				editor.apply();
    			}
    		}
    	}
    }
    
    private boolean hasUnsavedChanges() {
    	// True only when the latest status change is strictly newer than the latest confirmed
    	// save, and false while both are still zero.
    	return lastChangeTime > lastSaveTime;
    }
    
    /*
	 * Status listener that broadcasts item status changes
     */
    
    private StatusListener statusCallback = new StatusListener() {
		// Runs for every status change in the attached map: it stamps lastChangeTime, broadcasts
		// STATUS_CHANGE with the enum name, and forwards the change to listener when one is set.
		@Override
		public final void onStatusChanged(final String fileUri, final CacheItem.CacheStatus status) {
			
			lastChangeTime = System.currentTimeMillis();
		
			Intent intent = new Intent();
			intent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.music.armaanmaliksongs.extra.STATUS", status.name());
			intent.putExtra("com.music.armaanmaliksongs.extra.FILE", fileUri);
			localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
            	listener.onStatusChanged(fileUri, status);
            }
		}
	};
	
	/**
	 * FileDownloaderReceiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.AUDIO_CACHE_FILENAME");
	        // The filename extra is the currentFile recorded when the download began, so a result
	        // is treated as current only if the cache file has not changed since.
	        boolean isCurrentFile = (filename != null && filename.equals(currentFile));
	        
	        if ("com.music.armaanmaliksongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		        String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI");
		        if (uriString != null
		        		&& uriString.length() > 0
	        			&& (isCurrentFile || cacheMap.hasItem(uriString))) {
			        String filePath = intent.getStringExtra("com.music.armaanmaliksongs.extra.TO_PATH");

			        cacheMap.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADING);
					// Tracking is added here as well as in download, so later DOWNLOADED,
					// CANCELLED and ERROR events for this URI can release it.
					addDownloading(uriString);
				
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.DOWNLOADING");
			        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        downloadingIntent.putExtra("com.music.armaanmaliksongs.extra.FROM_URI", uriString);
			        downloadingIntent.putExtra("com.music.armaanmaliksongs.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
		        }
	        }
	        if ("com.music.armaanmaliksongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		        String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI");
					if (uriString != null && uriString.length() > 0) {
				        if (isCurrentFile || cacheMap.hasItem(uriString)) {
					        String filePath = intent.getStringExtra("com.music.armaanmaliksongs.extra.TO_PATH");
					        
					        // Cached is set before status, so STATUS_CHANGE listeners already see
					        // the entry as cached.
					        cacheMap.setCached(uriString, true);
					        cacheMap.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);
					        if (intent.getBooleanExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", false)) {
	        					PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.armaanmaliksongs.extra.AUTOPLAY_INTENT");
	        					if (autoplayIntent != null) {
			        				try {
										// A cancelled PendingIntent is ignored, and the download
										// still completes normally.
										autoplayIntent.send();
			        				} 
			        				catch (PendingIntent.CanceledException e) {
			        				}
	        					}
					        }
					        
					        // Computed before removeDownloading, which would otherwise make
					        // isDownloading false. Results for a different cache file decrement
					        // the count only when this instance is tracking the URI.
					        boolean decrement = isCurrentFile ? true : isDownloading(uriString);
							removeDownloading(uriString);
						
							broadcastDownloaded(uriString, filePath);
							if (decrement) {
								finishDownload();
							}
				        } 
				        // A result for another cache file is also recorded in that file through
				        // AudioCacheUpdater; this branch can run even after the block above
				        // handled the URI in the current map.
				        if (!isCurrentFile) {
					        String filePath = intent.getStringExtra("com.music.armaanmaliksongs.extra.TO_PATH");
					        startSetDownloaded(filename, uriString, filePath, intent);
				        }
					}
		        
	        } else if ("com.music.armaanmaliksongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
		        String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI");
					if (uriString != null && uriString.length() > 0) {
				        if (isCurrentFile || cacheMap.hasItem(uriString)) {
					        // Byte counts are cast to int for the progress bar, so values above
					        // Integer.MAX_VALUE wrap.
					        long progress = intent.getLongExtra("com.music.armaanmaliksongs.extra.PROGRESS_BYTES", 0);
					        long total = intent.getLongExtra("com.music.armaanmaliksongs.extra.TOTAL_BYTES", 0);
					        String pathString = intent.getStringExtra("com.music.armaanmaliksongs.extra.TO_PATH");
					        String shortName = (pathString != null) ? fileName(pathString) : "";
					        
			    			Notification notification = getNotificationBuilder().setContentText(shortName)
			                        .setProgress((int)total, (int)progress, false)
			                        .build();
				            
				            // Reuses the foreground notification id, so each progress update
				            // replaces the one shown by download().
				            notificationManager.notify(R.id.audio_download_notification, notification);
				        }
					}
	        } else if ("com.music.armaanmaliksongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI");
					if (uriString != null && uriString.length() > 0) {
				        if (isCurrentFile || cacheMap.hasItem(uriString)) {
				            // The status is always recorded, but the foreground count is only
				            // released for current-file downloads or URIs this instance tracks.
				            cacheMap.setStatus(uriString, CacheItem.CacheStatus.CANCELLED);
							if (isCurrentFile || isDownloading(uriString)) {
								removeDownloading(uriString);
								finishDownload();		
							}
				        }
					}
	        } else if ("com.music.armaanmaliksongs.FileDownloader.broadcast.ERROR".equals(action)) {
			    String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.FROM_URI");
					if (uriString != null && uriString.length() > 0) {
				        if (isCurrentFile || cacheMap.hasItem(uriString)) {
				            // A non-empty downloader message is rebroadcast on the ERROR action;
				            // otherwise a bare error without a message is sent.
				            cacheMap.setStatus(uriString, CacheItem.CacheStatus.ERROR);
		    	            String errorMessage = intent.getStringExtra("com.music.armaanmaliksongs.extra.ERROR_MESSAGE");
		    	            if (errorMessage != null && errorMessage.length() > 0) {
		    	            	Intent errorIntent = new Intent();
		    	            	errorIntent.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.ERROR");
		    	            	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	            	errorIntent.putExtra("com.music.armaanmaliksongs.extra.FILE", errorMessage);
		    	            	localBroadcastManager.sendBroadcast(errorIntent);
		    	            } else {
		    	            	broadcastError();
		    	            }
							if (isCurrentFile || isDownloading(uriString)) {
								removeDownloading(uriString);
								finishDownload();		
							}
				        }
					}
	        }
	    }
	};

	/**
	 * AudioCacheLoaderReceiver
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// MERGE_AND_DELETE loads are handled by mergeCache even when the filename
					// differs from currentFile; plain loads are applied only when the loaded file
					// is still the current one, or when there is no current file yet.
					if (intent.getBooleanExtra("com.music.armaanmaliksongs.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current cacheMap and delete its file
						boolean success = mergeCache(filename);
						if (success) {
							// Marks the merged content as changed, so the next saveIfChanged or
							// ONLY_IF_CHANGED save writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile) || currentFile.length() == 0) {
						// orphan is true, so entries gathered in the previous map before this load
						// finished are merged into the loaded map.
						switchCache(filename, true);
						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					// The guard is cleared only for the load it refers to, so a LOADED for some
					// other file does not unblock a running load.
					if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
	        } else if ("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				// Cancellations for a file other than the one loading are ignored.
				if (filename != null && filename.equals(loadingFile)) {
        			broadcastCancelled(filename);
					loadingFile = "";
        		}
	        } else if ("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				// For a merge load a missing file is only flagged in preferences, with no error
				// broadcast.
				if (intent.getBooleanExtra("com.music.armaanmaliksongs.extra.MERGE_AND_DELETE", false)) {
					// once the loader responds, mark the file as missing
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
            			broadcastError();
	        			loadingFile = "";
	        		}
				}
	        } else if ("com.music.armaanmaliksongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				// Errors from merge loads are ignored; otherwise only the load in flight reports
				// them.
				if (!intent.getBooleanExtra("com.music.armaanmaliksongs.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile)) {
            		broadcastError();
	        		loadingFile = "";
				}
	        }
	    }
	};
	
	
	/**
	 * AudioCacheSaverReceiver
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				// A SAVED result for any name other than the save in flight is ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.music.armaanmaliksongs.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.music.armaanmaliksongs.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);

					savingFile = "";
					// Frees the guard first, then runs the load that was waiting on this save.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
	        } else if ("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	// A cancelled save leaves lastSaveTime unchanged, so the changes still count as
	        	// unsaved.
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
            		broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
        		}
	        } else if ("com.music.armaanmaliksongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.music.armaanmaliksongs.extra.FILENAME");
				// Like cancel, an error leaves the changes unsaved and still starts the waiting
				// load.
				if (filename != null && filename.equals(savingFile)) {
            		broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
        		}
	        }
	    }
	};
	
	
	/**
	 * AudioCacheUpdaterReceiver
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Handles results from AudioCacheUpdater for downloads that belonged to another cache
	        // file, keyed by KEY and PATH.
	        if ("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
	        	String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
        			String filePath = intent.getStringExtra("com.music.armaanmaliksongs.extra.PATH");
        			if (intent.getBooleanExtra("com.music.armaanmaliksongs.extra.AUTOPLAY", false)) {
        				PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.armaanmaliksongs.extra.AUTOPLAY_INTENT");
        				if (autoplayIntent != null) {
			        		try {
                				autoplayIntent.send();
			        		} 
			        		catch (PendingIntent.CanceledException e) {
			        		}
        				}
		        	}
					// DOWNLOADED is broadcast either way; the foreground count is released only
					// when this instance still tracks the URI.
					if (isDownloading(uriString)) {
						removeDownloading(uriString);
						broadcastDownloaded(uriString, filePath);
						finishDownload();
					} else {
						broadcastDownloaded(uriString, filePath);
					}
				}
	        } else if ("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
	        	String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					// No broadcast on cancel, only release of the tracked download.
					if (isDownloading(uriString)) {
						removeDownloading(uriString);
						finishDownload();
					}
				}
	        } else if ("com.music.armaanmaliksongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
	        	String uriString = intent.getStringExtra("com.music.armaanmaliksongs.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					// Same as cancel: the foreground slot is released and nothing is broadcast.
					if (isDownloading(uriString)) {
						removeDownloading(uriString);
						finishDownload();
					}
				}
	        }
	    }
	};
	
	
	/**
	 * Built once and reused, so each progress update only changes text and progress. The channel
	 * id matches the one created in onCreate, and setOnlyAlertOnce keeps repeated updates from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null) {
    		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                     .setContentTitle(getString(R.string.status_downloading))
                     .setCategory(Notification.CATEGORY_SERVICE)
                     .setSmallIcon(android.R.drawable.stat_sys_download)
                     .setTicker("")
                     .setOnlyAlertOnce(true)
                     .setOngoing(true)
                     .setShowWhen(false);
    	}
		return notificationBuilder;
	}
	
}
