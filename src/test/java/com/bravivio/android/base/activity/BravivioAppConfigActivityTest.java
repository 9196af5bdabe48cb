/*
 * Fills in BravivioAppConfigActivity's form, taps save, and checks that the screen closes and that
 * AppConfigEntity then reports the saved values. The main URL override is switched on and the H5
 * override off, so one getter returns the saved value and the other its default. The raw H5 URL
 * and its switch are still stored. The last check reads the same record directly from ARecord
 * storage.
 */
package com.bravivio.android.base.activity;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.bravivio.android.base.ARecord;
import com.bravivio.android.base.R;
import com.bravivio.android.base.entity.AppConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BravivioAppConfigActivityTest {

    @Test
    public void savesWhatAppConfigEntityThenGives() {
        // setup drives the activity through create, start and resume, so the form views exist
        // before they are filled in.
        BravivioAppConfigActivity activity = Robolectric.buildActivity(BravivioAppConfigActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.android_base_etMainUrl)).setText("http://127.0.0.1:8181/");
        ((CompoundButton) activity.findViewById(R.id.android_base_swMainUrl)).setChecked(true);
        ((EditText) activity.findViewById(R.id.android_base_etH5Url)).setText("http://127.0.0.1:8181/h5/");
        ((CompoundButton) activity.findViewById(R.id.android_base_swH5Url)).setChecked(false);
        activity.findViewById(R.id.android_base_btnSave).performClick();

        assertTrue(activity.isFinishing());
        AppConfigEntity config = AppConfigEntity.getInstance();
        // the manifest's build is debuggable, so the saved main URL replaces the default
        assertEquals("http://127.0.0.1:8181/", config.getMainUrl("http://default/"));
        // the H5 override is switched off, so the default stays
        assertEquals("http://default/h5/", config.getH5Url("http://default/h5/"));
        // Without a default argument, the stored H5 URL comes back even though its switch is off.
        assertEquals("http://127.0.0.1:8181/h5/", config.getH5Url());
        assertFalse(config.isH5UrlEnable());
        // and it is stored where AppConfigEntity reads it on the next start
        assertEquals("http://127.0.0.1:8181/", ARecord.get("AppConfig").getObject("ConfigData", AppConfigEntity.class).getMainUrl());
    }
}
