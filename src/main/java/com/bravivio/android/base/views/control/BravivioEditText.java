/*
 * Edit text that shows face placeholders as inline images. refreshText scans the text for
 * placeholders, puts an ImageSpan on each one whose image is already cached, and starts one Glide
 * load for each key not seen before. When a load finishes, the drawable is cached and the text is
 * scanned again, so every placeholder with that key gets its image.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 可以显示表情的输入框，表情以占位文本（BravivioBaseFaceView.getFacePlaceHolder）存在文字中
 */
public class BravivioEditText extends AppCompatEditText {

    /**
     * The form written by BravivioBaseFaceView.getFacePlaceHolder: [face:key].
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[face:(.+?)\\]");

    /**
     * Loaded face images by key; a key mapped to null is still loading.
     */
    private final Map<String, Drawable> faceDrawables = new HashMap<>();

    public BravivioEditText(@NonNull Context context) {
        super(context);
    }

    public BravivioEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BravivioEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 把文字中的表情占位文本显示为表情图片（每个占位文本整体一个图片），图片未加载的先加载，加载完成后再刷新
     */
    public void refreshText() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        // The line height is used both as the loaded image size and as its bounds, so faces fit
        // one text line.
        final int size = getLineHeight();
        Matcher matcher = FACE_PATTERN.matcher(text);
        while (matcher.find()) {
            // getSpans returns spans overlapping the range, so placeholders that already show an
            // image are skipped and repeated calls add no spans on top.
            if (text.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) {
                continue;
            }
            final String face = matcher.group(1);
            Drawable drawable = faceDrawables.get(face);
            if (drawable != null) {
                text.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (!faceDrawables.containsKey(face)) {
                // The key is marked before loading, so scans during the load do not start
                // duplicates; a failed load leaves it null, and that key is not loaded again.
                faceDrawables.put(face, null);
                // The application context ties the request to the application's lifecycle rather
                // than to a screen.
                Glide.with(getContext().getApplicationContext()).load(face).into(new CustomTarget<Drawable>(size, size) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // ImageSpan draws with the drawable's bounds, so they must be set before
                        // the rescan.
                        resource.setBounds(0, 0, size, size);
                        faceDrawables.put(face, resource);
                        refreshText();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        }
    }
}
