/*
 * Checks the donation reminder on an activity opened through SlingshotHost, with the Google API
 * availability and auth utilities shadowed. The first start only stores a timestamp under the
 * last-nag key and shows no dialog. Once that timestamp is pushed back past 186 days, reopening
 * shows one dialog whose message carries a link. The stored time is also renewed, so a further
 * reopen shows nothing new.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class DonateReminderTest {
    // 186 days in milliseconds. This is computed as a long because the product, about 16 billion,
    // does not fit in an int.
    private static final long DAYS_186 = 186L * 24 * 60 * 60 * 1000;
    private SlingshotHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartStoresTheDateAndTheDialogComesAfter186Days() throws Exception {
        host = new SlingshotHost("ada@example.com");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        String key = host.app.getString(R.string.settings_last_donate_nag_date_key);

        host.open();
        assertTrue(preferences.contains(key));
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        long start = System.currentTimeMillis();
        // One extra minute keeps the stored time strictly older than the 186-day limit for as long
        // as the test runs.
        preferences.edit().putLong(key, start - DAYS_186 - 60000).commit();
        reopen();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("If the planner is useful to you"));
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        assertEquals("https://example.com/donate", links[0].getURL());
        // Showing the dialog reset the stored time to no earlier than the test's start.
        assertTrue(preferences.getLong(key, 0) >= start);

        reopen();
        // The count stays at one: the renewed time keeps the dialog from showing again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // Runs the activity down through pause, stop and destroy before host.open starts it again.
    private void reopen() {
        host.controller.pause().stop().destroy();
        host.open();
    }
}
