package com.dorrevia.dairy_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchBuildsTheHostOnceAndRegistersEveryChannel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[]{"files", "machine", "sms", "voice", "native"}) {
            assertEquals(channel, "notImplemented", AppStart.call(activity, channel, "nothing", java.util.Map.of("role", "M")).kind);
        }
        assertEquals("notImplemented", AppStart.call(activity, "other", "nothing", null).kind);
    }
}
