/*
 * Shows the new-friends screen by inflating its layout and setting the 新的朋友 title, adding no logic
 * beyond the base sliding activity.
 */
package com.bravivio.base.easemob.activity;

import android.os.Bundle;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.base.easemob.R;

public class BravivioContactNewActivity extends BravivioBaseSlidingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_easemob_activity_contact_new);
        setTitle("新的朋友");



    }
}
