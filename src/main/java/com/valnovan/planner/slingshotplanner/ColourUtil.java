/*
 * Applies the user's chosen accent colour to text, images, layouts and progress spinners. The
 * colour is read from the default shared preferences under the settings colour key and falls back
 * to DRAW_COLOR when the key is unset. The Context overloads read that colour and then delegate to
 * the overloads that take a colour or alpha and do the tinting. The Grey variants pass
 * GREYED_OUT_ALPHA so that disabled items are drawn dimmed. getHighlight is separate and derives a
 * pale tint from a pair of colours.
 */
package com.valnovan.planner.slingshotplanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ColourUtil {

    /**
     * Opacity used for greyed-out views: it is applied directly as the image alpha, and scaled to
     * 0-255 for the layout border, where 255 * 0.35 truncates to 89.
     */
    public static float GREYED_OUT_ALPHA = 0.35f;

    /**
     * Hex digits without the leading '#', which every caller prepends before Color.parseColor; six
     * digits parse as a fully opaque colour.
     */
    public static String DRAW_COLOR = "6d0101";

    // derives a light highlight colour from foreground and background in HSV
    public static int getHighlight(int foreground, int background) {
        // get foreground and background in HSV scheme
        float [] fore_hsv = new float[3];
        float [] back_hsv = new float[3];
        Color.colorToHSV(foreground, fore_hsv);
        Color.colorToHSV(background, back_hsv);

        // base the highlight on whichever of foreground and background is darker
        if (fore_hsv[2] < back_hsv[2]) {
            // set value to 1 - a tenth of the difference between foreground and 1
            fore_hsv[2] = (1 - (1 - (fore_hsv[2] )) * 0.1f);

            // set saturation to 20%
            fore_hsv[1] = 0.2f;
        }
        else {
            // set value to 1 - a tenth of the difference between background and 1
            fore_hsv[2] = (1 - (1 - (back_hsv[2] )) * 0.1f);

            // reduce saturation by 5%
            fore_hsv[1] = (back_hsv[1] ) * 0.95f;
        }
        // Hue always comes from the foreground because only fore_hsv[1] and fore_hsv[2] are
        // overwritten; e.g. a foreground value of 0.4 below the background gives value 1 - 0.6 *
        // 0.1 = 0.94 with saturation 0.2.
        return Color.HSVToColor(fore_hsv);
    }

    public static int getColour(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored colour int, or the DRAW_COLOR default when the key has never been
        // written.
        return pref.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + DRAW_COLOR));
    }

    public static void Tintify(Context context, TextView text) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int colour = pref.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + DRAW_COLOR));

        text.setTextColor(colour);
    }

    public static void Tintify(Context context, ImageView image)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int colour = pref.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + DRAW_COLOR));

        Tintify(image, colour);
    }

    public static void TintifyGrey(Context context, ImageView image)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int colour = pref.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + DRAW_COLOR));

        Tintify(image, colour, GREYED_OUT_ALPHA);
    }

    public static void TintifyGrey(Context context, LinearLayout linear) {
        Tintify(context, linear, GREYED_OUT_ALPHA);
    }

    public static void Tintify(Context context, LinearLayout linear) {
        Tintify(context, linear, 1.0f);
    }

    public static void Tintify(Context context, LinearLayout linear, float alpha)
    {
        // stateful drawable with ripple on click, unaffected on other states
        GradientDrawable ripple = new GradientDrawable();
        // Opaque light grey shown only while pressed; the alpha argument is applied to the border
        // alone, so the pressed state is never dimmed.
        ripple.setColor(0xffc9c9c9);

        // border drawable
        Drawable border = ContextCompat.getDrawable(context, R.drawable.border_trans);
        border.setAlpha((int)(255f * alpha));

        // ripple when pressed, border otherwise
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, ripple);
        // An empty state set matches every state, so it must be added after the pressed entry or
        // the pressed entry would never be reached.
        states.addState(new int[] {}, border);

        // now assign backdrop
        linear.setBackgroundDrawable(states);
    }

    public static void Tintify(ImageView image, int colour) {
        Tintify(image, colour, 1.0f);
    }

    public static void Tintify(ImageView image, int colour, float alpha) {
        // reset the image drawable before tinting it again
        Drawable temp_drawable = image.getDrawable();
        image.setImageDrawable(null);
        image.setImageDrawable(temp_drawable);

        image.setAlpha(alpha);

        // the [actual] tinting
        Drawable drawable = image.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, colour);
        // the wrapper may be a new drawable, so it is the one the image shows
        image.setImageDrawable(drawable);
    }

    public static void Tintify(Context context, ProgressBar progress)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int colour = pref.getInt(context.getString(R.string.settings_key_colour), Color.parseColor("#" + DRAW_COLOR));

        Tintify(context, progress, colour);
    }

    public static void Tintify(Context context, ProgressBar progress, int colour)
    {
        // SRC_IN keeps the spinner drawable's shape and transparency but replaces its colour with
        // the given one.
        progress.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }

}
