package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

// Functions used commonly across multiple forms within this app.
public class GenericUtils {
    // Current theme ID
    private static int themeId = R.style.ThemeJsws;

    // Get theme from cache session file
    public static void setTheme(Activity callerActivity) {
        try {
            // Read theme from the cache session file
            Log.d(callerActivity.getClass().getSimpleName(), "Reading theme data from cache...");

            // Get file paths
            File jsonFile = new File(callerActivity.getCacheDir(), callerActivity.getString(R.string.file_themeInfo));

            // Read file contents
            FileInputStream fileInStream = new FileInputStream(jsonFile);
            InputStreamReader reader = new InputStreamReader(fileInStream);
            BufferedReader bufReader = new BufferedReader(reader);
            // Only the first line of the file is used as the theme name; an empty file names none.
            String theme = bufReader.readLine();
            if (theme == null) {
                theme = "";
            }
            bufReader.close();
            Log.d(callerActivity.getClass().getSimpleName(), "themeName=" + theme);

            Log.d(callerActivity.getClass().getSimpleName(), "Theme data read successfully from cache...");
            GenericUtils.setTheme(callerActivity, theme);
        } catch (IOException ex) {
            Log.d(callerActivity.getClass().getSimpleName(), ex.getMessage());
        }
    }

    // Set theme for the app
    public static String setTheme(Activity callerActivity, String themeName) {
        Log.d(callerActivity.getClass().getSimpleName(), "Theme=" + themeName);

        // Every name, known or not, maps to ThemeJsws. Unknown names are reported back as
        // "MpHgTracker", so the caller gets the canonical name. Activity.setTheme only affects
        // views inflated afterwards, so call this before setContentView.
        switch (themeName) {
            case "MpHgTracker":
                themeId = R.style.ThemeJsws;
                break;
            default:
                themeId = R.style.ThemeJsws;

                // Default theme
                themeName = "MpHgTracker";
        }

        // Set theme
        callerActivity.setTheme(themeId);
        return themeName;
    }

