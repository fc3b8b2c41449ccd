/*
 * Launches MainActivity online and offline to check what the first screen shows: online, it loads
 * the home URL with the offline screen hidden; without setOnline, it shows the offline screen with
 * its offline title and loads no URL.
 */
package com.cymelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void onlineStartLoadsHomeAndKeepsOfflineScreenHidden() {
        TestSupport.setOnline(true);
        MainActivity activity = TestSupport.launch(null).get();
        assertEquals(MainActivity.HOME_URL, TestSupport.web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineScreen).getVisibility());
    }

    @Test
    public void offlineStartShowsOfflineScreenAndLoadsNothing() {
        // Nothing sets the network online here, and the test expects the offline start.
        MainActivity activity = TestSupport.launch(null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineScreen).getVisibility());
        assertEquals(activity.getString(R.string.offline_title),
                ((TextView) activity.findViewById(R.id.offlineTitle)).getText().toString());
        assertNull(TestSupport.web(activity).getLastLoadedUrl());
    }
}
