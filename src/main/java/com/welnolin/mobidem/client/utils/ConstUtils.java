/*
 * Holds app-wide constants, a process-wide copy of the signed-in account email, and a builder for
 * error snackbars colored with the theme's primary color. The email lives only in a static field
 * and is read and written through synchronized methods, so it is gone once the process ends.
 * ApiUtils reads it for token refresh and clears it when a refresh or session fails.
 */
package com.welnolin.mobidem.client.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.welnolin.mobidem.client.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class ConstUtils {

    public static final Locale CURRENT_LOCALE = Locale.FRANCE;

    public static final String GENDER_MALE_STRING = "male";
    public static final String GENDER_FEMALE_STRING = "female";

    public static Snackbar buildErrorSnackBarWithStyle(Context context, CoordinatorLayout coordinatorLayout, @StringRes int message) {
        return buildErrorSnackBarWithStyle(context, coordinatorLayout, context.getString(message));
    }

    public static Snackbar buildErrorSnackBarWithStyle(Context context, CoordinatorLayout coordinatorLayout, String message) {
        // Snackbar.make only builds the bar, so the caller still has to call show().
        Snackbar result = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);

        // Resource id 0: colorPrimary is read from the context's theme
        TypedValue outValue = new TypedValue();

        TypedArray typedArray = context.obtainStyledAttributes(outValue.data, new int[]{
                R.attr.colorPrimary
        });
        // When the theme defines no colorPrimary, this falls back to 0, a fully transparent
        // background.
        int colorPrimary = typedArray.getColor(0, 0);
        // The TypedArray must be recycled after reading, as obtainStyledAttributes requires.
        typedArray.recycle();

        result.getView().setBackgroundColor(colorPrimary);

        TextView textView = result.getView().findViewById(R.id.snackbar_text);
        // The single-argument setTextAppearance exists only from API 23 (M), so older devices need
        // the form that takes a Context.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            textView.setTextAppearance(R.style.Theme_WelnoLin_Mobidem_ErrorText);
        } else {
            //noinspection deprecation
            textView.setTextAppearance(context, R.style.Theme_WelnoLin_Mobidem_ErrorText);
        }
        return result;
    }

    public synchronized static void deleteCurrentConnectedAccountEmail() {
        currentConnectedAccountEmail = null;
    }

    /**
     * Null means no account email is known, and ApiUtils then does not attempt a token refresh.
     */
    private static String currentConnectedAccountEmail = null;

    public synchronized static String getCurrentConnectedAccountEmail() {
        return currentConnectedAccountEmail;
    }

    public synchronized static void temporarilySaveCurrentConnectedAccountEmail(String accountEmail) {
        currentConnectedAccountEmail = accountEmail;
    }

    private ConstUtils() {
    }

}
