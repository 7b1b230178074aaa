/*
 * Shows the app's settings screen from an XML resource and adds, under the account category, a
 * checkbox for each account and for each of its calendars, built from the host activity's
 * account-to-calendar map. The host activity is cast both to UpdateAccountCalendarMapCallback and
 * to Slingshot, so it must be both. While the fragment is resumed, it listens for preference
 * changes and asks the host to rebuild the calendar map, reload events or recolour the app,
 * depending on the changed key. Clicks on certain keyed items open an about dialog, a donate
 * dialog or browser pages.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.google.api.services.calendar.model.CalendarListEntry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    /**
     * Captured on the first onCreatePreferences call only, so later calls with a sub-screen
     * rootKey leave it pointing at the top screen, which is where onSharedPreferenceChanged and
     * updateAccountCalendarList look up keys.
     */
    private PreferenceScreen root_screen = null;

    /**
     * Set in onAttach from the host context. It lets updateAccountCalendarList() ask the host to
     * rebuild the account-to-calendar map.
     */
    UpdateAccountCalendarMapCallback update_account_calendar_list_callback;


    /**
     * Contract the host activity must implement, otherwise the cast in onAttach throws
     * ClassCastException.
     */
    public interface UpdateAccountCalendarMapCallback {
        void updateAccountCalendarMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement the callback, so a wrong host
        // fails at attach time rather than at first use.
        update_account_calendar_list_callback = (UpdateAccountCalendarMapCallback) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        context = getPreferenceManager().getContext();

        // A non-null rootKey inflates only the matching sub-screen of the same XML.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        if (root_screen == null)
            root_screen = getPreferenceScreen();

        // Account checkboxes belong to the top-level screen, so they are built only when no
        // sub-screen is being shown.
        if (rootKey == null)
            updateAccountList();
    }


    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        String key = preference.getKey();
        // Unkeyed preferences skip all the checks below and get the default handling.
        if (key == null)
            return super.onPreferenceTreeClick(preference);

        if (key.equals(getString(R.string.settings_category_about_key))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            SpannableString message = new SpannableString(Html.fromHtml(getString(R.string.about_text)));

            // replace text that looks like a weblink, email, phone number or address with a link
            Linkify.addLinks(message, Linkify.ALL);
            // Returning the whole match keeps the "@", so "@abc" becomes a link to the scheme
            // prefix followed by "@abc".
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {
                public final String transformUrl(final Matcher match, String url) {
                    return match.group();
                }
            };
            // A mention is "@" followed by one or more letters, digits, underscores or hyphens.
            final Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
            final String mentionScheme = "http://www.twitter.com/";
            // Runs after the Linkify.ALL pass because that pass first clears existing URL spans,
            // while this pattern pass adds to them, so both sets of links survive.
            Linkify.addLinks(message, mentionPattern, mentionScheme, null, filter);

            builder.setMessage(message);
            builder.setPositiveButton(getString(R.string.dialog_ok), null);
            AlertDialog dialog = builder.create();
            // The dialog's message view is only created by show(), so findViewById below would
            // return null before this call.
            dialog.show();  // call this before setting links

            // If this is not added then the links are clickable but everything else is disabled.
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (key.equals(getString(R.string.settings_category_donate_key))) {
            showDonateDialog(getContext());
        }

        if (key.equals(getString(R.string.settings_category_contact_list_key))) {
            // This block and the two after it each open a URL held in a string resource through an
            // ACTION_VIEW intent, which the system hands to a browser.
            Intent browser_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_list_url)));
            startActivity(browser_intent);
        }
        if (key.equals(getString(R.string.settings_category_essays_key))) {
            Intent browser_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.essays_url)));
            startActivity(browser_intent);

        }
        if (key.equals(getString(R.string.settings_category_privacy_key))) {
            Intent browser_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
            startActivity(browser_intent);

        }

        // Every click, handled above or not, still reaches the base class so its default
        // behaviour, such as opening sub-screens, keeps working.
        return super.onPreferenceTreeClick(preference);
    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The base class has no dialog for this custom preference type, so the fragment builds its
        // own. The target fragment lets the dialog report back to this fragment, and the tag is
        // the same one the base class uses for its dialogs.
        if (preference instanceof NumberPickerPreference) {
            DialogFragment df = NumberPickerPreferenceDialog.newInstance(preference);
            df.setTargetFragment(this, 0);
            df.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }

        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with onPause, so changes saved while the fragment is paused
        // trigger none of the refreshes below.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    /**
     * Dispatches on the changed key. Account and calendar checkbox keys are matched by prefix
     * because updateAccountCalendarList builds them from these prefixes plus account and calendar
     * names.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String changed_setting) {

        // Toggling any calendar or account checkbox leads the host to rebuild its
        // account-to-calendar map.
        String calendar_prefix = getString(R.string.settings_calendar_prefix);

        // Looked up in the top screen saved in root_screen; only the history-count branch and the
        // colour-picker test use it.
        Preference pref = root_screen.findPreference(changed_setting);

        if (changed_setting.startsWith(calendar_prefix)) {
            ((Slingshot) getActivity()).updateAccountCalendarMap();
        }

        else if (changed_setting.startsWith(getString(R.string.settings_account_prefix))) {
            ((Slingshot) getActivity()).updateAccountCalendarMap();
        }

        else if (changed_setting.equals(getString(R.string.settings_key_24_hour_time))) {
            ((Slingshot) getActivity()).updateEvents();
        }

        else if (changed_setting.equals(getString(R.string.settings_key_menstrual_enabled))) {
            ((Slingshot) getActivity()).updateEvents();
        }

        else if (changed_setting.equals(getString(R.string.settings_key_menstrual_blood_image))) {
            ((Slingshot) getActivity()).updateEvents();
        }
        else if (changed_setting.equals(getString(R.string.settings_key_num_historical))) {
            // Shows the summary prefix, a space, then the stored count, with
            // Slingshot.NUM_HISTORICAL_EVENTS as the default. For example, a stored 5 gives the
            // prefix followed by " 5".
            pref.setSummary((getString(R.string.settings_summary_pre_num_historical) + " " + new Integer(preferences.getInt(changed_setting, Slingshot.NUM_HISTORICAL_EVENTS)).toString()));
            ((Slingshot) getActivity()).updateEvents();
        }

        else if (pref instanceof ColorPickerPreference) {
            ((Slingshot) getActivity()).colourApp();
        }
    }


    /**
     * With no activity or a null map it does nothing. An empty map asks the host to rebuild it
     * through the callback, and a non-empty one is turned into checkboxes at once.
     */
    public void updateAccountList() {

        getPreferenceManager().getSharedPreferences();
        if (getActivity() == null)
            return;
        ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map = ((Slingshot) getActivity()).getAccountCalendarMap();
        if (account_calendar_map == null)
            return;
        else if (account_calendar_map.isEmpty())
            updateAccountCalendarList();
        else
            updateAccountCalendarList(account_calendar_map);
    }


    /**
     * Only delegates to the host through the callback stored in onAttach.
     */
    public void updateAccountCalendarList() {
        update_account_calendar_list_callback.updateAccountCalendarMap();
    }


    /**
     * Rebuilds the account category from scratch, adding each account checkbox followed by its
     * calendar checkboxes.
     */
    public void updateAccountCalendarList(ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map) {

        if (getPreferenceManager() == null)
            return;
        getPreferenceManager().getSharedPreferences();

        // Preferences created in code pick up the preference theme resolved here, so they are
        // styled like those inflated from XML.
        TypedValue typed_value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.preferenceTheme, typed_value, true);
        ContextThemeWrapper context_theme_wrapper = new ContextThemeWrapper(getContext(), typed_value.resourceId);

        // Iterate through the accounts and calendars. Make a preference for each.
        PreferenceCategory account_group = (PreferenceCategory) root_screen.findPreference(getString(R.string.settings_category_account_key));
        // If the XML has no account category there is nowhere to add the checkboxes, so nothing is
        // built.
        if (account_group == null)
            return;
        account_group.setLayoutResource(R.layout.pref_cat);
        account_group.setTitle("");
        // Cleared first so that repeated calls replace the checkboxes instead of adding
        // duplicates.
        account_group.removeAll();

        for (Map.Entry<String, List<CalendarListEntry>> entry : account_calendar_map.entrySet()) {
            String account_name = entry.getKey();
            List<CalendarListEntry> calendar_list = entry.getValue();

            // Create a header, and add it to the group
            CheckBoxPreference new_pref_account = new CheckBoxPreference(context_theme_wrapper);
            // For an account named "work" the key is the account prefix followed by "work", which
            // onSharedPreferenceChanged matches by prefix.
            new_pref_account.setKey(getString(R.string.settings_account_prefix) + account_name);
            new_pref_account.setTitle(account_name);
            // Default true means a newly seen account counts as enabled until the user unchecks
            // it.
            new_pref_account.setDefaultValue(true);
            account_group.addPreference(new_pref_account);

            if (calendar_list != null && !calendar_list.isEmpty()) {
                for (CalendarListEntry calendar : calendar_list) {

                    String cal_name = calendar.getSummary();
                    CheckBoxPreference check_pref = new CheckBoxPreference(context_theme_wrapper);
                    // The account name is part of the key, so the same calendar id under two
                    // accounts gets two separate settings.
                    String check_key = getString(R.string.settings_calendar_prefix) + account_name + "_" + calendar.getId();
                    check_pref.setKey(check_key);
                    // A calendar whose summary equals the account name gets the primary-calendar
                    // label in place of its own name.
                    if (account_name.equals(cal_name))
                        check_pref.setTitle(getString(R.string.primary_calendar));
                    else
                        check_pref.setTitle(cal_name);
                    check_pref.setDefaultValue(true);
                    check_pref.setLayoutResource(R.layout.checkbox_pref);
                    account_group.addPreference(check_pref);

                    // Set the toggle to disabled if the account is not enabled (but never unset the checkbox)
                    check_pref.setDependency(new_pref_account.getKey());
                }
            }
        }
    }


    /**
     * Static so that other screens can show the same dialog; this form omits the extra nag text.
     */
    public static void showDonateDialog(Context context) {
        showDonateDialog(context, false);
    }


    public static void showDonateDialog(Context context, boolean is_nag) {
        // Uses the AlertDialogs style so the dialog matches the app theme whatever context is
        // passed.
        AlertDialog.Builder donate_builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogs));

        String message_text = context.getResources().getString(R.string.donate_text);
        // When is_nag is true, the nag string is appended to the end of the donate text before
        // HTML parsing.
        if (is_nag)
            message_text += context.getString(R.string.donate_text_nag);
        // Html.fromHtml turns the resource's HTML markup into styled spans, and its links become
        // clickable once the movement method below is set.
        SpannableString message      = new SpannableString(Html.fromHtml(message_text));
        donate_builder.setMessage(message);
        donate_builder.setPositiveButton(context.getResources().getString(R.string.dialog_ok), null);

        AlertDialog donate_dialog = donate_builder.create();
        donate_dialog.show();  // call this before setting links
        // If this is not added then the links are clickable but everything else is disabled.
        ((TextView) donate_dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
