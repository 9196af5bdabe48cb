/*
 * Holds an action string and the Intent it came with as two public fields.
 */
package com.bravivio.android.base.event;

import android.content.Intent;

public class NetworkChangeEvent {

    public String action;
    public Intent actionIntent;
}
