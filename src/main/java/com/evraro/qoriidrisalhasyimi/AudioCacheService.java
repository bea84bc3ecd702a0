/*
 * A started and bindable Android service that keeps an audio cache store and hands every store
 * query and update to it, returning empty defaults when no store is set. It queues downloads and
 * background deletes for URLs, and saves or loads the whole store through separate downloader,
 * saver and loader services. Each of those services answers with broadcasts that the inner
 * receivers registered in onCreate pick up. The receivers update the matching entry's state and
 * send the service's own AudioCache broadcasts. The loading and saving file names tie each reply
 * to its request, and a pending load waits until a save has finished. onDestroy saves to the last
 * loaded file and then drops the store.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evraro.qoriidrisalhasyimi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Set only when a load reply is accepted; onDestroy saves to it, and while it is still empty
	 * saveCache returns at once, so nothing is written.
	 */
	String loadedFileName = "";
	/**
	 * Name of the load in flight: loader replies with any other name are dropped, and a second
	 * request for the same name is skipped until this one is cleared.
	 */
	private String loadingFileName;
	private String savingFileName;
	private boolean loading;
	private boolean saving;
	/**
	 * A load to run once the current save ends: each saver reply branch calls loadCache with it.
	 */
	String pendingLoadFileName = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Starts as a fresh map, is swapped for the map a load returns, and is set to null in
	 * onDestroy, after which the delegating methods return defaults.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	/**
	 * Outside listener; the wrapper listener given to the store calls it after sending the
	 * STATUS_CHANGE broadcast.
	 */
	private StatusListener listener;

	
	@Override
	public CacheItem getItem(String urlstring) {
		// When the store is null, which is the case after onDestroy, the delegating methods return
		// an empty item, an empty string, false or NONE instead of throwing.
		if (cache != null) return cache.getItem(urlstring);
		else return CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		if (cache != null) return cache.getCacheDirPath();
		else return "";
	}

	@Override
	public void setListener(StatusListener listener) {
		// Kept here rather than passed to the store, which only ever gets the wrapper listener, so
		// it stays in place when a load swaps the store.
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	@Override
	public void setProgressStatus(String key, int progress, CacheState status) {
		if (cache != null) cache.setProgressStatus(key, progress, status);
	}

	@Override
	public void setStatus(String key, CacheState status) {
		if (cache != null) cache.setStatus(key, status);
	}

	@Override
	public void setFilePath(String key, String path) {
		if (cache != null) cache.setFilePath(key, path);
	}

	@Override
	public void setComplete(String key, boolean complete) {
		if (cache != null) cache.setComplete(key, complete);
	}
	
	/**
	 * Returns true if it either reports a cached file or starts a download, and false for a null
	 * store, an empty URL or no network; force skips the cache check.
	 */
	public boolean startDownload(final String urlstring, boolean force, boolean play) {
		if (cache == null) return false;
		if (urlstring == null || urlstring.length() <= 0) return false;

		// A cached entry counts only if its file still exists: if the file was removed from disk,
		// control falls through and the URL is downloaded again.
		if (!force && cache.isCached(urlstring)) {
			String filepath = cache.getFilePath(urlstring);
			File file = new File(filepath);
			if (file.exists()) {
				cache.setStatus(urlstring, CacheState.READY);
				Intent toIntent = new Intent();
				toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.ALREADY_IN_CACHE");
				toIntent.addCategory(Intent.CATEGORY_DEFAULT);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", urlstring);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", filepath);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", play);
				sendBroadcast(toIntent);
				return true;
			}
		}

		// Checked after the cache lookup, so files already cached are still reported while
		// offline.
		if (!NetworkUtils.isAvailable()) return false;

		cache.setStatus(urlstring, CacheState.QUEUED);
		// Creates the cache directory first so the downloader has a folder to write into.
		File dir = new File(cache.getCacheDirPath());
		dir.mkdirs();
		// The generated path is stored in the entry and then read back for the TO_PATH extra, so
		// the downloader and the entry agree on the target.
		String path = cache.generatePath(urlstring);
		cache.setFilePath(urlstring, path);

		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", urlstring);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", cache.getFilePath(urlstring));
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", play);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		intent.putStringArrayListExtra("com.evraro.qoriidrisalhasyimi.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(intent);
		return true;
	}

	@Override
	public boolean contains(String urlstring) {
		if (cache != null) return cache.contains(urlstring);
		else return false;
	}

	@Override
	public boolean isCached(String urlstring) {
		if (cache != null) return cache.isCached(urlstring);
		else return false;
	}

	@Override
	public CacheState getStatus(String key) {
		if (cache != null) return cache.getStatus(key);
		else return CacheState.NONE;
	}

	@Override
	public String getFilePath(String key) {
		if (cache != null) return cache.getFilePath(key);
		else return "";
	}

	@Override
	public String getFileName(String urlstring) {
		if (cache != null) return cache.getFileName(urlstring);
		else return "";
	}

	@Override
	public String generatePath(String urlstring) {
		if (cache != null) return cache.generatePath(urlstring);
		else return "";
	}
	
    /**
     * Returns early on an empty name, a null store, or a save of the same name that has not yet
     * finished.
     */
    final void saveCache(String filename) {
    	if (filename == null || filename.length() <= 0) return;
    	if (cache == null) return;
    	if (filename.equals(this.savingFileName)) return;

    	final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    	// The cast needs the store to be an AudioCacheMap; the whole map goes to the saver in the
    	// intent.
    	intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    	intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
    	// Flag and name are set before the saver starts so the saver receiver can match its reply.
    	saving = true;
    	savingFileName = filename;
    	startService(intent);
    }

    /**
     * Has the same guards as saveCache, keyed on loadingFileName; the loaded map comes back
     * through the loader receiver.
     */
    final void loadCache(String filename) {
    	if (filename == null || filename.length() <= 0) return;
    	if (cache == null) return;
    	if (filename.equals(this.loadingFileName)) return;

    	final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    	intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
    	loading = true;
    	loadingFileName = filename;
    	startService(intent);
    	// If pendingLoadFileName is "a.dat", a call to loadCache("a.dat") starts that load and
    	// clears it here, so the saver receiver won't start it a second time.
    	if (filename.equals(this.pendingLoadFileName)) {
    		this.pendingLoadFileName = "";
    	}
    }

	/**
	 * Returns false only for a null store, an empty URL or an uncached entry; otherwise it returns
	 * true, even when the background delete later fails and an ERROR broadcast is sent.
	 */
	public boolean deleteCachedFile(final String urlstring) {
		if (cache == null) return false;
		if (urlstring == null || urlstring.length() <= 0) return false;
		if (!cache.isCached(urlstring)) return false;
		final String filepath = cache.getFilePath(urlstring);
		// With no stored path there is nothing to delete, and the entry is left as it is.
		if (filepath == null || filepath.length() <= 0) return true;

		// Nothing on disk to delete, so only reset the cache entry
		if (!new File(filepath).exists()) {
			cache.setComplete(urlstring, false);
			cache.setStatus(urlstring, CacheState.READY);
			return true;
		}

		// Run in the background to avoid blocking the interface. The answer goes to the store
		// the delete began with, which onDestroy may since have taken from the field.
		final AudioCacheStore cache = this.cache;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean result) {
				// On success the entry is marked incomplete and READY, which keeps it in the store
				// so it can be downloaded again, and DELETED carries both the URL and the path.
				if (result) {
					cache.setComplete(urlstring, false);
					cache.setStatus(urlstring, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.DELETED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", urlstring);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", filepath);
					sendBroadcast(intent);
				} else {
					// On failure the message is built from a string resource using the file path,
					// and FILE carries the URL.
					String message = getString(R.string.unable_to_delete_file, filepath);
					Intent intent = new Intent();
					intent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.ERROR");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE", message);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILE", urlstring);
					sendBroadcast(intent);
				}
			}
		}).execute(filepath);
		
		return true;
	}
    
	/**
	 * Generic error: FILE is empty and there is no message, so listeners can't tell which item
	 * failed.
	 */
	final void broadcastError() {
    	Intent intent = new Intent();
		intent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILE", "");
		sendBroadcast(intent);
    }
    
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
		sendBroadcast(intent);
    }

	/**
	 * The status travels as the enum's name string, so a listener recovers it with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String urlstring, CacheState status) {
        Intent intent = new Intent();
		intent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.STATUS", status.name());
		intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILE", urlstring);
		sendBroadcast(intent);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, RECEIVER_NOT_EXPORTED stops these receivers from getting broadcasts sent by
		// other apps; older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get this service instance through LocalBinder.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again later.
		return true;
	}

	@Override
    public void onCreate() {
		// A null store or the shared EMPTY store is replaced, so the service always starts with a
		// writable map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each status change the store reports becomes a STATUS_CHANGE broadcast first and then
		// goes to the outside listener.
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String urlstring, CacheState status) {
				broadcastStatusChange(urlstring, status);
				if (listener != null) listener.onStatusChanged(urlstring, status);
			}
		});
		// Each receiver is registered only while its field is null, and onDestroy clears the
		// fields, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The saving state is reset when the receiver is registered, since any earlier
				// saver reply could not have been received.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so replies to the final save below are never handled.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before the saveCache call matters: otherwise the same-name
			// guard could skip the final save.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Save cache upon service termination
		saveCache(this.loadedFileName);
		// The save must run while the store is still set, or saveCache returns early; the store's
		// listener is detached before the store is dropped so it no longer calls into this
		// service.
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Dispatches on the action; START and SET_ITEM do nothing, and any other action is
    	// ignored.
    	String action = intent.getAction();
    	
    	if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.START")) {
    		// Don't need to do anything
    		
    	} else if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.SAVE_CACHE")) {
    		String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when no name
    			// is given.
    			filename = "com.evraro.qoriidrisalhasyimi_cache.dat";
    		}
    		saveCache(filename);
    		
    	} else if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.LOAD_CACHE")) {
    		String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			filename = "com.evraro.qoriidrisalhasyimi_cache.dat";
    		}
    		loadCache(filename);
    		
    	} else if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.SET_ITEM")) {
    		// Not handled here

    	} else if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.DOWNLOAD")) {
    		String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
    		// The OVERWRITE extra becomes startDownload's force flag, so a cached file is
    		// downloaded again.
    		boolean overwrite = intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.extra.OVERWRITE", false);
    		boolean play = intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", false);
    		startDownload(urlstring, overwrite, play);
    		
    	} else if (action.equals("com.evraro.qoriidrisalhasyimi.AudioCache.action.DELETE")) {
    		String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
    		deleteCachedFile(urlstring);
    	}

		// Not sticky: if the system kills the service, it is not recreated until a new start
		// command arrives.
		return START_NOT_STICKY;
	}


	/**
	 * Turns downloader broadcasts into entry states and AudioCache broadcasts; a reply for a URL
	 * that is not in the store is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is a separate if, not part of the else-if chain below, but each action matches
			// only one branch, so only one runs.
			if ("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
				if (urlstring == null || urlstring.length() <= 0) return;
				if (!cache.contains(urlstring)) return;
				String filepath = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH");
				cache.setStatus(urlstring, CacheState.DOWNLOADING);
				Intent toIntent = new Intent();
				toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.DOWNLOADING");
				toIntent.addCategory(Intent.CATEGORY_DEFAULT);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", urlstring);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", filepath);
				sendBroadcast(toIntent);
			}
			if ("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
				if (urlstring == null || urlstring.length() <= 0) return;
				if (!cache.contains(urlstring)) return;
				String filepath = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH");
				// The completion flag is set before the DOWNLOADED status change is reported, and
				// AUTOPLAY is passed on from the downloader reply.
				cache.setComplete(urlstring, true);
				cache.setStatus(urlstring, CacheState.DOWNLOADED);
				boolean play = intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", false);
				Intent toIntent = new Intent();
				toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.DOWNLOADED");
				toIntent.addCategory(Intent.CATEGORY_DEFAULT);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", urlstring);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TO_PATH", filepath);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", play);
				sendBroadcast(toIntent);

			} else if ("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
				if (urlstring == null || urlstring.length() <= 0) return;
				if (!cache.contains(urlstring)) return;
				// A cancel only changes the entry state; no AudioCache broadcast is sent for it.
				cache.setStatus(urlstring, CacheState.CANCELLED);

			} else if ("com.evraro.qoriidrisalhasyimi.FileDownloader.broadcast.ERROR".equals(action)) {
				String urlstring = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI");
				if (urlstring == null || urlstring.length() <= 0) return;
				if (!cache.contains(urlstring)) return;
				cache.setStatus(urlstring, CacheState.ERROR);
				String message = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE");
				// With a message, ERROR carries it and the URL; without one, the generic error is
				// sent with an empty FILE.
				if (message != null && message.length() > 0) {
					Intent toIntent = new Intent();
					toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.ERROR");
					toIntent.addCategory(Intent.CATEGORY_DEFAULT);
					toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE", message);
					toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILE", urlstring);
					sendBroadcast(toIntent);
				} else {
					broadcastError();
				}
			}
		}
	}

	/**
	 * Accepts loader replies only for the load in flight; each outcome ends by clearing the
	 * loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				// If the intent comes from an obsolete load request or isn't what we
				// expect, drop it
				if ("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
					String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
					if (filename == null || !filename.equals(loadingFileName)) return;
					
					loadedFileName = filename;
					// The loaded map replaces the whole store, so the old entries and the wrapper
					// listener are dropped and a new wrapper must be attached.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.evraro.qoriidrisalhasyimi.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}

					// Reset listener with new cache and broadcast changes to cache status
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String urlstring, CacheState status) {
							broadcastStatusChange(urlstring, status);
							if (listener != null) listener.onStatusChanged(urlstring, status);
						}
					});

					// Succeeded, so broadcast it
					Intent toIntent = new Intent();
					toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.LOADED");
					toIntent.addCategory(Intent.CATEGORY_DEFAULT);
					toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
					sendBroadcast(toIntent);
					// The loading state is cleared only after the LOADED broadcast, so another
					// load of the same name is refused until then.
					loading = false;
					loadingFileName = "";

				} else if ("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
					if (filename == null || !filename.equals(loadingFileName)) return;

					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";

				} else if ("com.evraro.qoriidrisalhasyimi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
					if (filename == null || !filename.equals(loadingFileName)) return;
					
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}

	/**
	 * Accepts saver replies only for the save in flight; every outcome, whether saved, cancelled
	 * or error, clears the saving state and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// If the intent comes from an obsolete save request or isn't what we
			// expect, drop it
			if ("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;
				// Succeeded, so broadcast it
				Intent toIntent = new Intent();
				toIntent.setAction("com.evraro.qoriidrisalhasyimi.AudioCache.broadcast.SAVED");
				toIntent.addCategory(Intent.CATEGORY_DEFAULT);
				toIntent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME", filename);
				sendBroadcast(toIntent);
				saving = false;
				savingFileName = "";

				// If a new load has been requested, start loading the new request

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					// loadCache can return without clearing the pending name, for example when a
					// load of that name is already running, so it is cleared here as well to stop
					// it repeating.
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}

			} else if ("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;
				// A cancelled save still lets the pending load go ahead, since the saving guard
				// has already been cleared.
				broadcastCancelled(filename);
				saving = false;
				savingFileName = "";

				// If a new load has been requested, start loading the new request

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}

			} else if ("com.evraro.qoriidrisalhasyimi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) return;
				// A failed save sends only the generic error, with an empty FILE; the file name is
				// not included.
				broadcastError();
				saving = false;
				savingFileName = "";

				// If a new load has been requested, start loading the new request

				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

}
