/*
 * Checks that tapping the single image in the album returns its file path. Test content provider
 * stands in for the device media store and receives one inserted image row. Album activity is
 * started allowing one selection, then its list is laid out by hand and its only row is tapped.
 * The result arrives two ways: as the activity result, and as an Intent posted on the default
 * EventBus, which this test class subscribes to.
 */
package com.bravivio.android.base.activity.image;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BravivioAlbumActivityTest {

    /**
     * The device's media store: rows inserted under a uri are the rows its queries return.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Parallel to rows: index i holds the uri row i was inserted under.
         */
        private final List<Uri> uris = new ArrayList<>();
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            // Copies the values, so later changes to the caller's object do not alter the stored
            // row.
            rows.add(new ContentValues(values));
            // The returned uri ends with the 1-based row count; the first insert gives .../1.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns are exactly the requested projection, in its order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                // Only rows inserted under exactly this uri are returned, in insertion order.
                if (!uris.get(i).equals(uri)) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // A column that the row never set comes back as null.
                    row[c] = rows.get(i).get(projection[c]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Last Intent posted on the EventBus; null until an event arrives.
     */
    private Intent posted;

    @Subscribe
    public void onEvent(Intent intent) {
        posted = intent;
    }

    @After
    public void tearDown() {
        // Unregisters so later tests do not deliver events to this instance.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void tappedImageIsReturnedToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under the media store authority, so resolver calls on media uris
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File image = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Three bytes are written so a real file exists at the stored path.
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, image.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1L);
        // Only the data path and date-added columns are given to the row.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Registration comes before the activity starts so no posted result is missed.
        EventBus.getDefault().register(this);

        Intent intent = new Intent(app, BravivioAlbumActivity.class).putExtra(BravivioAlbumActivity.EXTRA_MAX_SELECT, 1);
        BravivioAlbumActivity activity = Robolectric.buildActivity(BravivioAlbumActivity.class, intent).setup().get();
        RecyclerView recyclerView = activity.findViewById(R.id.android_base_album_recyclerView);
        // Robolectric does no layout pass of its own here, so the list is measured and laid out at
        // 480×800 so the adapter creates its rows.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        // One inserted image gives exactly one row.
        assertEquals(1, recyclerView.getChildCount());

        recyclerView.getChildAt(0).performClick();
        // Runs the posted click work: setting the result, finishing, and posting the event.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadowActivity = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        assertEquals(image.getAbsolutePath(), shadowActivity.getResultIntent().getStringExtra(BravivioAlbumActivity.RESULT_SINGLE_IMAGES_PATH));
        assertTrue(activity.isFinishing());
        // Callers started by AIntent read the same result from the posted Intent, tagged with the album's name.
        assertEquals("BravivioAlbumActivity", posted.getStringExtra("EXTRA_DO_ACTION"));
        assertEquals(image.getAbsolutePath(), posted.getStringArrayExtra(AConstant.BravivioAlbumActivity.RESULT_IMAGES_PATH.name())[0]);
    }
}
