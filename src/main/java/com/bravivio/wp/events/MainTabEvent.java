/*
 * Plain data holder pairing a login type with a tab index and an unread count.
 */
package com.bravivio.wp.events;

import com.bravivio.wp.WPApplication;

public class MainTabEvent {
    public WPApplication.LoginType loginType;
    public int index;
    public int unread;
}
