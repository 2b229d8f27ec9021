/*
 * Draws a marker bitmap for each favourite frequency in situations at the matching x position of
 * the CustomSeekBar scale, and lets the user tap a marker to pick it. The x position is
 * bandStartX, set by density in onMeasure, plus the offset from the band start times a fifth of
 * CustomSeekBar.pixelInterval. Each onDraw rebuilds hotspots in the same order as situations, so a
 * hotspot index is also a station index. A touch-down inside a hotspot sets selectedIndex and
 * inBorder and redraws: that marker is replaced by a popup bitmap, and the touch-up passes its
 * frequency to the OnFavouriteClickListener. Nothing is drawn until setSituation gives a non-empty
 * list.
 */
package com.bravimex.fmradio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bravimex.fmradio.FmMainActivity;
import com.bravimex.fmradio.FmUtils;
import com.bravimex.fmradio.R;

import java.util.ArrayList;

public class PointView extends View {
    private int reservedFirst = 0, reservedSecond = 0;
    private float screenDensity = 3.0f;
    /**
     * X pixel, in this view, of the band's first frequency; it is chosen by density in onMeasure.
     */
    private int bandStartX = 0;
    /**
     * One frequency unit is a fifth of a seek-bar interval, so 760 falls on the 76.0 tick.
     * Example: an interval of 14.6875 px gives 2.9375 px per unit, so 1000 sits (1000 - 760) *
     * 2.9375 = 705 px right of bandStartX.
     */
    private float pixelsPerUnit = 0;
    private int currentX = 0, markerY = 0;
    private Bitmap pointBitmap, selectedBitmap;
    /**
     * Called on touch-up with the frequency value from situations of the marker that was pressed.
     */
    public interface OnFavouriteClickListener {
        void onFavouriteClick(Integer situation);
    }
    /**
     * Frequencies in band units, with 760 or 875 as the band start; this is the list reference
     * passed to setSituation.
     */
    private ArrayList<Integer> situations = null;
    /**
     * One rectangle per entry of situations, in the same order, rebuilt on every onDraw and
     * searched by hitTest.
     */
    private ArrayList<Hotspot> hotspots;
    private boolean inBorder = false;
    /**
     * Index into situations of the pressed marker, or -1 when none is pressed.
     */
    private int selectedIndex = -1;
    private OnFavouriteClickListener favouriteListener = null;
    public PointView(Context context) {
        super(context);
        pointBitmap = null;
        selectedBitmap = null;
        hotspots = new ArrayList<Hotspot>();
        // Both bitmaps were just set to null, so here loadBitmaps only decodes the two resources.
        loadBitmaps(context);
    }

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointBitmap = null;
        selectedBitmap = null;
        hotspots = new ArrayList<Hotspot>();
        loadBitmaps(context);
    }

    public PointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pointBitmap = null;
        selectedBitmap = null;
        hotspots = new ArrayList<Hotspot>();
        loadBitmaps(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null or empty list leaves hotspots as they were, so a tap finds nothing new.
        if(situations == null || situations.size() == 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 107, 46));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL);

        Log.d("PointView", "onDraw mScreenDensity: " + screenDensity);

        // Integer division runs first: a height of 300 at density 3.0 gives 300 / 14 = 21, and 21
        // * 8 = 168 px for the marker center.
        if (screenDensity >= 3.0) {
            markerY = getHeight() / 14 * 8;
        } else if (screenDensity >= 1.9125) {
            markerY = getHeight() / 14 * 7;
        } else if (screenDensity >= 1.75f) {
            markerY = getHeight() / 15 * 6;
        } else if (screenDensity >= 1.4875001f) {
            markerY = getHeight() / 16 * 6;
        } else if (screenDensity >= 1.275f) {
            markerY = getHeight() / 14 * 6;
        } else {
            markerY = getHeight() / 14 * 5;
        }
        currentX = 0;
        // Rebuilt from scratch so that the hotspot indices match the current list.
        hotspots.clear();
        // Until the seek bar has drawn once, pixelInterval is 0 and every marker lands on
        // bandStartX.
        pixelsPerUnit = CustomSeekBar.pixelInterval / 5.0f;
        for(int i = 0; i < situations.size(); i++) {
            // skip the point that is currently touched
            if( (i == selectedIndex) && (inBorder == true)) {
                // An empty hotspot keeps the later ones at their stations' indices.
                hotspots.add(new Hotspot(0, 0, -1, -1));
                continue;
            }
            int freq = situations.get(i);
            if (FmUtils.is76000To108000Band()) {   // "76000~108000"
                // The cast truncates toward zero. Example: pixelInterval 20 gives 4 px per unit,
                // so frequency 1000 in the 87.5 band is drawn (1000 - 875) * 4 = 500 px right of
                // bandStartX.
                currentX = bandStartX + (int) ((freq - 760) * pixelsPerUnit);
            } else {   // "87500~108000"
                currentX = bandStartX + (int) ((freq - 875) * pixelsPerUnit);
            }
            // Centers the bitmap on (currentX, markerY); the same rectangle becomes the hit area.
            int left = currentX - pointBitmap.getWidth() / 2;
            int top = markerY - pointBitmap.getHeight() / 2;
            int right = currentX + pointBitmap.getWidth() / 2;
            int bottom = markerY + pointBitmap.getHeight() / 2;
            canvas.drawBitmap(pointBitmap, left, top, paint);
            Hotspot hotspot = new Hotspot(left, top, right, bottom);
            hotspots.add(hotspot);
        }

        Log.i("PointView", "[mIsInBorder :" + inBorder +"]");
        // The popup is drawn after every marker, so it lies on top of any marker that overlaps it.
        if(inBorder && selectedIndex >= 0 && selectedIndex < situations.size()) {
            int freq = situations.get(selectedIndex);
            int selectedX;
            if (FmUtils.is76000To108000Band()) {
                selectedX = bandStartX + (int) ((freq - 760) * pixelsPerUnit);
            } else {
                selectedX = bandStartX + (int) ((freq - 875) * pixelsPerUnit);
            }
            int popupY;
            // Exact density matches pick the popup height; any other density, such as 2.625, takes
            // the last branch, height / 7 * 2.
            if(screenDensity == 3.0)  {
                popupY = getHeight() / 7 * 3;
            } else if(screenDensity == 2.0) {
                popupY = getHeight() / 14 * 5;
            } else if (screenDensity == 1.7f) {
                popupY = getHeight() / 14 * 5;
            } else {
                popupY = getHeight() / 7 * 2;
            }
            int bitmapLeft = selectedX - selectedBitmap.getWidth() / 2;
            int bitmapTop = popupY - selectedBitmap.getHeight() / 2;
            canvas.drawBitmap(selectedBitmap, bitmapLeft, bitmapTop, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // bandStartX is set during measuring, so onDraw uses the value from the latest layout
        // pass.
        screenDensity = getResources().getDisplayMetrics().density;
        Log.d("PointView", "mScreenDensity: " + screenDensity);
        // The first threshold the density meets wins; for example, density 2.75 passes 2.55 and
        // gives 93. Multi-window changes the value only in the 2.25, 2.0 and 1.7 tiers.
        if (screenDensity >= 3.375f) {
            bandStartX = 125;
        } else if (screenDensity >= 3.0f) {
            bandStartX = 116;
        } else if (screenDensity >= 2.55f) {
            bandStartX = 93;
        } else if (screenDensity >= 2.25f) {
             if (FmMainActivity.sIsInMultiWindow) {
                 bandStartX = 87;
             } else {
                 bandStartX = 93;
             }
        } else if (screenDensity >= 2.125f) {
            bandStartX = 86;
        } else if (screenDensity >= 2.0f) {
            bandStartX = 85;
            if (FmMainActivity.sIsInMultiWindow) {
                bandStartX = 77;
            }
        } else if (screenDensity >= 1.7f) {
             bandStartX =73;
             if (FmMainActivity.sIsInMultiWindow) {
                 bandStartX = 66;
             }
        } else if (screenDensity >= 1.5f) {
            bandStartX = 63;
        } else {
            bandStartX = 53;
        }
    }

    public ArrayList<Integer> getSituation() {
        return situations;
    }

    /**
     * The list is stored as given. Clearing hotspots keeps taps from matching the old positions
     * before the next onDraw.
     */
    public void setSituation(ArrayList<Integer> stations) {
        situations = stations;
        hotspots = new ArrayList<Hotspot>();
    }

    public void setInBorder(boolean inBorder) {
        this.inBorder = inBorder;
    }

    private void loadBitmaps(Context context) {
        // If a bitmap is already loaded, it is recycled before the replacement is decoded.
        if (pointBitmap != null && !pointBitmap.isRecycled()) {
            pointBitmap.recycle();
            pointBitmap = null;
            System.gc();
        }
        pointBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_favourite_point);

        if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
            selectedBitmap.recycle();
            selectedBitmap = null;
            System.gc();
        }
        selectedBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_favourited_pop);

    }

    /**
     * Returns true only for a touch-down on a marker, so the later events of that gesture come
     * here; every other event returns false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (this.hitTest(x, y)) {
                    this.invalidate();
                    return true; // consume the down event so the up event is delivered here
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // The index is checked against the current list, since setSituation may have
                // replaced it after the touch-down.
                if (inBorder && selectedIndex != -1 && (null != situations) && selectedIndex < situations.size()) {
                    // Cleared before the callback and redraw, so the marker is drawn again in
                    // place of the popup.
                    inBorder = false;
                    Integer frequency = situations.get(selectedIndex);
                    Log.d("PointView", "situation: " + frequency);
                    if (null != favouriteListener) {
                        this.favouriteListener.onFavouriteClick(frequency);

                    }
                    this.invalidate();
                }
                break;
        }
        return false;
    }

    /**
     * A marker's rectangle in view coordinates, with all four edges inclusive.
     */
    class Hotspot {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        public Hotspot(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

        }
    }

    // Marks the touched point as selected when the position lies inside one of the drawn points.
    private boolean hitTest(float x, float y) {
        // Returns at the first rectangle that holds the point; each miss before it clears the
        // selection. With no hotspots at all, the previous selection state stays as it was.
        for (int i = 0; i < hotspots.size(); i++) {
            Hotspot hotspot = hotspots.get(i);
            if (x >= hotspot.left && x <= hotspot.right && y >= hotspot.top && y <= hotspot.bottom) {
                inBorder = true;
                selectedIndex = i;
                return true;
            }
            inBorder = false;
            selectedIndex = -1;
        }
        return false;
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops the callbacks.
     */
    public void setOnClickFavouriteListener(OnFavouriteClickListener listener) {
        this.favouriteListener = listener;
    }
}
