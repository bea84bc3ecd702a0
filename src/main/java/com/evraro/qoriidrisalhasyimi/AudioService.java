/*
 * Drives playback from two entry points: start intents whose action names a command, and bound
 * clients holding the LocalBinder. Commands resolve to startTrack, which moves the playlist's
 * current index and hands the track to load. load requests focus, enters Preparing and passes an
 * asset file or URL to the AudioPlayer, whose onPrepared callback moves the state to Playing.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts it,
 * and the notification follows through updateNotificationState. stop is the common exit and also
 * stops the service, though a bound client keeps it alive.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Bound and started service that plays the tracks of the playlist it is handed: asset tracks from
 * the playlist's assets folder, remote files and streams from their URL. It keeps a notification
 * while it plays, follows audio focus, and broadcasts its state for the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * NONE until focus is asked for and after it is given up; LOST after any loss, lasting or
	 * passing.
	 */
	public enum FocusState {
		NONE, GAINED, LOST
	}

	private static final String CHANNEL_ID = "playback";

	/**
	 * The track that play starts when neither the intent nor the playlist names one.
	 */
	int currentIndex;
	PlayerState state = PlayerState.Stopped;
	FocusState focus = FocusState.NONE;
	AudioFocusManager focusManager;
	AudioPlayer player;
	private Playlist playlist;
	/**
	 * The track in the player, from the playlist or from a URL; null when stopped.
	 */
	private AudioItem item;
	private boolean autoPlay;
	private boolean resumeOnFocusGain;
	/**
	 * Caller-supplied value copied into every STATE_CHANGED broadcast; it keeps the value from the
	 * last PLAY intent that carried one.
	 */
	private int playerType;
	private String notificationText = "";
	/**
	 * Read before stop clears the item, so the error message can still name the track that failed.
	 */
	private String failedTitle;

	public String getPlayAction() {
		return "com.evraro.qoriidrisalhasyimi.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.evraro.qoriidrisalhasyimi.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.evraro.qoriidrisalhasyimi.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.evraro.qoriidrisalhasyimi.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.evraro.qoriidrisalhasyimi.audio.action.REWIND";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusManager = new AudioFocusManager(this, this);
		// Channels exist only from API 26; on older versions NotificationCompat ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through LocalBinder and call its public methods
		// directly.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service, so
		// playback does not resume on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Holds the playlist; the track in the player plays on. With autoplay on, the playlist's
	 * current track starts at once.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && playlist != null) {
			// A playlist current index of -1 means it has no current track, so currentIndex is
			// used instead.
			startTrack(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : currentIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return item != null && item.trackType != null && item.trackType.isStream();
	}

	public boolean hasTrack() {
		return item != null;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public String getCurrentTitle() {
		return item != null && item.title != null ? item.title : "";
	}

	/**
	 * The title to show for the track; the no_track text when there is none.
	 */
	public String getTrackTitle() {
		String title = getCurrentTitle();
		return title.length() > 0 ? title : getString(R.string.no_track);
	}

	/**
	 * @return the position in milliseconds, or -1 when no track is prepared
	 */
	public int getPosition() {
		return player != null ? player.getPosition() : -1;
	}

	/**
	 * @return the length in milliseconds, or -1 when no track is prepared or it is a live stream
	 */
	public int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		// A live stream or an unprepared track reports no duration, so both the seek and its
		// broadcast are skipped.
		if (player != null && player.supports(AudioPlayer.Feature.SEEK_TO)) {
			player.seekTo(millis);
			onProgress(getCurrentTitle(), millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
		// nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at the TRACK_INDEX extra; without one, the playlist's current track or else
	 * currentIndex. The track already in the player resumes when paused and plays on when playing.
	 */
	void play(Intent intent) {
		// Read before the playlist check, so a PLAY intent with no playlist still updates the
		// type.
		playerType = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.extra.PLAYER_TYPE", playerType);
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra("com.evraro.qoriidrisalhasyimi.extra.TRACK_INDEX", -1);
		if (index == -1) {
			index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : currentIndex;
		}
		// equals compares all fields, so a same-uri item with edited metadata counts as a new
		// track and restarts. The same item in Preparing or Playing is left alone.
		if (item != null && item.equals(playlist.getItem(index))) {
			if (state == PlayerState.Paused) {
				resume();
			}
		} else {
			startTrack(index);
		}
	}

	/**
	 * @param byUser false when a loss of audio focus pauses; playback then resumes when focus
	 *        comes back
	 */
	void pause(boolean byUser) {
		// A pause during Preparing is ignored, and the track still starts when onPrepared runs.
		if (state == PlayerState.Playing) {
			player.pause();
			resumeOnFocusGain = !byUser;
			setState(PlayerState.Paused);
			updateNotificationState();
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	/**
	 * Goes on to the next track of the playlist.
	 */
	void skip() {
		if (playlist != null && playlist.size() > 0) {
			// The playlist picks the next index by its own modes; if that index is invalid,
			// startTrack stops playback.
			playlist.advance(Playlist.TriggerType.MANUAL);
			startTrack(playlist.getCurrentIndex());
		}
	}

	/**
	 * Goes back to the previous track of the playlist.
	 */
	void rewind() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			startTrack(playlist.getCurrentIndex());
		}
	}

	void stop() {
		if (player != null) {
			// reset rather than release keeps the MediaPlayer for the next track.
			player.reset();
		}
		item = null;
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		// Runs even when already stopped, so a leftover notification or foreground state is always
		// cleared.
		updateNotificationState();
		// Focus is abandoned only while held; after a loss it stays LOST.
		if (focusManager != null && focus == FocusState.GAINED) {
			focusManager.abandonFocus();
			focus = FocusState.NONE;
		}
		stopSelf();
	}

	/**
	 * Plays the URL in the intent's data on its own, outside the playlist.
	 */
	void handleUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			String title = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
			// The item is not the playlist's current item, so onCompletion stops after it instead
			// of advancing.
			load(new AudioItem(title, null, null, null, uri.toString(), null, TrackType.FILE));
		}
	}

	private void startTrack(int index) {
		// An invalid index stops playback instead of loading anything.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			load(playlist.getItem(index));
		} else {
			stop();
		}
	}

	private void load(AudioItem next) {
		item = next;
		if (player == null) {
			player = new AudioPlayer(this);
		}
		// Order: the track broadcasts go first, then the focus request, then Preparing, so
		// listeners see the new title before the state change.
		onTrackChanged(getCurrentTitle());
		updateState();
		setState(PlayerState.Preparing);
		onPrepareStart();
		try {
			if (next.isAsset()) {
				// Asset tracks open as folder/uri inside the app's assets; a folder music and uri
				// a.mp3 open music/a.mp3.
				player.play(getAssets().openFd(playlist.folder + "/" + next.uri));
			} else {
				player.play(next.uri);
			}
		} catch (Exception e) {
			// Any failure to open or set the source, such as a missing asset, takes the
			// player-error path: stop, then an ERROR broadcast.
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void resume() {
		// Requests focus again when a loss left it LOST; if focus is already held this does
		// nothing.
		updateState();
		player.resume();
		setState(PlayerState.Playing);
		updateNotificationState();
	}

	/**
	 * Asks for audio focus while the service does not hold it.
	 */
	void updateState() {
		if (focus != FocusState.GAINED && focusManager != null && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
			focus = FocusState.GAINED;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a full gain resumes playback; transient gains are positive values other than
		// AUDIOFOCUS_GAIN and are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focus = FocusState.GAINED;
			if (resumeOnFocusGain && isPaused()) {
				resume();
			}
		} else if (focusChange < 0) {
			focus = FocusState.LOST;
			pause(false);
		}
	}

	/**
	 * Called once the player has started the prepared track.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The player has already started, so this only records Playing and refreshes the
		// foreground notification with the title.
		setState(PlayerState.Playing);
		updateNotification(getCurrentTitle());
	}

	/**
	 * At the end of a track the playlist picks the next one by its repeat and shuffle modes; a
	 * URL track, or the end of the playlist, stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Comparing with the playlist's current item tells a playlist track from a handleUrl
		// track; when advance returns false, playback stops.
		if (playlist != null && item != null && item.equals(playlist.getCurrentItem())
				&& playlist.advance(Playlist.TriggerType.END_OF_TRACK)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
			// onPlaybackComplete runs after stop, so overrides see the Stopped state.
			onPlaybackComplete();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failedTitle = getTrackTitle();
		stop();
		onPrepareError();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	void setState(PlayerState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		// Sent as the action with the STATE_CHANGED suffix, carrying the enum name such as
		// Playing, so receivers can parse it with PlayerState.valueOf.
		sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra("com.evraro.qoriidrisalhasyimi.extra.STATE", state.name())
				.putExtra("com.evraro.qoriidrisalhasyimi.extra.PLAYER_TYPE", playerType));
	}

	/**
	 * Called before a new track is prepared.
	 */
	protected void onPrepareStart() {
		updateNotification(getCurrentTitle());
	}

	/**
	 * Called when the track is prepared and has started, before onPrepared.
	 */
	protected void onPrepareStop() {
	}

	/**
	 * Called when a track can't be played, once the service has stopped.
	 */
	protected void onPrepareError() {
		// failedTitle is read before stop clears the item, so the message names the failed track
		// or the no_track text.
		sendBroadcast(broadcast("ERROR").putExtra("com.evraro.qoriidrisalhasyimi.extra.ERROR_MESSAGE",
				getString(R.string.audio_error_playing, failedTitle)));
	}

	protected void onTrackChanged(String title) {
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra("com.evraro.qoriidrisalhasyimi.extra.NOW_PLAYING_TEXT", title));
	}

	protected void onProgress(String title, long millis) {
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra("com.evraro.qoriidrisalhasyimi.extra.SEEK_POSITION", (int) millis));
	}

	/**
	 * Called when playback has stopped at the end of the playlist or of a URL track.
	 */
	protected void onPlaybackComplete() {
	}

	/**
	 * Every service broadcast shares this prefix and the default category, so receivers' intent
	 * filters must list that category to match.
	 */
	private Intent broadcast(String name) {
		return new Intent("com.evraro.qoriidrisalhasyimi.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * Separate ids let the foreground and paused notifications never show together, because each
	 * branch below removes the other.
	 */
	int getNotificationId() {
		return 3;
	}

	int getForegroundId() {
		return 4;
	}

	void updateNotification(String text) {
		notificationText = text;
		updateNotificationState();
	}

	/**
	 * Playing or preparing, the notification keeps the service in the foreground; paused, it stays
	 * as a plain notification; stopped, it goes.
	 */
	void updateNotificationState() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.build();
		if (state == PlayerState.Playing || state == PlayerState.Preparing) {
			// The paused notification is cancelled first so the foreground one replaces it instead
			// of appearing beside it.
			manager.cancel(getNotificationId());
			startForeground(getForegroundId(), notification);
		} else {
			// true removes the foreground notification; when paused, a plain notification is then
			// posted under the other id, which the user can dismiss.
			stopForeground(true);
			if (state == PlayerState.Paused) {
				manager.notify(getNotificationId(), notification);
			} else {
				manager.cancel(getNotificationId());
			}
		}
	}
}
