package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Turns the events asset into Java source text that fills an event table, then writes that text to
 * external storage.
 */
public class HistoricalFileParser {
    private Context context;

    public HistoricalFileParser(Context ctx) {
        context = ctx;
    }

    public void parseFile() {
        parseFile("historicalevents.txt");
    }

    public void parseFile(String filename) {
        StringBuilder output = new StringBuilder();
        Log.d("PARSER: ", "In Parser");

        try {
            // Initialize a line reader for the file
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filename)));

            // Variable to be set to the current line being read in the file
            String current_line;

            // The month and day that the following event lines belong to,
            // until a new date line is found
            String current_month = "january";
            // These start values only matter for the flush before the first header and the final
            // flush.
            String current_day = "1";

            // Generated code that initializes the first array list
            output.append("ArrayList<HistoricalEvent> event_list = new ArrayList<HistoricalEvent>();\n");

            // The generated text declares event_list but not event_table, so the output has to be
            // pasted where event_table exists.
            Log.d("PARSER: ", "Aboout to read");

            while ((current_line = reader.readLine()) != null)  {
                Log.d("PARSER: ", "reading line ***" + current_line + "***");
                // If the line less than month + day, then consider it
                // a blank line and skip
                if (4 <= current_line.trim().length()) {
                    // Check if the first 3 characters is only digits
                    // If the first 3 characters are only digits, we consider
                    // it to be an event description line.
                    if (true == current_line.substring(0,3).matches("\\d+")) {
                        String year = current_line.substring(0, 4);
                        String description = current_line.substring(4).trim();

                        // Arguments in the order of the HistoricalEvent constructor: day, month,
                        // year and description, all Strings.
                        String event_desc =
                                "event_list.add(new HistoricalEvent(" +
                                        "\"" + current_day + "\", " +
                                        "\"" + current_month + "\", " +
                                        "\"" + year + "\", " +
                                        "\"" + description.replace("\"", "\\\"") + "\"" +
                                        "));\n";
                        output.append(event_desc);
                    } else {
                        String[] split_up = current_line.split(" ");
                        if (2 == split_up.length) {
                            // Generated code that stores the events of the previous date
                            String date_desc =
                                "event_table.put(" +
                                    "\"" + current_month + "\", " +
                                    "\"" + current_day + "\", " +
                                    "event_list);\n\n";

                            // Emitted at every header, including the first, so the output begins
                            // with a put for the start values and an empty list.
                            output.append(date_desc);

                            // Generated code that starts a new empty arraylist
                            String new_list_desc =
                            "event_list = " +
                                    "new ArrayList<HistoricalEvent>();\n";
                            output.append(new_list_desc);

                            // Reset our month and day to new values
                            current_month = split_up[0];
                            current_day = split_up[1];
                        }
                        // If the line is not an event description line,
                        // and it has a length >= 4 log that something is up
                        else {
                            Log.d("FILEPARSER: ", "Line is unrecognizeable: " + current_line + " split length = " + split_up.length);
                        }
                    }
                }
            }

            // Flushes the events after the last header.
            String date_desc =
                    "event_table.put(" +
                            "\"" + current_month + "\", " +
                            "\"" + current_day + "\", " +
                            "event_list);\n";

            output.append(date_desc);

            reader.close();

            String text_output = output.toString();

            // Write the generated code to external storage
            Log.d("PARSER: ", "Reading happened!");


            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                Log.d("PARSER: ", "Going to write!");
                File file=new File(Environment.getExternalStorageDirectory(), "historicoutput.txt");
                if (!file.exists()) {
                    file.createNewFile();
                }

                // FileOutputStream creates the file if needed and truncates an existing one, so
                // each run replaces the previous output.
                OutputStream out = new FileOutputStream(file);
                OutputStreamWriter stream_writer=new OutputStreamWriter(out);
                try {
                    stream_writer.write(text_output);
                } finally {
                    // Closing the writer closes out as well, also when the write fails.
                    stream_writer.close();
                }

                out.close();

                System.out.println("\nFile is created...................................");

            }
            else {
                Log.d("PARSER: ", "NOT going to write :(");
            }

        } catch (IOException e) {
            Log.d("FILEPARSER: ", "Error reading file - " + e);
        }
    }
}
