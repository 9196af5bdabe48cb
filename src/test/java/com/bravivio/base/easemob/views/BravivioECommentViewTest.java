/*
 * Builds a bare AppCompatActivity under Robolectric, makes a BravivioECommentView its whole
 * content, and checks what the view does with text typed into its edit field.
 * ContactGroupTestSupport's start() must run before each test and stop() after it. idle() drains
 * pending main-thread work after the view is laid out and after the send click, so the screen's
 * finish and result can be seen.
 */
package com.bravivio.base.easemob.views;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.bravivio.base.easemob.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.idle;
import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.start;
import static com.bravivio.base.easemob.activity.ContactGroupTestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comment box takes text only and hands it back to its screen, which closes.
 */
@RunWith(RobolectricTestRunner.class)
public class BravivioECommentViewTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void sentTextIsTheScreensResult() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BravivioECommentView comment = new BravivioECommentView(activity);
        activity.setContentView(comment);
        // Lets the view finish attaching before its edit field and send button are used.
        idle();

        comment.getEditView().setText("讲得很清楚");
        // The send button is found by its id inside the view, so the click goes through the view's
        // own handler.
        comment.findViewById(R.id.android_base_tvSend).performClick();
        idle();

        ShadowActivity shadow = shadowOf(activity);
        // The send must both finish the host screen and set RESULT_OK with the text under
        // RESULT_COMMENT_CONTENT; checking only the extra would pass even if the screen stayed
        // open.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("讲得很清楚", shadow.getResultIntent().getStringExtra(BravivioECommentView.RESULT_COMMENT_CONTENT));
    }

    @Test
    public void pastedImagePathStaysText() throws IOException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BravivioECommentView comment = new BravivioECommentView(activity);
        activity.setContentView(comment);
        idle();
        File image = new File(activity.getCacheDir(), "photo.png");
        // createNewFile must succeed, so the text below names a real image file, and the field
        // must still hold it as the literal path.
        assertTrue(image.createNewFile());

        comment.getEditView().setText(image.getAbsolutePath());
        assertEquals(image.getAbsolutePath(), comment.getEditView().getText().toString());
    }
}
