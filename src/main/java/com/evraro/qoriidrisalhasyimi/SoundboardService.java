/*
 * An AudioService subclass for the soundboard that routes start intents to playback commands by
 * action string. It restarts a sound that is already playing and marks the player as playing once
 * media is prepared. Most base-class hooks are left empty here; state, player, focus and
 * focusManager come from the base class.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService
        extends AudioService
{
    @Override
    public final String getPlayAction()
    {
        return "com.evraro.qoriidrisalhasyimi.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.evraro.qoriidrisalhasyimi.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() { return "com.evraro.qoriidrisalhasyimi.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction()
    {
        return "com.evraro.qoriidrisalhasyimi.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() { return "com.evraro.qoriidrisalhasyimi.soundboard.action.REWIND"; }

    @Override
    protected final void onPrepareStart()
    {
    }

    @Override
    protected final void onPrepareStop()
    {
    }

    @Override
    protected final void onPrepareError()
    {
    }

    @Override
    protected final void onTrackChanged(String title)
    {
    }

    @Override
    protected final void onProgress(String title, long millis)
    {
    }

    @Override
    final void updateState()
    {
        // Focus is requested only when a focus manager exists and focus was not lost. A failed
        // request leaves focus unchanged, so a later call requests it again.
        if(focus != FocusState.LOST && focusManager != null)
        {
            // Record the new focus state once the request succeeds
            if(focusManager.requestFocus(AudioManager.STREAM_MUSIC))
            {
                focus = FocusState.GAINED;
            }
        }
    }

    @Override
    protected final void onPlaybackComplete()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    final int getNotificationId()
    {
        return 1;
    }

    @Override
    final int getForegroundId()
    {
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setState(PlayerState.Playing);
        // The notification text joins the current title with the localized playing label; a title
        // Intro gives "Intro (label)".
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    @Override
    final void play(Intent intent)
    {
        // When a sound is already playing and the player supports seeking, it is moved back to
        // zero before super.play runs; otherwise super.play runs unchanged.
        if(state == PlayerState.Playing)
        {
            if(player != null && player.supports(AudioPlayer.Feature.SEEK_TO))
            {
                player.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent does nothing, and an action that matches no branch is ignored as well.
        if(intent != null)
        {
            final String action = intent.getAction();

            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.evraro.qoriidrisalhasyimi.soundboard.action.URL".equals(action))
            {
                handleUrl(intent);
            }
            else if ("com.evraro.qoriidrisalhasyimi.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.evraro.qoriidrisalhasyimi.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
}
