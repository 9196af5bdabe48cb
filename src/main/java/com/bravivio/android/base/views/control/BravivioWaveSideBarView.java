/*
 * Draws an A–Z and # index column at the right edge and follows a finger on it. Touch events
 * update the chosen index and the touch Y, redraw, and tell the listener when the index changes.
 * onDraw shifts letters left by a cosine wave centred on the touch Y and draws a bubble with the
 * chosen letter to the left of the wave. The chosen index and touch Y are the only state shared
 * between touch handling and drawing.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.bravivio.android.base.utils.DensityUtils;

/**
 * 字母索引侧边栏，触摸时字母呈波浪状向左弹出，并在左侧气泡中显示当前字母
 */
public class BravivioWaveSideBarView extends View {

    /**
     * 27 entries; item height and the clamp on the touched index both follow from this length.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * 字母列的宽度，字母列靠右，只有从这里开始的触摸才会被处理
     */
    private final int barWidth = DensityUtils.dip2px(24);
    /**
     * 波浪最大偏移和影响范围
     */
    private final int waveHeight = DensityUtils.dip2px(40);
    /**
     * Only letters whose centre lies within this distance of the finger move.
     */
    private final int waveRange = DensityUtils.dip2px(80);
    private final int bubbleRadius = DensityUtils.dip2px(24);

    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 当前选中的字母下标，-1表示没有触摸
     */
    private int choose = -1;
    /**
     * Raw touch Y in view coordinates, used as the centre of both the wave and the bubble, so
     * neither snaps to a letter.
     */
    private float touchY;

    private OnTouchLetterChangeListener onTouchLetterChangeListener;

    public BravivioWaveSideBarView(Context context) {
        this(context, null);
    }

    public BravivioWaveSideBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BravivioWaveSideBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        letterPaint.setTextSize(DensityUtils.dip2px(11));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        bubblePaint.setColor(Color.parseColor("#BEBEBE"));
        bubbleTextPaint.setColor(Color.WHITE);
        bubbleTextPaint.setTextSize(DensityUtils.dip2px(22));
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float getItemHeight() {
        // Example: a height of 540 px with no padding gives 20 px per letter.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
    }

    /**
     * Letters near the finger move left along a cosine wave, the touched one the most.
     */
    private float getWaveOffset(float letterY) {
        if (choose == -1) {
            return 0;
        }
        float distance = Math.abs(letterY - touchY);
        if (distance > waveRange) {
            return 0;
        }
        // Example: at distance 0 the offset is waveHeight * (1 + 1) / 2, the full waveHeight; at
        // waveRange / 2 it is half; at waveRange, cos π = -1 gives 0, so the wave meets the flat
        // letters without a jump.
        return (float) (waveHeight * (1 + Math.cos(Math.PI * distance / waveRange)) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        // The letter column is barWidth wide and sits against the right padding; letters are
        // centred in it.
        float centerX = getWidth() - getPaddingRight() - barWidth / 2f;
        Paint.FontMetrics fm = letterPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            float letterY = getPaddingTop() + itemHeight * i + itemHeight / 2;
            letterPaint.setColor(i == choose ? Color.parseColor("#1FCA8F") : Color.parseColor("#666666"));
            letterPaint.setFakeBoldText(i == choose);
            // Subtracting half of ascent plus descent, with ascent negative, centres the glyph
            // vertically on letterY.
            canvas.drawText(LETTERS[i], centerX - getWaveOffset(letterY), letterY - (fm.ascent + fm.descent) / 2, letterPaint);
        }
        if (choose != -1) {
            // 气泡在波峰左侧
            float bubbleX = centerX - waveHeight - bubbleRadius * 2;
            // The bubble's right edge ends one radius left of the most shifted letter's centre.
            canvas.drawCircle(bubbleX, touchY, bubbleRadius, bubblePaint);
            Paint.FontMetrics bfm = bubbleTextPaint.getFontMetrics();
            canvas.drawText(LETTERS[choose], bubbleX, touchY - (bfm.ascent + bfm.descent) / 2, bubbleTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the letter column pass through to the views below.
                if (event.getX() < getWidth() - getPaddingRight() - barWidth) {
                    // Returning false on the down event means the rest of that gesture is not
                    // delivered here either.
                    return false;
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                touchY = event.getY();
                // Example: with 20 px letters and no padding, touchY 45 gives index 2, "C";
                // touches above the top or below the bottom are clamped to "A" or "#".
                int index = (int) ((touchY - getPaddingTop()) / getItemHeight());
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // The listener fires once per letter change, but the view redraws on every move
                // because the wave follows the finger.
                if (index != choose) {
                    choose = index;
                    if (onTouchLetterChangeListener != null) {
                        onTouchLetterChangeListener.onLetterChange(LETTERS[index]);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the choice hides the bubble and flattens the wave; the listener is not
                // told.
                choose = -1;
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }

    public void setOnTouchLetterChangeListener(OnTouchLetterChangeListener onTouchLetterChangeListener) {
        this.onTouchLetterChangeListener = onTouchLetterChangeListener;
    }

    /**
     * 触摸的字母改变时回调
     */
    public interface OnTouchLetterChangeListener {
        void onLetterChange(String letter);
    }
}
