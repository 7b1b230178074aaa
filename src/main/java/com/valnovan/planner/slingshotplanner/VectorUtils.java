/*
 * Picks drawable resource IDs for weekday names and day-of-month numbers. It filters an Android
 * typed-array resource by a substring of each entry's string value, then shuffles the matches.
 * Every public helper routes through the four-argument getRandomizedVectorDrawables and takes the
 * first element of a one-item request, so repeated calls can return different matching drawables.
 * The day-number helpers build a "number_<day>_" filter from a calendar's day of month and advance
 * that calendar by one day per iteration.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VectorUtils {
    /**
     * Position n maps to weekday n mod 7 starting from Monday, regardless of any real date;
     * num_days = 9 gives Monday through Sunday, then Monday and Tuesday. Each name must match at
     * least one entry, because a null result is dereferenced by get(0).
     */
    public static ArrayList<Integer> getDaysOfWeekVectorIds(Context context, int num_days){
        ArrayList<Integer> week_ids = new ArrayList<>();

        for(int n = 0; n < num_days; n++){
            if(0 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "monday").get(0));
            }else if(1 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "tuesday").get(0));
            }else if(2 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "wednesday").get(0));
            }else if(3 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "thursday").get(0));
            }else if(4 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "friday").get(0));
            }else if(5 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "saturday").get(0));
            }else if(6 == n%7){
                week_ids.add(getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, "sunday").get(0));
            }
        }

        return week_ids;
    }

    public static ArrayList<Integer> getDayNumberVectorIds(Context context, Date start_day, int num_days){
        ArrayList<Integer> day_number_ids = new ArrayList<>();

        String day_number_string;
        int day_number;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(start_day);

        for(int n = 0; n < num_days; n++){
            day_number = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            // The trailing underscore stops day 1's filter from also matching entries containing
            // "number_12_" and the like.
            day_number_string = "number_" + day_number + "_";
            day_number_ids.add(getRandomizedVectorDrawables(context, R.array.number_xml_files, 1, day_number_string).get(0));
            // Adding to DATE rolls over month ends, so a start on day 30 of a 31-day month yields
            // 30, 31, 1, 2 and so on.
            calendar.add(GregorianCalendar.DATE, 1);
        }
        return day_number_ids;
    }

    public static int getDayNumberVectorId(Context context, Date day){
        String day_number_string;
        int day_number;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(day);

        day_number = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        day_number_string = "number_" + day_number + "_";
        return getRandomizedVectorDrawables(context, R.array.number_xml_files, 1, day_number_string).get(0);
    }

    public static int getDayOfWeekVectorId(Context context, Date day){

        // A lowercased US weekday name such as "monday" matches the same filter strings used in
        // getDaysOfWeekVectorIds.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String day_of_week = sdf.format(day).toLowerCase();
        return VectorUtils.getRandomizedVectorDrawables(context, R.array.day_xml_files, 1, day_of_week).get(0);
    }

    public static ArrayList<Integer> getDayNumberVectorIdsForMonth(Context context, Date day_in_month){
        ArrayList<Integer> day_number_ids = new ArrayList<>();

        String day_number_string;
        int day_number;

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(day_in_month);
        // The calendar is moved to day 1 first, so the loop runs from the first day for the
        // month's actual length of 28 to 31 days.
        calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);

        int days_in_month = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        for(int n = 0; n < days_in_month; n++){
            day_number = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            day_number_string = "number_" + day_number + "_";
            day_number_ids.add(getRandomizedVectorDrawables(context, R.array.number_xml_files, 1, day_number_string).get(0));
            calendar.add(GregorianCalendar.DATE, 1);
        }
        return day_number_ids;
    }

    /**
     * An empty filter accepts every entry in the array.
     */
    public static ArrayList<Integer> getRandomizedVectorDrawables(Context context, int vector_id_array, int number_of_drawables){
        return getRandomizedVectorDrawables(context, vector_id_array, number_of_drawables, "");
    }

    //Randomly return the proper number of drawable IDs from a given array
    public static ArrayList<Integer> getRandomizedVectorDrawables(Context context, int vector_id_array, int number_of_drawables, String contains){

        if(context == null){
            Log.d("Slingshot", "getRandomizedVectorDrawables Context is null... why???" + vector_id_array + " - " + number_of_drawables + " - " + contains);
        }
        TypedArray vector_ids_typed = context.getResources().obtainTypedArray(vector_id_array);
        if(null == vector_ids_typed) return null;

        int length = vector_ids_typed.length();
        ArrayList<Integer> vector_ids = new ArrayList<>();

        // With an empty filter the entry's string is never read; otherwise the string value of
        // entry i is substring-matched against contains.
        for(int i = 0; i < length ; i++){
            if(contains.contentEquals("")){
                vector_ids.add(vector_ids_typed.getResourceId(i,0));
            }else if(vector_ids_typed.getString(i).contains(contains)){
                vector_ids.add(vector_ids_typed.getResourceId(i,0));
            }
        }
        // The TypedArray must be recycled once read, and it must not be used after this call.
        vector_ids_typed.recycle();
        // No matching entries yields null rather than an empty list.
        if(vector_ids.size() <= 0){
            return null;
        }

        // Shuffles the filtered list in place; vector_ids_rand refers to the same list.
        ArrayList<Integer> vector_ids_rand = vector_ids;
        Collections.shuffle(vector_ids_rand);
        ArrayList<Integer> vector_ids_repeated;
        length = vector_ids_rand.size();
        // When there are fewer matches than requested, the matches are cycled, since i -
        // (i/length)*length equals i mod length. With 3 matches and 7 requested, the indices are
        // 0,1,2,0,1,2,0. Otherwise every shuffled match is returned, which can be more than
        // number_of_drawables.
        if(length < number_of_drawables){

            vector_ids_repeated = new ArrayList<>();
            for(int i =0 ; i<number_of_drawables; i++){
                vector_ids_repeated.add(vector_ids_rand.get(i - (i/length)*length));
            }
            vector_ids_rand = vector_ids_repeated;
        }
        return vector_ids_rand;
    }
}
