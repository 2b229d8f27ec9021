/*
 * Turns system headset and media-key broadcasts into the app's own broadcasts. Becoming-noisy is
 * re-sent under the app's action, a hook-button press goes out as a "signal" or "double" click,
 * and play/pause keys are forwarded with their key event. When the double-click setting is on, the
 * static press-time pair and the volatile singleClickPending flag link one press to the next: a
 * second press within 500 ms sends "double" at once and clears the flag, so the delayed
 * single-click thread started by the first press sends nothing.
 */
package com.bravimex.fmradio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.bravimex.fmradio.FmUtils;

public class FMMediaButtonIntentReceiver extends BroadcastReceiver {
	private KeyEvent mKeyEvent = null;
	private Context mContext;
	/**
	 * Times of the previous and latest hook presses, in uptime milliseconds; static, so they are
	 * shared by every instance of the receiver.
	 */
	static long[] mClickTimes = new long[2];
	/**
	 * Set before a single-click timer starts and cleared by a double click; the timer thread reads
	 * it once its delay has passed.
	 */
	public static volatile boolean singleClickPending = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        Log.d("FMMediaButtonReceiver", "onReceive: action: " + action);
        
        if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        	Intent intentNew = new Intent("com.bravimex.fmradio.action.AUDIO_BECOMING_NOISY");
            context.sendBroadcast(intentNew);
        }else if (action != null && action.equals(Intent.ACTION_MEDIA_BUTTON)) {
		    // Kept in a field because checkDoubleClick and its timer thread send this key event
		    // again later.
		    mKeyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    mContext = context;
		    if (mKeyEvent == null) {
	            return;
	        }
	        final int keyCode = mKeyEvent.getKeyCode();
	        int keyAction = mKeyEvent.getAction();
	        // Only the press (ACTION_DOWN) counts, so a press-and-release pair makes one click.
	        if ((KeyEvent.KEYCODE_HEADSETHOOK == keyCode) && keyAction == KeyEvent.ACTION_DOWN) {
	        	if (FmUtils.getDefaultDoubleClick(context)) {
	        		checkDoubleClick();
	                Log.d("FMMediaButtonReceiver", "double click");
	        	} else {
	        		Log.d("FMMediaButtonReceiver", "signal click");
		            Intent intentNew = new Intent("com.bravimex.fmradio.action.MEDIA_BUTTON");
		            intentNew.putExtra(Intent.EXTRA_KEY_EVENT, mKeyEvent);
		            intentNew.putExtra("com.bravimex.fmradio.action.HEADSET_BTN_DOUBLE","signal");
		            mContext.sendBroadcast(intentNew);
	        	}
	        } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode
                || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
	            Intent intentNew = new Intent("com.bravimex.fmradio.action.MEDIA_BUTTON");
	            intentNew.putExtra(Intent.EXTRA_KEY_EVENT, mKeyEvent);
	            context.sendBroadcast(intentNew);
	        }
        }
	}
	
	/**
	 * Shifts the latest press time into the older slot and stores the current time. Example:
	 * presses at 1000 and 1300 ms give 1000 >= 1300 - 500, a double click. Presses at 1000 and
	 * 1700 ms give 1000 < 1200, so the single click is deferred to a thread. Returns true only for
	 * a double click, and the caller ignores the value.
	 */
	private boolean checkDoubleClick() {
		 System.arraycopy(mClickTimes, 1, mClickTimes, 0, mClickTimes.length - 1);
	     mClickTimes[mClickTimes.length - 1] = SystemClock.uptimeMillis();
	     if (mClickTimes[0] >= (SystemClock.uptimeMillis() - 500)) {
	    	 synchronized (this) {
	    		 singleClickPending = false;
	    	 }
	    	 Log.d("FMMediaButtonReceiver", "double click : signalflg change end = " + singleClickPending);
	    	 Intent intentNew = new Intent("com.bravimex.fmradio.action.MEDIA_BUTTON");
	    	 intentNew.putExtra(Intent.EXTRA_KEY_EVENT, mKeyEvent);
	    	 intentNew.putExtra("com.bravimex.fmradio.action.HEADSET_BTN_DOUBLE","double");
	    	 Log.d("FMMediaButtonReceiver", "double click -> sendBroadcast to play next");
	    	 mContext.sendBroadcast(intentNew);
	    	 return true;
	     } 
	     
	     synchronized (this) {
    		 singleClickPending = true;
    	 }
	     Log.d("FMMediaButtonReceiver", "signal click -> stop");
	    	
	     // Wait for a possible second click before reporting a single click
	     Thread timerThread = new Thread(new Runnable() {
	         public void run() {
	             try {
	                 // 800 ms is longer than the 500 ms window, so a second press has already
	                 // cleared singleClickPending before this wakes.
	                 Thread.sleep(800);
	                 if (singleClickPending) {
	                     Intent intentNew = new Intent("com.bravimex.fmradio.action.MEDIA_BUTTON");
	                     intentNew.putExtra(Intent.EXTRA_KEY_EVENT, mKeyEvent);
	                     intentNew.putExtra("com.bravimex.fmradio.action.HEADSET_BTN_DOUBLE","signal");
	                     mContext.sendBroadcast(intentNew);
	                     Log.d("FMMediaButtonReceiver", "signal click -> sendBroadcast signalflg = " + singleClickPending);
	                 } else {
	                     Log.d("FMMediaButtonReceiver", "signal time task : signalflg = " + singleClickPending);
	                 }
	             } catch (Exception e) {
	             }
	         }
	     });
	     timerThread.start();
	     return false;
	}
}