    public static int getSpinnerDropdownItemLayout() {
        // themeId is only ever assigned ThemeJsws, so these getters always return their ThemeJsws
        // resource and never 0. Case labels on R.style fields need those fields to be compile-time
        // constants, which holds in an application module.
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.layout.spinner_dropdown;
            default:
                return 0;
        }
    }

    public static int getEditTextDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_edit;
            default:
                return 0;
        }
    }

    public static int getAnnouncementDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_announcement;
            default:
                return 0;
        }
    }

    public static int getButtonPrimaryDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_primary;
            default:
                return 0;
        }
    }

    public static int getButtonAccentDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_accent;
            default:
                return 0;
        }
    }

    public static int getButtonAlertDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_alert;
            default:
                return 0;
        }
    }

    public static int getButtonItemDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_item;
            default:
                return 0;
        }
    }

    public static int getButtonDisabledDrawable() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.drawable.jsws_disabled;
            default:
                return 0;
        }
    }

    /**
     * Always returns -1, since no case is listed.
     */
    public static int getThemeDrawable() {
        switch (themeId) {
            default:
                return -1;
        }
    }

    public static int getAlertDialogTheme() {
        switch (themeId) {
            case R.style.ThemeJsws:
                return R.style.ThemeJswsAlertDialog;
            default:
                return 0;
        }
    }

    // Removes session file from storage
    public static void deleteSessionCacheFile(Context callerContext, String className) {
        Context context = callerContext.getApplicationContext();

        Log.d(className, "Deleting session cache file...");

        // Get file path
        File sessionInfoFile = new File(callerContext.getCacheDir(), context.getString(R.string.file_sessionInfo));
        Log.d(className, "Session cache file = " + sessionInfoFile.getPath());

        // Delete the file
        try {
            // delete() returns false for a missing file as well. That case is only logged.
            boolean isDeleted = sessionInfoFile.delete();
            if (!isDeleted) {
                Log.d(className, "Error deleting cache file");
            }
        } catch (Exception ex) {
            //if any error occurs
            Log.d(className, ex.getMessage());
        }
    }

    // Percent-decode URL
    public static String decodeUrl(String url) {
        // Null or empty input returns "" rather than null.
        String urlDecoded = "";

        // Decode if not null or empty
        if (url != null && !url.equals("")) {
            try {
                // URLDecoder does form decoding, so "+" becomes a space. A malformed "%" sequence
                // throws IllegalArgumentException, which is not caught here.
                urlDecoded = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return urlDecoded;
    }

    // Returns a resource id resolved from the theme
    public static int getColorResourceId(Resources.Theme theme, int attributeResourceId) {
        TypedValue typedValue = new TypedValue();
        // resourceId is 0 when the attribute is absent or holds a literal value rather than a
        // resource reference.
        theme.resolveAttribute(attributeResourceId, typedValue, true);
        return typedValue.resourceId;
    }

    // Sets a custom size for the action bar text
    public static void setActionbarTextSize(Context context, String className, Toolbar appToolbar, int textSize) {
        // Change text size
        for (int index = 0; index < appToolbar.getChildCount(); index++) {
            // setTextSize(int) is in sp. It applies to every TextView child, including the
            // subtitle.
            if (appToolbar.getChildAt(index) instanceof TextView) {
                ((TextView) appToolbar.getChildAt(index)).setTextSize(textSize);
            }
        }
    }

    // Sets the app logo in the app toolbar
    public static void setActionbarLogo(Context context, String className, Toolbar appToolbar) {
        // Only the first ImageView child is styled, which is the logo view if one is set. Padding
        // is in pixels.
        for (int i = 0, count = appToolbar.getChildCount(); i < count; i++) {
            if (appToolbar.getChildAt(i) instanceof ImageView) {
                final ImageView appLogoImageView = (ImageView) appToolbar.getChildAt(i);
                appLogoImageView.setPadding(4, 4, 4, 4);
                Picasso.with(context).load(R.mipmap.app_logo_foreground).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(appLogoImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(getClass().getSimpleName(), "setCustomerNameAndLogo: Success");
                    }

                    @Override
                    public void onError() {
                        Log.d(getClass().getSimpleName(), "setCustomerNameAndLogo: Error");
                    }
                });
                break;
            }
        }
    }

    // Handle generic http errors
    public static void handleGenericHttpErrors(Context context, String className, String responseCodeString, String errorMessageString) {
        // Non-numeric codes throw NumberFormatException from parseInt. A null code returns
        // quietly. 404 and 400 are deliberately left to the caller, with no toast and no redirect.
        if (responseCodeString == null) {
            return;
        } else if (!(Integer.parseInt(responseCodeString) == HttpURLConnection.HTTP_NOT_FOUND ||
                Integer.parseInt(responseCodeString) == HttpURLConnection.HTTP_BAD_REQUEST)) {
            // If Unauthorized or forbidden (invalid or expired login session or module not subscribed
            if (Integer.parseInt(responseCodeString) == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    Integer.parseInt(responseCodeString) == HttpURLConnection.HTTP_FORBIDDEN) {
                // Go to the login screen
                Log.d(className, "Invalid or expired login session, or module no more subscribed to");
                // The session file is removed before the login screen starts, so the login screen
                // cannot reuse the stale session.
                GenericUtils.deleteSessionCacheFile(context, className);
                // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity. CLEAR_TASK
                // empties the back stack so the user cannot return to screens from the expired
                // session.
                Intent goToLoginIntent = new Intent(context, LoginActivity.class);
                goToLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(goToLoginIntent);
            } else {   // If other errors occur
                // Print a toast
                Log.d(className, "Generic error");
                Toast.makeText(context, errorMessageString, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Get a given String as a Spanable with the given color
    public static SpannableString getColoredString(Context baseContext, String stringToColor, @SuppressWarnings("SameParameterValue") int colorId) {
        // Define highlight color
        int color = ResourcesCompat.getColor(baseContext.getResources(), colorId, null);

        // Create a string to set color and color the headline
        SpannableString spannableString = new SpannableString(stringToColor);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(foregroundColorSpan, 0, stringToColor.length(), 0);
        return spannableString;
    }

    // Set language for the context (use it in callers overriding the attachBaseContext function)
    public static Context applyLanguage(Context baseContext, String language) {
        // Get locale from given language
        Locale locale = new Locale(language);
        Resources resources = baseContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // Set locale for the context, differently for different platform versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later this also replaces the process-wide default LocaleList, which
            // affects later Locale-dependent formatting such as the date helpers in this class.
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.locale = locale;
        }
        // Return context with locale updated to the language
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            baseContext = baseContext.createConfigurationContext(configuration);
            return baseContext;
        } else {
            //noinspection deprecation
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return baseContext;
        }
    }

    // Add indent / margin to a given String
    public static SpannableString getIndentedString(String stringToMargin) {
        SpannableString spannableString = new SpannableString(stringToMargin);
        return getIndentedString(spannableString);
    }

    // Add indent / margin to a given SpannableString
    public static SpannableString getIndentedString(SpannableString spannableString) {
        // Define margin style
        SpannableString spannableStringWithIndent = new SpannableString(spannableString);
        LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(0, 40);
        spannableStringWithIndent.setSpan(leadingMarginSpan, 0, spannableStringWithIndent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringWithIndent;
    }

    // Escape given string for safe db insert or select purposes (recommended to sanitize user data)
    public static String getTransformedStringForDb(String s) {
        // Process string to make its database lookup-safe
        String transformedString = s.trim();
        // Single quotes are doubled, then backslashes are doubled. For example, " O'B\x " becomes
        // "O''B\\x". Surrounding whitespace is trimmed first. Null input throws.
        transformedString = transformedString.replace("'", "''");   // To make query string safe from injection
        transformedString = transformedString.replace("\\", "\\\\"); // To make it searchable by exact text

        return transformedString;
    }

    // Get a formatted amount from a given number
    public static String getCurrencyDisplay(Double amount) {
        // Format given amount in currency format
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        // The device locale decides the layout and separators, and the currency is always INR. A
        // null amount is not a Number and is rejected by format.
        formatter.setCurrency(Currency.getInstance("INR"));
        return formatter.format(amount);
    }

    public static void indentActionBarTitle(Toolbar appToolbar) {
        // Only the first TextView, the title, gets 24 px left padding. Its other paddings are
        // reset to 0.
        for (int index = 0; index < appToolbar.getChildCount(); index++) {
            if (appToolbar.getChildAt(index) instanceof TextView) {
                TextView toolbarTextView = ((TextView) appToolbar.getChildAt(index));
                toolbarTextView.setPadding(24, 0, 0, 0);
                break;
            }
        }
    }

    // Format a given value in seconds in 00:00:00 format
    public static String getTimeDurationDisplay(long timeDurationSeconds) {
        // Parse number of days, hours, minutes, seconds
        long secondsRemaining = timeDurationSeconds;
        // Worked example: 90061 seconds is 1 day (86400) with 3661 left over, which is 1 h, 1 min
        // and 1 s. The output is "01:01:01+1". The day count is appended only when nonzero.
        // Negative input gives negative parts, because division truncates toward zero.
        int days = (int) (secondsRemaining / (60 * 60 * 24));
        secondsRemaining -= (days * 60 * 60 * 24);

        int hours = (int) (secondsRemaining / (60 * 60));
        secondsRemaining -= (hours * 60 * 60);

        int mins = (int) (secondsRemaining / (60));
        secondsRemaining -= (mins * 60);

        int seconds = (int) secondsRemaining;

        // Create a text to display the effective duration
        return String.format(new Locale("en"), "%02d", hours) + ":" +
                String.format(new Locale("en"), "%02d", mins) + ":" +
                String.format(new Locale("en"), "%02d", seconds) +
                ((days == 0) ? "" : ("+" + days));
    }

    // Return the Score Description for a given quiz question
    public static String getQuizQuestionScoreDesc(Context context, String questionTitle, String questionNumber, boolean questionAttempted, boolean isQuestionAnswerCorrect, String questionScore, String questionNegativeScore) {
        // Get Application context
        Context appContext = context.getApplicationContext();

        // Get question description
        StringBuilder scoreDesc = new StringBuilder(appContext.getString(R.string.generic_question_review_info, questionNumber, questionTitle));
        scoreDesc.append(" (");

        // Show that question was skipped if question not attempted
        if (!questionAttempted) {
            scoreDesc.append(appContext.getString(R.string.generic_question_not_attempted));
        } else {
            // Calculate question score (including negative score if applicable)
            String strQuestionScore = Integer.toString(isQuestionAnswerCorrect ? Integer.parseInt(questionScore) : -1 * Integer.parseInt(questionNegativeScore));
            String strTotalQuestionScore = questionScore;

            // Calculate and add the score to the description
            scoreDesc.append(appContext.getString(R.string.generic_question_score, strQuestionScore, strTotalQuestionScore));
        }

        scoreDesc.append(")");
        return scoreDesc.toString();
    }

    /**
     * Expects "yyyy?MM?dd", read at fixed positions with separators unchecked. Calendar is lenient
     * by default, so an out-of-range day rolls into the next month. The time of day stays at the
     * current time, which the date-only format never shows.
     */
    public static String getLocaleDateDisplay(String dateLong) {
        // Get year
        int year = Integer.parseInt(dateLong.substring(0, 4));

        // Get an integer month between 0 and 11
        int month = (Integer.parseInt(dateLong.substring(5, 7)) - 1);

        // Get day
        int day = Integer.parseInt(dateLong.substring(8, 10));

        // Create a calendar instance to get Date object
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        Date dateObject = calendar.getTime();

        // Format the date depending on locale
        DateFormat localeDateFormat = DateFormat.getDateInstance();
        return localeDateFormat.format(dateObject);
    }

    // Returns a locale datetime display from a datetime string
    public static String getLocaleDatetimeDisplay(String dateTimeString) {
        return getLocaleDatetimeDisplay(dateTimeString, false, null);
    }

    /**
     * Fields are read from fixed positions and the separators are never checked. A string shorter
     * than 17 characters throws StringIndexOutOfBoundsException.
     */
    public static String getLocaleDatetimeDisplay(String dateTimeString, Boolean getDay, Context context) {
        // Get day
        int day = Integer.parseInt(dateTimeString.substring(0, 2));

        // Get an integer month between 0 and 11
        int month = (Integer.parseInt(dateTimeString.substring(3, 5)) - 1);

        // Get year
        int year = Integer.parseInt(dateTimeString.substring(6, 10));

        // Check if the time part has AM or PM, so we know whether to interpret as 12-hour or 24-hr
        boolean isAM = (dateTimeString.substring(17).equals("AM"));
        // Seconds and AM/PM share the text from index 17, so the formats this accepts are
        // "dd?MM?yyyy HH:mm:ss" (24-hour, with seconds) and "dd?MM?yyyy hh:mm AM" or "PM"
        // (12-hour, without seconds). A 12-hour time that also has seconds reaches parseInt with a
        // non-numeric tail and throws.
        boolean isPM = (dateTimeString.substring(17).equals("PM"));

        // Get hour
        int hours = Integer.parseInt(dateTimeString.substring(11, 13));

        // Get minutes
        int min = Integer.parseInt(dateTimeString.substring(14, 16));

        // Get seconds
        int sec = 0;
        // Index 16 is a space only in the AM/PM form. Any other character there means seconds
        // follow.
        Boolean notContainsSecondsInTime = dateTimeString.substring(16, 17).equals(" ");
        if (!notContainsSecondsInTime) {
            sec = Integer.parseInt(dateTimeString.substring(17));
        }

        // Create a calendar instance to get Date object
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Calendar.HOUR is the 12-hour field (0 to 11) and HOUR_OF_DAY is the 24-hour field. For
        // example, "09:15 PM" sets HOUR 9 with PM, giving 21:15:00, and "12:15 AM" sets HOUR 0.
        if (isAM) {
            calendar.set(Calendar.AM_PM, Calendar.AM);
            calendar.set(Calendar.HOUR, hours % 12);
        } else if (isPM) {
            calendar.set(Calendar.AM_PM, Calendar.PM);
            calendar.set(Calendar.HOUR, hours % 12);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, hours);
        }
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        // Milliseconds are never set, so they keep the value from Calendar.getInstance(). Two
        // calls with the same input can differ below one second.
        Date dateObject = calendar.getTime();

        // Get the day of the week, if a context was passed
        String day_of_week_str = "";
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        if (getDay && context != null) {
            // Get app context for translation
            Context appContext = context.getApplicationContext();

            // Get day of the week
            switch (day_of_week) {
                case Calendar.MONDAY:
                    day_of_week_str = appContext.getString(R.string.generic_monday);
                    break;
                case Calendar.TUESDAY:
                    day_of_week_str = appContext.getString(R.string.generic_tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    day_of_week_str = appContext.getString(R.string.generic_wednesday);
                    break;
                case Calendar.THURSDAY:
                    day_of_week_str = appContext.getString(R.string.generic_thursday);
                    break;
                case Calendar.FRIDAY:
                    day_of_week_str = appContext.getString(R.string.generic_friday);
                    break;
                case Calendar.SATURDAY:
                    day_of_week_str = appContext.getString(R.string.generic_saturday);
                    break;
                case Calendar.SUNDAY:
                    day_of_week_str = appContext.getString(R.string.generic_sunday);
                    break;
                default:
                    break;
            }
        }

        // Format the date depending on locale
        DateFormat localeDateTimeFormat = DateFormat.getDateTimeInstance();
        // The day name and ", " are prefixed only when getDay is true and context is non-null.
        // Otherwise the result is just the formatted date-time. getDay is a Boolean, so passing
        // null throws on unboxing.
        return day_of_week_str + (getDay && context != null ? (", " + localeDateTimeFormat.format(dateObject)) : localeDateTimeFormat.format(dateObject));
    }

    public static String getDateLongDisplayHi(String inputDateString) {
        // Break down date string corresponding to different elements of date and store them
        String year = inputDateString.substring(0, 4);
        // Expects compact "yyyyMMdd". An unknown month yields an empty name, for example
        // "dd--yyyy".
        String monthStr = inputDateString.substring(4, 6);
        String day = inputDateString.substring(6, 8);

        // Get the Hindi month name
        String monthName;
        switch (monthStr) {
            case "01":
                monthName = "जनवरी";
                break;
            case "02":
                monthName = "फरवरी";
                break;
            case "03":
                monthName = "मार्च";
                break;
            case "04":
                monthName = "अप्रैल";
                break;
            case "05":
                monthName = "मई";
                break;
            case "06":
                monthName = "जून";
                break;
            case "07":
                monthName = "जुलाई";
                break;
            case "08":
                monthName = "अगस्त";
                break;
            case "09":
                monthName = "सितंबर";
                break;
            case "10":
                monthName = "अक्टूबर";
                break;
            case "11":
                monthName = "नवंबर";
                break;
            case "12":
                monthName = "दिसंबर";
                break;
            default:
                monthName = "";
                break;
        }

        return (day + "-" + monthName + "-" + year);
    }
}
