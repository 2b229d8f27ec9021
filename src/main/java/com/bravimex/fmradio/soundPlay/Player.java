/*
 * Wraps one MediaPlayer at a time and mirrors its life in the state field. start releases any
 * earlier player and prepares a new one synchronously. pause and resume act only from the matching
 * state, and stop releases the player. The listener, taken from the context when it implements the
 * interface, hears every change. Set the data source before calling start.
 */
package com.bravimex.fmradio.soundPlay;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one recording with MediaPlayer. States: 1 idle, 4 playing, 5 paused; each change goes to
 * the context when it is a PlayerStateListener.
 */
public class Player implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "Player";

    public static final int STATE_IDLE = 1;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;

    public interface PlayerStateListener {
        void onPlayerStateChanged(Player player, int stateCode);
    }

    private PlayerStateListener listener = null;
    private MediaPlayer mediaPlayer = null;
    private String dataSource = null;
    private int state = STATE_IDLE;

    public Player(Context context) {
        if (context instanceof PlayerStateListener) {
            listener = (PlayerStateListener) context;
        }
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    /**
     * Plays the data source from its start; false when it cannot be opened.
     */
    public boolean start() {
        // Releasing first means restarting an active track reports idle, then playing.
        stop();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start, cannot play " + dataSource + ": " + e);
            // The failed player is released and the state ends idle, so returning false leaves
            // nothing open.
            stop();
            return false;
        }
        mediaPlayer.start();
        setState(STATE_PLAYING);
        return true;
    }

    public boolean pause() {
        if (state != STATE_PLAYING) {
            return false;
        }
        // mediaPlayer is non-null here, because PLAYING is only set by start right after creating
        // it, and stop always resets the state to idle.
        mediaPlayer.pause();
        setState(STATE_PAUSED);
        return true;
    }

    public boolean resume() {
        if (state != STATE_PAUSED) {
            return false;
        }
        mediaPlayer.start();
        setState(STATE_PLAYING);
        return true;
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The listener is told only on a real change, so stopping an idle player is silent.
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * The player is kept after the end, so the duration can still be read; the state goes idle.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // pause and resume then return false; playing again needs start, which begins from the
        // start.
        setState(STATE_IDLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError, what: " + what + ", extra: " + extra);
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onPlayerStateChanged(this, newState);
        }
    }
}
