/*
 * Carries a received push broadcast Intent to EventBus subscribers.
 */
package com.bravivio.base.push.event;

import android.content.Intent;

/**
 * 消息接收
 */
public class BravivioJPushEvent {

    public Intent data;

}
