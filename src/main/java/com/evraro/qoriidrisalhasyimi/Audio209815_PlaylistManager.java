/*
 * Loads, expands and saves one shared Playlist in the background. Each outcome is reported by a
 * broadcast and by a status name persisted in private SharedPreferences. LOAD, EXPAND and SAVE
 * intents run one at a time on the IntentService worker thread through onHandleIntent. CANCEL is
 * caught earlier in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks. The result lives in a static field, so EXPAND and SAVE act on whatever an earlier
 * LOAD, EXPAND or setPlaylist left there. Other components read progress through getStatus and the
 * is* helpers, which read preferences rather than the instance field.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistExpander;
import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistFile;
import com.evraro.qoriidrisalhasyimi.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209815_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances of the service for the life of the process. It stays null until a
	 * LOAD succeeds, an EXPAND succeeds or setPlaylist is called, and a failed LOAD or EXPAND
	 * leaves the previous value in place.
	 */
	private static Playlist playlist = null;
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it and
	 * change its state from the main thread.
	 */
	private volatile PlaylistFile fileStorage = null;
	private volatile PlaylistExpander expander = null;
	
	/**
	 * Mirrors the last value given to setStatus. broadcastError and the not-loaded broadcast send
	 * this field, so they report whatever status was set just before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset on this instance, so later LOAD or
	 * EXPAND work handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio209815_PlaylistManager() {
		super("Audio209815_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return Audio209815_PlaylistManager.playlist;
	}
	
	/**
	 * Load a playlist from a file
	 * @param fileName name of the private file to read
	 * @param maxAge maximum age in milliseconds; 0 or less accepts any age
	 * @return the loaded playlist, or null if it is missing, stale, cancelled or unreadable
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		boolean loading = true;
		// A new PlaylistFile replaces the previous one here, so a CANCEL arriving during the read
		// marks this read.
		this.fileStorage = new PlaylistFile();
		
		if (this.fileStorage != null) {
			try {
				// The time is taken before the read, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				this.fileStorage.read(this, fileName);
				
				// An empty or failed read returns null without changing the status. In that case
				// the caller still sees LOADING, or treats an empty file as cancelled.
				if (this.fileStorage.isEmpty() || (this.fileStorage.state == PlaylistFileState.FAILED)) {
					loading = false;
				}
				
				if (loading) {
					long age = (now - this.fileStorage.lastModified);
					// Example: maxAge is 86400000 (one day) and the file was modified 25 hours
					// ago, so age is 90000000 > maxAge and the result is STALE. A negative age,
					// meaning a timestamp after now, is also stale. A maxAge of 0 or less skips
					// the check.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						loading = false;
					}
				}

				if (loading) {
					playlist = new Playlist(this.fileStorage, this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (IOException eio) {
				// A missing file is an expected case: it becomes NOT_FOUND with no stack trace,
				// while other I/O errors become ERROR_LOADING.
				if (eio instanceof FileNotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					eio.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. The stored string must be a PlaylistStatus
	 * name, because valueOf throws IllegalArgumentException for any other name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences globalPreferences = context.getSharedPreferences(
				"com.example.audioapp.Audio209815.PlaylistManager", Context.MODE_PRIVATE);
		if (globalPreferences != null) {
			String pref = "STATUS";
			if (globalPreferences.contains(pref)) {
				ret = PlaylistStatus.valueOf(globalPreferences.getString(pref, (PlaylistStatus.UNKNOWN.name())));
			}
		}
		return ret;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setPlaylist( Playlist playlist ) {
		Audio209815_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Writes the playlist to a private file and broadcasts PLAYLIST_SAVED with the file name. A
	 * null playlist, a null or empty name, or any I/O failure ends in ERROR_SAVING and an ERROR
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			} else {
				setStatus(PlaylistStatus.SAVING);
				this.fileStorage = new PlaylistFile(playlist);
				
				if (this.fileStorage != null) {
					// Marks the write as in progress. A CANCEL in onStartCommand overwrites this
					// state with CANCELLED.
					this.fileStorage.state = PlaylistFileState.SAVING;
					DataOutputStream os = null;
					try {
						// MODE_PRIVATE replaces any existing file of that name.
						os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
						this.fileStorage.write(os);
						this.fileStorage.state = PlaylistFileState.SAVED;
					} catch (IOException eio) {
						this.fileStorage.state = PlaylistFileState.FAILED;
						// Rethrown so that the outer catch sets ERROR_SAVING and broadcasts. The
						// finally block below still closes the stream first.
						throw eio;
					} finally {
						if (os != null) {
							try {
								// The nested try makes close run even when flush throws.
								try {
									os.flush();
								} finally {
									os.close();
								}
								os = null;
							} catch (IOException eio) {
								throw eio;
							}
						}
					}
					// Reached only when the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				}
			}
		} catch (IOException eio) {
			eio.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value
	 * from any component.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences globalPreferences = getSharedPreferences(
				"com.example.audioapp.Audio209815.PlaylistManager", Context.MODE_PRIVATE);
		if (globalPreferences != null) {
			Editor editor = globalPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as the STATUS extra, so callers set the failure status first.
	 * The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted status, so it reflects the service's last setStatus even from another
	 * component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Unless the status is SAVING, a file read or write still in progress is marked CANCELLED; a
	 * save in progress is left to finish. A pending or running expansion is cancelled in every
	 * case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.fileStorage != null) && (
				(this.fileStorage.state == PlaylistFileState.LOADING) || (this.fileStorage.state == PlaylistFileState.SAVING)
			)) {
				this.fileStorage.state = PlaylistFileState.CANCELLED;
			}
		}
		if ((this.expander != null) && (
			(this.expander.state == PlaylistExpanderState.PENDING) || (this.expander.state == PlaylistExpanderState.EXPANDING)
		)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. Intents arrive here one after another on the worker thread, after
	 * onStartCommand has already handled any CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			} else if ("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME");
				// The default allows a file up to one day old.
				long maxAge = intent.getLongExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// An empty file is reported as CANCELLED_LOADING, the same as an explicit
					// cancel. A cancelled expander left over from an earlier EXPAND on this
					// instance also counts.
					if (cancelled || ((this.fileStorage != null) && this.fileStorage.isEmpty()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful load, and
								// the field is set before the broadcast goes out.
								Audio209815_PlaylistManager.playlist = playlist;
								loadedIntent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING after a failed read.
							notLoadedIntent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each of these extras must name a string-array resource, because
					// getStringArray below resolves all four ids and 0 is not a valid resource id.
					int filesResId = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME");
					// A missing file name still passes this check, because "".equals(null) is
					// false. With SAVE_AFTER_EXPANDING set, savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current id and description, and
								// then takes the current file name, titles, files and
								// descriptions. build then receives the four resource arrays, and
								// expand returns the new playlist.
								this.expander = new PlaylistExpander(playlist.id, playlist.description);
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									this.expander.fileName = playlist.fileName;
									this.expander.titles = playlist.titles;
									this.expander.files = playlist.files;
									this.expander.descriptions = playlist.descriptions;
									newPlaylist = this.expander
											.build(files, titles, descriptions, trackTypes)
											.expand();
								}
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// save expanded playlist to static member only on successful expanding
							Audio209815_PlaylistManager.playlist = newPlaylist;
							expandedIntent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared field holds, which may be null, in which case the
				// result is ERROR_SAVING.
				savePlaylist(Audio209815_PlaylistManager.playlist, fileName);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at once
	 * on the file and expander in use by the worker, and it is still queued afterwards, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.fileStorage != null) {
					this.fileStorage.state = PlaylistFileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
