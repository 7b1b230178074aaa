package com.valnovan.planner.slingshotplanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Main Activity Slingshot Planner Calendar App.
 * This is the core of the app: it handles all callbacks, the toolbar, loading and displaying events, etc.
 */
public class Slingshot extends AppCompatActivity
            implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
            SettingsFragment.UpdateAccountCalendarMapCallback,
            MenstrualCalendarAdapter.MenstrualInterface
{
    /** Permission request codes. */
    public static final int PERMISSIONS_CALLBACK_GET_ACCOUNT      = 11;
    public static final int PERMISSIONS_CALLBACK_CALENDAR         = 12;

    public static final String BUNDLE_MESSAGE = "MESSAGE";
    public static final String BUNDLE_TITLE = "TITLE";
    public static final String BUNDLE_EVENT = "EVENT";
    public static final String BUNDLE_PARCEL = "PARCEL";
    public static final String BUNDLE_SETTINGS_FRAGMENT_CHILD_TAG = "BUNDLE_SETTINGS_FRAGMENT_CHILD_TAG";

    /** Bookkeeping strings for calendar state. */
    public static final String FRAGMENT_TAG_DAILY           = "FRAGMENT_TAG_DAILY";
    public static final String FRAGMENT_TAG_WEEKLY          = "FRAGMENT_TAG_WEEKLY";
    public static final String FRAGMENT_TAG_MONTHLY         = "FRAGMENT_TAG_MONTHLY";
    public static final String ACCOUNT_CALENDAR_LIST        = "CALENDAR_LIST";
    public static final String ACCOUNT_CALENDAR_MAP         = "ACCOUNT_CALENDAR_MAP";
    public static final String BUNDLE_ACCOUNT_STRING        = "BUNDLE_ACCOUNT_STRING";

    // Enable vector drawables from resources before anything else is loaded
    static
    {
        // Vector support must be enabled before any resources inflate, so it is set in the static
        // initialiser as well as in onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Global color map
    public static final EventColourMap EVENT_COLOUR_MAP = new EventColourMap();

    // Historical events map
    public static Table<String, String, ArrayList<HistoricalEvent>> event_table = null;

    // Number of historical events
    public static int NUM_HISTORICAL_EVENTS = 2;

    // Map of vector drawable resources
    public static HashMap<String, Integer> vector_resource_map = new HashMap<String, Integer>();

    // FAB button
    public static FloatingActionButton floating_button = null;

    // Fragment Tabs
    private DailyFragment fragment_daily = null;
    private WeeklyFragment fragment_weekly = null;
    private MonthlyFragment fragment_monthly = null;
    private SettingsFragment fragment_settings = null;

    // If our activity is being destroyed due to orientation change
    private boolean is_orientation_change = false;

    // Submenu status: in_submenu=true if in submenu (submenu_tag says which one), false otherwise
    private boolean in_submenu = false;
    private String submenu_tag = "";

    // Toolbar images
    private ImageView image_month = null;
    private ProgressBar progress_main = null;

    // global object holding information about state of calendar - Today, current month, current weekday, etc.
    public SlingshotState state = null;

    // Shared preferences object
    public SharedPreferences preferences = null;

    // Broadcast receiver
    private CalendarBroadcastReceiver broadcast_receiver = null;

    // menstrual event helper
    public MenstrualEventHelper menstrual_event_helper = null;

    // Account/Calendar dialog state
    private boolean account_chooser_open = false;
    private boolean in_permissions_request = false;
    private boolean in_ioauth_request = false;
    private String ioauth_account = "";

    // Navigation drawer objects
    DrawerLayout drawer = null;
    ActionBarDrawerToggle drawer_toggle = null;

    // Calendar service, if bound
    public SlingshotCalendarService calendar_service = null;
    public boolean calendar_service_is_bound = false;

    // Activity Methods

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // initialize local variables
        this.state = new SlingshotState();
        this.menstrual_event_helper = new MenstrualEventHelper(this);

        // bind our service
        Intent sync_service = new Intent(this, SlingshotCalendarService.class);
        this.startService(sync_service);
        this.calendar_service_is_bound = this.bindService(sync_service, this.calendar_service_connection, Context.BIND_AUTO_CREATE);

        // set content view
        setContentView(R.layout.activity_slingshot);

        // initialize preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // load historical events
        this.event_table = HistoricalEvent.getHistoricalEvents(this.getApplicationContext());


        // Load fragments, bind them to tabs, and create their content
        if (savedInstanceState != null)
        {
            // We are returning from an orientation change
            this.is_orientation_change = true;

            // check if we left off in a submenu
            String tmp_submenu_tag = savedInstanceState.getString(Slingshot.BUNDLE_SETTINGS_FRAGMENT_CHILD_TAG);
            if (tmp_submenu_tag != null)
            {
                // we came from a submenu
                this.in_submenu = true;
                this.submenu_tag = tmp_submenu_tag;
            }

            this.fragment_daily = (DailyFragment) getSupportFragmentManager()
                    .findFragmentByTag(Slingshot.FRAGMENT_TAG_DAILY);
            if (this.fragment_daily == null)
                this.fragment_daily = DailyFragment.newInstance();

            this.fragment_weekly = (WeeklyFragment) getSupportFragmentManager()
                    .findFragmentByTag(Slingshot.FRAGMENT_TAG_WEEKLY);
            if (this.fragment_weekly == null)
                this.fragment_weekly = WeeklyFragment.newInstance();

            this.fragment_monthly = (MonthlyFragment) getSupportFragmentManager()
                    .findFragmentByTag(Slingshot.FRAGMENT_TAG_MONTHLY);
            if (this.fragment_monthly == null)
                this.fragment_monthly = MonthlyFragment.newInstance();
        }
        else
        {
            // Starting up fresh
            this.is_orientation_change = false;
            this.fragment_daily = DailyFragment.newInstance();
            this.fragment_weekly = WeeklyFragment.newInstance();
            this.fragment_monthly = MonthlyFragment.newInstance();
        }


        /*
            Button Setup
            Setup the top buttons to switch between tabs, return to "Today", etc.
         */

        ImageView image_today = (ImageView) findViewById(R.id.image_main_today);
        ImageView image_month_switcher = (ImageView) findViewById(R.id.image_main_month_switcher);
        ImageView image_week_switcher = (ImageView) findViewById(R.id.image_main_week_switcher);
        ImageView image_day_switcher = (ImageView) findViewById(R.id.image_main_day_switcher);
        this.image_month = (ImageView) findViewById(R.id.image_main_month);

        // Assign main bar button images
        image_today.setImageResource(R.drawable.icon_today);
        image_month_switcher.setImageResource(R.drawable.icon_month);
        image_week_switcher.setImageResource(R.drawable.icon_week);
        image_day_switcher.setImageResource(R.drawable.icon_day);

        // setup progress bar
        this.progress_main = (ProgressBar) findViewById(R.id.progress_main);
        this.progress_main.setVisibility(View.INVISIBLE);

        // set and tint month images
        changeMonth();

        // Set the icon handlers for the main bar
        image_today.setClickable(true);
        image_today.setOnClickListener(new ViewChanger());
        image_today.setBackgroundResource(R.drawable.ripple_bg);

        image_month_switcher.setClickable(true);
        image_month_switcher.setOnClickListener(new ViewChanger());
        image_month_switcher.setBackgroundResource(R.drawable.ripple_bg);

        image_week_switcher.setClickable(true);
        image_week_switcher.setOnClickListener(new ViewChanger());
        image_week_switcher.setBackgroundResource(R.drawable.ripple_bg);

        image_day_switcher.setClickable(true);
        image_day_switcher.setOnClickListener(new ViewChanger());
        image_day_switcher.setBackgroundResource(R.drawable.ripple_bg);

        final String divider_string = "stars";
        final ImageView image_month_divider = (ImageView) findViewById(R.id.image_main_divider);

        // Get a single random vectordrawable divider file out of stars
        final int divider_id = VectorUtils.getRandomizedVectorDrawables(this.getApplicationContext(),
                R.array.divider_xml_files, 1, divider_string).get(0);

        // Assign month divider images
        image_month_divider.setImageResource(divider_id);

        // Set default tab on very first run
        if (savedInstanceState == null)
        {
            final String default_tab = this.preferences.getString("settings_key_default_tab", "Week");
            Fragment current_fragment;
            String fragment_tag;
            // Any stored value other than "Day" or "Month", including the "Week" default, opens
            // the weekly view.
            switch (default_tab)
            {
                case "Day":
                    current_fragment = this.fragment_daily;
                    fragment_tag = Slingshot.FRAGMENT_TAG_DAILY;
                    break;
                case "Month":
                    current_fragment = this.fragment_monthly;
                    fragment_tag = Slingshot.FRAGMENT_TAG_MONTHLY;
                    break;
                default:
                    current_fragment = this.fragment_weekly;
                    fragment_tag = Slingshot.FRAGMENT_TAG_WEEKLY;
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.frame_main_fragment_container, current_fragment,
                    fragment_tag).commit();
        }

        // Colour the app
        this.colourApp();


        /*
            Navigation Drawer Setup
            Handles settings view, menu drawer view, etc (Drawer)
        */
        final String drawer_title = (String) this.getTitle();
        this.drawer = (DrawerLayout) findViewById(R.id.drawerlayout_main);
        this.drawer_toggle = new ActionBarDrawerToggle(this, this.drawer, R.string.drawer_open, R.string.drawer_close)
        {
            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);

                // if we were in a submenu, go back to the top level fragment
                if (Slingshot.this.in_submenu)
                {
                    Slingshot.this.in_submenu = false;
                    Slingshot.this.fragment_settings = new SettingsFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_settings,
                            Slingshot.this.fragment_settings, "FRAGMENT_SETTINGS").commit();
                }

                getSupportActionBar().setTitle(drawer_title);
                Slingshot.this.invalidateOptionsMenu();
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(drawer_title);
                Slingshot.this.invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawer.addDrawerListener(drawer_toggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // check if first run
        this.checkFirstRun();


        /*
            Floating Action Button Setup
            Handles the add event dialog (fab)
         */

        // Setup FAB (Floating Action Button) on click handler
        Slingshot.this.floating_button = (FloatingActionButton) findViewById(R.id.fab_main);
        Slingshot.this.floating_button.bringToFront();
        // The listener reads preferences from this activity when clicked, so colourApp's
        // preference reload also affects it.
        Slingshot.this.floating_button.setOnClickListener(new AddEventClickListener(this.getApplicationContext(),
                state));

    }


    /**
     * Function that is called to save current instance state (i.e. orientation change)
     * @param outstate object containing instance state variables
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        // save submenu state if necessary
        if (this.in_submenu)
            outstate.putString(Slingshot.BUNDLE_SETTINGS_FRAGMENT_CHILD_TAG, this.submenu_tag);

        super.onSaveInstanceState(outstate);
    }


    /**
     * Called when activity start-up is complete (after onStart() and onRestoreInstanceState)
     * Sync the toggle state for the navigation drawer
     * @param savedInstanceState saved instance details, if any
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toggle is synced after restoration so that the drawer icon matches whether the
        // drawer was restored open.
        this.drawer_toggle.syncState();
    }


    /**
     * Callback for the result of the account chooser and IOAuth authorization activities.
     *
     * @param   request_code    int representing which request we got a response for
     * @param   result_code     The integer result code returned by the child activity through its setResult()
     * @param   data            An Intent, which can return result data to the caller (various data can be attached to
     *                          Intent "extras")
     */
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data)
    {
        super.onActivityResult(request_code, result_code, data);
        switch (request_code)
        {
            // Results of an IOAuth authorization request
            case PlayUtil.REQUEST_AUTHORIZATION:
                // Clearing the flag lets the receiver accept a new IOAuth broadcast. Code 1001
                // matches the request started by the BROADCAST_ACTION_NEED_IOAuth handler.
                this.in_ioauth_request = false;
                if (result_code == Activity.RESULT_OK && data != null && data.getExtras() != null)
                {
                    // IOAuth grant worked
                }
                else
                {
                    // IOAuth grant failed
                    final SharedPreferences.Editor editor = this.preferences.edit();
                    editor.putBoolean(this.getString(R.string.settings_account_prefix) + this.ioauth_account, false);
                    editor.commit();
                }

                // update our account list
                this.updateAccountCalendarMap();
                break;

            // Results of starting a dialog for the user to choose an account to sync with
            case PlayUtil.REQUEST_ACCOUNT_PICKER:
                // Code 1000 is the account chooser started from the BROADCAST_NEED_ACCOUNT
                // handler. Clearing the flag here lets a later broadcast open the chooser again,
                // even when the user cancelled.
                this.account_chooser_open = false;
                if (result_code == Activity.RESULT_OK && data != null && data.getExtras() != null)
                {
                    final String account_name = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (account_name != null)
                    {
                        // get settings fragment
                        SettingsFragment fragment_settings = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");
                        if (fragment_settings != null)
                        {
                            // update our account list in the preference manager
                            fragment_settings.updateAccountCalendarList();
                        }

                        // update our calendar list
                        this.update_calendar_info();
                    }
                }
                break;
        }
    }


    /**
     * When the configuration is changed:
     * Inform the app drawer toggle that configuration has changed and
     * let the rest of the app handle itself.
     *
     * @param   config_change   The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration config_change)
    {
        super.onConfigurationChanged(config_change);
        this.drawer_toggle.onConfigurationChanged(config_change);
    }


    /**
     * Handles toolbar item clicks: collapses an open settings submenu, otherwise
     * hands the item to the navigation drawer toggle.
     *
     * @return  true if the event was consumed, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean return_val = true;

        // While in a submenu, the toolbar home button acts as "up" within settings and is reported
        // as consumed. The drawer toggle does not see this click.
        if (Slingshot.this.in_submenu)
        {
            // we are in submenu: collapse it
            Slingshot.this.in_submenu = false;
            Slingshot.this.fragment_settings = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_settings, Slingshot.this.fragment_settings,
                    "FRAGMENT_SETTINGS").commitAllowingStateLoss();
        }
        else if (!Slingshot.this.drawer_toggle.onOptionsItemSelected(item))
            return_val = false;

        return return_val;
    }


    // Other Public Methods


    /**
     * Changes the month image view to the correct image.
     */
    public void changeMonth()
    {
        // get titlecase month
        final String month = this.state.getMonth();

        // get an appropriate vector drawable id, and make sure it is randomized
        final int month_vector_id = VectorUtils.getRandomizedVectorDrawables(this.getApplicationContext(),
                R.array.month_xml_files, 1, month).get(0);
        final int month_resource_id = ResourceHelper.getMonthRes(month, month_vector_id);

        this.image_month.setImageResource(ResourceHelper.getMonthRes(month, month_resource_id));
        ColourUtil.Tintify(this, this.image_month);
    }


    /**
     * Shows the current year in a toast.
     */
    public void changeYear()
    {
        // get the current year
        final String year = this.state.getYear();

        Toast.makeText(this, year, Toast.LENGTH_LONG).show();
    }


    /**
     * Bring calendar state up to date.
     */
    public void update_calendar_info()
    {
        // A sync request made before the service connects is only logged and then lost.
        if (this.calendar_service != null)
            this.calendar_service.requestSync();
        else
            Log.d("Slingshot", "Error: Update Calendar Info but service is non-existent!!");
    }


    // Accessor Methods

    /**
     * Returns a list with information regarding all the events in the currently selected calendars.
     *
     * @return  List of SlingshotEvent objects, or null if the service is not bound
     */
    public List<SlingshotEvent> getEvents()
    {
        // Callers must handle null until the service connection arrives.
        return (this.calendar_service == null) ? null : this.calendar_service.getEvents();
    }


    /**
     * Implementation of UpdateAccountCalendarMapCallback interface
     */
    @Override
    public void updateAccountCalendarMap()
    {
        if (this.calendar_service != null)
            this.calendar_service.updateAccountCalendarMap();
    }


    /**
     * Force update all active fragments' events.
     */
    public void updateEvents()
    {
        // Fragments may be null (e.g. after screen rotation), so check before use
        if (this.calendar_service != null)
        {
            if (this.fragment_weekly != null)
                this.fragment_weekly.updateEvents();
            if (this.fragment_daily != null)
                this.fragment_daily.updateEvents();
            if (this.fragment_monthly != null)
                this.fragment_monthly.updateEvents();
        }
    }


    /**
     * Accepts a new day of the month and updates the calendar state; optionally
     * switches to the week tab.
     *
     * @param   new_day_of_month    The new day of the month.
     * @param   change_to_week_tab  Whether to switch to the week tab after a successful change.
     */
    public void changeDayOfMonth(final int new_day_of_month, boolean change_to_week_tab)
    {
        // The tab switch happens only when the state accepted the new day, for example a day
        // number valid for the current month.
        final boolean change_successful = this.state.changeDayOfMonth(new_day_of_month);
        if (change_successful && change_to_week_tab)
        {
            // Tagged as in ViewChanger, so a restore after rotation finds this instance.
            fragment_weekly.allow_updates = false;
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_fragment_container,
                    fragment_weekly, FRAGMENT_TAG_WEEKLY).commit();
        }
    }


    /**
     * Use layout to decide if we should be in tablet view or not.
     *
     * @param   context     Context object
     * @return boolean      True if tablet view, false otherwise.
     */
    public static boolean isTablet(final Context context)
    {
        // Masking keeps only the size bits of screenLayout. LARGE and XLARGE both count as
        // tablets, since the size constants increase with screen size.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * Updates the color scheme of the top bar and some other elements.
     */
    public void colourApp()
    {
        this.colourApp(this);
    }


    /**
     * Updates the color scheme of the top bar and some other elements
     * of the provided activity object.
     *
     * @param   activity    activity to color
     */
    public void colourApp(Activity activity)
    {
        // update stored preferences info
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // get colours from preferences (or defaults)
        int main_color = this.preferences.getInt(this.getString(R.string.settings_key_colour),
                Color.parseColor("#" + ColourUtil.DRAW_COLOR));
        int background_color = this.preferences.getInt(this.getString(R.string.settings_key_background_colour),
                this.getResources().getColor(R.color.lightgrey));

        final DrawerLayout main_layout = (DrawerLayout) activity.findViewById(R.id.drawerlayout_main);
        main_layout.setBackgroundColor(background_color);

        // Get FAB button
        final FloatingActionButton floating_button = (FloatingActionButton) activity.findViewById(R.id.fab_main);
        floating_button.bringToFront();

        // Colour FAB
        floating_button.setBackgroundTintList(ColorStateList.valueOf(main_color));

        final ImageView image_today = (ImageView) activity.findViewById(R.id.image_main_today);
        final ImageView image_month_switcher = (ImageView) activity.findViewById(R.id.image_main_month_switcher);
        final ImageView image_week_switcher = (ImageView) activity.findViewById(R.id.image_main_week_switcher);
        final ImageView image_day_switcher = (ImageView) activity.findViewById(R.id.image_main_day_switcher);

        ColourUtil.Tintify(image_today, main_color);
        ColourUtil.Tintify(image_month_switcher, main_color);
        ColourUtil.Tintify(image_week_switcher, main_color);
        ColourUtil.Tintify(image_day_switcher, main_color);

        this.image_month = (ImageView) activity.findViewById(R.id.image_main_month);
        ColourUtil.Tintify(this.image_month, main_color);

        final ImageView image_month_divider = (ImageView) activity.findViewById(R.id.image_main_divider);
        ColourUtil.Tintify(image_month_divider, main_color);

        // Only visible fragments are redrawn, so hidden tabs pick up new colours when they are
        // next shown.
        if ((this.fragment_weekly != null) && (this.fragment_weekly.isVisible()))
            this.fragment_weekly.updateEvents();
        if ((this.fragment_daily != null) && (this.fragment_daily.isVisible()))
            this.fragment_daily.updateEvents();
        if ((this.fragment_monthly != null) && (this.fragment_monthly.isVisible()))
            this.fragment_monthly.updateEvents();
    }

    /**
     * The lookup walks through ContextWrapper base contexts until it finds an Activity. It returns
     * null for a null context or for a chain that ends without one, such as an application
     * context.
     */
    public static Activity scanForActivity(Context context)
    {
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity)context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());

        return null;
    }


    // OnStart and OnStop

    /**
     * Function that is called when the activity starts:
     * Register a CalendarBroadcastReceiver for broadcasts from the calendar service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // set up calendar broadcast receiver
        this.broadcast_receiver = new CalendarBroadcastReceiver(Slingshot.this);
        final IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_EVENTS_UPDATED");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_ACCOUNT_CALENDAR_MAP_UPDATED");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_PROGRESS_BAR_VISIBILITY");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_ACCOUNT_PERMISSIONS");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_CALENDAR_PERMISSIONS");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_IOAuth");
        intent_filter.addAction("com.valnovan.planner.slingshotplanner.BROADCAST_NEED_ACCOUNT");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.broadcast_receiver, intent_filter);
    }


    /**
     * Function that is called when the activity stops:
     * Make the progress bar invisible and unregister the broadcast receiver.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // hide progress bar
        ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_main);
        progress_bar.setVisibility(View.INVISIBLE);

        // Unregister the listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.broadcast_receiver);
    }


    // Calendar service initialization

    /**
     * Clean up service binding
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The service is unbound only if bindService accepted the binding in onCreate, connected
        // yet or not; a dropped connection clears the flag.
        if (this.calendar_service_is_bound)
        {
            // un-bind from the service
            this.unbindService(this.calendar_service_connection);
            this.calendar_service_is_bound = false;
        }
    }


    /**
     * Handle onPause
     */
    @Override
    protected void onPause()
    {
        // write events to calendar
        this.menstrual_event_helper.writeEvents();
        super.onPause();
    }


    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat,
                                            PreferenceScreen preferenceScreen)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SettingsFragment fragment = new SettingsFragment();

        Bundle b = new Bundle();
        b.putBoolean(getString(R.string.settings_preference_screen_child), true);
        // The child fragment is rooted at the chosen preference screen. Its key serves as the
        // fragment tag and the saved submenu_tag, and onServiceConnected relies on this.
        // Leaving the submenu replaces it with a new top-level fragment, so no back stack entry
        // is kept.
        b.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(b);
        ft.replace(R.id.frame_settings, fragment, preferenceScreen.getKey());
        // The submenu is recorded after the commit is queued. onSaveInstanceState, onBackPressed
        // and the drawer close callback all read this state.
        ft.commit();
        this.in_submenu = true;
        this.submenu_tag = preferenceScreen.getKey();

        return true;
    }


    // Private methods


    /**
     * Checks to see if this is the first time the app has been run, or if it's been
     * a long time since the last donate dialog.
     */
    private void checkFirstRun()
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // retrieve relevant values
        final long nag_default = this.getResources().getInteger(R.integer.settings_last_donate_nag_date_default);
        final long last_donate_nag_date = preferences.getLong(this.getString(R.string.settings_last_donate_nag_date_key),
                nag_default);
        final long current_time = new Date().getTime();

        // Interval between pop-ups (186 days) and delay before the first one (three days)
        final long delta_nag_date = 16070400000L;
        final long initial_delay = 259200000L;

        // The resource default means nothing has been stored yet, so this branch runs only once
        // per fresh install or cleared preferences.
        if (last_donate_nag_date == nag_default)
        {
            // very first check: set the last date so the first pop-up comes after the initial delay
            final SharedPreferences.Editor editor = preferences.edit();
            // Storing (now - 186 days + 3 days) means the elapsed-time test below passes once
            // three more days have gone by. For example, on day 0 the stored value is day -183, so
            // on day 3 the elapsed time reaches 186 days.
            editor.putLong(this.getString(R.string.settings_last_donate_nag_date_key),
                    (current_time - delta_nag_date) + initial_delay);
            editor.apply();
        }
        else if (delta_nag_date < (current_time - last_donate_nag_date))
        {
            //Donate dialog
            SettingsFragment.showDonateDialog(this, true);


            // Resetting to the current time starts the next 186-day interval from this pop-up.
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(this.getString(R.string.settings_last_donate_nag_date_key), current_time);
            editor.apply();
        }
    }


    /**
     * This will be a method that we can call from fragments to get the service, in case
     * they need to do any actions directly.
     *
     * @return  SlingshotCalendarService calendar_service, if calendar service exists, null otherwise
     */
    public SlingshotCalendarService getCalendarService()
    {
        return this.calendar_service;
    }


    /**
     * Handles the back button: If the App Drawer is open, leaves a settings submenu or closes the drawer,
     * otherwise hand off to the default behaviour.
     */
    @Override
    public void onBackPressed()
    {
        final LinearLayout drawer_frame = (LinearLayout) findViewById(R.id.drawer_main);
        // Back first collapses a settings submenu, then closes the drawer. Only when the drawer is
        // closed does it reach the default behaviour.
        if (this.drawer.isDrawerOpen(drawer_frame))
        {
            if (Slingshot.this.in_submenu)
            {
                Slingshot.this.in_submenu = false;
                Slingshot.this.fragment_settings = new SettingsFragment();
                // The loss-tolerant commit lets back handling proceed even if state has already
                // been saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_settings,
                        Slingshot.this.fragment_settings, "FRAGMENT_SETTINGS").commitAllowingStateLoss();
            }
            else
                this.drawer.closeDrawers();
        }
        else
            super.onBackPressed();
    }


    /**
     * Retrieve reference to account calendar map from calendar service.
     *
     * @return reference to account calendar map, or null if the service is not bound
     */
    public ConcurrentHashMap<String, List<CalendarListEntry>> getAccountCalendarMap()
    {
        return (this.calendar_service != null) ? this.calendar_service.getAccountCalendarMap() : null;
    }


    /**
     * Callback for handling permissions requests
     * @param requestCode   int, indicates PERMISSIONS_CALLBACK_GET_ACCOUNT or PERMISSIONS_CALLBACK_CALENDAR
     * @param permissions   String[], names of permissions
     * @param grantResults  int[] grant status
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case Slingshot.PERMISSIONS_CALLBACK_GET_ACCOUNT:
                this.in_permissions_request = false;
                // An empty result array happens when the request is interrupted, and it is treated
                // as a denial.
                if ((grantResults == null) || (grantResults.length == 0)
                        || (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                {
                    // display warning
                    AlertDialog.Builder builder = new AlertDialog.Builder(Slingshot.this);
                    builder.setMessage(R.string.dialog_permissions_account)
                            .setTitle(R.string.dialog_permissions_account_title)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    // The map refresh runs only after the warning is dismissed, so
                                    // the service may request the permission again.
                                    Slingshot.this.updateAccountCalendarMap();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    // we have permissions, update account calendar map
                    this.updateAccountCalendarMap();
                }
                break;

            case Slingshot.PERMISSIONS_CALLBACK_CALENDAR:
                // the grant result is not checked: just refresh the account calendar map
                this.in_permissions_request = false;
                this.updateAccountCalendarMap();
                break;
        }
    }


    /**
     * Simple onClick handler that swaps the current fragment.
     */
    private class ViewChanger implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (R.id.image_main_month_switcher == view.getId())
            {
                // allow_updates is set to false before each swap. The incoming fragment reads the
                // flag, so it must be set before the transaction runs.
                Slingshot.this.fragment_monthly.allow_updates = false;
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_fragment_container,
                        Slingshot.this.fragment_monthly, FRAGMENT_TAG_MONTHLY).commit();
            }
            else if (R.id.image_main_week_switcher == view.getId())
            {
                Slingshot.this.fragment_weekly.allow_updates = false;
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_fragment_container,
                        Slingshot.this.fragment_weekly, FRAGMENT_TAG_WEEKLY).commit();
            }
            else if (R.id.image_main_day_switcher == view.getId())
            {
                Slingshot.this.fragment_daily.allow_updates = false;
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_fragment_container,
                        Slingshot.this.fragment_daily, FRAGMENT_TAG_DAILY).commit();
            }
            else if (R.id.image_main_today == view.getId())
            {
                // Resetting the date refreshes only the visible tab. The weekly view gets the true
                // variant, unlike the daily and monthly views.
                Slingshot.this.state.resetDate();

                // update fragments
                if (Slingshot.this.fragment_daily.isVisible())
                    Slingshot.this.fragment_daily.updateEvents();
                else if (Slingshot.this.fragment_weekly.isVisible())
                    Slingshot.this.fragment_weekly.updateEvents(true);
                else if (Slingshot.this.fragment_monthly.isVisible())
                    Slingshot.this.fragment_monthly.updateEvents();
            }
        }
    }



    /**
     * onClick handler for the FAB button: opens the add event dialog if at least one account is enabled.
     */
    public class AddEventClickListener implements View.OnClickListener
    {
        private SlingshotState state;
        private Context context;

        public AddEventClickListener(Context context, SlingshotState state)
        {
            this.context = context;
            this.state = state;
        }

        @Override
        public void onClick(View view)
        {
            // get accounts to check if we have any to choose from
            final Account[] account_list = PlayUtil.getGoogleAccounts(this.context);

            // filter by accounts we are enabled for
            int num_valid_accounts = 0;
            // The loop stops at the first enabled account, so the count is only ever 0 or 1. It
            // acts as a "has any" flag.
            for (int i = 0; i < account_list.length; i++)
            {
                // Accounts without a stored preference count as disabled.
                if (Slingshot.this.preferences.getBoolean(Slingshot.this.getString(R.string.settings_account_prefix) +
                        account_list[i].name, false))
                {
                    num_valid_accounts++;
                    break;
                }
            }

            // check if this happens to be empty
            if (num_valid_accounts <= 0)
            {
                Toast.makeText(this.context, R.string.dialog_add_no_accounts_toast, Toast.LENGTH_LONG).show();
                return;
            }

            // launch add event dialog
            DialogFragment add_event_fragment = new AddEventDialog();
            add_event_fragment.show(Slingshot.this.getSupportFragmentManager(), "add_event");
        }
    }


    /**
     * Class that handles broadcasts from SlingshotCalendarService
     */
    private class CalendarBroadcastReceiver extends BroadcastReceiver
    {
        private FragmentActivity main_activity = null;

        public CalendarBroadcastReceiver(FragmentActivity main_activity)
        {
            super();

            this.main_activity = main_activity;
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts arrive only between onStart and onStop, because registration is tied to
            // those callbacks. Updates sent while the activity is stopped are not replayed.
            if (intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_EVENTS_UPDATED"))
            {
                // update events
                Slingshot.this.updateEvents();
            }
            else if (intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_ACCOUNT_CALENDAR_MAP_UPDATED"))
            {
                // update account calendar list
                if (Slingshot.this.calendar_service != null && Slingshot.this.calendar_service.getAccountCalendarMap() != null)
                {
                    // The settings fragment gets the service's map directly. The calendar refresh
                    // follows only when the map exists. Without Play services there is no fragment.
                    if (Slingshot.this.fragment_settings != null)
                        Slingshot.this.fragment_settings.updateAccountCalendarList(Slingshot.this.calendar_service.getAccountCalendarMap());

                    // update our calendar list
                    Slingshot.this.update_calendar_info();
                }
            }
            else if (intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_PROGRESS_BAR_VISIBILITY"))
            {
                // Show or hide progress bar
                final ProgressBar progress_bar = (ProgressBar) Slingshot.this.findViewById(R.id.progress_main);
                ColourUtil.Tintify(Slingshot.this.getApplicationContext(), progress_bar);

                // The extra must be present. Any value other than exactly "Show" hides the bar.
                if ((intent.getStringExtra("EXTRA_PROGRESS_BAR")).equals("Show"))
                    progress_bar.setVisibility(View.VISIBLE);
                else
                    progress_bar.setVisibility(View.INVISIBLE);
            }
            else if (intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_CALENDAR_PERMISSIONS"))
            {
                // Calendar permission request, unless one is already pending
                if (!Slingshot.this.in_permissions_request)
                {
                    Slingshot.this.in_permissions_request = true;
                    ActivityCompat.requestPermissions(
                            this.main_activity, new String[]{"android.permission.WRITE_CALENDAR"},
                            PERMISSIONS_CALLBACK_CALENDAR
                    );
                }
            }
            else if (intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_ACCOUNT_PERMISSIONS"))
            {
                // Account permission request, unless one is already pending
                if (!Slingshot.this.in_permissions_request)
                {
                    Slingshot.this.in_permissions_request = true;
                    ActivityCompat.requestPermissions(
                            this.main_activity, new String[]{"android.permission.GET_ACCOUNTS"},
                            PERMISSIONS_CALLBACK_GET_ACCOUNT
                    );
                }
            }
            else if(intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_IOAuth"))
            {
                if (!Slingshot.this.in_ioauth_request)
                {
                    // The account name is kept so that onActivityResult knows which account to
                    // disable if the grant fails.
                    Slingshot.this.in_ioauth_request = true;
                    Slingshot.this.ioauth_account = intent.getStringExtra(Slingshot.BUNDLE_ACCOUNT_STRING);
                    Intent auth_intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    Slingshot.this.startActivityForResult(auth_intent, PlayUtil.REQUEST_AUTHORIZATION);
                }
            }
            else if(intent.getAction().equals("com.valnovan.planner.slingshotplanner.BROADCAST_NEED_ACCOUNT"))
            {
                if (!Slingshot.this.account_chooser_open)
                {
                    Slingshot.this.account_chooser_open = true;
                    PlayUtil.chooseAccount(this.main_activity);
                }
            }

        }
    }


    /**
     * Service connection helper object: this handles our binding to the calendar service
     * and implements ServiceConnection
     */
    private ServiceConnection calendar_service_connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            final SlingshotCalendarService.SlingshotCalendarBinder binder = (SlingshotCalendarService.SlingshotCalendarBinder) service;
            // The binder is cast without a check, so this connection must only be used with
            // SlingshotCalendarService.
            Slingshot.this.calendar_service = binder.getService();
            Slingshot.this.calendar_service_is_bound = true;

            // initialize settings fragment, which loads up our calendar selection tree etc.
            if (PlayUtil.isGooglePlayServicesAvailable(Slingshot.this))
            {
                try
                {
                    String settings_fragment_tag = "FRAGMENT_SETTINGS";
                    // After a rotation inside a settings submenu, the submenu's fragment was saved
                    // under its preference-screen key. Looking that tag up restores the same
                    // submenu instead of the top-level settings.
                    if (Slingshot.this.in_submenu && !Slingshot.this.submenu_tag.equals(""))
                        settings_fragment_tag = Slingshot.this.submenu_tag;

                    Slingshot.this.fragment_settings = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(settings_fragment_tag);
                    if (Slingshot.this.fragment_settings == null)
                        Slingshot.this.fragment_settings = new SettingsFragment();
                    // The connection callback can arrive after the activity state has been saved.
                    // A plain commit would then throw, so the loss-tolerant variant is used.
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_settings, Slingshot.this.fragment_settings,
                            settings_fragment_tag).commitAllowingStateLoss();
                }
                catch (Exception e)
                {
                    Log.d("Slingshot", "Cannot start settings fragment: " + e);
                }

                Slingshot.this.updateEvents();  // force fragments to update

                // Attempt an initial sync, if possible
                if (!Slingshot.this.is_orientation_change)
                    Slingshot.this.calendar_service.requestSync();
            }
            else
            {
                // If no Google Play Services, display this
                Toast.makeText(Slingshot.this, "Google Play Services required: after installing, close and relaunch this app.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. calendar_service keeps its old reference, so null checks
            // elsewhere do not detect a disconnect.
            Slingshot.this.calendar_service_is_bound = false;
        }
    };


    /**
     * Handler for MenstrualClickEvent
     * @param day   the day to handle a click event for
     */
    @Override
    public void menstrualClickEvent(long day)
    {
        this.menstrual_event_helper.clickEvent(day);
    }

}
