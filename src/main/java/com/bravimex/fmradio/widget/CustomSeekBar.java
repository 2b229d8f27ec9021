/*
 * Draws a frequency scale of tick marks and labels under a SeekBar for one of two tuning bands:
 * 76.0 to 108 or 87.5 to 108. All geometry is recomputed on every onDraw. The progress drawable's
 * bounds and the thumb width give the track, which is split into 64 or 41 equal intervals; that
 * interval is then used by drawTicks and drawLabels. Sizes and offsets come from
 * initDensityMetrics, which picks a tier by display density and checks
 * FmMainActivity.sIsInMultiWindow. The interval is also published in the static pixelInterval so
 * other views can line up with the ticks.
 */
package com.bravimex.fmradio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.bravimex.fmradio.FmMainActivity;
import com.bravimex.fmradio.FmUtils;

public class CustomSeekBar extends SeekBar {

    /**
     * Static, so it holds the interval from whichever instance drew last; PointView reads it
     * directly, and it stays 0 until the first onDraw.
     */
    static float pixelInterval;
    /**
     * Pixel width of one band interval; each tick drawn below steps two intervals, except the
     * first step of the 87.5 band, which is one.
     */
    float tickInterval;
    /**
     * Per-draw track geometry: progressLeft/progressRight are the progress drawable's horizontal
     * bounds, tickBaseY is the y every tick grows upward from, and progressWidth is the track
     * length between the two thumb-center extremes.
     */
    int progressLeft = 0, progressRight = 0, tickBaseY = 0, progressWidth = 0;
    private Paint linePaint;
    private Paint textPaint;
    int thumbOffset = 0;
    private float screenDensity = 3.0f;
    /**
     * Vertical gap added below the progress drawable's bottom edge to place tickBaseY; it is
     * roughly halved in multi-window mode.
     */
    private int trackOffset = 0;
    private int majorTickHeight = 0;
    private int labelHeight = 0;
    private int labelXOffset = 0;
    private int minorTickHeight = 0;
    private float textSize = 0.0f;

    /**
     * <b>Function:</b> CustomSeekBar constructor.<br/>
     *
     * @param context The local Context
     */
    public CustomSeekBar(Context context) {
        super(context);
        // Must run before initPaints, because textPaint takes its size from textSize, which is 0
        // until the density tier is chosen.
        initDensityMetrics();
        this.initPaints();
    }

