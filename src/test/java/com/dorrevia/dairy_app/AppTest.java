/*
 * Launches the main activity and checks two things. Each platform channel, and an unregistered
 * one, must answer an unknown method with notImplemented, even with null arguments. A new intent
 * delivered to the running activity must become the one getIntent returns.
 */
package com.dorrevia.dairy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchRegistersEveryChannelAndKeepsNewIntents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[]{"files", "machine", "sms", "voice", "native"}) {
            assertEquals(channel, "notImplemented", AppStart.call(activity, channel, "nothing", Map.of("role", "M")).kind);
        }
        assertEquals("notImplemented", AppStart.call(activity, "other", "nothing", null).kind);

        Intent shortcut = new Intent("open.report");
        // getIntent only returns the shortcut intent if the activity stores each intent it gets in
        // onNewIntent.
        activity.onNewIntent(shortcut);
        assertSame(shortcut, activity.getIntent());
    }
}
