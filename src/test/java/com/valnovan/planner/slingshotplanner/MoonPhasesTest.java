/*
 * Checks moon phases shown in the week rows and the lunar-event dialog, then MoonDatabase's
 * lookups, which are keyed by the local day in the default time zone. MoonDatabase keeps its
 * results in two static caches, so setUp clears them after switching the default zone to Tokyo,
 * and tearDown restores the saved zone. The lookup test also clears the caches itself between
 * zones. The day helper builds local midnight in a given zone, which is the form the lookups
 * receive.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/**
 * Moon phases in Tokyo (GMT+9, no daylight saving): the full moon of 29 June 2026 23:57 GMT and the
 * total solar eclipse of 12 August 2026 17:46 GMT both fall on the next local day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class MoonPhasesTest {
    private static final String TOKYO = "Asia/Tokyo";
    // The zone is captured when the test instance is created and restored in tearDown.
    private final TimeZone saved_zone = TimeZone.getDefault();
    private SlingshotHost host;

    @Before
    public void setUp() {
        // The zone is set before the caches are cleared and before any lookup, so the caches fill
        // with Tokyo-local days.
        TimeZone.setDefault(TimeZone.getTimeZone(TOKYO));
        // Each test starts from an empty moon cache; earlier tests filled it in UTC.
        MoonDatabase.moon_year_hash.clear();
        MoonDatabase.moon_date_hash.clear();
    }

    @After
    public void tearDown() {
        if (host != null)
            host.close();
        TimeZone.setDefault(saved_zone);
    }

    @Test
    public void weekRowShowsPhaseIconAndTapShowsItsLocalTime() throws Exception {
        host = new SlingshotHost("ada@example.com");
        host.open();

        // 29 June 23:57 GMT plus 9 hours is 30 June 08:57 JST, so the full moon belongs to the 30
        // June row.
        ImageView full_moon = host.weekRow(new GregorianCalendar(2026, Calendar.JUNE, 30, 12, 0))
                .findViewById(R.id.image_week_moon_phase);
        assertEquals(View.VISIBLE, full_moon.getVisibility());
        assertEquals(R.drawable.moon_fullmoon, shadowOf(full_moon.getDrawable()).getCreatedFromResId());
        assertEquals("Full Moon: 30 Jun 2026 8:57 AM JST", tapMoon(full_moon));

        ImageView no_phase = host.weekRow(new GregorianCalendar(2026, Calendar.JUNE, 29, 12, 0))
                .findViewById(R.id.image_week_moon_phase);
        // With no phase on 29 June, the icon is removed from the layout.
        assertEquals(View.GONE, no_phase.getVisibility());

        // 12 August 17:46 GMT plus 9 hours is 13 August 02:46 JST.
        ImageView eclipse = host.weekRow(new GregorianCalendar(2026, Calendar.AUGUST, 13, 12, 0))
                .findViewById(R.id.image_week_moon_phase);
        assertEquals("Total Solar Eclipse: 13 Aug 2026 2:46 AM JST", tapMoon(eclipse));
    }

    private static String tapMoon(ImageView moon) {
        // performClick returns true only when a click listener is attached, so this also checks
        // that the icon is clickable.
        assertTrue(moon.performClick());
        SlingshotHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.text_moon_dialog)).getText().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void phasesAreKeyedByLocalDayAndEclipsesNamed() {
        Application app = RuntimeEnvironment.getApplication();
        // The same year in two zones: each keys the phase on its own local day.
        assertEquals(R.drawable.moon_fullmoon, MoonDatabase.getMoonPhaseDrawable(app, day(2026, Calendar.JUNE, 29, "GMT")));
        assertNull(MoonDatabase.getLunarEventInfo(app, day(2026, Calendar.JUNE, 30, "GMT")));
        // The caches are cleared again, so the Tokyo lookups start from empty, as they do in
        // setUp.
        MoonDatabase.moon_year_hash.clear();
        MoonDatabase.moon_date_hash.clear();
        assertNull(MoonDatabase.getLunarEventInfo(app, day(2026, Calendar.JUNE, 29, TOKYO)));
        assertEquals("Full Moon: 30 Jun 2026 8:57 AM JST",
                MoonDatabase.getLunarEventText(app, day(2026, Calendar.JUNE, 30, TOKYO)));

        // Eclipse cells ("Feb 17 12:12 Sol-ann") carry no year and keep their phase's icon.
        assertEquals("Annular Solar Eclipse: 17 Feb 2026 9:12 PM JST",
                MoonDatabase.getLunarEventText(app, day(2026, Calendar.FEBRUARY, 17, TOKYO)));
        // The eclipse day still shows the new-moon icon of its phase.
        assertEquals(R.drawable.moon_newmoon, MoonDatabase.getMoonPhaseDrawable(app, day(2026, Calendar.FEBRUARY, 17, TOKYO)));
        assertEquals("Total Lunar Eclipse: 3 Mar 2026 8:33 PM JST",
                MoonDatabase.getLunarEventText(app, day(2026, Calendar.MARCH, 3, TOKYO)));
        assertEquals("Partial Lunar Eclipse: 28 Aug 2026 1:13 PM JST",
                MoonDatabase.getLunarEventText(app, day(2026, Calendar.AUGUST, 28, TOKYO)));

        assertEquals("Lun-pen", MoonDatabase.getEclipseString("Sep 07 18:11 Lun-pen"));
        // A plain date-time cell has no eclipse suffix, so the result is empty.
        assertEquals("", MoonDatabase.getEclipseString("08/20/2026 02:46:00"));
        // Stripping keeps the date and time along with their trailing space.
        assertEquals("Apr 20 04:17 ", MoonDatabase.stripEclipseString("Apr 20 04:17 Sol-hyb"));
        assertEquals("Hybrid Solar Eclipse", MoonDatabase.expandEclipseString("Sol-hyb"));
        assertEquals("Partial Solar Eclipse", MoonDatabase.expandEclipseString("Sol-par"));
    }

    /** Midnight of the day in that zone, as the views look a day up. */
    private static GregorianCalendar day(int year, int month, int day, String zone) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone));
        // clear() zeroes every field, including the hours, so the set call yields midnight in that
        // zone.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }
}
