/*
 * Walks the settings drawer step by step in a single test, from opening it to leaving the app with
 * Back. The steps share one activity and depend on their order: Dentist, from the calendar left
 * on, is the event the 24-hour check looks for, and the last Backs assume the sub-screen was
 * closed first. Views are checked as text: texts flattens every TextView below a view into one
 * string with a "|" after each, and shown does this for the main fragment only. settle waits for
 * syncs to end, while settleDrawer steps the drawer animation frame by frame.
 */
package com.valnovan.planner.slingshotplanner;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** The settings drawer. A tall screen lays out all seven days of the week. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp", shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class SettingsTest {
    private static final String ADA = "ada@example.com";
    private SlingshotHost host;

    @After
    public void tearDown() {
        // Destroys the activity and stops the local calendar server.
        host.close();
    }

    @Test
    public void drawerSettingsChangeTheViews() throws Exception {
        host = new SlingshotHost(ADA);
        host.server.addCalendar(ADA, ADA, ADA, "owner");
        host.server.addCalendar(ADA, "work", "Work", "owner");
        // Keeps today's date from the clock, so both events fall on the day the views open on.
        GregorianCalendar three_pm = new GregorianCalendar();
        three_pm.set(Calendar.HOUR_OF_DAY, 15);
        three_pm.set(Calendar.MINUTE, 0);
        // One event per calendar, so turning off the work calendar removes only Standup.
        host.server.putEvent(ADA, ADA, event("Dentist", three_pm));
        host.server.putEvent(ADA, "work", event("Standup", three_pm));
        Slingshot activity = host.open();

        DrawerLayout drawer = activity.findViewById(R.id.drawerlayout_main);
        drawer.openDrawer(GravityCompat.START);
        // openDrawer only starts a slide; the frames have to be run before isDrawerOpen turns
        // true.
        settleDrawer(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        SettingsFragment settings = settings(activity, "FRAGMENT_SETTINGS");
        // Each empty TextView adds a lone "|", so the runs of bars stand for empty text views in
        // the rows between the titles.
        assertTrue(texts(settings.getListView()).startsWith("||" + ADA + "|||Primary calendar|||Work|||Colour|"));
        assertTrue(settings.findPreference("settings_account_" + ADA) instanceof CheckBoxPreference);

        // A calendar turned off: the app syncs again and its events leave the views
        assertTrue(shown(activity).contains("3:00 PM Standup"));
        // The key is settings_calendar_, then the account, an underscore and the calendar id.
        settings.findPreference("settings_calendar_" + ADA + "_work").performClick();
        SlingshotHost.settle();
        assertFalse(shown(activity).contains("Standup"));
        assertTrue(shown(activity).contains("3:00 PM Dentist"));

        // Accent colour: the fourth colour of the picker tints the top bar and the add button
        settings.findPreference("settings_key_colour").performClick();
        // find searches the dialog's view tree depth first and returns the first GridLayout it
        // reaches.
        SlingshotHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(3).performClick();
        int lilac = Color.parseColor("#dbadff");
        assertEquals(lilac, ((FloatingActionButton) activity.findViewById(R.id.fab_main)).getBackgroundTintList().getDefaultColor());
        // The icon's tint sits in the drawable's internal bitmap state, so it is read through its
        // fields by reflection.
        Object today_icon = ReflectionHelpers.getField(((ImageView) activity.findViewById(R.id.image_main_today)).getDrawable(), "mBitmapState");
        assertEquals(lilac, ((android.content.res.ColorStateList) ReflectionHelpers.getField(today_icon, "mTint")).getDefaultColor());

        // Number of historical events: a wheel from 0 to 10, stored as an int, shown in the summary
        settings.findPreference("settings_key_num_historical").performClick();
        SlingshotHost.settle();
        // openDialog returns the last DialogFragment the fragment manager holds.
        AlertDialog picker = (AlertDialog) openDialog(activity).getDialog();
        NumberPicker wheel = SlingshotHost.find(picker.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(0, wheel.getMinValue());
        assertEquals(10, wheel.getMaxValue());
        wheel.setValue(7);
        // The value is only stored when the positive button is pressed.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SlingshotHost.settle();
        // The default of -1 makes a missing value fail instead of matching.
        assertEquals(7, activity.preferences.getInt("settings_key_num_historical", -1));
        assertEquals("Historical events shown each day: 7", settings.findPreference("settings_key_num_historical").getSummary());

        // 24-hour time
        settings.findPreference("settings_key_24_hour_time").performClick();
        SlingshotHost.settle();
        // Picks the second item; the next check shows it turns 3:00 PM into 15:00.
        shadowOf(((AlertDialog) openDialog(activity).getDialog()).getListView()).performItemClick(1);
        SlingshotHost.settle();
        assertTrue(shown(activity).contains("15:00 Dentist"));

        // The menstrual screen opens, and Back returns to the top settings
        settings.findPreference("settings_screen_menstrual").performClick();
        SlingshotHost.settle();
        // The sub-screen fragment is tagged with its preference key.
        assertTrue(texts(settings(activity, "settings_screen_menstrual").getListView()).startsWith("Show menstrual tracking|"));
        activity.onBackPressed();
        SlingshotHost.settle();
        assertNull(settings(activity, "settings_screen_menstrual"));
        assertTrue(texts(settings(activity, "FRAGMENT_SETTINGS").getListView()).contains("|Colour|"));

        // Back closes the drawer, and one more Back leaves the app: no settings entry is left behind
        activity.onBackPressed();
        // Closing the drawer is also animated, so its frames are run before the check.
        settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        SlingshotHost.settle();
        assertTrue(activity.isFinishing());
    }

    // Builds a one-hour timed event; start is cloned so the caller's calendar is left unchanged.
    private static Event event(String summary, GregorianCalendar start) {
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return new Event().setSummary(summary)
                .setStart(new EventDateTime().setDateTime(new DateTime(start.getTime())))
                .setEnd(new EventDateTime().setDateTime(new DateTime(end.getTime())));
    }

    /** Runs the drawer's slide to its end, frame by frame. */
    private static void settleDrawer(DrawerLayout drawer) {
        // Each pass runs 16 ms of main-looper time, then computeScroll moves the drawer one step;
        // 40 passes cover 640 ms.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static SettingsFragment settings(Slingshot activity, String tag) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The preference dialog the settings opened last. */
    private static DialogFragment openDialog(Slingshot activity) {
        // Stays null when no dialog fragment is open.
        DialogFragment open = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment)
                open = (DialogFragment) fragment;
        return open;
    }

    // Limited to the main fragment container, so the drawer's settings text is left out.
    private static String shown(Slingshot activity) {
        return texts(activity.findViewById(R.id.frame_main_fragment_container));
    }

    // For example, a group holding TextViews "3:00 PM Dentist" and "" yields "3:00 PM Dentist||";
    // views that are neither TextView nor ViewGroup add nothing.
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
