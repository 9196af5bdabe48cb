/*
 * Starts the image viewer with three paths and a first path of the second image. The test checks
 * that the pager opens on that image and the index label reads "2/3".
 */
package com.bravivio.android.base.activity.image;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BravivioShowImageActivityTest {

    @Test
    public void opensAtTheFirstPathAmongTheImages() {
        // The same array serves as thumbnails and full images, so the path lists match position by
        // position.
        String[] images = {"/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BravivioShowImageActivity.class)
                .putExtra(BravivioShowImageActivity.EXTRA_THUMB_IMAGES_PATH, images)
                .putExtra(BravivioShowImageActivity.EXTRA_IMAGES_PATH, images)
                .putExtra(BravivioShowImageActivity.EXTRA_FILE_NAME, new String[]{"a.jpg", "b.jpg", "c.jpg"})
                .putExtra(BravivioShowImageActivity.EXTRA_FIRST_PATH, "/sdcard/b.jpg");
        // The paths need not exist: only the pager position and label are checked.
        BravivioShowImageActivity activity = Robolectric.buildActivity(BravivioShowImageActivity.class, intent).setup().get();

        ViewPager viewPager = activity.findViewById(R.id.android_base_show_viewPager);
        TextView tvIndex = activity.findViewById(R.id.android_base_show_index);
        // "/sdcard/b.jpg" sits at index 1 in the images array.
        assertEquals(1, viewPager.getCurrentItem());
        // The label is 1-based: index 1 of 3 shows as "2/3".
        assertEquals("2/3", tvIndex.getText().toString());
    }
}
