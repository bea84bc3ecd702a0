/*
 * Runs a playlist screen for one set of audio tracks: it builds or loads a Playlist, lists it in a
 * RecyclerView, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from four string-array resources or,
 * when Playlist.isExpandable says so, requested from Audio209815_PlaylistManager with LOAD, EXPAND
 * and SAVE intents whose outcomes come back as broadcasts to PlaylistManagerReceiver. Playback
 * changes come back through AudioServiceReceiver and through a progress runnable that reposts
 * itself each second while the service plays, keeping the seek bar, time labels and play or pause
 * buttons current. Shuffle and repeat modes live in a shared preferences file and are copied onto
 * both the local playlist and the service's playlist. onStart binds both services and registers
 * three receivers, and onStop undoes those steps, so service callbacks and broadcasts reach the
 * screen only between the two.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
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
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * listener that setupAdapter hands to PlaylistAdapter. Many UI updates first ask
 * isPlayingCurrentPlaylist, so a service busy with another playlist leaves these controls showing
 * an idle state.
 */
public class Audio209815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean ready = true;
	/**
	 * Shared by every instance of the screen; isParentReachable returns its supportsTheme answer
	 * for the name material.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Light swatch color from onToolbarSwatchReady, painted as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText so a recreated screen shows it
	 * again, and it is compared with the no_track string before a stopped player clears the title.
	 */
	private String statusText;
	/**
	 * Taken from the LocalBinder in onServiceConnected. onServiceDisconnected and onStop leave it
	 * set and only onDestroy clears it, so after an unbind it still points at the last service
	 * instance.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop; the null check
	 * in onStart keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audio209815.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started by cacheConnection each time the cache service connects, and cancelled in onStop.
	 */
	private Audio209815.PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, carried across recreation and applied by a posted
	 * scrollTo once the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Strings shown in the track info dialog. setTrackInfo writes them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog hides any row whose string is
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set while dialog 3 is up and cleared by
	 * showTrackInfo and by the error paths, so a non-null value in onSaveInstanceState means a
	 * fetch was cut short, and onCreate then treats track info as active.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running loader, kept so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info load failed. onPrepareDialog compares against it through
	 * isNewBadHtml and shows the dialog with empty stream info instead of loading that uri again.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onCreate; playTrack, onClick and the receivers read it without a null check, so those
	 * paths depend on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True while the track info dialog is open; its OK button and cancel listener clear it. It is
	 * saved with the instance state, and onCreate uses it to choose a zero max age when loading
	 * the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when startRefresh runs before onCreateOptionsMenu has found the refresh item;
	 * onCreateOptionsMenu then calls startRefresh again.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set from whether the playlist is
	 * expandable, or restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Playlist shown by the adapter. After onServiceConnected it can be the same object the
	 * service holds, and then index and shuffle changes made here are seen by the service as well.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * Cached by resetProgressBar, looked up again on every updateSeekBar call, and nulled in
	 * onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached on first use. playTrack and onStop null it, which makes the next updateSeekBar copy
	 * the service's track title into it again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class in the activity_000_classes array, or -1 when no entry matches; used
	 * to fetch the fallback share title.
	 */
	int activityIndex = -1;
	/**
	 * -1 means nothing is pending. Otherwise it holds 1, 2 or 3 for ringtone, notification or
	 * alarm, together with the list position in pendingTrackIndex, while the user passes through
	 * the write-settings screen or the storage permission request, because those answers arrive in
	 * other callbacks.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept so showToast can change its text and show it again instead of building a
	 * new one for each message.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous and next, the title and time labels, and the shuffle or
	 * repeat indicator while its mode is on. applyToolbarColors replaces both colors during
	 * onCreate.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off.
	 */
	private int inactiveColor = -536870913;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Switches read by onCreateContextMenu and onContextItemSelected; shareActionEnabled decides
	 * whether the share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink task applies on its next run; each run flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper; the
	 * track info callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Takes over the playback service when a bind completes and decides which playlist the screen
	 * and the service share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			Audio209815.this.serviceBound = true;
			// The service is now known, so the seek bar can be enabled and filled when the service
			// holds this playlist.
			Audio209815.this.updateSeekBar();
			// A paused service is shown by blinking the current time label.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				Audio209815.this.startBlinking();
			}

			// Three outcomes: the service holds a non-empty playlist that isSameAs ours, and the
			// screen adopts the service's object so both share one cursor; the service holds no
			// playlist or an empty one, and ours is handed over; or the service holds some other
			// non-empty playlist, and neither side changes.
			if ((Audio209815.this.playlist != null) && (Audio209815.this.audioService != null)) {
				Playlist servicePlaylist = Audio209815.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (Audio209815.this.playlist.isSameAs(servicePlaylist)) {
						Audio209815.this.playlist = servicePlaylist;
						// The same handoff steps that playTrack and the play button perform after
						// setPlaylist.
						Audio209815.this.audioService.currentIndex = 0;
						Audio209815.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio209815.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(Audio209815.this.playlist);
					audioService.currentIndex = 0;
					audioService.setAutoPlay(false);
				}

				// startPlaybackPending is set only on a fresh create. It is cleared after one use
				// so later rebinds do not restart the first track. As in setupAdapter, a service
				// that plays or is paused on this same playlist is left alone.
				if (Audio209815.this.startPlaybackPending) {
					// Because && binds tighter than ||, track 0 starts when the service is
					// stopped, or when it is paused on a playlist that is not this one.
					if (audioService.isStopped() || audioService.isPaused() && !Audio209815.this.playlist.isSameAs(audioService.getPlaylist())) {
						Audio209815.this.playTrack(0);
					}
					Audio209815.this.startPlaybackPending = false;
				}
			}
			// Shuffle and repeat indicators are refreshed from the stored preferences whether or
			// not a playlist exists yet.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			Audio209815.this.serviceBound = false;
		}
	};
	/**
	 * Whether the playlist comes from Audio209815_PlaylistManager rather than straight from
	 * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only after a create without saved state; cleared by whichever of setupAdapter and
	 * onServiceConnected first finds both a playlist and a service.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Points the cache service at this screen's cache file, then starts a task that checks cache
	 * entries against the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio209815.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			Audio209815.this.cacheServiceBound = true;
			AudioCacheService service = Audio209815.this.audioCacheService;
			if ("Audio209815_cache.dat".length() > 0) {
				// If the service already has another file loaded, that file is saved and this
				// screen's file is left as the pending name; if it already has this file, the
				// pending name is cleared; if nothing is loaded, this file is loaded directly.
				if ((service.loadedFileName != null) && (service.loadedFileName.length() != 0)) {
					if (!"Audio209815_cache.dat".equals(service.loadedFileName)) {
						service.pendingLoadFileName = "Audio209815_cache.dat";
						service.saveCache(service.loadedFileName);
					} else {
						service.pendingLoadFileName = "";
					}
				} else {
					service.loadCache("Audio209815_cache.dat");
				}
			}
			// A new sync task starts on every cache connection, with the activity set before
			// execute so doInBackground can reach its fields.
			Audio209815.this.cacheSyncTask = new PlaylistCacheSyncTask();
			Audio209815.this.cacheSyncTask.activity = Audio209815.this;
			Audio209815.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio209815.this.cacheServiceBound = false;
			Audio209815.this.cacheStore = null;
		}
	};
	private BlinkController blinkController;
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
	 * the loop; updateSeekBar starts it again, including through the Playing broadcast.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(Audio209815.this.audioService != null) {
				if(Audio209815.this.seekBar != null) {
					int position = Audio209815.this.audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if(position != -1) {
						Audio209815.this.seekBar.setProgress(position);
						Audio209815.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio209815.this.seekBar.setProgress(position);
						Audio209815.this.setCurrentTimeText("0:00");
					}

					if(Audio209815.this.audioService.isPlaying()) {
						Audio209815.this.seekBar.postDelayed(Audio209815.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};
	private boolean cacheServiceBound;

	/**
	 * Builds the blink task handed to BlinkController; startBlinking posts it with the
	 * controller's delay, and stopBlinking removes it and makes the time label visible again.
	 */
	public Audio209815() {
		// Toggles the current time view on and off while playback is paused.
		this.blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				// Nothing toggles until the time label has been looked up, since
				// setCurrentTimeText finds it lazily.
				if (Audio209815.this.currentTimeView != null) {
					if (Audio209815.this.blinkOn) {
						Audio209815.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio209815.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio209815.this.blinkOn = !Audio209815.this.blinkOn;
				}

			}
		});
	}

	/**
	 * Builds the now-playing sentence for sharing. A titled item gets whichever of artist, album
	 * and year are non-empty, in parentheses and joined by commas: title Dawn with artist A and
	 * year 2001 but no album gives Dawn (A, 2001). Remote items then get a space and their uri. An
	 * untitled item uses its uri alone, or an empty string. The result always passes through the
	 * listening_to format, so a null item gives that format applied to an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if(item != null) {
			result = item.title;
			if((result != null) && (result.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean displayArtist = (artist != null) && (artist.length() > 0);
				boolean displayAlbum = (album != null) && (album.length() > 0);
				boolean displayYear = (year != null) && (year.length() > 0);
				if(displayArtist || displayAlbum || displayYear) {
					result = result + " (";
					if(displayArtist) {
						result = result + artist;
						if(displayAlbum) {
							result = result + ", " + album;
						}

						if(displayYear) {
							result = result + ", " + year;
						}
					} else if(displayAlbum) {
						result = result + album;
						if(displayYear) {
							result = result + ", " + year;
						}
					} else if(displayYear) {
						result = result + year;
					}

					result = result + ")";
				}

				if(item.isRemote()) {
					if(result.length() > 0) {
						result = result + " ";
					}

					result = result + item.uri;
				}
			} else {
				result = item.uri;
				if((result == null) || (result.length() <= 0)) {
					result = "";
				}
			}
		}

		return getString(R.string.listening_to, result);
	}
	/**
	 * Maps request codes 1, 2 and 3 to the RingtoneManager types for ringtone, notification and
	 * alarm. Without storage permission, it asks the system, with a rationale dialog when the
	 * system wants one. The result arrives in onRequestPermissionsResult under the same request
	 * code. With permission, the sound is set at once. Every path that finishes or is refused
	 * resets both pending fields to -1.
	 */
	private void requestRingtoneWithPermission(int requestCode, int index) {
		// Stored first because onRequestPermissionsResult receives only the request code and reads
		// the list position from pendingTrackIndex.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any button other than the positive and negative ones, or
						// cancelling the dialog, counts as a refusal.
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio209815.this.pendingRequestCode = -1;
							Audio209815.this.pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored code, which equals this call's requestCode, so the
							// answer lands in the matching case of onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio209815.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						default:
							Audio209815.this.pendingRequestCode = -1;
							Audio209815.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio209815.this.pendingRequestCode = -1;
						Audio209815.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale is needed, so the system request runs directly and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch(requestCode) {
			case 1:
				this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The argument is sent as
	 * the maximum age in milliseconds, and callers pass one day or 0. The outcome comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long fileTimestamp) {
		Intent intent = new Intent("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.LOAD", null, this, Audio209815_PlaylistManager.class);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", "Audio209815_playlist.json");
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.MAX_AGE_MILLISECS", fileTimestamp);
		this.startService(intent);
	}

	/**
	 * Fills the dialog strings for one item. With real stream info the title becomes the item
	 * title, a blank line and the current song title, and the stream block holds five lines:
	 * online or offline status, current and unique listeners, peak, maximum and bitrate. Without
	 * it, only the title and the description remain. Artist, album and year are always reset to
	 * empty here, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String newLine = System.getProperty("line.separator");
		// The check is by reference against what StreamInfo.none() returns, so null or that object
		// counts as no stream info.
		if((streamInfo != null) && (streamInfo != StreamInfo.none())) {
			if(streamInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			String heading = streamInfo.online != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline);
			String currentListeners = this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
			String peakListeners = this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
			String maxListeners = this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
			String bitrate = this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
			this.trackInfoShoutcast = heading + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from the loader callbacks, and directly for a stream whose info failed before.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Clearing these first means onSaveInstanceState no longer records a pending fetch.
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			// The dialog changes are posted to handler so they run on the thread that created the
			// activity, whichever thread delivered the result.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing dialog 3 drops the progress dialog so it is built fresh next time;
					// dialog 2 is then shown and onPrepareDialog fills it from the fields just
					// set.
					Audio209815.this.removeDialog(3);
					Audio209815.this.setTrackInfo(item, streamInfo);
					Audio209815.this.trackInfoScrollY = 0;
					Audio209815.this.showingTrackInfo = true;
					Audio209815.this.showDialog(2);
					Audio209815.this.isNewBadHtml(item.uri);
				}
			});
		}

	}

	/**
	 * In SHUFFLE mode only the tint changes; SEQUENTIAL and any other mode also reset the icon and
	 * use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, stores it as
	 * PLAYLIST_MODE and shows statusText as a toast when one is given.
	 */
	private void setShuffle(Playlist.ShuffleMode shuffleMode, String statusText) {
		Playlist playlist;
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if(this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}

		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist copies the local shuffled order when the local playlist has
				// one and either the service list is empty or the sizes match, so both sides step
				// through the same order. Example: 12 local shuffled items and 12 service items
				// are copied; with 10 service items the service playlist shuffles on its own.
				boolean needsShuffle = true;
				if(this.playlist != null) {
					Playlist localPlaylist = this.playlist;
					if((localPlaylist != null)
						&& (localPlaylist.shuffledItems != null)
						&& ((playlist.items == null) || (playlist.items.size() == 0)
							|| (localPlaylist.shuffledItems.size() == playlist.items.size()))) {
						playlist.shuffledItems = new ArrayList<>(localPlaylist.shuffledItems);
						needsShuffle = false;
					}
				}

				if(needsShuffle) {
					playlist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getSharedPreferences("com.evraro.qoriidrisalhasyimi.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// getShuffleMode reads the mode back from this key, so the stored value is what
				// the indicators, the menu checks and the next toggle use.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so those changes show no toast.
		if((statusText != null) && (statusText.length() > 0)) {
			this.showToast(statusText);
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and any unknown mode use the plain icon with
	 * inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(repeatMode) {
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Sets the mode on the service and on the local playlist and stores it as REPEAT_MODE, which
	 * getRepeatMode reads back.
	 */
	private void setRepeat(Playlist.RepeatMode repeatMode, String statusText) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences("com.evraro.qoriidrisalhasyimi.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((statusText != null) && (statusText.length() > 0)) {
			this.showToast(statusText);
		}

	}

	/**
	 * The click listener is passed twice, once next to the cancel label. The handlers therefore
	 * branch on which: the positive button goes on, and anything else clears the pending request.
	 */
	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener onPositiveButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onPositiveButtonClickListener);
		builder.setNegativeButton(android.R.string.cancel, onPositiveButtonClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Playing counts only when the service
	 * plays this playlist, so a service busy with another list leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		View view;
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		view = this.playButton;
		if(view != null) {
			if(isPlaying) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		view = this.pauseButton;
		if(view != null) {
			if(isPlaying) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package. That screen returns through onActivityResult with request code 50, which
	 * resumes the request through requestRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio209815.this.pendingRequestCode = -1;
					Audio209815.this.pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.evraro.qoriidrisalhasyimi"));
					Audio209815.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio209815.this.pendingRequestCode = -1;
					Audio209815.this.pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio209815.this.pendingRequestCode = -1;
				Audio209815.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while carrying over the track the
	 * service is on.
	 */
	private void syncPlayerPlaylist(Playlist playlist) {
		if((this.audioService != null) && (playlist != null)) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if(currentPlaylist != null) {
				boolean isSameAs = true;
				Playlist current = this.playlist;
				// Compares the screen's playlist, which both callers have already replaced with
				// the new one, against the service's field by field; the same object counts as
				// equal at once.
				if(current == currentPlaylist) {
					isSameAs = true;
				} else if(current instanceof Playlist) {
					if(!ObjectUtils.areEqual(currentPlaylist.playlistType, current.playlistType)
						|| !ObjectUtils.areEqual(currentPlaylist.initialShuffleMode, current.initialShuffleMode)
						|| !ObjectUtils.areEqual(currentPlaylist.initialRepeatMode, current.initialRepeatMode)
						|| !ObjectUtils.areEqual(currentPlaylist.folder, current.folder)
						|| !ObjectUtils.areEqual(currentPlaylist.shuffleMode, current.shuffleMode)
						|| !ObjectUtils.areEqual(currentPlaylist.title, current.title)
						|| !ObjectUtils.areEqual(currentPlaylist.repeatMode, current.repeatMode)
						|| !ObjectUtils.areEqual(currentPlaylist.description, current.description)
						|| !ObjectUtils.areEqual(currentPlaylist.items, current.items)
						|| !ObjectUtils.areEqual(currentPlaylist.shuffledItems, current.shuffledItems)) {
						isSameAs = false;
					}
				} else {
					isSameAs = false;
				}

				// When they differ and the service playlist is not isSameAs the new one, the
				// method returns and the service keeps its own playlist.
				if(!isSameAs) {
					if(!currentPlaylist.isSameAs(playlist)) {
						return;
					}

					// Recovers the current position. The service playlist's own index is kept when
					// it still names the service's current item; otherwise the new list is
					// searched for an equal item, then for a uri equal ignoring case. Example:
					// index -1 with the current item at 6 in the new list gives 6, while an index
					// of 4 that still names it is applied to the new list as 4. No match leaves
					// -1, which isValidIndex rejects.
					int index = currentPlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.isSameTrack(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = -1;
							if((playlist.items != null) && (currentItem != null)) {
								int size = playlist.items.size();

								for(int itemIndex = 0; itemIndex < size; ++itemIndex) {
									if(currentItem.equals(playlist.items.get(itemIndex))) {
										index = itemIndex;
										break;
									}
								}
							}

							if(index == -1) {
								String uri = currentItem.uri;
								index = -1;
								if((playlist.items != null) && (uri != null)) {
									int size = playlist.items.size();

									for(int itemIndex = 0; itemIndex < size; ++itemIndex) {
										if(uri.equalsIgnoreCase(playlist.items.get(itemIndex).uri)) {
											index = itemIndex;
											break;
										}
									}
								}
							}
						} else {
							index = -1;
						}
					}

					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new playlist records the service's player state even when no index was
				// recovered.
				playlist.playerState = this.audioService.getState();
			}

			// Also reached when the service has no playlist at all.
			this.audioService.setPlaylist(playlist);
			this.audioService.currentIndex = 0;
		}

	}

	/**
	 * Null or empty messages are dropped without showing anything.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}

		}
	}

	/**
	 * Tints the control views. A color of -1 means none was given, and activeColor then comes from
	 * the toolbar theme when one resolves; any other value is used as given. inactiveColor starts
	 * equal to activeColor and is replaced by a theme-derived value when the theme resolves.
	 * onCreate passes -1 and onToolbarSwatchReady passes its vibrant swatch.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				this.activeColor = ThemeUtils.colorFromTheme(ThemeUtils.obtainTheme(this, themeResId));
			}
		} else {
			this.activeColor = color;
		}

		this.inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			this.inactiveColor = ThemeUtils.colorFromTheme(ThemeUtils.obtainTheme(this, themeResId), this.activeColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start with inactiveColor; updateShuffleIndicator and
		// updateRepeatIndicator retint them when a mode is on.
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Requires mounted external storage. Streams are refused, and the ringtone type is refused
	 * on devices without a phone radio. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem currentItem = null;
			Playlist playlist = this.playlist;
			if(playlist != null) {
				// An index outside the playlist leaves currentItem null and ends in the
				// could-not-get-item toast.
				if(playlist.isValidIndex(index)) {
					currentItem = playlist.getItem(index);
				}

				if(currentItem != null) {
					if((currentItem.trackType).isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!this.hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evraro.qoriidrisalhasyimi.SetRingtoneService.AUDIO_ITEM", currentItem);
						intent.putExtra("com.evraro.qoriidrisalhasyimi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evraro.qoriidrisalhasyimi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looked up lazily; unlike seekBar and trackTitleView, onStop does not clear the cached time
	 * views.
	 */
	private void setTotalTimeText(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	private void setCurrentTimeText(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Plays the track at a list position. The local cursor moves in every case, but the service is
	 * told only when the adapter's playlist has an item at that position and a service instance is
	 * known.
	 */
	private void playTrack(int index) {
		Playlist playlist = this.playlist;
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView is set in onCreate and must exist here.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if(playlistAdapter != null) {
			Playlist adapterPlaylist = playlistAdapter.playlist;
			if(adapterPlaylist != null) {
				audioItem = adapterPlaylist.getItem(index);
			}
		}

		if((audioItem != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.currentIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updateSeekBar look it up again and copy the
			// service's track title into it.
			this.trackTitleView = null;
			if(this.serviceBound) {
				this.updateSeekBar();
			} else {
				this.serviceBindRequested = true;
				// If no service is bound yet, the play intent doubles as the bind intent; flag 1
				// creates the service. updateSeekBar then runs from onServiceConnected.
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the ringtone, notification and alarm types are valid. Any other type throws, and every
	 * caller here passes one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result = null;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Also records the text in statusText, which is saved with the instance state.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Asks the playlist manager to rebuild the playlist from resources. A skeleton playlist with
	 * the track file name and the current modes is stored in Audio209815_PlaylistManager before
	 * the EXPAND intent, which carries the ids of the four track arrays and asks for a save
	 * afterwards. The refresh action stays expanded until a PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio209815_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.fileName = "Audio209815/playlist_686630_611519_209815";
		playlistExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
		playlistExpander.initialShuffleMode = this.getShuffleMode();
		playlistExpander.initialRepeatMode = this.getRepeatMode();
		playlistExpander.activityName = this.getClass().getName();
		Playlist playlist = playlistExpander.build();
		Audio209815_PlaylistManager.setPlaylist(playlist);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio209815_track_files);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio209815_track_titles);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio209815_track_descriptions);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio209815_track_types);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", "Audio209815_playlist.json");
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefresh();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so reloads keep the same
	 * adapter. The scroll position stored by saveListState is then restored, and a pending first
	 * playback starts here when the service is already bound.
	 */
	private void setupAdapter() {
		RecyclerView recyclerView = this.recyclerView;
		if(recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if(playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences gives this activity's own preferences file, separate from the
			// AudioActivity file that holds the modes.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if(this.startPlaybackPending && (this.playlist != null) && (this.audioService != null)) {
				Playlist playlist = this.audioService.getPlaylist();
				boolean isSameAs = this.playlist.isSameAs(playlist);
				// The same start rule as in onServiceConnected.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSameAs) {
					this.playTrack(0);
				}

				this.startPlaybackPending = false;
			}
		}

	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
	 * text names no constant. The playlist, service and OFF fallbacks run only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = this.getSharedPreferences("com.evraro.qoriidrisalhasyimi.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Works like getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = this.getSharedPreferences("com.evraro.qoriidrisalhasyimi.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
	 * preferences, along with the playlist's player state and current index. Runs from onPause and
	 * before a refresh, and setupAdapter scrolls back to that row.
	 */
	private void saveListState() {
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and its playlist isSameAs the screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; below that this returns true without
		// asking.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
	}

	/**
	 * Removes the pending blink and leaves the time visible, so stopping mid-blink does not leave
	 * the label hidden.
	 */
	private void stopBlinking() {
		if((this.blinkController != null) && (this.currentTimeView != null)) {
			BlinkController controller = this.blinkController;
			controller.handler.removeCallbacks(controller.task);
			controller.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE means no radio.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view now, or records the request for onCreateOptionsMenu
	 * when the menu does not exist yet.
	 */
	private void startRefresh() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenActionReady = false;
		} else {
			this.startProgressWhenActionReady = true;
		}

	}

	/**
	 * Also drops any deferred request, so a later onCreateOptionsMenu does not expand the item
	 * again.
	 */
	private void stopRefresh() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenActionReady = false;
	}

	/**
	 * Used when the service reports Stopped: the seek bar goes to 0 and the time label to 0:00.
	 */
	private void resetProgressBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar from the service. It is enabled only while the service holds this
	 * playlist; then its max becomes the track duration, position and both time labels are set
	 * with -1 shown as 0:00, and the progress loop is scheduled while playing. The change listener
	 * is set again on every call and seeks only for moves made by the user on this playlist.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if((this.audioService != null) && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is copied from the service only when no cached title view exists,
					// which playTrack and onStop arrange.
					if(this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}

					int position = this.audioService.getPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
						if(fromUser && (Audio209815.this.audioService != null)) {
							if(Audio209815.this.isPlayingCurrentPlaylist()) {
								Audio209815.this.audioService.seekTo(progress);
							}

							Audio209815.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar view) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar view) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Stores the current playlist in Audio209815_PlaylistManager and asks it to write the JSON
	 * file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.action.SAVE", null, this, Audio209815_PlaylistManager.class);
		intent.putExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.FILENAME", "Audio209815_playlist.json");
		Audio209815_PlaylistManager.setPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * The running flag keeps a second call from posting the blink task twice.
	 */
	private void startBlinking() {
		if(this.blinkController != null) {
			BlinkController controller = this.blinkController;
			if(!controller.running) {
				controller.handler.postDelayed(controller.task, controller.delay);
				controller.running = true;
			}
		}

	}

	/**
	 * Both modes come from preferences, so the indicators show the stored modes rather than fields
	 * of the playlist.
	 */
	private void updateIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * True for any non-null uri other than the last failed one; null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(this.lastBadHtml);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position >= 0) {
			this.playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries its action in the group id and the list position in the item id, which
	 * onContextItemSelected reads back. Nothing is added for an invalid position; the track info
	 * entry appears only when the item exists, and the ringtone entry only on devices with a
	 * phone.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem currentItem = this.playlist.getItem(position);
			if(currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled) {
				if(this.hasPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if(this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio209815_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.supportsTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen. If the permission now holds, the stored
	 * request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int viewId = view.getId();
			Intent intent;
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// Play hands the screen's playlist to the service and starts at the playlist's
					// current index, or at 0 without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.currentIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if(this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn.
				if (this.isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.TriggerType.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else {
				String message;
				if (viewId == R.id.indicator_shuffle) {
					// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						message = this.getString(R.string.audio_shuffle_is_on);
						this.setShuffle(Playlist.ShuffleMode.SHUFFLE, message);
					} else {
						message = this.getString(R.string.audio_shuffle_is_off);
						this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, message);
					}

				} else if (viewId == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
					// toast.
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch(repeatMode) {
					case OFF:
						message = this.getString(R.string.repeating_current_song);
						this.setRepeat(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = this.getString(R.string.repeating_all_songs);
						this.setRepeat(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = this.getString(R.string.repeat_is_off);
						this.setRepeat(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
					}
				}

			}
		}
	}

	/**
	 * The item id carries the list position set in onCreateContextMenu and the group id the
	 * action; an id of -1, or an unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean result = true;
		Intent intent;
		AudioItem currentItem;
		if(index != -1) {
			result = true;
			switch(item.getGroupId()) {
			// Ringtone, notification and alarm first need write-settings access, then storage
			// permission; request codes 1 to 3 follow each request through both callbacks.
			case 1:
				if(this.ringtoneEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWithPermission(1, index);
					} else {
						this.requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if(this.notificationEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWithPermission(2, index);
					} else {
						this.requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if(this.alarmEnabled) {
					if(this.canWriteSettings()) {
						this.requestRingtoneWithPermission(3, index);
					} else {
						this.requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Share sends the item's now-playing text, or the activity title in the listening_to
			// format when that text is empty.
			case 4:
				if(this.shareEnabled) {
					intent = null;
					if(this.playlist != null) {
						currentItem = this.playlist.getItem(index);
						if(currentItem != null) {
							String shareText = this.getNowPlayingText(currentItem);
							if(shareText.length() == 0) {
								shareText = ActivityTitles.getTitle(this, this.activityIndex);
								shareText = getString(R.string.listening_to, shareText);
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Showing dialog 3 makes onPrepareDialog start the loader for trackInfoItem.
			case 6:
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(index);
					if(currentItem != null) {
						this.trackInfoItem = currentItem;
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-stream track with and without
			// autoplay; when the cache service is not bound, the same request goes as an intent
			// with the matching AUTOPLAY extra.
			case 11:
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(index);
					if((currentItem != null) && currentItem.isDownloadable() && !(currentItem.trackType).isStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.startDownload(currentItem.uri, false, true);
						} else {
							intent = new Intent("com.evraro.qoriidrisalhasyimi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(index);
					if((currentItem != null) && currentItem.isDownloadable() && !(currentItem.trackType).isStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.startDownload(currentItem.uri, false, false);
						} else {
							intent = new Intent("com.evraro.qoriidrisalhasyimi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancels a download only when the cache reports DOWNLOADING, by sending CANCEL
				// for the uri to FileDownloader through the cache service.
				if((this.playlist != null) && (this.audioCacheService != null)) {
					currentItem = this.playlist.getItem(index);
					if(currentItem != null) {
						AudioCacheService service = this.audioCacheService;
						String uri = currentItem.uri;
						if((service.cache != null) && (uri != null) && (uri.length() > 0)) {
							CacheItem.CacheState cacheState = service.cache.getStatus(uri);
							if(cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING) {
								intent = new Intent("com.evraro.qoriidrisalhasyimi.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", uri);
								service.startService(intent);
							}
						}
					}
				}
				break;
			case 14:
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(index);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service already holds this playlist and
				// selectIndex accepts the position.
				if((this.audioService != null) && (this.playlist != null)) {
					boolean selected = false;
					if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
						selected = this.playlist.selectIndex(index);
					}

					if(selected) {
						this.audioService.currentIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 17:
				if((this.audioService != null) && (this.playlist != null)) {
					boolean selected = false;
					if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
						selected = this.playlist.selectIndex(index);
					}

					if(selected) {
						this.audioService.currentIndex = 0;
						this.audioService.setAutoPlay(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case 18:
				// Resets a track's saved position to 0: in the service as well when it holds this
				// playlist and the index is selected, otherwise only in the cache service. The
				// list is redrawn when either happened.
				if((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.selectIndex(index)) {
						this.audioService.currentIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
						}

						changed = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
						changed = true;
					}

					if(changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly through the bound cache service or through a
			// DELETE intent.
			case 19:
				if(this.playlist != null) {
					currentItem = this.playlist.getItem(index);
					if(currentItem != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(currentItem.uri);
						} else {
							intent = new Intent("com.evraro.qoriidrisalhasyimi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.FROM_URI", currentItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the controls, wires the buttons, finds activityIndex, restores dialog and refresh
	 * state, and then gets a playlist in one of three ways: a load through the manager, a wait for
	 * a load already running, or a build from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio209815_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep their own layout id.
			// onToolbarSwatchReady finds them by R.id.music_controls as a LinearLayout, so the
			// layout root must carry that id and type.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons missing from the layout are skipped.
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		// setHasFixedSize lets RecyclerView skip relayout of itself when adapter contents change.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Entries in activity_000_classes are names relative to the package: with package p and
		// entry Audio209815 the match is p.Audio209815. With no match activityIndex stays -1.
		if(this.activityIndex == -1) {
			String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
			String className = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";
			int count = classNames.length;

			for(int classIndex = 0; classIndex < count; ++classIndex) {
				if(className.equals(packagePrefix + classNames[classIndex])) {
					this.activityIndex = classIndex;
					break;
				}
			}
		}

		// A fetch cut short or an open info dialog both count as track info activity.
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = this.showingTrackInfo;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen resumes whatever the service is doing instead of starting track 0.
		this.startPlaybackPending = savedInstanceState == null;
		// While the manager is already loading, no new load starts and the result is left to
		// PlaylistManagerReceiver; a fresh create still works out whether the refresh item is
		// needed, and a running expansion shows the refresh action.
		if(!Audio209815_PlaylistManager.isLoading(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this);
			if(this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// The files may be a day old. The age drops to 0 when track info was being shown or
				// fetched.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				boolean trackInfoActive = this.showingTrackInfo || gettingTrackInfo;
				if(trackInfoActive) {
					maxAgeMillis = 0L;
				}

				this.loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four track arrays and
				// listed at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.fileName = "Audio209815/playlist_686630_611519_209815";
				playlistExpander.state = Playlist.PlaylistExpander.PlaylistExpanderState.RESOURCES;
				Resources resources = this.getResources();
				String[] fileNames = resources.getStringArray(R.array.Audio209815_track_files);
				String[] titles = resources.getStringArray(R.array.Audio209815_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio209815_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio209815_track_types);
				playlistExpander.setTracks(fileNames, titles, descriptions, trackTypes);
				playlistExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
				playlistExpander.initialShuffleMode = this.getShuffleMode();
				playlistExpander.initialRepeatMode = this.getRepeatMode();
				playlistExpander.activityName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.setupAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = this.playlistIsExpandable;
			}

			if(Audio209815_PlaylistManager.isExpanding(this)) {
				this.startRefresh();
			}
		}

		// The hardware volume keys control playback volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		// Uses theme colors until onToolbarSwatchReady supplies swatch colors.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown while info loads. Managed
	 * dialogs are built once per id and reused until removeDialog, and onPrepareDialog fills them
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			result = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio209815.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio209815.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling dialog 3 cancels the loader and removes the dialog, so the next
			// showDialog(3) builds it again and onPrepareDialog starts a new load.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if(Audio209815.this.trackInfoTask != null) {
						Audio209815.this.trackInfoTask.cancel(true);
						Audio209815.this.trackInfoTask = null;
						Audio209815.this.trackInfoItem = null;
						Audio209815.this.removeDialog(3);
					}

				}
			});
			result = dialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * The share item is pinned to the toolbar when enabled, otherwise removed. The refresh item is
	 * kept only when needRefreshAction is set, and a refresh requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenActionReady) {
				this.startRefresh();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running track info loader and forgets both the pending fetch and the service
	 * instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Share builds its text from the service's track when it has one, skipping the no_track title
	 * and adding the uri for remote items; otherwise from the playlist's current item; and finally
	 * from the activity title. Items that leave result false are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case R.id.share:
			String shareText = "";
			if((this.audioService != null) && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getTrackTitle();
				if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if((currentItem != null) && currentItem.isRemote()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.uri;
				}
			} else if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				shareText = this.getNowPlayingText(currentItem);
			}

			if(shareText.length() == 0) {
				shareText = ActivityTitles.getTitle(this, this.activityIndex);
				shareText = getString(R.string.listening_to, shareText);
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			break;
		case R.id.stop:
			if(this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			break;
		case R.id.refresh:
			this.saveListState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		// result stays false after the mode is set, so super.onOptionsItemSelected also sees the
		// item.
		case R.id.shuffle_mode_on:
			this.setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		// Without a playlist the repeat items go to the base class unhandled.
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeat(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		// Reports that there is no current track, whatever the playlist holds.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			result = false;
		}

		if(!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		this.retainingInstance = false;
	}

	/**
	 * Fills dialog 2 or starts the loader for dialog 3 each time one is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections shows heading, divider and text only when its string is
		// non-empty.
		if(id == 2) {
			if(this.showingTrackInfo) {
				if(this.trackInfoView != null) {
					TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
							titleText.setText(this.trackInfoTitle);
						} else {
							titleText.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(text != null) {
							text.setText(this.trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(text != null) {
							text.setText(this.trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(text != null) {
							text.setText(this.trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(text != null) {
							text.setText(this.trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if(text != null) {
							text.setText(this.trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio209815.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}

						if(line != null) {
							line.setVisibility(View.GONE);
						}

						if(text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if(id == 3) {
			// Streams use TrackInfoLoader unless their uri failed last time, in which case the
			// dialog opens with no stream info; other items use the asset or network loader.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if(trackInfoItem != null) {
				if(trackInfoItem.trackType.isStream()) {
					if(this.isNewBadHtml(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfoLoaded(StreamInfo streamInfo) {
								Audio209815.this.showTrackInfo(trackInfoItem, streamInfo);
							}

							@Override
							public final void onTrackInfoError() {
								// Remembering the uri keeps the next request for this stream from
								// loading it again.
								Audio209815.this.lastBadHtml = trackInfoItem.uri;
								Audio209815.this.trackInfoTask = null;
								Audio209815.this.trackInfoItem = null;
								if(Audio209815.this.handler != null) {
									Audio209815.this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Audio209815.this.removeDialog(3);
											Toast toast = Toast.makeText(Audio209815.this.getApplicationContext(), R.string.playlist_track_info_error, Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
											toast.show();
										}
									});
								}
							}
						};
						TrackInfoLoader loader = new TrackInfoLoader(listener);
						this.trackInfoTask = loader;
						loader.execute(trackInfoItem.uri);
					} else {
						this.showTrackInfo(trackInfoItem, StreamInfo.none());
					}
				} else {
					this.trackInfoItem = trackInfoItem;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfoLoaded(StreamInfo streamInfo) {
							Audio209815.this.showTrackInfo(trackInfoItem, streamInfo);
						}

						@Override
						public final void onTrackInfoError() {
							Audio209815.this.trackInfoTask = null;
							Audio209815.this.trackInfoItem = null;
							if(Audio209815.this.handler != null) {
								Audio209815.this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio209815.this.removeDialog(3);
										Toast toast = Toast.makeText(Audio209815.this.getApplicationContext(), R.string.playlist_track_info_error, Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();
									}
								});
							}
						}
					};
					// Asset items open the file from the app's assets under the playlist folder:
					// folder f and file t.mp3 give f/t.mp3, and a null or empty folder uses the
					// file name alone. An IOException takes the same error path as a failed load.
					if(trackInfoItem.isAsset()) {
						TrackInfoAssetLoader assetLoader = new TrackInfoAssetLoader(infoListener);
						this.trackInfoTask = assetLoader;

						try {
							String file = trackInfoItem.uri;
							String folder = this.playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							assetLoader.execute(this.getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if(this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio209815.this.removeDialog(3);
										Toast toast = Toast.makeText(Audio209815.this.getApplicationContext(), R.string.playlist_track_info_error, Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();
									}
								});
							}
						}
					} else {
						TrackInfoNetworkLoader networkLoader = new TrackInfoNetworkLoader(infoListener);
						this.trackInfoTask = networkLoader;
						networkLoader.execute(trackInfoItem.uri);
					}
				}
			} else if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio209815.this.removeDialog(3);
						Toast toast = Toast.makeText(Audio209815.this.getApplicationContext(), R.string.playlist_track_info_error, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				});
			}
		}

	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes; an unknown repeat
	 * mode checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if(submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if(submenu != null) {
				submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if(submenuItem != null) {
			SubMenu repeatMenu = submenuItem.getSubMenu();
			if(repeatMenu != null) {
				int menuItemId = -1;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
				}

				MenuItem menuItem = repeatMenu.findItem(menuItemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestRingtoneWithPermission and apply the sound to
	 * pendingTrackIndex when the first result is granted. The pending fields are cleared for every
	 * code, including those handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * When the screen returns, an expandable playlist is expanded again if the manager reports
	 * EXPANDED, or reloaded with a one-day age if it reports SAVED; any other status leaves it as
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio209815_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only marks retainingInstance before the base class supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * GettingTrackInfo is written only while a fetch is pending, and the scroll position only
	 * while the info dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested keeps a second onStart, arriving before the connection, from
		// binding twice.
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.evraro.qoriidrisalhasyimi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evraro.qoriidrisalhasyimi.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheServiceBound) {
			// cacheServiceBound takes bindService's return value, so a failed bind is tried again
			// on the next start.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.qoriidrisalhasyimi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.qoriidrisalhasyimi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// On a first start audioService is still null, so this only disables the seek bar until
		// onServiceConnected calls it again.
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
	 * unbinds both services and unregisters the three receivers. The cached title and seek bar
	 * views are cleared so the next lookups find them again, and the refresh action collapses.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistIsExpandable && !Audio209815_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if(this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if(this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefresh();
	}

	/**
	 * -1 means no swatch. A light swatch colors the controls' background, and the vibrant one, or
	 * -1, goes to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightVibrantSwatch, int vibrantSwatch) {
		if(lightVibrantSwatch != -1) {
			this.toolbarColor = lightVibrantSwatch;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(vibrantSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.evraro.qoriidrisalhasyimi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evraro.qoriidrisalhasyimi.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the screen's,
	 * a missing one triggers expansion, and an expansion error collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldStartPlayback = true;
			String action = intent.getAction();
			if("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: no service, or a service holding a
				// playlist other than the screen's current one, means the new list is not handed
				// over below. While it stays true audioService is non-null, so the later
				// setPlaylist needs no check.
				if(Audio209815.this.audioService == null || Audio209815.this.audioService.getPlaylist() != null && !Audio209815.this.audioService.getPlaylist().isSameAs(Audio209815.this.playlist)) {
					shouldStartPlayback = false;
				}

				// The loaded playlist takes the stored modes rather than its own.
				Playlist.RepeatMode repeatMode = Audio209815.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio209815.this.getShuffleMode();
				Playlist loadedPlaylist = Audio209815_PlaylistManager.getPlaylist();
				if(loadedPlaylist != null) {
					Audio209815.this.playlist = loadedPlaylist;
					Audio209815.this.playlist.repeatMode = repeatMode;
					Audio209815.this.playlist.shuffleMode = shuffleMode;
					Audio209815.this.syncPlayerPlaylist(Audio209815.this.playlist);
					Audio209815.this.setupAdapter();
					Audio209815.this.updateIndicators();
					// The loaded playlist is written back to the file right away.
					Audio209815.this.savePlaylist();
					if(shouldStartPlayback) {
						Audio209815.this.audioService.setPlaylist(Audio209815.this.playlist);
						Audio209815.this.audioService.currentIndex = 0;
					}

					Audio209815.this.updateSeekBar();
					if(Audio209815.this.audioService != null && Audio209815.this.isPlayingCurrentPlaylist() && Audio209815.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio209815.this.startBlinking();
					}
				}
			} else if("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is built by expansion.
				Audio209815.this.expandPlaylist();
			} else if("com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio209815.this.audioService == null || Audio209815.this.audioService.getPlaylist() != null && !Audio209815.this.audioService.getPlaylist().isSameAs(Audio209815.this.playlist)) {
					shouldStartPlayback = false;
				}

				Playlist.RepeatMode repeatMode = Audio209815.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio209815.this.getShuffleMode();
				Playlist loadedPlaylist = Audio209815_PlaylistManager.getPlaylist();
				if(loadedPlaylist != null) {
					Audio209815.this.playlist = loadedPlaylist;
					Audio209815.this.playlist.repeatMode = repeatMode;
					Audio209815.this.playlist.shuffleMode = shuffleMode;
					Audio209815.this.syncPlayerPlaylist(Audio209815.this.playlist);
					Audio209815.this.setupAdapter();
					Audio209815.this.updateIndicators();
					// No save here; the expand intent already asked for a save after expanding.
					if(shouldStartPlayback) {
						Audio209815.this.audioService.setPlaylist(Audio209815.this.playlist);
						Audio209815.this.audioService.currentIndex = 0;
					}
				}

				Audio209815.this.stopRefresh();
			} else if(!"com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.evraro.qoriidrisalhasyimi.Audio209815.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						Audio209815.this.stopRefresh();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts only while the service plays this playlist; broadcasts about
	 * another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio209815.this.isPlayingCurrentPlaylist()) {
				if("com.evraro.qoriidrisalhasyimi.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.STATE");
					// The STATE extra must hold the name of a PlayerState constant.
					switch(AudioService.PlayerState.valueOf(stateText)) {
					// Preparing shows the new title, shows the pause button and resets the time to
					// 0:00.
					case Preparing:
						if(Audio209815.this.audioService != null) {
							Audio209815.this.setTrackTitle(Audio209815.this.audioService.getTrackTitle());
						}

						Audio209815.this.updatePlayPauseButtons(true);
						Audio209815.this.stopBlinking();
						if(Audio209815.this.seekBar != null) {
							Audio209815.this.seekBar.setProgress(0);
						}

						Audio209815.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets progress, shows the play button and clears the title unless
					// it already shows no_track.
					case Stopped:
						Audio209815.this.resetProgressBar();
						Audio209815.this.updatePlayPauseButtons(false);
						Audio209815.this.stopBlinking();
						if(Audio209815.this.statusText != null && !Audio209815.this.statusText.equals(Audio209815.this.getString(R.string.no_track))) {
							Audio209815.this.setTrackTitle("");
						}
						break;
					// Playing runs updateSeekBar, which restarts the progress loop.
					case Playing:
						Audio209815.this.updateSeekBar();
						Audio209815.this.updatePlayPauseButtons(true);
						Audio209815.this.stopBlinking();
						break;
					case Paused:
						Audio209815.this.updatePlayPauseButtons(false);
						Audio209815.this.startBlinking();
						break;
					default:
						break;
					}

					// Rows are redrawn after any state change so they can reflect the new state.
					RecyclerView.Adapter adapter = Audio209815.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.evraro.qoriidrisalhasyimi.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio209815.this.seekBar != null) {
						// A missing position reads as 0.
						int position = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.extra.SEEK_POSITION", 0);
						Audio209815.this.seekBar.setProgress(position);
						Audio209815.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if("com.evraro.qoriidrisalhasyimi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; while the service is stopped, a real text is
					// replaced by an empty title unless no_track is already shown.
					if((trackTitle == null) || (trackTitle.length() == 0)) {
						trackTitle = Audio209815.this.getString(R.string.no_track);
					} else if((Audio209815.this.audioService != null) && (Audio209815.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio209815.this.statusText != null) && !Audio209815.this.statusText.equals(Audio209815.this.getString(R.string.no_track))) {
						trackTitle = "";
					}

					Audio209815.this.setTrackTitle(trackTitle);
				} else if(!"com.evraro.qoriidrisalhasyimi.broadcast.TRACK_CHANGED".equals(action) && "com.evraro.qoriidrisalhasyimi.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						Audio209815.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}

	/**
	 * Reconciles the cache service's entries with files on disk and with what the service is
	 * playing, off the main thread, reading the activity's fields through activity. doInBackground
	 * returns whether any entry changed, and onPostExecute then redraws the list.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio209815 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
				String storageState = Environment.getExternalStorageState();
				// Storage counts as usable when mounted read-write or read-only.
				boolean externalStorageIsUsable = ("mounted".equals(storageState)) || ("mounted_ro".equals(storageState));
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				int itemCount;
				int itemIndex;
				if(this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem playingItem;
					if(isCurrentPlaylist) {
						playingItem = this.activity.audioService.getCurrentItem();
					} else {
						// When the service is on another playlist, isCurrentPlaylist is false, and
						// both later checks that need a current track fail for every item.
						playingItem = AudioItem.none();
					}

					itemCount = this.activity.playlist.size();

					for(itemIndex = 0; (itemIndex < itemCount) && (!this.isCancelled()); ++itemIndex) {
						AudioItem item = this.activity.playlist.getItem(itemIndex);
						if(item != null) {
							String uri = item.uri;
							boolean isTrackCurrent = false;
							// Uris are compared after normalizeUri and ignoring case.
							if((playingItem != null) && (item.uri != null) && (playingItem.uri != null)) {
								String normalizedUri = AudioItem.normalizeUri(item.uri);
								if(normalizedUri.equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri))) {
									isTrackCurrent = true;
								}
							}

							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.complete) {
									boolean cacheIsComplete = false;
									// A complete entry whose file is missing, or any complete
									// entry while storage is unusable or its uri is empty, is
									// marked incomplete.
									if((externalStorageIsUsable) && (this.activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
										String filePath = this.activity.audioCacheService.getFilePath(uri);
										File file = new File(filePath);
										if(file.exists()) {
											cacheIsComplete = true;
										}
									}

									if(!cacheIsComplete) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when downloads are allowed and
								// the track is downloadable and not a stream.
								if((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if(item.isDownloadable() && !(item.trackType).isStream()) {
										this.activity.audioCacheService.startDownload(item.uri, false, false);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if(!isCurrentPlaylist || !isTrackCurrent) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status is then set from the service: STREAMING
							// or PLAYING while it plays, PAUSED when paused, and unchanged
							// otherwise.
							if(isCurrentPlaylist && isTrackCurrent) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {

					// Without a service only the completeness check runs.
					itemCount = this.activity.playlist.size();

					for(itemIndex = 0; (itemIndex < itemCount) && (!this.isCancelled()); ++itemIndex) {
						AudioItem item = this.activity.playlist.getItem(itemIndex);
						if(item != null) {
							String uri = item.uri;
							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.complete) {
									boolean fileExists = false;
									if((externalStorageIsUsable) && (this.activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
										File file = new File(this.activity.audioCacheService.getFilePath(uri));
										if(file.exists()) {
											fileExists = true;
										}
									}

									if(!fileExists) {
										this.activity.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only when something changed and the task was not cancelled.
			if(!this.isCancelled() && changed.booleanValue() && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