    /**
     * <b>Function:</b> CustomSeekBar constructor.<br/>
     *
     * @param context The local Context
     */
    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDensityMetrics();
        this.initPaints();
    }

    /**
     * <b>Function:</b> CustomSeekBar constructor.<br/>
     *
     * @param context The local Context
     */
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDensityMetrics();
        this.initPaints();
    }

    /**
     * <b>Function:</b> CustomSeekBar constructor.<br/>
     *
     * @param context The local Context
     */
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDensityMetrics();
        this.initPaints();
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Picks one of five density tiers, taking the first threshold the density meets; for example,
     * density 2.625 lands in the >= 2.0 tier, giving trackOffset 100 (53 in multi-window), ticks
     * of 35 and 17 px, and text size 23. In every tier, labelHeight exceeds majorTickHeight, so
     * label baselines sit above the tallest tick.
     */
    private void initDensityMetrics() {
        screenDensity = getContext().getResources().getDisplayMetrics().density;
        logDebug("[mScreenDensity: " + screenDensity + "]");
        if (screenDensity >= 3.0f) {
            trackOffset = 160;
            if (FmMainActivity.sIsInMultiWindow) {
                trackOffset = 80;
            }
            majorTickHeight = 44;
            minorTickHeight = 22;
            labelHeight = 50;
            labelXOffset = 26;
            textSize = 32.0f;
        } else if (screenDensity >= 2.0f) {
            trackOffset = 100;
            if (FmMainActivity.sIsInMultiWindow) {
                trackOffset = 53;
            }
            majorTickHeight = 35;
            minorTickHeight = 17;
            labelHeight = 42;
            labelXOffset = 18;
            textSize = 23.0f;
        } else if (screenDensity >= 1.5f) {
            trackOffset = 75;
            if (FmMainActivity.sIsInMultiWindow) {
                trackOffset = 38;
            }
            majorTickHeight = 24;
            minorTickHeight = 12;
            labelHeight = 32;
            labelXOffset = 18;
            textSize = 17.0f;
        } else if (screenDensity >= 1.275f) {
            trackOffset = 65;
            if (FmMainActivity.sIsInMultiWindow) {
                trackOffset = 30;
            }
            majorTickHeight = 24;
            minorTickHeight = 12;
            labelHeight = 32;
            labelXOffset = 18;
            textSize = 17.0f;
        } else {
            trackOffset = 50;
            if (FmMainActivity.sIsInMultiWindow) {
                trackOffset = 25;
            }
            majorTickHeight = 24;
            minorTickHeight = 12;
            labelHeight = 32;
            labelXOffset = 18;
            textSize = 17.0f;
        }
    }

    /**
     * <b>Function:</b> Set the SeekBar thumb's offset relative to the progress indicator.<br/>
     *
     * @param thumbOffset thumb offset
     */
    @Override
    public void setThumbOffset(int thumbOffset) {
        super.setThumbOffset(thumbOffset);
    }

    /**
     * Sets the thumb drawable.
     *
     * @param thumb the new thumb to use
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
    }

    /**
     * Define the drawable used to draw the progress bar.
     *
     * @param d The drawable to use
     */
    @Override
    public void setProgressDrawable(Drawable d) {
        super.setProgressDrawable(d);
    }

    /**
     * Keeps exactly the size the SeekBar superclass measured.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredWidth();
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable progressDrawable = getProgressDrawable();

        // Half the thumb width: the thumb center cannot travel closer than this to either end of
        // the progress drawable.
        thumbOffset = getThumb().getIntrinsicWidth() / 2;
        logDebug("thumbIntrinsicOffset :" + thumbOffset);
        // Re-run on every draw so that trackOffset follows the current value of sIsInMultiWindow.
        initDensityMetrics();
        progressLeft = progressDrawable.getBounds().left;
        progressRight = progressDrawable.getBounds().right;
        // In multi-window with a known height under 240 dp, the scale is raised 10 px; a height of
        // 0 or less counts as unknown and keeps the full offset.
        if (FmMainActivity.sIsInMultiWindow
                && (FmMainActivity.screenHeightDp > 0)
                && (FmMainActivity.screenHeightDp < 240)) {
            tickBaseY = progressDrawable.getBounds().bottom + trackOffset - 10;
        } else {
            tickBaseY = progressDrawable.getBounds().bottom + trackOffset;
        }

        // Example: bounds 0 to 1000 with a 60 px thumb give thumbOffset 30 and progressWidth 940,
        // so the 76 band gets 940 / 64 = 14.6875 px per interval and the 87.5 band 940 / 41 ≈
        // 22.93.
        progressWidth = progressRight - progressLeft - thumbOffset * 2;

        if (FmUtils.is76000To108000Band()) {
            // the progressWidth is divided among 64 intervals because band is
            // 76000~108000
            tickInterval = (float) (progressWidth / 64.0);
        } else {
            // the progressWidth is divided among 41 intervals because band is
            // 87500~108000
            tickInterval = (float) (progressWidth / 41.0);
        }

        // Published after tickInterval is final for this frame; PointView reads it when it draws.
        pixelInterval = tickInterval;
        // Ticks are drawn before labels; both use the same translation logic, so each label lines
        // up with a major tick.
        drawTicks(canvas);
        drawLabels(canvas);
        logDebug("interval: " + tickInterval + "dx_right - dx_left : "
                + (progressRight - progressLeft) + "\ngetWidth(): "
                + this.getWidth() + "\ngetPaddingLeft: " + getPaddingLeft()
                + "\ngetPaddingRight" + getPaddingRight());
    }

    /**
     * Walks the canvas along the same steps as drawTicks and writes text only at major-tick
     * positions, with its baseline labelHeight above tickBaseY. Save and restore undo the
     * accumulated translations.
     */
    private void drawLabels(Canvas canvas) {
        canvas.save();
        // Starting labelXOffset left of the first tick shifts each label's text start so that the
        // text sits roughly centered over its tick.
        canvas.translate(progressLeft + getPaddingLeft() + thumbOffset
                - labelXOffset, 0.0f);

        if (FmUtils.is76000To108000Band()) {
            canvas.drawText("76.0", 0.0f, tickBaseY - labelHeight, textPaint);
            canvas.translate(tickInterval * 2f, 0.0f);
            String[] textArray = { " 80", " 84", "88", "92", "96", "100",
                    "104", "108" };
            int j = 0;
            // The loop runs 32 steps of two intervals each; when (i + 1) is a multiple of 4 the
            // canvas is at (i + 1) * 2 intervals, so i = 3 writes " 80" at 8 intervals and i = 31
            // writes "108" at 64.
            for (int i = 0; i <= 31; i++) {
                if ((i + 1) % 4 == 0) {
                    canvas.drawText(textArray[j++], 0.0f, tickBaseY
                            - labelHeight, textPaint);
                }
                canvas.translate(tickInterval * 2f, 0.0f);
            }
        } else {
            canvas.drawText("87.5", 0.0f, tickBaseY - labelHeight, textPaint);
            canvas.translate(tickInterval, 0.0f);
            String[] textArray = { " 90", " 95", "100", "105", "108" };
            int j = 0;
            // The canvas stands at 1 + 2i intervals: i = 2, 7, 12 and 17 write " 90", " 95", "100"
            // and "105" at 5, 15, 25 and 35 intervals. i = 20 writes textArray[4], "108", at 41
            // intervals without advancing j.
            for (int i = 0; i <= 20; i++) {
                if (i == 2 || i == 7 || i == 12 || i == 17) {
                    canvas.drawText(textArray[j++], 0.0f, tickBaseY
                            - labelHeight, textPaint);
                } else if (i == 20) {
                    canvas.drawText(textArray[j], 0.0f, tickBaseY - labelHeight,
                            textPaint);
                }
                canvas.translate(tickInterval * 2f, 0.0f);
            }
        }

        canvas.restore();
    }

    /**
     * Draws one tick per position, from tickBaseY upward: a major tick at the band start, then
     * ticks two intervals apart, with every major one matching a label in drawLabels.
     */
    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.translate(progressLeft + getPaddingLeft() + thumbOffset, 0.0f);

        int startPointY = tickBaseY;
        // Screen y grows downward, so subtracting a height from tickBaseY makes the tick extend
        // upward.
        int stopPointY = tickBaseY - majorTickHeight;
        int pointY = 0;
        if (FmUtils.is76000To108000Band()) { // "76000~108000"
            canvas.drawLine(0.0f, startPointY, 0.0f, stopPointY, linePaint);
            canvas.translate(tickInterval * 2f, 0.0f);
            // 33 ticks in all across 64 intervals; i = 3, 7, …, 31 are the eight major ones, and
            // the last falls exactly on progressWidth.
            for (int i = 0; i <= 31; i++) {
                pointY = ((i + 1) % 4 == 0) ? tickBaseY - majorTickHeight
                        : tickBaseY - minorTickHeight;
                canvas.drawLine(0.0f, startPointY, 0.0f, pointY, linePaint);
                canvas.translate(tickInterval * 2f, 0.0f);
            }
        } else { // "87500~108000"
            canvas.drawLine(0.0f, startPointY, 0.0f, stopPointY, linePaint);
            canvas.translate(tickInterval, 0.0f);
            // Ticks fall at 0, then 1, 3, 5, …, 41 intervals; the major indices 2, 7, 12, 17 and
            // 20 sit at 5, 15, 25, 35 and 41 intervals, the labelled positions.
            for (int i = 0; i <= 20; i++) {
                if (i == 2 || i == 7 || i == 12 || i == 17 || i == 20) {
                    pointY = tickBaseY - majorTickHeight;
                } else {
                    pointY = tickBaseY - minorTickHeight;
                }
                canvas.drawLine(0.0f, startPointY, 0.0f, pointY, linePaint);
                canvas.translate(tickInterval * 2f, 0.0f);
            }
        }

        canvas.restore();
    }

    /**
     * All debug output goes under the "CustomSeekBar" tag.
     */
    private void logDebug(String msg) {
        Log.d("CustomSeekBar", msg);
    }

}
