/*
 * Shows one day's historical events as a scrolling list inside an alert dialog. newInstance packs
 * a title and the event list into the fragment arguments, so they survive the fragment being
 * recreated. onCreateDialog reads them back, adds the first event's date to the title, and wraps a
 * ListView backed by EventAdapter in an AlertDialog with one close button.
 */
package com.valnovan.planner.slingshotplanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HistoricalEventDialog extends DialogFragment {
    public static HistoricalEventDialog newInstance(String title, ArrayList<HistoricalEvent> event_list) {
        HistoricalEventDialog f = new HistoricalEventDialog();

        // Supply title and events as arguments.
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        // The list is parceled through HistoricalEvent's Parcelable methods, and the keys TITLE
        // and PARCEL must match the ones read in onCreateDialog.
        args.putParcelableArrayList("PARCEL", event_list);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("TITLE");
        // The list is expected to come from newInstance, because size() is called on it right
        // below.
        ArrayList<HistoricalEvent> events = getArguments().getParcelableArrayList("PARCEL");

        // Add a date to the title if there is at least 1 event
        if (events.size() > 0) {
            // Only the first event's month and day go into the title, so the list is expected to
            // hold a single day's events: a title "Events" with a first event on july 4 becomes
            // "Events for " plus the title-cased month and " 4".
            HistoricalEvent single_event = events.get(0);
            title += " for " + StringUtility.titleCase(single_event.month) + " " + single_event.day;
        }

        // Prepare the individual entries to fit in a listview widget
        ListView list_view = new ListView(getContext());
        list_view.setLayoutParams(
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));


        // EventAdapter shows the events in list order, so any sorting has to happen before
        // newInstance is called.
        EventAdapter adapter = new EventAdapter(getContext(), events);
        list_view.setAdapter(adapter);

        // Prepare to create a dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(list_view)
                .setPositiveButton(R.string.dialog_historical_close, new DialogInterface.OnClickListener() {
                            // The listener is empty because an AlertDialog button already
                            // dismisses the dialog when it is clicked.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .create();
    }

    private class EventAdapter extends ArrayAdapter<HistoricalEvent> {
        public EventAdapter(Context context, List<HistoricalEvent> objects) {
            // Layout resource 0 is passed because getView is overridden and inflates its own row
            // layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View item_view, ViewGroup parent) {
            // Get the data item for this position
            HistoricalEvent event = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (item_view == null) {
                item_view = LayoutInflater.from(getContext()).inflate(R.layout.historical_event_item, parent, false);
            }

            TextView text_date = (TextView) item_view.findViewById(R.id.text_historical_event_date);
            TextView text_event = (TextView) item_view.findViewById(R.id.text_historical_event_event);

            // Visibility is reset first because a recycled row may have been hidden for an earlier
            // event that had no year.
            text_date.setVisibility(View.VISIBLE);
            if (event.year.equals("")) {
                text_date.setVisibility(View.GONE);
            } else {
                text_date.setText(event.year);
            }
            // Turns the escaped quotes that getHistoricalEvents stored back into plain quotes for
            // display.
            text_event.setText(event.event.replace("\\\"", "\""));

            return item_view;
        }
    }
}
