package com.bravivio.android.base.extend.content;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link movement method that highlights a clickable span while it is pressed and clicks it on
 * release. A press held past the long-press timeout does not click, so the TextView's own long
 * click (e.g. a message menu) can be used on a link too.
 */
public class TouchableMovementMethod extends LinkMovementMethod {

    private static TouchableMovementMethod instance;

    /** The span under the finger since ACTION_DOWN; null when the press is not on a link. */
    private ClickableSpan pressedSpan;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new TouchableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(widget, buffer, event);
            if (pressedSpan != null) {
                Selection.setSelection(buffer, buffer.getSpanStart(pressedSpan), buffer.getSpanEnd(pressedSpan));
                return true;
            }
        } else if (pressedSpan != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Leaving the link cancels the press.
                if (getPressedSpan(widget, buffer, event) != pressedSpan) {
                    release(buffer);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                ClickableSpan span = pressedSpan;
                release(buffer);
                if (event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    span.onClick(widget);
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                release(buffer);
            }
            return true;
        }
        Selection.removeSelection(buffer);
        return Touch.onTouchEvent(widget, buffer, event);
    }

    private void release(Spannable buffer) {
        pressedSpan = null;
        Selection.removeSelection(buffer);
    }

    /**
     * The clickable span at the touch point, or null.
     */
    private ClickableSpan getPressedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // A touch beside the end of a line is not on the line's last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
