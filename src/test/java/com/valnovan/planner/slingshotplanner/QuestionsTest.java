/*
 * Drives Slingshot under Robolectric through each question it puts to the user: the account
 * permission, the account chooser, token consent and missing Play Services. Each test builds its
 * own SlingshotHost, which supplies the local calendar server, the device accounts and the bound
 * service, then opens the activity. Two shadows stand in for Play Services availability and token
 * fetching. Both keep static state, so tearDown must reset them after closing the host, or a
 * consent demand or a missing-services result would carry into the next test.
 */
package com.valnovan.planner.slingshotplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.ShadowGoogleApiAvailability;
import stubs.device.ShadowGoogleAuthUtil;

/** What the app asks the user, from the service's broadcasts to the answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAuthUtil.class})
public class QuestionsTest {
    // Used as the account name and, in addCalendar, as the id of the account's first calendar, so
    // the calendar preference key repeats it.
    private static final String ADA = "ada@example.com";
    // Each test assigns it first thing; tearDown uses it without a null check.
    private SlingshotHost host;

    @After
    public void tearDown() {
        host.close();
        // Clears any result set by setResult so later tests see the default.
        ShadowGoogleApiAvailability.reset();
        // Clears any consent demand set by requireConsent.
        ShadowGoogleAuthUtil.reset();
    }

    @Test
    public void asksForAccountsAndWarnsOnRefusal() throws Exception {
        host = new SlingshotHost(ADA);
        // Takes back the grant the host constructor made, so open makes the activity ask for the
        // permission.
        shadowOf(host.app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        Slingshot activity = host.open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // Robolectric shows no system prompt, so the refusal is fed back by hand with the
        // request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The warning is an alert dialog whose text sits in the platform message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_permissions_account), message.getText().toString());
    }

    @Test
    public void opensTheAccountChooserWithoutAnAccount() throws Exception {
        // No accounts are passed, so the device holds none and the activity has to start the
        // chooser.
        host = new SlingshotHost();
        host.server.addCalendar(ADA, ADA, ADA, "owner");
        Slingshot activity = host.open();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is expected under request code 1000; receiveResult below replays that same
        // request.
        assertEquals(1000, chooser.requestCode);

        // Added before the result arrives, so the chosen name matches an account on the device.
        shadowOf(AccountManager.get(host.app)).addAccount(new Account(ADA, "com.google"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ADA));
        // The calendar preference only exists after the service has fetched the account's
        // calendars.
        SlingshotHost.settle();
        assertNotNull(settings(activity).findPreference("settings_calendar_" + ADA + "_" + ADA));
    }

    @Test
    public void refusedConsentTurnsTheAccountOff() throws Exception {
        // The account is off; turning it on asks for a token that needs the user's consent
        host = new SlingshotHost(ADA);
        host.server.addCalendar(ADA, ADA, ADA, "owner");
        // commit writes synchronously, so the activity reads the account as off when it opens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("settings_account_" + ADA, false).commit();
        // From here the shadow answers a token request for this account with a consent intent.
        ShadowGoogleAuthUtil.requireConsent(ADA);
        Slingshot activity = host.open();
        settings(activity).findPreference("settings_account_" + ADA).performClick();
        SlingshotHost.settle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertEquals(ShadowGoogleAuthUtil.ACTION_CONSENT, consent.intent.getAction());
        // Clicking the preference has already stored true while consent is still pending.
        assertTrue(activity.preferences.getBoolean("settings_account_" + ADA, false));

        // A cancelled result carries no data, hence the null intent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        SlingshotHost.settle();
        // Both the stored value and the checkbox must return to off.
        assertFalse(activity.preferences.getBoolean("settings_account_" + ADA, true));
        assertFalse(((CheckBoxPreference) settings(activity).findPreference("settings_account_" + ADA)).isChecked());
    }

    @Test
    public void saysPlayServicesAreRequired() throws Exception {
        host = new SlingshotHost(ADA);
        // Makes the availability check report that Play Services are not installed.
        ShadowGoogleApiAvailability.setResult(ConnectionResult.SERVICE_MISSING);
        host.open();
        assertEquals("Google Play Services required: after installing, close and relaunch this app.",
                ShadowToast.getTextOfLatestToast());
    }

    // The top settings screen is found by its fragment tag.
    private static SettingsFragment settings(Slingshot activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");
    }
}
