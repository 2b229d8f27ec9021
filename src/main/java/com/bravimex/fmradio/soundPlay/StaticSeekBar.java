/*
 * A SeekBar subclass whose constructors and touch handler all pass through to SeekBar, so it
 * behaves as a plain seek bar.
 */
package com.bravimex.fmradio.soundPlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class StaticSeekBar extends SeekBar {
	
	public StaticSeekBar(Context context) {
        super(context);
    }
	public StaticSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	public StaticSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	/**
	 * Touch handling is unchanged, so dragging still moves the thumb.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

}
