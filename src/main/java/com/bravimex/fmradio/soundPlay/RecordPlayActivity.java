/*
 * Plays one recorded file, with its path and title taken from the starting intent, and shows a
 * play/pause button, a percentage seek bar and an optional elapsed/total time label. onCreate
 * starts playback at once and begins a Handler polling loop, updateProgress, which redraws the bar
 * and button and finishes the activity once playback has ended. mState is assigned only through
 * onPlayerStateChanged, so play, pause and stop decisions follow the state the player reports.
 * Audio focus is requested before starting or resuming and released on pause, stop or leaving
 * play, and mHasAudioFocus caches whether focus is held.
 */
package com.bravimex.fmradio.soundPlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.fmradio.R;
import com.bravimex.fmradio.FmUtils;

/**
 * This activity is responsible for presenting stop/start button to
 * the user, play the file when the start button is  clicked and pause the file
 * when the pause button is pressed.
 */
public class RecordPlayActivity extends Activity implements Player.PlayerStateListener {
	private String mTag = "RecordPlayActivity";
	private Player mPlayer;

	private ImageButton mPlayPauseButton = null;
    private StaticSeekBar mProgressBar = null;
    private TextView mCurrentNameView = null;
    private TextView mRecordTimeView;

    /**
     * Starts as the stop icon because onCreate begins playback straight away.
     */
    private int mPlayPauseIcon = R.drawable.child_control_stop;
    private int mProgress = 0;

    /** Current url of the file to be played */
    public String mCurrentUrl = "";
    /** Current name of the file to be played */
    public String mCurrentName = "";
    /** Current play pause state: 1 = idle, 4 = playing, 5 = paused */
    private int mState = Player.STATE_IDLE;
    
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;
    private boolean mHasAudioFocus = false;
    private AudioManager mAudioManager = null;
    private StateChangedListener mOnStateChangedListener = null;
    /**
     * Duration in milliseconds as last read from the player; it is refreshed on every
     * getSampleLength call.
     */
    public long mSampleLength = 0;
    
