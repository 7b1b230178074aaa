/*
 * Checks the historical-events feature end to end: how many lines a week row shows under the count
 * setting, the dialog that lists a whole date when the row is tapped, how the asset is parsed into
 * a month/day table, how the comparator orders events, and how HistoricalFileParser writes Java
 * source text to external storage. Only the first test opens the activity through SlingshotHost.
 * It keeps the host in a field so that tearDown can close it. The other tests call HistoricalEvent
 * and the parser directly against the Robolectric application.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Table;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/**
 * Every test runs on Robolectric's simulated Android, with the two stubs.device shadow classes
 * installed for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class HistoricalEventsTest {
    /** February 14 in the asset, in the order the dialog must list it: the yearless line first. */
    private static final List<String> FEBRUARY_14 = Arrays.asList(
            "Feast day of Saint Valentine.",
            "1779 James Cook is killed in Hawaii.",
            "1912 Arizona becomes the 48th US state.",
            "1929 The St. Valentine's Day Massacre takes place in Chicago.");

    // This field stays null in every test except the UI test, which is why tearDown checks it
    // before closing.
    private SlingshotHost host;

    @After
    public void tearDown() {
        if (host != null)
            host.close();
    }

    @Test
    public void weekRowShowsTheSetNumberAndTapListsAllOfTheDate() throws Exception {
        host = new SlingshotHost("ada@example.com");
        Slingshot activity = host.open();
        Calendar valentine = new GregorianCalendar(2026, Calendar.FEBRUARY, 14, 12, 0);

        // The preference has not been written yet, so the row shows two of the date's lines.
        assertShown(2, host.weekRow(valentine)); // setting unset
        // commit writes synchronously, so the new count of 3 is stored before updateEvents
        // rebuilds the rows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(activity.getString(R.string.settings_key_num_historical), 3).commit();
        activity.updateEvents();
        TextView text = assertShown(3, host.weekRow(valentine));

        text.performClick();
        SlingshotHost.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = SlingshotHost.find(dialog.getWindow().getDecorView(), ListView.class);
        List<String> listed = new ArrayList<>();
        // Each item is built through getView with no recycled view, so the list never needs to be
        // laid out for its rows to be read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            TextView year = item.findViewById(R.id.text_historical_event_date);
            TextView event = item.findViewById(R.id.text_historical_event_event);
            // For the yearless line the year view is hidden, so only its event text is kept. Every
            // other line is joined as "year event", the same form FEBRUARY_14 uses.
            listed.add((year.getVisibility() == View.VISIBLE ? year.getText() + " " : "") + event.getText());
        }
        // The whole list is compared, so the dialog must hold all four events in comparator order,
        // even though the row showed only three.
        assertEquals(FEBRUARY_14, listed);
    }

    /** The row's text holds count lines of February 14, in the dialog's order. */
    private static TextView assertShown(int count, View row) {
        TextView text = row.findViewById(R.id.text_week_item_notable_events);
        // Lines are split on newlines, and the full text serves as the failure message if the
        // count is wrong.
        String[] lines = text.getText().toString().split("\n");
        assertEquals(text.getText().toString(), count, lines.length);
        // Each line's index in FEBRUARY_14 must be strictly above the previous one. For example,
        // "1779…" then "1912…" gives indices 1 and 2 and passes, while the reverse order fails. A
        // line missing from the list gets index -1 and fails even in first place, because -1 > -1
        // is false.
        int last = -1;
        for (String line : lines) {
            int index = FEBRUARY_14.indexOf(line);
            assertTrue(line, index > last);
            last = index;
        }
        return text;
    }

    @Test
    public void assetParsesHeadersBceAndYearlessLines() {
        Table<String, String, ArrayList<HistoricalEvent>> table =
                HistoricalEvent.getHistoricalEvents(RuntimeEnvironment.getApplication());
        // Guava's Table.size counts month/day cells, so there are 366 dates, February 29 included.
        assertEquals(366, table.size());
        assertEquals(3, table.get("january", "1").size()); // first date, before any later header
        assertEquals(3, table.get("december", "31").size()); // last date, stored after the loop
        assertEquals(3, table.get("february", "29").size());

        // The BCE year stays a string with its era suffix, and the month and day keys are
        // lowercase.
        HistoricalEvent rubicon = table.get("january", "10").get(0);
        assertEquals("49 BCE", rubicon.year);
        assertEquals("Julius Caesar crosses the Rubicon, starting a civil war.", rubicon.event);
        assertEquals("january", rubicon.month);
        assertEquals("10", rubicon.day);

        HistoricalEvent feast = table.get("february", "14").get(0);
        assertEquals("", feast.year);
        assertEquals("Feast day of Saint Valentine.", feast.event);
    }

    /** An events file whose last line carries only a year. */
    @Test
    public void yearOnlyLineIsReadAsAnEvent() throws Exception {
        // A throwaway zip whose only entry sits under assets/, so that ApkAssets can load it as an
        // asset source.
        File apk = File.createTempFile("events", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/historicalevents.txt"));
            // The input is a header line, a BCE line, and a last line that holds nothing but a
            // year.
            zip.write("March 15\n44 BCE Julius Caesar is killed.\n1969\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // The wrapper hands getHistoricalEvents this AssetManager instead of the application's
        // own, so the three-line file is the one parsed. The header is looked up under the
        // lowercase keys "march" and "15".
        List<HistoricalEvent> march_15 = HistoricalEvent.getHistoricalEvents(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }).get("march", "15");
        assertEquals("44 BCE", march_15.get(0).year);
        assertEquals("1969", march_15.get(1).year);
        assertEquals("", march_15.get(1).event);
    }

    @Test
    public void comparatorPutsYearlessThenBceOldestFirstThenYearsByNumber() {
        // The input mixes two yearless entries whose text differs in case, two BCE years and three
        // common-era years, all out of order.
        List<HistoricalEvent> events = new ArrayList<>(Arrays.asList(
                event("1969", "c"), event("44 BCE", "b"), event("", "feast b"), event("378", "d"),
                event("753 BCE", "a"), event("", "Feast A"), event("1066", "e")));
        events.sort(new HistoricalEvent.HistoricalEventComparator());
        List<String> order = new ArrayList<>();
        for (HistoricalEvent e : events)
            order.add(e.year + "|" + e.event);
        // BCE years run from the largest number down (753 before 44). Common-era years are ordered
        // by number, so 378 comes before 1066, although comparing them as strings would put "1066"
        // first.
        assertEquals(Arrays.asList("|Feast A", "|feast b", "753 BCE|a", "44 BCE|b", "378|d", "1066|e", "1969|c"), order);
    }

    @Test
    public void parserWritesTheAssetAsJavaTextToExternalStorage() throws Exception {
        // External storage is marked mounted before parsing, because the parser's output file
        // lives there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new HistoricalFileParser(RuntimeEnvironment.getApplication()).parseFile();

        String text = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "historicoutput.txt").toPath()), StandardCharsets.UTF_8);
        // Each event becomes an event_list.add line with day, capitalised month, year and text,
        // and each date closes with an event_table.put line. The months are capitalised here,
        // unlike the lowercase table keys.
        assertTrue(text.contains("event_list.add(new HistoricalEvent(\"1\", \"January\", \"1801\", "
                + "\"The United Kingdom of Great Britain and Ireland is formed.\"));\n"));
        assertTrue(text.contains("event_table.put(\"January\", \"1\", event_list);\n"));
    }

    // Every test event falls on 1 January, so only the year and text affect the comparator.
    private static HistoricalEvent event(String year, String text) {
        return new HistoricalEvent("1", "january", year, text);
    }
}
