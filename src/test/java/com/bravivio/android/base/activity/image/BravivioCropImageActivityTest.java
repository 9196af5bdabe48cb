/*
 * Writes a 300×200 red PNG, opens the crop activity on it and taps OK. The test expects an OK
 * result whose path names an existing file that decodes to 200×200, a square as large as the
 * shorter side.
 */
package com.bravivio.android.base.activity.image;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.bravivio.android.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps really encode and decode, so written PNG files have true
 * sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BravivioCropImageActivityTest {

    @Test
    public void confirmWritesTheSquareImageAndReturnsItsPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getCacheDir(), "wide.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Solid fill, so the image has real pixels to encode.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(source)) {
            // PNG is lossless; the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent(app, BravivioCropImageActivity.class)
                .putExtra(BravivioCropImageActivity.EXTRA_IMAGE_PATH, source.getAbsolutePath());
        BravivioCropImageActivity activity = Robolectric.buildActivity(BravivioCropImageActivity.class, intent).setup().get();
        activity.findViewById(R.id.android_base_crop_ok).performClick();
        // Runs the work posted by the click before the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        String path = shadowActivity.getResultIntent().getStringExtra(BravivioCropImageActivity.RESULT_IMAGE_PATH);
        assertTrue(new File(path).isFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size from the file header without decoding the pixels.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // 200 is the shorter side of 300×200.
        assertEquals(200, options.outWidth);
        assertEquals(200, options.outHeight);
    }
}