    /**
     * Created on the main thread, so mProgressUpdater runs there and can touch the views.
     */
    private final Handler mHandler = new Handler();

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle icycle) {
        super.onCreate(icycle);
        
        setContentView(R.layout.record_play);
        mPlayer = new Player(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mCurrentUrl = getIntent().getStringExtra("currenturl");
        mCurrentName = getIntent().getStringExtra("currentname");

        mPlayPauseButton = (ImageButton)findViewById(R.id.child_play_pause);
        mProgressBar = (StaticSeekBar)findViewById(R.id.play_progress_bar);
        mCurrentNameView = (TextView)findViewById(R.id.play_current_name);
        mRecordTimeView = (TextView) findViewById(R.id.record_time);
        
        mPlayPauseButton.setImageResource(mPlayPauseIcon);
        mPlayPauseButton.setOnClickListener(mPlayPauseClickListener);
        mProgressBar.setEnabled(true);
        mProgressBar.requestFocus();
        mProgressBar.setFocusable(true);
        mProgressBar.setOnSeekBarChangeListener(mSeekBarListener);
        mProgressBar.setProgress(mProgress);
        mCurrentNameView.setText(mCurrentName);
        
        // Created before playback starts so that requestAudioFocus has a listener to register.
        mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.i(mTag, "<onAudioFocusChange> audio focus changed to " + focusChange);
                
                // Focus given back after a loss always comes as AUDIOFOCUS_GAIN, whatever type
                // requestAudioFocus asked for.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Log.i(mTag, "<onAudioFocusChange> audio focus changed to AUDIOFOCUS_GAIN");

                    mHasAudioFocus = true;

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Log.i(mTag, "<onAudioFocusChange> audio focus loss, pause recording");
                    // audio focus be taken
                    mHasAudioFocus = false;

                    // Pauses only while playing. The broadcast tells the notification
                    // that playback stopped.
                    if (mState == Player.STATE_PLAYING) {
                        pausePlay();
                        
    					sendBroadcast(new Intent("NotificationOnStopPlay"));
                    }
                }
            }
        };
        if(mPlayer != null && mPlayer.isPlaying())  {
            stopPlay();
        }
        playCurrentFile();
        // The first progress update runs after 100 ms, and updateProgress then reposts itself.
        mHandler.postDelayed(mProgressUpdater, 100);
    }
    
    View.OnClickListener mPlayPauseClickListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
	            Log.d(mTag, "isplaying: " + mPlayer.isPlaying());
				// Pausing calls the player directly rather than pausePlay. Starting or resuming
				// goes through playCurrentFile so that focus is requested, and it restarts the
				// progress loop, which stops posting itself while paused.
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
					mPlayPauseButton.setImageResource(R.drawable.child_control_play);
				} else {
					playCurrentFile();
					mHandler.postDelayed(mProgressUpdater, 100);
					mPlayPauseButton.setImageResource(R.drawable.child_control_stop);
				}
			}
		}
	};

    /**
     * @return current play state of this activity
     */
    public int getState() {
        return mState;
    }


    /**
     * Reads the duration from the player on every call, and updateProgress calls it several times
     * per tick.
     */
    public long getSampleLength() {
        mSampleLength = mPlayer.getDuration();
        Log.d(mTag, "getSampleLength: " + mSampleLength);
        return mSampleLength;
    }

    /**
     * Truncates to whole seconds. updateProgress multiplies the value back by 1000, so the bar
     * moves in one-second steps.
     */
    public int getCurrentProgressSeconds() {
        return (int) (getCurrentProgress() / 1000);
    }
    
    /**
     * Position in milliseconds, or 0 while idle.
     */
    public long getCurrentProgress() {
        if (mState == Player.STATE_PLAYING || mState == Player.STATE_PAUSED) {
            Log.d(mTag, "getCurrentProgress: " + mPlayer.getCurrentPosition());
            return mPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }
    
    
    
    /**
     * Redraws the button and the bar, then reschedules itself. Example: at 12,345 ms of a 60,000
     * ms file the time becomes 12,000, so the bar shows 100 * 12000 / 60000 = 20. While idle the
     * time is the full length, so the bar reads 100. It reposts every 500 ms while playing with a
     * known length, every 50 ms while the length is still 0, and not at all otherwise, so a pause
     * ends the loop until the button starts it again.
     */
    private void updateProgress() {
    	if (mPlayer == null) return;
    	mPlayPauseButton.setImageResource(
    			mPlayer.isPlaying() ? R.drawable.child_control_stop : R.drawable.child_control_play);
        
        int state = getState();
        long time = 0;
        boolean playing = ((state == Player.STATE_PLAYING) || (state == Player.STATE_PAUSED));
        time = playing ? getCurrentProgressSeconds() * 1000 : getSampleLength();
        Log.d(mTag,"updateProgress time : " + time);
        if (getSampleLength() != 0) {
        	mProgressBar.setProgress((int) (100 * time / getSampleLength()));
        } else if (getSampleLength() == 0){
        	mProgressBar.setProgress(100);
        }
        
        if (getSampleLength() != 0 && mPlayer.isPlaying()) {
            mHandler.postDelayed(mProgressUpdater, 500);
        } else if (getSampleLength() == 0){
            mHandler.postDelayed(mProgressUpdater, 50);
        }
        // When the player is idle and not playing, time equals the length, and that is treated as
        // the end of the file.
        if ((time == getSampleLength()) && (!mPlayer.isPlaying())) {
        	mProgressBar.setProgress(0);
        	
        	//when current file end of playing file we will exit record play!
            mHandler.removeCallbacks(mProgressUpdater);
            // Posting the finish makes it run after the current updateProgress call has returned.
            mProgressBar.post(new Runnable() {
            	@Override
            	public void run() {
            		RecordPlayActivity.this.finish();
            	}
            
            });

        } else if (getSampleLength() == 0 &&!mPlayer.isPlaying()) {
        	mHandler.removeCallbacks(mProgressUpdater);
        }
        
        if (FmUtils.isRecordDurationShown()) {
        	mRecordTimeView.setText(formatTimeText(getCurrentProgress(), getSampleLength()));
        } else {
        	mRecordTimeView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Empty while the length is 0 or not yet known.
     */
    private String formatTimeText(long curTime, long sampleLength) {
        if (sampleLength <= 0) {
            return "";
        }
        
        return FmUtils.formatDuration(this, curTime) + "/" + FmUtils.formatDuration(this, sampleLength);
    }
    
    Runnable mProgressUpdater = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    /**
     * Maps the bar's 0-100 percentage back to milliseconds.
     */
    public SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	if (mPlayer == null) {
        		return;
        	}
        	if (mPlayer != null) {
        		long totallenght = getSampleLength();
                // Example: progress 25 on a 60,000 ms file seeks to 15,000 ms. Progress 100 equals
                // the full length, so playback stops instead of seeking.
                long position = totallenght * seekBar.getProgress() / 100;
                Log.i(mTag, "<onStopTrackingTouch> position = " + position);
                if (position != getSampleLength()) {
                    mPlayer.seekTo((int) position);
                } else {
                    stopPlay();
                }
                if (FmUtils.isRecordDurationShown()) {
                	mRecordTimeView.setText(formatTimeText(getCurrentProgress(), getSampleLength()));
                } else {
                	mRecordTimeView.setVisibility(View.GONE);
                }
                
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mProgressBar.setProgress(progress);
        }
    };

    /**
     * Only valid while playing or paused, and focus is released before the player stops. mState is
     * not changed here; it changes only when the player reports a new state.
     */
    public boolean stopPlay() {
    	if (mState != Player.STATE_PLAYING && mState != Player.STATE_PAUSED) {
    		Log.i(mTag, "<stopPlay> not in play or pause play state, can't stop play");
    		return false;
    	}
    	abandonAudioFocus();
    	mPlayer.stop();
    	// Restore normal audio mode
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        return true;
    }
    
    /**
     * Toggles on mState: it resumes when paused, pauses when playing, and loads mCurrentUrl and
     * starts when idle. Focus is requested first, and because of the && the player is not resumed
     * or started when focus is refused; the method then returns false.
     */
    public boolean playCurrentFile() {
    	 Log.i(mTag, "playCurrentFile--------------->" + mState);
	    if (mState == Player.STATE_PAUSED) {
	        Log.i(mTag, "<playCurrentFile> in pause play state, goon play");
	        
	        return requestAudioFocus() && mPlayer.resume();
	    } else if(mState == Player.STATE_PLAYING) {
			Log.i(mTag, "<playCurrentFile> in play state, pause play");
			abandonAudioFocus();
			return mPlayer.pause();
				
	    } else {
	        // current state is idle
	        Log.i(mTag, "<playCurrentFile> in idle state, start play");
	        mPlayer.setDataSource(mCurrentUrl);
	        return requestAudioFocus() && mPlayer.start();
	    }
	}

    @SuppressLint("NewApi")
	private boolean requestAudioFocus() {
        if (!mHasAudioFocus) {
            if (mAudioManager.requestAudioFocus(mAudioFocusListener,
            		AudioManager.STREAM_MUSIC,
            		AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(mTag, "<requestAudioFocus> request audio focus fail");
                mHasAudioFocus = false;
            } else {
                Log.i(mTag, "<requestAudioFocus> request audio focus success");
                mHasAudioFocus = true;
            }
        }
        return mHasAudioFocus;
    }

    @SuppressLint("NewApi")
	private void abandonAudioFocus() {
        Log.i(mTag, "<abandonAudioFocus> mGetFocus:" + mHasAudioFocus);
        if(mHasAudioFocus && mAudioManager != null && mAudioFocusListener != null) {
            if (mAudioManager.abandonAudioFocus(mAudioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(mTag, "<abandonAudioFocus()> abandon audio focus success");
                mHasAudioFocus = false;
            } else {
                Log.e(mTag, "<abandonAudioFocus()> abandon audio focus faild");
                mHasAudioFocus = true;
            } 
        }
    }

	/**
	 * Like stopPlay, but only valid while playing; the focus listener calls it when focus is lost.
	 */
	public boolean pausePlay() {
    	if (mState != Player.STATE_PLAYING) {
    		Log.i(mTag, "<pausePlay> not in play state, can't pause play");
    		return false;
    	}
    	abandonAudioFocus();
    	mPlayer.pause();
    	// Restore normal audio mode
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        return true;
    }
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.e(mTag, "<onDestroy> is running");
    	// Stops playback and removes the pending updater so that it cannot run against a destroyed
    	// activity.
    	release();
    	finish();
    }
    
    public void release() {
    	
    	stopPlay();
    	mHandler.removeCallbacks(mProgressUpdater);
    }
    @Override
    public void onPlayerStateChanged(Player player, int stateCode) {
        Log.i(mTag, "<Player onStateChanged> stateCode = " + stateCode);
        // Checked before setState because it compares against the previous mState. Leaving play
        // for idle or paused releases focus, and playing captures the duration.
        if (stateCode == Player.STATE_PLAYING) {
            mSampleLength = mPlayer.getDuration();
        } else if ((stateCode == Player.STATE_IDLE || stateCode == Player.STATE_PAUSED)
                && mState == Player.STATE_PLAYING) {
            abandonAudioFocus();
        }
        
        setState(stateCode);
    }
    
    /**
     * Updates the current state and notifies the listener.
     * 
     * @param state current state
     */
    private void setState(int state) {
    	mState = state;
        if (null != mOnStateChangedListener) {
            mOnStateChangedListener.onStateChanged(state);
        } else {
            Log.i(mTag, "<setState> mOnStateChangedListener = null, mCurrentState = " + mState);
        }
    }
    
    /**
     * An interface for state change handlers.
     */
    public interface StateChangedListener {
        public void onStateChanged(int state);
    }
}
