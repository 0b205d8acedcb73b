/*
 * Helpers centred on the search activity's layout: the query input (R.id.queryInput), the result
 * list (R.id.listViewResult), the soft keyboard, the default preferences and dp conversion.
 * encryptQuery chains getQuery, isBlank and the SearchCipher singleton. resetSearch removes the
 * header and footer views stored in the list's ViewPair tag, detaches the adapter, clears the
 * query, and then refocuses the input and shows the keyboard.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.ClearableAutocompleteEditText;

import java.util.Locale;

/** A collection of ui related utils. */
public final class KeyboardUtil {

    public static String getQuery(Activity activity) {
        // Trims surrounding whitespace. The activity must contain R.id.queryInput, or this throws
        // NullPointerException.
        return getQueryText(activity).toString().trim();
    }

    public static ClearableAutocompleteEditText getQueryInput(Activity activity) {
        return activity.findViewById(R.id.queryInput);
    }

    private static Editable getQueryText(Activity activity) {
        return getQueryInput(activity).getText();
    }

    public static String encryptQuery(Activity activity) {
        String query = getQuery(activity);
        // Blank input returns "" without creating the cipher. Because SearchCipher.encrypt also
        // returns "" on failure, "" covers both cases.
        if (AppUtil.isBlank(query)) {
            return "";
        }
        // The activity is used to show error toasts.
        return SearchCipher.getInstance(activity).encrypt(query, activity);
    }

    /** Hides the soft keyboard shown for the given view. */
    public static boolean hideKeyboard(Context context, View view) {
        // Null arguments throw IllegalArgumentException instead of failing later inside the input
        // method manager.
        if (context == null) {
            throw new IllegalArgumentException("Parameter 'context' is null");
        }
        if (view == null) {
            throw new IllegalArgumentException("Parameter 'view' is null");
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        boolean result = false;
        if (imm != null) {
            // Returns false when no input method service is available.
            result = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return result;
    }

    /** Shows the soft keyboard for the given view. */
    public static boolean showKeyboard(Context context, View view) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter 'context' is null");
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        boolean result = false;
        if (imm != null) {
            // SHOW_IMPLICIT marks the request as not explicitly asked for by the user. The result
            // reports whether the request was accepted.
            result = imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        return result;
    }

    public static void resetSearch(Activity activity) {
        ListView rv = activity.findViewById(R.id.listViewResult);

        // The list's tag must be a ViewPair or null. Null becomes an empty pair, so both removals
        // below are skipped.
        ViewPair views = (ViewPair) rv.getTag();
        if (views == null) {
            views = new ViewPair();
        }
        // firstView is removed as a header and secondView as a footer, matching how the pair is
        // read.
        if (views.firstView != null) rv.removeHeaderView(views.firstView);
        if (views.secondView != null) rv.removeFooterView(views.secondView);
        rv.setAdapter(null);
        ClearableAutocompleteEditText queryInput = getQueryInput(activity);
        Editable txtQuery = queryInput.getText();
        // Clears the existing Editable in place instead of replacing the text object.
        txtQuery.clear();
        // Requests focus before showing the keyboard, because showSoftInput acts on the view that
        // will receive input.
        queryInput.requestFocus();
        showKeyboard(activity, queryInput);
    }

    public static void clearLastCrash(Context context) {
        // Uses the app's default SharedPreferences. apply() writes asynchronously and does not
        // report errors.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.remove("lastCrash");
        editor.apply();
    }

    public static void setQueryText(AutoCompleteTextView view, CharSequence text) {
        Editable txtQuery = view.getText();
        // Clearing and then appending leaves the cursor at the end of the new text.
        txtQuery.clear();
        view.append(text);
        view.requestFocus();
        // Called last, after the text change, to close the suggestion drop-down.
        view.dismissDropDown();
    }

    public static int dpToPx(Context context, float dp) {
        // Multiplies dp by the display density and truncates. For example, 12dp at density 2.625
        // gives 31.5 and returns 31.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String decapitalize(String string) {
        // Null and empty strings are returned unchanged.
        if (string == null || string.length() <= 0) {
            return string;
        }
        // Locale.US keeps lower-casing independent of the device locale. For example, "Hello"
        // becomes "hello".
        return string.substring(0, 1).toLowerCase(Locale.US) + string.substring(1);
    }

    /**
     * The SDK level is appended, so on API 30 the value is "TEST.THE.RUNTIMEEXCEPTION.30".
     */
    public static final String crashTestQuery = "TEST.THE.RUNTIMEEXCEPTION." + Build.VERSION.SDK_INT;
}
