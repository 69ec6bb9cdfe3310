/*
 * Checks the update notification, id 102, against the version StoreStandIn reports: a newer
 * version posts it with the version in its text, and no newer version posts nothing.
 */
package com.example.videodownloader.tik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import e.c.b.a.StoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BaseApp starts the check; the store's answer arrives when the main looper runs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @After
    public void resetStore() {
        // The version is held in a static field, so it is cleared after every test to keep a set
        // value from reaching the next one.
        StoreStandIn.setLatestVersion(null);
    }

    @Test
    public void newerPublishedVersionPostsTheUpdateNotification() {
        // Set before idling, because the answer is only taken when the main looper runs.
        StoreStandIn.setLatestVersion("1.10");
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(102);
        assertEquals("Update 1.10 is Available.", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void noNewerVersionPostsNothing() {
        // With nothing set, StoreStandIn reports the installed version, so no update is found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(102));
    }
}
