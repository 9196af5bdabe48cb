/*
 * Builds a check box from attributes with a white unchecked colour and draws its current image
 * into a bitmap. The test checks that a sample pixel comes out white.
 */
package com.bravivio.android.base.views.control;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bravivio.android.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing write real pixel values into the bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BravivioCheckBoxTest {

    /** White set in the layout as the unchecked colour tints the unchecked image white. */
    @Test
    public void whiteTintsImage() {
        // The same arrow drawable serves as the checked and unchecked images, so only the colour
        // decides what is drawn.
        BravivioCheckBox checkBox = new BravivioCheckBox(Robolectric.buildActivity(Activity.class).setup().get(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.checkImage, "@drawable/android_base_ic_right_arrow")
                        .addAttribute(R.attr.uncheckImage, "@drawable/android_base_ic_right_arrow")
                        .addAttribute(R.attr.uncheckColor, "#FFFFFF")
                        .build());
        Drawable drawable = checkBox.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        // Without bounds the drawable would draw over an empty area.
        drawable.setBounds(0, 0, 24, 24);
        drawable.draw(new Canvas(bitmap));
        // The sampled pixel has to be covered by the image, since an uncovered pixel reads as 0
        // instead of white.
        assertEquals(Color.WHITE, bitmap.getPixel(14, 12));
    }
}
