/*
 * Static helpers that prepare Google Calendar API access. They check network connectivity and Play
 * services availability, showing Google's resolution dialog when the problem is fixable. They also
 * list the device's Google accounts and build an OAuth2 credential with the calendar scope and
 * exponential backoff. Account picking starts an activity with REQUEST_ACCOUNT_PICKER, so the
 * calling activity's onActivityResult can recognise the reply. The request codes at the end are
 * shared with callers that handle those results.
 */
package com.valnovan.planner.slingshotplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;

import java.util.Arrays;

public class PlayUtil
{
    // Choose an account
    public static void chooseAccount(FragmentActivity activity)
    {
        // Uses a fresh credential whose selected account name is "".
        chooseAccount(activity, getCredential(activity));
    }

    public static void chooseAccount(FragmentActivity activity, GoogleAccountCredential credential)
    {
        // The chosen account comes back to the activity's onActivityResult with request code 1000.
        activity.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    public static boolean isDeviceOnline(Context context)
    {
        ConnectivityManager conn_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = conn_mgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which is reported as offline.
        return (network_info != null && network_info.isConnected());
    }

    public static boolean isGooglePlayServicesAvailable(AppCompatActivity activity)
    {
        GoogleApiAvailability api_availability = GoogleApiAvailability.getInstance();
        final int connection_status_code = api_availability.isGooglePlayServicesAvailable(activity);
        // A fixable error shows Google's dialog and returns false. Any other non-success code
        // returns false without a dialog, and only SUCCESS returns true.
        if (api_availability.isUserResolvableError(connection_status_code))
        {
            showGooglePlayServicesAvailabilityErrorDialog(activity, connection_status_code);
            return false;
        }
        else if (connection_status_code != ConnectionResult.SUCCESS)
            return false;
        return true;
    }

    public static void showGooglePlayServicesAvailabilityErrorDialog(AppCompatActivity activity, final int connectionStatusCode)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Results from this dialog return with request code 9000.
        Dialog dialog = apiAvailability.getErrorDialog(activity, connectionStatusCode, PLAY_SERVICES_RESOLUTION_REQUEST);
        dialog.show();
    }

    public static Account[] getGoogleAccounts(Context context)
    {
        // Retrieve a list of google accounts on this device
        Account[] google_accounts = null;
        try
        {
            // Any exception is logged and swallowed, leaving null, so callers must handle a null
            // array.
            google_accounts = AccountManager.get(context).getAccountsByType(GoogleAccountManager.ACCOUNT_TYPE);
        }
        catch(Exception exception)
        {
            Log.i("Exception", "Exception:" + exception);
        }
        return google_accounts;
    }

    // First Google account on the device, or "" if there is none
    public static String getDefaultGoogleAccount(Context context)
    {
        String primary_account = "";
        Account[] google_accounts = getGoogleAccounts(context);
        // Guards against both a failed lookup (null) and a device with no Google accounts (empty
        // array).
        if (null != google_accounts && 0 != google_accounts.length)
        {
            // Picks whichever account AccountManager returns first.
            Account primary = google_accounts[0];
            primary_account = primary.name; // Set primary account to "Name"
        }
        return primary_account;
    }

    public static GoogleAccountCredential getCredential(Context context)
    {
        return getCredential(context, "");
    }

    /**
     * The credential requests the scopes in SCOPES and retries with exponential backoff. Passing
     * "" leaves it with no selected account.
     */
    public static GoogleAccountCredential getCredential(Context context, String default_account)
    {
        // Initialize credentials and service object.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff()).setSelectedAccountName(default_account);
        return credential;
    }

    // Action Request Codes
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // This is the scope request for using the Google Calendar API
    public static final String[] SCOPES = {CalendarScopes.CALENDAR};
}
