/*
 * An image view that works as a check box by treating the view's selected state as its checked
 * state, showing one of two drawable resources and optionally tinting each. The constructors read
 * the images and tints from XML attributes. Only when both images are given does it add a
 * borderless ripple background on Lollipop and later, listen to its own clicks and draw the first
 * image. Clicks and setChecked go through setSelected, which redraws and notifies the listener,
 * while setSelectedBySilence redraws without notifying.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.utils.ImageUtils;

/**
 * @Description: 自定义CheckBox
 */
public class BravivioCheckBox extends AppCompatImageView implements View.OnClickListener {

    /**
     * -1 means no resource was given, and both images must differ from -1 for the view to become
     * clickable.
     */
    private int checkImage = -1, uncheckImage = -1;
    private OnCheckChangeListener onCheckChangeListener;
    private ColorStateList checkColor, uncheckColor;

    /**
     * Only this constructor skips initValue, so a view created this way has no images and does not
     * toggle when clicked.
     */
    public BravivioCheckBox(@NonNull Context context) {
        super(context);
    }

    public BravivioCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initValue(attrs);
    }

    public BravivioCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValue(attrs);
    }


    private void initValue(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.BravivioCheckBox);
            checkImage = array.getResourceId(R.styleable.BravivioCheckBox_checkImage, -1);
            uncheckImage = array.getResourceId(R.styleable.BravivioCheckBox_uncheckImage, -1);
            checkColor = array.getColorStateList(R.styleable.BravivioCheckBox_checkColor);
            uncheckColor = array.getColorStateList(R.styleable.BravivioCheckBox_uncheckColor);
            array.recycle();
        }
        // If only one of the two images is set, the view gets no click listener and no initial
        // image.
        if (checkImage != -1 && uncheckImage != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue typedValue = new TypedValue();
                // Resolves the theme attribute to a resource id, then reads the drawable stored
                // under that id.
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
                final int[] borderlessAttrs = {android.R.attr.selectableItemBackgroundBorderless};
                final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(typedValue.resourceId, borderlessAttrs);
                Drawable backgroundDrawable = typedArray.getDrawable(0);
                typedArray.recycle();
                setBackground(backgroundDrawable);
            }
            setOnClickListener(this);
            refreshDrawable();
        }
    }

    private void refreshDrawable() {
        // The image is set first so that getDrawable returns it for tinting, and the tinted copy
        // then replaces it.
        if (isSelected()) {
            setImageResource(checkImage);
            if (checkColor != null) {
                setImageDrawable(ImageUtils.tintDrawable(getDrawable(), checkColor));
            }
        } else {
            setImageResource(uncheckImage);
            if (uncheckColor != null) {
                setImageDrawable(ImageUtils.tintDrawable(getDrawable(), uncheckColor));
            }
        }
    }

    public OnCheckChangeListener getOnCheckChangeListener() {
        return onCheckChangeListener;
    }

    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void onClick(View v) {
        // Goes through the overridden setSelected, so the listener fires on every click.
        setSelected(!isSelected());
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    /**
     * 设置点击選中状态监听器
     */
    public BravivioCheckBox setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        this.onCheckChangeListener = onCheckChangeListener;
        return this;
    }

    @Override
    public void setSelected(boolean selected) {
        // The listener is called even if the value did not change, e.g. setChecked(true) on a
        // checked box still calls onCheckChange(this, true).
        super.setSelected(selected);
        refreshDrawable();
        if (getOnCheckChangeListener() != null) {
            getOnCheckChangeListener().onCheckChange(this, selected);
        }
    }

    /**
     * Updates the state and image without calling the listener, for changes made in code rather
     * than by the user.
     */
    public void setSelectedBySilence(boolean selected) {
        super.setSelected(selected);
        refreshDrawable();
    }

    public interface OnCheckChangeListener {
        void onCheckChange(BravivioCheckBox checkBox, boolean isChecked);
    }

}
