package com.valnovan.planner.slingshotplanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.util.Calendar;

import stubs.calendar.CalendarServer;

/**
 * Plays the device's part for the app under Robolectric: the calendar server on this machine,
 * Google accounts with their permissions, and the bound calendar service.
 */
public class SlingshotHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CalendarServer server = new CalendarServer();
    public ServiceController<SlingshotCalendarService> service;
    public ActivityController<Slingshot> controller;

    /** Starts the calendar server, points the app at it and puts the accounts on the device. */
    public SlingshotHost(String... accounts) throws IOException {
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SlingshotCalendarService.PREFERENCES_CALENDAR_ROOT_URL, server.baseUrl()).commit();
        for (String account : accounts)
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CALENDAR);
    }

    /** Builds the calendar service and hands its binder to bindService, as the system would. */
    public SlingshotCalendarService startService() {
        service = Robolectric.buildService(SlingshotCalendarService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SlingshotCalendarService.class), service.get().onBind(null));
        return service.get();
    }

    /** Starts the service, opens Slingshot and waits for the first sync. */
    public Slingshot open() {
        startService();
        controller = Robolectric.buildActivity(Slingshot.class).setup();
        settle();
        return controller.get();
    }

    /** Pages the week view to the week holding day, as a swipe there would, and returns its row. */
    public View weekRow(Calendar day) {
        ViewPager pager = controller.get().findViewById(R.id.viewpager_weekly);
        pager.setCurrentItem(DateRange.getWeekIndexInMax(day.getTime()), false);
        settle();
        RecyclerView week = (RecyclerView) currentPage(pager);
        int row = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7; // rows run Monday to Sunday
        week.scrollToPosition(row);
        settle();
        return week.getLayoutManager().findViewByPosition(row);
    }

    /** The page the pager shows. */
    public static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        throw new AssertionError("no page in view");
    }

    /** Closes Slingshot and ends its service, then starts both again; the server keeps running. */
    public Slingshot reopen() {
        controller.pause().stop().destroy();
        service.destroy();
        return open();
    }

    /** Turns the device's network on or off, as ConnectivityManager reports it. */
    public void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The first view of the type in the tree below view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main looper until the service's background work has ended. */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while ((serviceWorking() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean serviceWorking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(SlingshotCalendarService.class.getName() + "$"))
                    return true;
        return false;
    }

    public void close() {
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }
}
