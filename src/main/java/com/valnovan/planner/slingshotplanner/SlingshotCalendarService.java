package com.valnovan.planner.slingshotplanner;

import android.Manifest;
import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class SlingshotCalendarService extends Service {


    public static final String PREFERENCES_OPERATION_QUEUE = "OPERATION_QUEUE";
    // Root URL of the Calendar API; a device without the setting reaches Google's server.
    public static final String PREFERENCES_CALENDAR_ROOT_URL = "CALENDAR_ROOT_URL";
    public static final String BROADCAST_ACTION_EVENTS_UPDATED = "com.valnovan.planner.slingshotplanner.BROADCAST_EVENTS_UPDATED";
    public static final String BROADCAST_ACTION_PROGRESS_BAR_VISIBILITY = "com.valnovan.planner.slingshotplanner.BROADCAST_PROGRESS_BAR_VISIBILITY";
    public static final String BROADCAST_ACTION_NEED_CALENDAR_PERMISSIONS = "com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_CALENDAR_PERMISSIONS";
    public static final String BROADCAST_ACTION_NEED_ACCOUNT_PERMISSIONS = "com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_ACCOUNT_PERMISSIONS"; //todo there are different - once we get account permissions, that is not enough to get the account.
    public static final String BROADCAST_ACTION_NEED_ACCOUNT = "com.valnovan.planner.slingshotplanner.BROADCAST_NEED_ACCOUNT";
    public static final String BROADCAST_ACTION_ACCOUNT_CALENDAR_MAP_UPDATED = "com.valnovan.planner.slingshotplanner.BROADCAST_ACCOUNT_CALENDAR_MAP_UPDATED";
    public static final String BROADCAST_ACTION_NEED_IOAuth = "com.valnovan.planner.slingshotplanner.BROADCAST_ACTION_NEED_IOAuth";
    public static final String BROADCAST_EXTRA_PROGRESS_BAR = "EXTRA_PROGRESS_BAR";
    public static final String SHOW_PROGRESS = "Show";
    public static final String HIDE_PROGRESS = "Hide";
    private final AtomicBoolean flag_is_sync_running = new AtomicBoolean(false);
    private final AtomicBoolean flag_is_queue_running = new AtomicBoolean(false);


    public SlingshotCalendarService() {
        super();
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new SlingshotCalendarBinder();

    // Number of active tasks, if no one is interacting with service when
    // task count goes to 0, we will shut down the service.
    private int active_tasks = 0;
    private boolean is_bound = false;


    /**
     * Keyed by calendar id; each list is a plain ArrayList, locked on itself wherever it is read or
     * changed in place, since background threads change it.
     */
    private ConcurrentHashMap<String, ArrayList<SlingshotEvent>> events_map = null;
    private ConcurrentHashMap<String, List<CalendarListEntry>> account_calendar_map = null;
    private ConcurrentLinkedQueue operation_queue = null;
    private Context context = null;
    private SharedPreferences preferences = null;

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class SlingshotCalendarBinder extends Binder {
        SlingshotCalendarService getService() {
            // Return this instance of LocalService so clients can call public methods
            return SlingshotCalendarService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        events_map = new ConcurrentHashMap<>();
        operation_queue = new ConcurrentLinkedQueue<>();
        account_calendar_map = new ConcurrentHashMap<>();


        //Try to get info from the disk (from this or another app instance)
        // Load data from disk, load operations from disk, if load current year's data from disk.
        DateRange current_year = new DateRange();
        current_year.fillCurrentYear();
        loadFromDisk();
        updateAccountCalendarMap();
        // Queued operations left from an earlier run are replayed at once when online, or after
        // the next connectivity change otherwise.
        if(loadOperationQueue()){

            if(isNetworkConnected(context)) {
                //Start operations running.
                OperationQueueRunnable queue_runnable = new OperationQueueRunnable();
                Thread queue_thread = new Thread(queue_runnable);
                queue_thread.start();
            }else{
                //Add connectivity listener to start operations that are queue'd up.
                activateConnectionListener();
            }
        }
        // This startup sync runs alongside the calendar map refresh above, so with an empty map it
        // may fetch nothing, or start yet another refresh.
        syncWithInternet(current_year, null);
    }

    @Override
    public void onDestroy() {
        deactivateConnectionListener();
        saveOperationQueue();
        super.onDestroy();
    }

    public void syncWithInternet(){
        syncWithInternet((CountDownLatch) null);
    }

    public void syncWithInternet(CountDownLatch queue_latch){
        DateRange current_year = new DateRange();
        current_year.fillCurrentYear();
        syncWithInternet(current_year, queue_latch);
    }
    /**
     * Initiate a sync requests, if the network is not available or active, put the sync on the queue
     * start google services querying and parsing.
     */
    public void syncWithInternet(DateRange sync_range, CountDownLatch queue_latch) {
        //Check for update tasks
        //if no internet, enqueue the sync.
        //if internet is their, start updates.
        if(PlayUtil.isDeviceOnline(this)){
            CalendarSyncRunnable sync_runnable = new CalendarSyncRunnable(sync_range.start, sync_range.finish, queue_latch);
            Thread sync_thread = new Thread(sync_runnable);
            sync_thread.start();
        }else{
            //If we do not have internet add this to the queue
            operation_queue.add(new CalendarOperation(CalendarOperation.SYNC, null, false));
            //Add a listener to tell us when we have connectivity.
            activateConnectionListener();
            if(queue_latch != null)
                queue_latch.countDown(); //Called from the queue: release it, the operation waits in the queue again
        }
    }

    /**
     * Register an event to google calendars or save to queue if no connectivity.
     * @param event
     */
    public void addEvent(SlingshotEvent event){
        addEvent(event, null);
    }

    /**
     * Register an event to google calendars or save to queue if no connectivity.
     * @param event
     * @param queue_latch
     */
    public void addEvent(SlingshotEvent event, CountDownLatch queue_latch){
        //Add event to events_map
        if(!events_map.containsKey(event.calendar_id)){
            events_map.put(event.calendar_id, new ArrayList<SlingshotEvent>());
        }
        ArrayList<SlingshotEvent> calendar_events = events_map.get(event.calendar_id);
        synchronized (calendar_events) {
            //A queued add replayed in the same run, or read back from disk, is already listed
            if(!calendar_events.contains(event))
                calendar_events.add(event);
        }
        calendar_sync_results(true);
        //TODO: We should add the UID to the event, and then check if it exists before adding it.
        //Check if we can add to cloud
        if(PlayUtil.isDeviceOnline(this)){
            //Do it
            CalendarAddRunnable add_runnable = new CalendarAddRunnable(event, queue_latch);
            Thread sync_thread = new Thread(add_runnable);
            sync_thread.start();
        }else{
            // While offline the event is kept locally and queued, and the disk cache is saved so
            // the local change survives a restart.
            operation_queue.add(new CalendarOperation(CalendarOperation.ADD, event, false));
            SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
            Thread save_sync_thread = new Thread(save_runnable);
            save_sync_thread.start();
            activateConnectionListener();
            if(queue_latch != null)
                queue_latch.countDown(); //Called from the queue: release it, the operation waits in the queue again
        }
    }

    public void editEvent(SlingshotEvent event){
        editEvent(event, null);
    }
    public void editEvent(SlingshotEvent event, CountDownLatch queue_latch){
        if(!events_map.containsKey(event.calendar_id)){
            Log.d("CalendarService", "ERROR: trying to edit an event but calendar does not exist");
        }else{
            //Check if event e exists, if it does, remove it, replace with the new event.
            List<SlingshotEvent> events = events_map.get(event.calendar_id);
            // The local event is swapped only when one with the same id is found; the server
            // update is sent either way.
            synchronized (events) {
                int old_event_index = EventsUtil.getIndexForEventId(events, event.event.getId());
                if(old_event_index>=0){
                    events.remove(old_event_index);
                    events.add(event);
                    calendar_sync_results(true);
                }
            }
        }

            //Check if we can update it in the cloud.
            if(PlayUtil.isDeviceOnline(this)){
                CalendarEditRunnable edit_runnable = new CalendarEditRunnable(event, queue_latch);
                Thread sync_thread = new Thread(edit_runnable);
                sync_thread.start();
            }else{
                operation_queue.add(new CalendarOperation(CalendarOperation.EDIT, event, false));
                SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
                Thread save_sync_thread = new Thread(save_runnable);
                save_sync_thread.start();
                activateConnectionListener();
                if(queue_latch != null)
                    queue_latch.countDown(); //Called from the queue: release it, the operation waits in the queue again
            }

    }

    public void deleteEvent(SlingshotEvent event, boolean delete_recurring){
        deleteEvent(event, delete_recurring, null);
    }
    public void deleteEvent(SlingshotEvent event, boolean delete_recurring, CountDownLatch queue_latch){
        if(!events_map.containsKey(event.calendar_id)){
            Log.d("CalendarService", "ERROR: trying to delete an event but calendar does not exist");
        }else{

            List<SlingshotEvent> events = events_map.get(event.calendar_id);
            SlingshotEvent find_event;
            synchronized (events) {
                for(Iterator<SlingshotEvent> it = events.iterator(); it.hasNext(); ) {
                    find_event = it.next();
                    if(event.event.getId().equals(find_event.event.getId())){
                        // Removing through the list itself inside the for-each style loop is safe only
                        // because of the break right after it.
                        events.remove(find_event);
                        break;
                    }
                }
            }
            calendar_sync_results(true);
        }

            //Check if we can update it in the cloud.
            if(PlayUtil.isDeviceOnline(this)){
                CalendarDelRunnable del_runnable = new CalendarDelRunnable(event, delete_recurring, queue_latch);
                Thread sync_thread = new Thread(del_runnable);
                sync_thread.start();
            }else{
                operation_queue.add(new CalendarOperation(CalendarOperation.DEL, event, delete_recurring));
                SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
                Thread save_sync_thread = new Thread(save_runnable);
                save_sync_thread.start();
                activateConnectionListener();
                if(queue_latch != null)
                    queue_latch.countDown(); //Called from the queue: release it, the operation waits in the queue again
            }

    }

    /**
     * Will update the account_calendar_map, does not use queue.
     */
    public void updateAccountCalendarMap(){
        UpdateAccountCalendarMapRunnable update_account_calendar_map_runnable = new UpdateAccountCalendarMapRunnable();
        Thread sync_thread = new Thread(update_account_calendar_map_runnable);
        sync_thread.start();
    }
    /**
     * Will load previously saved events from disk and put in event_maps if account/calendars are selected.  If there is no account_calendar_map will do nothing.
     */
    public void loadFromDisk(){
        boolean are_saved_events = false;
        JsonFactory factory = new JacksonFactory();
        ConcurrentHashMap<String, ArrayList<SlingshotEvent>> temp_events_map = new ConcurrentHashMap<>();
        // The map is loaded from disk only when memory holds nothing, and if the disk has no saved
        // calendars either, events stay as they are.
        if(account_calendar_map.isEmpty()){
            //If current account_calendar_map is empty, see if we can load this from disk
            loadAccountCalendarMapFromDisk();
            if(account_calendar_map.isEmpty()){
                //Kick back, do nothing we do not have valid accounts/calendars
                return;
            }
        }
        //Load all events from disk into the events_map
        for (String account_name : account_calendar_map.keySet()) {
            List<CalendarListEntry> temp_calendar_list = account_calendar_map.get(account_name);
            if(temp_calendar_list != null && !temp_calendar_list.isEmpty()){
                for(CalendarListEntry calendar : temp_calendar_list){
                    //Iterate through entries in calendar list
                    String calendar_name = calendar.getSummary();
                    // The per-calendar setting key is the prefix plus account name, "_" and
                    // calendar id; when it is missing the calendar counts as selected.
                    String check_key = getString(R.string.settings_calendar_prefix) + account_name + "_" + calendar.getId();
                    boolean is_set = preferences.getBoolean(check_key, true);
                    //Attempt to load events from disk for calendars we care about.
                    if (is_set) {
                        // Events for each calendar are cached under the bare calendar id key, the
                        // same key SaveToDiskRunnable writes.
                        String savestring_events = preferences.getString(calendar.getId(), "");
                        ArrayList<SlingshotEvent> saved_events = new ArrayList<>();
                        if (!savestring_events.equals("")) {
                            try {
                                Events google_events = factory.fromString(savestring_events, Events.class);
                                if(google_events != null && !google_events.isEmpty()){
                                    List<Event> google_event_list = google_events.getItems();
                                    for(Event event : google_event_list){
                                        //Kluge, remove (Day since that is random generated
                                        if(event.getSummary() != null && event.getSummary().contains(" (Day")){
                                            event.setSummary(event.getSummary().substring(0, event.getSummary().indexOf(" (Day")));
                                        }
                                        // One stored Event may be added as several
                                        // SlingshotEvents, and the saver above writes back only
                                        // those with a non-zero span, so a reload does not add the
                                        // same event twice.
                                        EventsUtil.ExpandAndAddEvent(account_name, calendar.getId(), event, saved_events);

                                    }
                                }
                            } catch (IOException ex) {
                                Log.d("LoadFromDisk", "Error loading saved events from disk: " + ex.getMessage());
                            }
                        }
                        if (!saved_events.isEmpty()) {
                            //Save events in map id -> List
                            are_saved_events = true;
                            temp_events_map.put(calendar.getId(), saved_events);
                        }
                    }
                }
            }

        }
        // The in-memory map is replaced only when at least one calendar had saved events, so an
        // empty disk cache never wipes events that are already loaded.
        if(are_saved_events){
            //Update the events_map
            events_map.clear();
            events_map.putAll(temp_events_map);
            calendar_sync_results(true);
        }
    }

    //Replaces account_calendar_map with the calendar lists saved for the device's accounts, if any.
    @SuppressWarnings("unchecked")
    private void loadAccountCalendarMapFromDisk(){
        ConcurrentHashMap<String, List<CalendarListEntry>> saved_map = new ConcurrentHashMap<>();
        JsonFactory factory = new JacksonFactory();
        Account[] accounts = PlayUtil.getGoogleAccounts(context);
        String calendar_list_key;
        boolean are_saved_calendars;
        List<CalendarListEntry> temp_calendar_list;
        if(accounts.length>0){

            for(int n = 0; n < accounts.length ; n++) {
                // Saved calendar lists use the key account name followed by "_CALENDAR_LIST", the
                // same key UpdateAccountCalendarMapRunnable writes.
                calendar_list_key = accounts[n].name + "_" + "CALENDAR_LIST";
                are_saved_calendars = false;
                temp_calendar_list = new ArrayList<>();
                if (preferences.contains(calendar_list_key)) {
                    //We have saved data, attempt to load
                    try {
                        String savestring_calendars = preferences.getString(calendar_list_key, "");
                        CalendarList fetched_calendars = factory.fromString(savestring_calendars, CalendarList.class);
                        if (fetched_calendars != null && !fetched_calendars.isEmpty()) {
                            //Calendars are not null, and not empty, add them to the map
                            temp_calendar_list.addAll(fetched_calendars.getItems());
                            are_saved_calendars = true;
                        }
                    } catch (IOException ex) {
                        //Error loading saved calendars
                    }
                }
                if(are_saved_calendars){
                    saved_map.put(accounts[n].name, temp_calendar_list);
                }
            }
            // The map in memory is kept as it is when no account had a readable saved list.
            if(!saved_map.isEmpty()){
                account_calendar_map.clear();
                account_calendar_map.putAll(saved_map);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        is_bound = true;
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        boolean unbind_return = super.onUnbind(intent);
        is_bound = false;
        // The service stops itself only when no task is counting in active_tasks; otherwise the
        // last task calls stopSelf when it finishes.
        if(active_tasks <=0 )
            stopSelf();
        return unbind_return;
    }


    public List<SlingshotEvent> getEvents(){
        List<SlingshotEvent> events = new ArrayList<>();
        for(List<SlingshotEvent> calendar_events : events_map.values()) {
           synchronized (calendar_events) {
               for(SlingshotEvent event : calendar_events){
                   events.add(event);
               }
           }
        }
        sortSlingshotEvents(events);
        return events;
    }

    public ConcurrentHashMap<String, List<CalendarListEntry>>  getAccountCalendarMap(){
        return account_calendar_map;
    };
    public void requestSync(){
        syncWithInternet();
    }

    /**
     * Sorts the slingshot input list.
     * @param events
     */
    public static void sortSlingshotEvents(List<SlingshotEvent> events){
        Collections.sort(events, new Comparator<SlingshotEvent>() {
                public int compare(SlingshotEvent event_1, SlingshotEvent event_2) {
                    long event_1_time = 0;
                    long event_2_time = 0;
                    if(event_1.event.getStart().getDateTime() != null){
                        event_1_time = event_1.event.getStart().getDateTime().getValue();
                    }else if(event_1.event.getStart().getDate() != null) {
                        event_1_time = EventsUtil.getEventTimeMs(event_1);
                    }
                    if(event_2.event.getStart().getDateTime() != null){
                        event_2_time = event_2.event.getStart().getDateTime().getValue();
                    }else if(event_2.event.getStart().getDate() != null) {
                        event_2_time = EventsUtil.getEventTimeMs(event_2);
                    }
                    // Ascending by start time; all-day events use their date at local midnight, as
                    // getEventsForDay reads them, and events with neither a time nor a date sort as
                    // time 0, ahead of all others.
                    return (event_2_time > event_1_time ? -1 : (event_2_time < event_1_time ? 1 : 0));
                }
        });
    }


    private class CalendarSyncRunnable implements Runnable{
        Date start_time = null;
        Date end_time = null;
        private CountDownLatch queue_latch = null;
        private com.google.api.services.calendar.Calendar google_calendar_service = null;
        private Exception last_error = null;

        public CalendarSyncRunnable(Date start_time, Date end_time, CountDownLatch queue_latch){
            this.start_time = start_time;
            this.end_time = end_time;
            this.queue_latch = queue_latch;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        }

        @Override
        public void run() {
            //Non blocking flag to prevent multiple syncs from running at the same time
            if(flag_is_sync_running.compareAndSet(false, true)){
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                active_tasks++;
                turnOnProgressBar();
                //TODO we could move progress on, progress bar off to our SyncRunnable to limit cpu requirements for looping runnables.
                //We sync a start_time -> end_time as we load from disk we can load current year starting any time.
                ConcurrentHashMap<String, ArrayList<SlingshotEvent>> temp_events_map = new ConcurrentHashMap<>();
                HttpTransport transport = AndroidHttp.newCompatibleTransport();
                JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                // With no calendars there is nothing to fetch; a calendar map refresh is started,
                // and that refresh starts its own sync once it has built the map.
                if(account_calendar_map.isEmpty()){
                    //nothing to search for, kick it back
                    //TODO: if this runs, we may need to add a retry loop it may conflict with what I already do.
                    Log.d("ServiceDebug", "Cannot sync, no accounts/calendars we nest a call to updateAccountCalendarMap and end!!.");
                    updateAccountCalendarMap();
                    //TODO: Chain this somehow with the updateAccountCalendarMap call.
                }else {
                    // A failed request keeps that calendar's events from memory in temp_events_map,
                    // so the clear below does not drop them.
                    for (String account_name : account_calendar_map.keySet()) {
                        GoogleAccountCredential credential = PlayUtil.getCredential(context, account_name);
                        google_calendar_service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential).setApplicationName("Slingshot Planner").setRootUrl(getRootUrl()).build();
                        List<CalendarListEntry> temp_calendar_list = account_calendar_map.get(account_name);
                        if(temp_calendar_list != null && !temp_calendar_list.isEmpty()){
                            //Iterate through entries in calendar list
                            for(CalendarListEntry calendar : temp_calendar_list){
                                String calendar_name = calendar.getSummary();
                                String check_key = getString(R.string.settings_calendar_prefix) + account_name + "_" + calendar.getId();
                                boolean is_set = preferences.getBoolean(check_key, true);
                                //Fetch events only for calendars we care about.
                                if(is_set) {
                                    try{
                                        Events fetched_events = google_calendar_service.events().list(calendar.getId())
                                                .setTimeMin(new DateTime(start_time.getTime()))
                                                .setTimeMax(new DateTime(end_time.getTime()))
                                                .setMaxResults(2000)
                                                .setOrderBy("startTime")
                                                .setSingleEvents(true)
                                                .execute();
                                        ArrayList<SlingshotEvent> events = new ArrayList();
                                        for(Event fetched_event : fetched_events.getItems()){
                                            EventsUtil.ExpandAndAddEvent(account_name, calendar.getId(), fetched_event, events);
                                        }
                                        temp_events_map.put(calendar.getId(), events);
                                    }catch(Exception e){
                                        last_error = e;
                                        ArrayList<SlingshotEvent> kept_events = events_map.get(calendar.getId());
                                        if(kept_events != null)
                                            temp_events_map.put(calendar.getId(), kept_events);
                                    }
                                }
                            }
                        }
                    }
                    // Clear and putAll are two separate steps, so a reader in between can briefly
                    // see an empty map.
                    events_map.clear();
                    events_map.putAll(temp_events_map);
                    SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
                    Thread save_sync_thread = new Thread(save_runnable);
                    save_sync_thread.start();
                }
                turnOffProgressBar();
                active_tasks--;
                flag_is_sync_running.set(false);
                // The events-updated broadcast is sent only for direct calls; a queued call
                // instead counts down the latch so the queue thread can start the next operation.
                if(queue_latch == null) {
                    calendar_sync_results(true);
                }else {
                    //If called from queue, decrement the queue_latch, so the queue processor knows we are done
                    queue_latch.countDown();
                }
                if(active_tasks <=0 && !is_bound) {
                    stopSelf();
                }
            }else if(queue_latch != null) {
                //A sync is already running, release the queue processor.
                queue_latch.countDown();
            }
        }
    }

    //Builds the account -> calendar list map.
    private class UpdateAccountCalendarMapRunnable implements Runnable{
        private com.google.api.services.calendar.Calendar google_calendar_service = null;
        private Exception last_error = null;

        public UpdateAccountCalendarMapRunnable(){
        }

        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean chain_sync = false;
            /* Check if we have permissions, if we do not send broadcast (if we finish accounts but not calendars
            *  we do not reset the stored accounts so we'll keep track of that and not ask for them)
            * */
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                broadcast_need_account_permissions();
                //nothing to search for, kick it back
                if(active_tasks <=0 && !is_bound) {
                    stopSelf();
                }
            }else if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                broadcast_need_calendar_permissions();
                //nothing to search for, kick it back
                if(active_tasks <=0 && !is_bound) {
                    stopSelf();
                }
            }else {
                //Permissions, get the accounts associated with this device
                active_tasks++;
                // Loads the saved lists first, so the map holds the last known calendars even when
                // the device is offline.
                loadAccountCalendarMapFromDisk();
                if (PlayUtil.isDeviceOnline(context)) {
                    turnOnProgressBar();
                    HttpTransport transport = AndroidHttp.newCompatibleTransport();
                    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                    Account[] accounts = PlayUtil.getGoogleAccounts(context);
                    ArrayList<String> account_strings = new ArrayList<>();
                    if (accounts.length > 0) {
                        for (int n = 0; n < accounts.length; n++) {
                            account_strings.add(accounts[n].name);
                        }
                    } else {
                        Log.d("CalendarService", "No accounts, we cannot sync.");
                        broadcast_need_account();
                        turnOffProgressBar();
                        active_tasks--;
                        if (active_tasks <= 0 && !is_bound) {
                            stopSelf();
                        }
                        //No accounts, no sync, we kill the async task
                        return;
                    }
                    //We may or may not have a previous calendar list, we need to build the mapping to it.
                    GoogleAccountCredential credential;
                    ConcurrentHashMap<String, List<CalendarListEntry>> account_cal_map = new ConcurrentHashMap<>();
                    for (String input_account_name : account_strings) {
                        //If this account_name is selected, we get the calendars, if not, we set the array to be empty.
                        //TODO: need a check here that we are getting a new account (no data from disk).
                        boolean is_selected = preferences.getBoolean(getString(R.string.settings_account_prefix) + input_account_name, true);
                        if (is_selected) {

                            credential = PlayUtil.getCredential(context, input_account_name);
                            google_calendar_service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                                    .setApplicationName("Slingshot Planner").setRootUrl(getRootUrl())
                                    .build();
                            List<CalendarListEntry> fetched_calendar_list = null;
                            try {
                                CalendarList calendar_list_results = google_calendar_service.calendarList().list().execute();
                                fetched_calendar_list = calendar_list_results.getItems();

                                //We have its calendars, but do we want to store them?
                                //What happens here if the calendar list is empty?
                                String calendar_list_key = input_account_name + "_" + "CALENDAR_LIST";
                                SharedPreferences.Editor editor = preferences.edit();
                                // The JSON of the calendar list is saved under the key that
                                // loadAccountCalendarMapFromDisk reads back.
                                String savestring_calendars = calendar_list_results.toString();
                                editor.putString(calendar_list_key, savestring_calendars);
                                editor.apply();
                            } catch (UserRecoverableAuthIOException ex) {
                                // The caller gets the intent that asks the user for consent; the
                                // loop stops so the next accounts are not asked too, and they get
                                // no entry in the new map.
                                broadcast_need_IOAuth(ex.getIntent(), input_account_name);
                                //we break, and must finish loading calendars before we can continue, we do not continue to get calendars for other accounts
                                break;
                            } catch (GoogleAuthIOException ex) {
                                //Credentials are not available, we will try to login again later
                                Log.d("CalendarService", "Error fetching calendars for: " + input_account_name + ": " + ex.getCause());
                            } catch (Exception e) {
                                last_error = e;
                                Log.d("CalendarService", "Error fetching calendars for: " + input_account_name + ": " + e);
                            }
                            if (fetched_calendar_list != null) {
                                account_cal_map.put(input_account_name, fetched_calendar_list);
                            } else {
                                //We have a problem reaching the calendars for this account, keep the ones we had.
                                List<CalendarListEntry> saved_calendar_list = account_calendar_map.get(input_account_name);
                                account_cal_map.put(input_account_name, saved_calendar_list != null ? saved_calendar_list : new ArrayList<>());
                            }
                        } else {
                            //the account is not selected
                            account_cal_map.put(input_account_name, new ArrayList<>());
                        }
                    }
                    // This is true whenever the loop reached at least one account, so even a map
                    // that holds only empty lists replaces the one loaded from disk and starts a
                    // sync.
                    if (!account_cal_map.isEmpty()) {
                        account_calendar_map.clear();
                        account_calendar_map.putAll(account_cal_map);
                        chain_sync = true;
                        //todo do not sync if has not connectivity .... add a queue item... may already have this handled
                    }
                    turnOffProgressBar();
                }
                if(chain_sync)
                    syncWithInternet();
                broadcast_account_calendar_map_updated();
                active_tasks--;
                if (active_tasks <= 0 && !is_bound) {
                    stopSelf();
                }
            }
        }
    }

    private class CalendarAddRunnable implements Runnable{
        SlingshotEvent event = null;
        CountDownLatch queue_latch = null;
        private com.google.api.services.calendar.Calendar google_calendar_service = null;
        private Exception last_error = null;

        public CalendarAddRunnable(SlingshotEvent event, CountDownLatch queue_latch){
            this.event = event;
            this.queue_latch = queue_latch;
            //Initialize google services
            GoogleAccountCredential credential = PlayUtil.getCredential(context, event.account_name);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            google_calendar_service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Slingshot Organizer").setRootUrl(getRootUrl())
                    .build();
        }

        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            active_tasks++;
            turnOnProgressBar();
            //extract event data from this and add it to google.
            SlingshotEvent new_slingshot_event = new SlingshotEvent(event);
            try {
                // The server's reply takes the place of the local event copy, so the stored copy
                // carries the server's fields; when the request fails, the unchanged copy takes
                // its place.
                Event filled_event = google_calendar_service.events().insert(event.calendar_id, event.event).execute();
                new_slingshot_event.event = filled_event;
            }catch(Exception e){
                last_error = e;
                //Keep it queued, as when offline, for the next queue run
                operation_queue.add(new CalendarOperation(CalendarOperation.ADD, event, false));
            }
            //Looks like we always create a copy for updating server.
            //Cannot call replaceEvent twice the first time it changes event
            replaceEvent(events_map, event, new_slingshot_event);

            SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
            Thread save_sync_thread = new Thread(save_runnable);
            save_sync_thread.start();
            turnOffProgressBar();
            active_tasks--;
            if(queue_latch == null) {
                // For a recurring event the local list holds only the master event, so a full sync
                // is needed to fetch its instances.
                if(new_slingshot_event.event.getRecurrence()!=null){
                    //Add event is a recurring event so we need to do a google sync
                    calendar_sync_results(false);
                    syncWithInternet();
                }else {
                    calendar_sync_results(true);
                }
            }else {
                //Called from the queue: if googles response is that it is a recurring event, queue a sync
                if(new_slingshot_event.event.getRecurrence()!=null){
                    operation_queue.add(new CalendarOperation(CalendarOperation.SYNC, null, false));
                }
                //If called from queue, decrement the queue_latch, so the queue processor knows we are done
                queue_latch.countDown();
            }
            if(active_tasks <=0 && !is_bound)
                stopSelf();
        }
    }

    private class CalendarDelRunnable implements Runnable{
        SlingshotEvent event = null;
        boolean delete_recurring = false;
        CountDownLatch queue_latch = null;
        private com.google.api.services.calendar.Calendar google_calendar_service = null;
        private Exception last_error = null;

        public CalendarDelRunnable(SlingshotEvent event, boolean delete_recurring, CountDownLatch queue_latch){
            this.event = event;
            this.delete_recurring = delete_recurring;
            this.queue_latch = queue_latch;
            //Initialize google services
            GoogleAccountCredential credential = PlayUtil.getCredential(context, event.account_name);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            google_calendar_service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Slingshot Organizer").setRootUrl(getRootUrl())
                    .build();
        }

        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            active_tasks++;
            turnOnProgressBar();
            try {
                // With delete_recurring set and a recurring id present, the whole series is
                // deleted instead of this one instance.
                if(delete_recurring && event.event.getRecurringEventId()!=null && !event.event.getRecurringEventId().equals("")) {
                    google_calendar_service.events().delete(event.calendar_id, event.event.getRecurringEventId()).execute();
                }else{
                    google_calendar_service.events().delete(event.calendar_id, event.event.getId()).execute();
                }
            }catch(Exception e){
                last_error = e;
                //Keep it queued, as when offline, for the next queue run
                operation_queue.add(new CalendarOperation(CalendarOperation.DEL, event, delete_recurring));
            }
            SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
            Thread save_sync_thread = new Thread(save_runnable);
            save_sync_thread.start();
            turnOffProgressBar();
            active_tasks--;
            if(queue_latch == null) {
                //If this did a delete of the recurring event, sync will show correct result
                //if it did a single event delete not on recurring event, event is already deleted
                //from the client and does not need any updates
                if(event.event.getRecurringEventId()!=null){
                    calendar_sync_results(false);
                    syncWithInternet();
                }else {
                    calendar_sync_results(true);
                }
            }else {
                //Called from the queue, we have to do a google sync
                if (event.event.getRecurringEventId() != null) {
                    operation_queue.add(new CalendarOperation(CalendarOperation.SYNC, null, false));
                }
                //If called from queue, decrement the queue_latch, so the queue processor knows we are done
                queue_latch.countDown();
            }

            if(active_tasks <=0 && !is_bound) {
                stopSelf();
            }
        }
    }

    private class CalendarEditRunnable implements Runnable{
        SlingshotEvent event = null;
        CountDownLatch queue_latch = null;
        private com.google.api.services.calendar.Calendar google_calendar_service = null;
        private Exception last_error = null;

        public CalendarEditRunnable(SlingshotEvent event, CountDownLatch queue_latch){
            this.event = event;
            this.queue_latch = queue_latch;
            //Initialize google services
            GoogleAccountCredential credential = PlayUtil.getCredential(context, event.account_name);
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            google_calendar_service = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential)
                    .setApplicationName("Slingshot Organizer").setRootUrl(getRootUrl())
                    .build();
        }

        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            active_tasks++;
            //extract event data from this and update it on google.
            SlingshotEvent updated_slingshot_event = new SlingshotEvent(event);
            turnOnProgressBar();
            try {
                // The server's copy of the edited event becomes the stored copy; when the request
                // fails, an unchanged copy takes its place.
                updated_slingshot_event.event = google_calendar_service.events().update(event.calendar_id, event.event.getId(), event.event).execute();
            }catch(Exception e){
                last_error = e;
                //Keep it queued, as when offline, for the next queue run
                operation_queue.add(new CalendarOperation(CalendarOperation.EDIT, event, false));
            }
            replaceEvent(events_map, event, updated_slingshot_event);
            SaveToDiskRunnable save_runnable = new SaveToDiskRunnable();
            Thread save_sync_thread = new Thread(save_runnable);
            save_sync_thread.start();
            turnOffProgressBar();
            active_tasks--;
            if(queue_latch != null) {
                //If called from queue, decrement the queue_latch, so the queue processor knows we are done
                queue_latch.countDown();
            }
            if(active_tasks <=0 && !is_bound)
                stopSelf();
        }
    }

    private void calendar_sync_results(boolean broadcast_update_notice){
        if(broadcast_update_notice){
            //Add a broadcast to send to the activity in order to be bound and update
            Intent update_intent = new Intent(BROADCAST_ACTION_EVENTS_UPDATED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(update_intent);
        }
    }

    private void broadcast_account_calendar_map_updated(){
        Intent update_intent = new Intent(BROADCAST_ACTION_ACCOUNT_CALENDAR_MAP_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(update_intent);
    }

    private void broadcast_need_calendar_permissions(){
        Intent permissions_intent = new Intent(BROADCAST_ACTION_NEED_CALENDAR_PERMISSIONS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(permissions_intent);
    }

    private void broadcast_need_account_permissions(){
        Intent permissions_intent = new Intent(BROADCAST_ACTION_NEED_ACCOUNT_PERMISSIONS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(permissions_intent);
    }

    private void broadcast_need_IOAuth(Intent auth_intent, String account){
        Intent broadcast_intent = new Intent(BROADCAST_ACTION_NEED_IOAuth);
        broadcast_intent.putExtra(Intent.EXTRA_INTENT, auth_intent);
        broadcast_intent.putExtra("BUNDLE_ACCOUNT_STRING", account);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast_intent);
    }

    private void broadcast_need_account(){
        Intent permissions_intent = new Intent(BROADCAST_ACTION_NEED_ACCOUNT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(permissions_intent);
    }

    //Adds a connectivity listener as soon as we do not have connectivity.
    private void activateConnectionListener(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Any earlier registration is removed first, so one broadcast starts one queue thread;
        // deactivateConnectionListener ignores the error when nothing is registered.
        deactivateConnectionListener();
        registerReceiver(connection_state_change_receiver, filter);
    }

    //Removes the listener as soon as we get connectivity.
    private void deactivateConnectionListener(){
        try {
            unregisterReceiver(connection_state_change_receiver);
        } catch (IllegalArgumentException e) {
            //do nothing, we did not have a receiver.
        }
    }

    //called by onReceive when we get coverage, it unregisters the listener, and executes the queue
    private class OperationQueueRunnable implements Runnable{

        @Override
        public void run(){
            //Only one queue thread runs at a time, however many broadcasts start one.
            if(!flag_is_queue_running.compareAndSet(false, true))
                return;
            //Removing this makes sure we stop scanning for updates.
            deactivateConnectionListener();
            pruneQueue();
            // Operations run one at a time: each one is polled, started, and then waited for on
            // its latch, so server requests go out in the order they were queued. Operations queued
            // during this run, such as a failed call, wait for the next run.
            int operations_left = operation_queue.size();
            while(operations_left-- > 0 && operation_queue.peek() != null){
                //Pulls events off the queue and processes them
                // (enforce the calls run synchronously, so they'll run with the strict order they are added).
                if(isNetworkConnected(context)){
                    CalendarOperation operation = (CalendarOperation) operation_queue.poll();
                    CountDownLatch queue_latch = new CountDownLatch(1);
                    switch(operation.operation_type){
                        case CalendarOperation.SYNC:
                            // These calls check the network again, so when the connection drops
                            // between the check above and here, the operation is queued again at
                            // the tail instead of being sent.
                            syncWithInternet(queue_latch);
                            break;
                        case CalendarOperation.ADD:
                            addEvent(operation.slingshot_event, queue_latch);
                            break;
                        case CalendarOperation.EDIT:
                            editEvent(operation.slingshot_event, queue_latch);
                            break;
                        case CalendarOperation.DEL:
                            deleteEvent(operation.slingshot_event, operation.flag, queue_latch);
                            break;
                        default:
                            break;
                    }
                    try {
                        queue_latch.await();//Returns after count is 0
                    } catch (InterruptedException ex) {
                        Log.d("ServiceQueue", "Error running Calendar Service Operation Queue, Interrupted: " + ex.getMessage());
                    }
                }else{
                    //We have lost connectivity, hence our queue could be interrupted
                    //restart the listener and exit.
                    activateConnectionListener();
                    // Whatever is left stays queued, and the receiver starts a new queue thread
                    // once connectivity comes back.
                    break;
                }
            }
            flag_is_queue_running.set(false);
            turnOffProgressBar();
            //We are done with the queue, do one last sync with google.
            syncWithInternet();
        }
    }

    //Used to get notifications when the network state changes.
    private final BroadcastReceiver connection_state_change_receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            //Only called from the OPERATION_QUEUE and we want to disable the listener once we get onlineUpdate status.
            if(operation_queue == null || operation_queue.peek() == null){
                deactivateConnectionListener();
            }else {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                        && isNetworkConnected(context)) {
                    OperationQueueRunnable queue_runnable = new OperationQueueRunnable();
                    Thread queue_thread = new Thread(queue_runnable);
                    queue_thread.start();
                }
            }
        }
    };


    //Replaces old_event with new_event in the list of its calendar.
    private static boolean replaceEvent(ConcurrentHashMap<String, ArrayList<SlingshotEvent>> events_map, SlingshotEvent old_event, SlingshotEvent new_event){
        boolean replaced = false;
        if(events_map.containsKey(old_event.calendar_id)){
            // Removal uses object equality, so old_event must be the same object, or one that
            // compares equal, that is stored in the list.
            ArrayList<SlingshotEvent> calendar_events = events_map.get(old_event.calendar_id);
            synchronized (calendar_events) {
                calendar_events.remove(old_event);
                calendar_events.add(new_event);
            }
            replaced = true;
        }
        return replaced;
    }

    //Used on service destroy to save the current operation_queue to disk so operation can be handled on
    //the next launch.
    private void saveOperationQueue(){
        // Consecutive syncs are merged into one before the queue is saved, so the stored queue
        // stays short.
        pruneQueue();
        SharedPreferences.Editor editor = preferences.edit();
        // An empty queue removes the saved key, so the next onCreate does not replay old
        // operations.
        if (operation_queue != null && operation_queue.peek() != null) {
            String queue_json = operation_queue.toString();
            editor.putString(PREFERENCES_OPERATION_QUEUE, queue_json);
        }else{
            editor.remove(PREFERENCES_OPERATION_QUEUE);
        }
        editor.apply();
    }
    //Used on initial service launch to see if we have a saved ops queue, loads it into memory.
    @SuppressWarnings("unused") //Supress unknown issues with Exception methods and unidentified superclasses like GOOGLEjson
    private boolean loadOperationQueue(){
        boolean are_operations = false;
        String queue_json = preferences.getString(PREFERENCES_OPERATION_QUEUE, "");
        if (queue_json != null && !queue_json.equals(""))
        {
            JacksonFactory factory = new JacksonFactory();
            try
            {
                // The saved string is the toString of the whole queue, a bracketed list of each
                // operation's toString, so it must parse as a list of CalendarOperation; any parse
                // failure is logged and the saved queue is ignored.
                ArrayList<CalendarOperation> operation_list = factory.fromString(queue_json, CalendarOperation.List.class);
                if ((operation_list != null) && (operation_list.size() > 0)) {
                    are_operations = true;
                    // Replaces the queue made in onCreate, so anything added to the old one before
                    // this point is dropped.
                    operation_queue = new ConcurrentLinkedQueue<>();
                    Iterator it = operation_list.iterator();
                    while(it.hasNext()){
                        CalendarOperation operation = (CalendarOperation)it.next();
                        operation_queue.add(operation);
                    }
                }
            }catch (IOException ex)
            {
                Log.d("ServiceDebug", "In loadOperationQueue, IOException: " + ex.getMessage());
                are_operations = false;
            }catch (IllegalArgumentException ex)
            {
                //no key found error
                Log.d("ServiceDebug", "In loadOperationQueue, Illegal Argument Exception: " + ex.getMessage());
                are_operations = false;
            }catch (Exception ex){
                Log.d("ServiceDebug", "In loadOperationQueue, Exception: " + ex.getMessage());
                are_operations = false;
            }
        }
        return are_operations;
    }

    //Collapses consecutive sync operations into one, keeping all other operations in order.
    private void pruneQueue(){
        // Example: SYNC, SYNC, ADD, SYNC, SYNC becomes SYNC, ADD, SYNC. The result goes back into
        // the same queue object, so items that other threads add while this runs are kept.
        if(operation_queue != null && operation_queue.peek()!=null) {
            ConcurrentLinkedQueue<CalendarOperation> new_queue = new ConcurrentLinkedQueue<>();
            boolean last_op_was_sync = false;
            while (operation_queue.peek() != null) {
                CalendarOperation operation = (CalendarOperation) operation_queue.poll();
                switch (operation.operation_type) {
                    case CalendarOperation.SYNC: {
                        if (!last_op_was_sync) {
                            new_queue.add(operation);
                        }
                        last_op_was_sync = true;
                        break;
                    }
                    case CalendarOperation.ADD:
                    case CalendarOperation.DEL:
                    case CalendarOperation.EDIT:
                    default:
                        new_queue.add(operation);
                        last_op_was_sync = false;
                        break;
                }
            }
            operation_queue.addAll(new_queue);
        }
    }

    private String getRootUrl(){
        return preferences.getString(PREFERENCES_CALENDAR_ROOT_URL, com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL);
    }

    private void turnOnProgressBar(){
        Intent progress_on_intent = new Intent(BROADCAST_ACTION_PROGRESS_BAR_VISIBILITY)
                .putExtra(BROADCAST_EXTRA_PROGRESS_BAR,SHOW_PROGRESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progress_on_intent);
    }

    private void turnOffProgressBar(){
        Intent progress_off_intent = new Intent(BROADCAST_ACTION_PROGRESS_BAR_VISIBILITY)
                .putExtra(BROADCAST_EXTRA_PROGRESS_BAR,HIDE_PROGRESS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progress_off_intent);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up does not count, as for the calls the queue makes.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @SuppressWarnings("unused")
    public static class CalendarOperation extends GenericJson {
        public static final int SYNC = 1; //Use this flag for calendar sync operations
        public static final int ADD = 2;
        public static final int EDIT = 3;
        public static final int DEL = 4;

        @Key("operation_type")
        public int operation_type;

        @Key("flag")
        public boolean flag;

        @Key("slingshot_event")
        public SlingshotEvent slingshot_event;

        public CalendarOperation(int operation_type, SlingshotEvent slingshot_event, boolean flag){
            this.operation_type = operation_type;
            this.slingshot_event = slingshot_event;
            this.flag = flag;
        }

        //Empty constructor needed for Json Parser
        public CalendarOperation(){
            // Needed for parsing: slingshot_event starts as an empty event, so a SYNC read back
            // from disk has a non-null event.
            this.operation_type = 0;
            this.flag = false;
            this.slingshot_event = new SlingshotEvent();
        }

        public String toString(){
            String json_string = "";
            json_string = json_string + "{\"operation_type\":\"" + operation_type + "\",";
            if(slingshot_event != null){
                json_string = json_string + "\"slingshot_event\":" + slingshot_event.toString()  + ",";
            }
            json_string = json_string + "\"flag\":" + flag + "}";
            return json_string;
        }
        /*
         * Custom List class so that the class can be used by the JSON library
         */
        @SuppressWarnings("serial")
        public static class List extends ArrayList<CalendarOperation>{}
    }

    private class SaveToDiskRunnable implements Runnable{

        public SaveToDiskRunnable(){
        }

        @Override
        public void run(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            active_tasks++;
            SharedPreferences.Editor editor = preferences.edit();
            //The preference where we store our list, update the record so we have correct client side cache
            for (Map.Entry<String, ArrayList<SlingshotEvent>> entry : events_map.entrySet()) {
                String calendar_id = entry.getKey();
                ArrayList<SlingshotEvent> event_list = entry.getValue();
                Events google_events = new Events();
                List<Event> google_events_list = new ArrayList<>();
                synchronized (event_list) {
                    for(SlingshotEvent event : event_list){
                        // Only events whose span is not 0 are written, so entries with span 0 never
                        // reach the disk cache and reappear only after a sync from the server.
                        if(event.span != 0){
                            google_events_list.add(event.event);
                        }
                    }
                }

                google_events.setItems(google_events_list);
                google_events.setFactory(new JacksonFactory());
                // With the factory set above, toString gives the JSON that loadFromDisk reads back
                // through Events.class under the same calendar id key.
                String event_list_json = google_events.toString();
                editor.putString(calendar_id, event_list_json);
            }
            // apply returns before the write finishes, so active_tasks can drop and stopSelf can
            // run while the data is still being written.
            editor.apply(); //Asynchronous write
            active_tasks--;
            if(active_tasks <=0 && !is_bound) {
                stopSelf();
            }
        }
    }
}
