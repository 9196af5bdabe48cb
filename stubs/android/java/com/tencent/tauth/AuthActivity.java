// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves; only the members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen through which the QQ app hands its answers back (declared in the manifest, checked by name
 * in LConfig.checkQQConfig). The QQ app is absent, so no answer comes: it closes at once.
 */
public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
