/*
 * Runs the first screen of a grain survey's test specifications. The user enters three weights in
 * grams, and each is shown as a percentage of the sample weight, colored for pass or fail against
 * its limit. onCreate binds the views, reads the ids from the launching intent, registers the text
 * watchers and then fetches the survey. The reply fills the sample weight and limits before it
 * writes the saved weights into the fields, so the watchers compute results for them. The
 * previous, home and next buttons either navigate at once or, when the status code is "U", first
 * post the three values and navigate only from the matching save reply. Every server call goes
 * through SendHttpRequestTask and comes back to onHttpResponseReceived, which branches on the
 * request type string given when the call was made.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Implements OnHttpResponseReceived so that SendHttpRequestTask can hand each reply back with the
 * request type string this screen gave it. That string is the only thing onHttpResponseReceived
 * uses to tell a survey fetch, the three kinds of save and a sign out apart.
 */
public class TestSpecificationsPart1Activity extends AppCompatActivity implements OnHttpResponseReceived
{
    /**
     * Request codes passed to startActivityForResult. onActivityResult acts only on the Part 2
     * code, reloading the survey when that screen returns; results for change password and surveys
     * are only logged.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    private static final int REQUEST_CODE_TEST_SPECIFICATIONS_PART2_ACTIVITY = 2;
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 3;

    /**
     * Application context, used here for string lookups and toasts.
     */
    private Context appContext;
    /**
     * The activity itself, kept so anonymous listeners can build intents without qualifying this.
     */
    private Activity thisActivity;
    /**
     * Theme read once in onCreate after GenericUtils.setTheme. The resource ids below are resolved
     * from its attributes and reused to color the views, icons and dialog buttons.
     */
    private Resources.Theme currentTheme;
    private int colorPrimaryResourceId, colorPrimaryDarkResourceId, colorBackgroundFloatingResourceId,
            colorAccentResourceId, colorControlNormalResourceId, colorHintTextResourceId;

    private Toolbar toolbar_logoTitle;

    private TextView textView_surveyDisplayId, textView_startDatetimeDisplay, textView_foreignMatterOrganicGramsLabel,
            textView_foreignMatterOrganicGramsLimitLabel, textView_foreignMatterOrganicGramsResult,
            textView_foreignMatterInorganicGramsLabel, textView_foreignMatterInorganicGramsLimitLabel,
            textView_foreignMatterInorganicGramsResult, textView_damagedGrainsGramsLabel,
            textView_damagedGrainsGramsLimitLabel, textView_damagedGrainsGramsResult;

    private View view_foreignMatterOrganicGramsIndicator, view_foreignMatterInorganicGramsIndicator,
            view_damagedGrainsGramsIndicator;

    private EditText editText_foreignMatterOrganicGrams, editText_foreignMatterInorganicGrams,
            editText_damagedGrainsGrams;

    private ImageView imageView_previous, imageView_home, imageView_next;

    /**
     * State shared between the GetSurvey reply, the text watchers and the save calls. The sample
     * weight and the three limit percentages start as empty strings, which the watchers treat as
     * not loaded yet, so they show no result. The fetched survey overwrites them with the server's
     * values.
     */
    private String sessionId, surveyorId, surveyId, foodGrainId, surveyType, surveyStatusCode,
        sampleWeightGrams = "", foreignMatterOrganicLimitPct = "", foreignMatterInorganicLimitPct = "",
        damagedGrainsLimitPct = "";

    /**
     * Intent extra keys. This screen reads them when it starts and reuses the same keys when it
     * passes ids on to the change password, surveys and Part 2 screens.
     */
    public static final String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    public static final String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public static final String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
    public static final String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public static final String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
    public static final String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appContext = this.getApplicationContext();
        thisActivity = this;

        // GenericUtils.setTheme runs before getTheme and setContentView, so the color lookups and
        // the inflated layout both follow whatever theme it applies.
        GenericUtils.setTheme(this);
        currentTheme = this.getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);

        // Every findViewById below depends on this layout being set first; called earlier, each
        // would return null.
        setContentView(R.layout.activity_test_specifications_part1);

        toolbar_logoTitle = findViewById(R.id.testSpecificationsPart1_toolbar_logoTitle);
        textView_surveyDisplayId = findViewById(R.id.testSpecificationsPart1_textView_surveyDisplayId);
        textView_startDatetimeDisplay = findViewById(R.id.testSpecificationsPart1_textView_startDatetimeDisplay);
        textView_foreignMatterOrganicGramsLabel = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsLabel);
        textView_foreignMatterOrganicGramsLimitLabel = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsLimitLabel);
        editText_foreignMatterOrganicGrams = findViewById(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams);
        textView_foreignMatterOrganicGramsResult = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsResult);
        view_foreignMatterOrganicGramsIndicator = findViewById(R.id.testSpecificationsPart1_view_foreignMatterOrganicGramsIndicator);
        textView_foreignMatterInorganicGramsLabel = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsLabel);
        textView_foreignMatterInorganicGramsLimitLabel = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsLimitLabel);
        editText_foreignMatterInorganicGrams = findViewById(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams);
        textView_foreignMatterInorganicGramsResult = findViewById(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsResult);
        view_foreignMatterInorganicGramsIndicator = findViewById(R.id.testSpecificationsPart1_view_foreignMatterInorganicGramsIndicator);
        textView_damagedGrainsGramsLabel = findViewById(R.id.testSpecificationsPart1_textView_damagedGrainsGramsLabel);
        textView_damagedGrainsGramsLimitLabel = findViewById(R.id.testSpecificationsPart1_textView_damagedGrainsGramsLimitLabel);
        editText_damagedGrainsGrams = findViewById(R.id.testSpecificationsPart1_editText_damagedGrainsGrams);
        textView_damagedGrainsGramsResult = findViewById(R.id.testSpecificationsPart1_textView_damagedGrainsGramsResult);
        view_damagedGrainsGramsIndicator = findViewById(R.id.testSpecificationsPart1_view_damagedGrainsGramsIndicator);
        imageView_previous = findViewById(R.id.testSpecificationsPart1_imageView_previous);
        imageView_home = findViewById(R.id.testSpecificationsPart1_imageView_home);
        imageView_next = findViewById(R.id.testSpecificationsPart1_imageView_next);

        // Extras are read only when the screen was started with startActivityForResult. Otherwise
        // the id and status fields stay null until the fetched survey fills some of them.
        Intent intent = getIntent();
        if (getCallingActivity() != null)
        {
            surveyorId = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId);
            sessionId = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_sessionId);
            surveyId = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_surveyId);
            foodGrainId = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_foodGrainId);
            surveyType = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_surveyType);
            surveyStatusCode = intent.getStringExtra(TestSpecificationsPart1Activity.EXTRA_surveyStatusCode);
        }

        //Toolbar and actionbar
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_testSpecifications));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_testSpecifications_hi));
        // Logo and text size are adjusted by GenericUtils before the toolbar becomes the support
        // action bar.
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);
        GenericUtils.setActionbarTextSize(this, this.getClass().getSimpleName(), toolbar_logoTitle, 14);
        // Installs the configured toolbar as the action bar, so the options menu below is shown in
        // it.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            // No up arrow is shown. A home item is still routed to onBackPressed in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        //End - toolbar and actionbar

        textView_startDatetimeDisplay.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_startDatetimeDisplay.setTextColor(getResources().getColor(colorPrimaryResourceId));

        // Each label shows the English and Hindi strings joined by " / ".
        textView_foreignMatterOrganicGramsLabel.setText(String.format("%s / %s",
                appContext.getString(R.string.label_foreignMatterOrganicGrams),
                appContext.getString(R.string.label_foreignMatterOrganicGrams_hi)));
        textView_foreignMatterOrganicGramsLimitLabel.setBackgroundColor(getResources().getColor(
                colorControlNormalResourceId));
        textView_foreignMatterOrganicGramsLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_foreignMatterOrganicGrams.setBackgroundResource(GenericUtils.getEditTextDrawable());
        // Indicators start in the primary color. The watchers restore this neutral state whenever
        // a field is emptied or the sample weight or limit is unknown.
        view_foreignMatterOrganicGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));

        textView_foreignMatterInorganicGramsLabel.setText(String.format("%s / %s",
                appContext.getString(R.string.label_foreignMatterInorganicGrams),
                appContext.getString(R.string.label_foreignMatterInorganicGrams_hi)));
        textView_foreignMatterInorganicGramsLimitLabel.setBackgroundColor(getResources().getColor(
                colorControlNormalResourceId));
        textView_foreignMatterInorganicGramsLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_foreignMatterInorganicGrams.setBackgroundResource(GenericUtils.getEditTextDrawable());
        view_foreignMatterInorganicGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));

        textView_damagedGrainsGramsLabel.setText(String.format("%s / %s",
                appContext.getString(R.string.label_damagedGrainsGrams),
                appContext.getString(R.string.label_damagedGrainsGrams_hi)));
        textView_damagedGrainsGramsLimitLabel.setBackgroundColor(getResources().getColor(
                colorControlNormalResourceId));
        textView_damagedGrainsGramsLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_damagedGrainsGrams.setBackgroundResource(GenericUtils.getEditTextDrawable());
        view_damagedGrainsGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));

        //Set colorControlNormal for icons (vector svg)
        imageView_previous.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_next.setColorFilter(getResources().getColor(colorControlNormalResourceId));

        // First pass uses the status code from the intent. It runs again once the server reply
        // supplies the current status.
        enableOrDisableFields();
        // Listeners are attached before the fetch so that writing the saved weights into the
        // fields later fires the watchers and shows the results.
        setupUserActionListeners();
        // Asynchronous. The reply arrives in onHttpResponseReceived under the "GetSurvey" case.
        sendHttpRequestGetSurvey();
    }

    @Override
    public void onBackPressed()
    {
        // Back returns RESULT_CANCELED with no save, while the previous button returns RESULT_OK,
        // so the caller can tell the two apart.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items are taken by position, so the menu resource must list change password, version and
        // sign out in that order for the titles to land on the right items.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.toolbar_menu, menu);
        MenuItem item_changePassword = menu.getItem(0);
        MenuItem item_version = menu.getItem(1);
        MenuItem item_signOut = menu.getItem(2);
        item_changePassword.setTitle(appContext.getString(R.string.action_changePassword));
        item_version.setTitle(appContext.getString(R.string.action_version));
        item_signOut.setTitle(appContext.getString(R.string.action_signOut));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow is disabled in onCreate, but a home selection is still treated the same as
        // back.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_changePassword)
        {
            // Passes only the surveyor and session ids, under this class's extra keys.
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
            intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        }

        if (id == R.id.action_version)
        {
            try
            {
                // getPackageInfo for the app's own package name. Any exception from here through
                // the dialog setup is logged and the item still counts as handled.
                PackageManager packageManager = this.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                String versionName = packageInfo.versionName;

                AlertDialog.Builder builder;
                AlertDialog alertDialog;
                builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
                builder.setMessage(appContext.getString(R.string.app_name) + " " + versionName);
                // The OK listener is empty; the button click itself closes the dialog.
                builder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog = builder.create();
                alertDialog.show();

                //Change the theme of the dialog
                Window window = alertDialog.getWindow();
                // GenericUtils.getThemeDrawable returns -1 when there is no background to apply,
                // and then the default dialog background stays.
                int alertDialogDrawableResourceId = GenericUtils.getThemeDrawable();
                if (window != null && alertDialogDrawableResourceId != -1)
                {
                    window.setBackgroundDrawableResource(alertDialogDrawableResourceId);
                }

                //Change the text color of the button
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
                positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            }
            catch (Exception ex)
            {
                Log.d(this.getClass().getSimpleName(), ex.getMessage());
            }

            return true;
        }

        if (id == R.id.action_signOut)
        {
            AlertDialog.Builder builder;
            AlertDialog alertDialog;
            builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
            builder.setMessage(appContext.getString(R.string.action_signOut));
            // Only Yes starts the sign-out request; No just logs and lets the dialog close.
            builder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d(getClass().getSimpleName(), "Confirmed signing out");
                    sendHttpRequestSignOut();
                }
            });
            builder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d(getClass().getSimpleName(), "Cancelling signing out");
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

            // Change the theme of the dialog
            Window window = alertDialog.getWindow();
            // Same background handling as the version dialog: -1 leaves the default.
            int alertDialogDrawableResourceId = GenericUtils.getThemeDrawable();
            if (window != null && alertDialogDrawableResourceId != -1)
            {
                window.setBackgroundDrawableResource(alertDialogDrawableResourceId);
            }

            // Change the text color of the buttons
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupUserActionListeners()
    {
        // Each of the three fields has a watcher like this one. It cleans the typed value,
        // rewrites the field when the value is out of range or too precise, and then shows the
        // percentage and pass or fail color for that field.
        editText_foreignMatterOrganicGrams.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Detached while the field may be rewritten below; otherwise each setText would
                // call this method again. It is reattached at the end, and no path between here
                // and there returns, so every call leaves the watcher attached again.
                editText_foreignMatterOrganicGrams.removeTextChangedListener(this);
                // Only a single trailing point is removed. "12." parses as "12", and a lone "."
                // becomes empty, which takes the reset branch instead of reaching parseDouble.
                String userInput = s.toString().replaceAll("\\.$", "");  //Remove trailing decimal point

                // An empty field clears the result and puts the indicator back to its neutral
                // color.
                if(userInput.equals(""))
                {
                    view_foreignMatterOrganicGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_foreignMatterOrganicGramsResult.setText("");
                }
                else
                {
                    //Limit user to 4 digits before decimal point and 3 digits after decimal point
                    //and limit the editText_value to 3 decimals
                    Double inputValue = Double.parseDouble(userInput);
                    // Values over four integer digits are clamped. Typing 12345 replaces the text
                    // with "9999.999" and puts the cursor after its eighth character, the end.
                    if(inputValue>9999.999)
                    {
                        editText_foreignMatterOrganicGrams.setText("9999.999");
                        editText_foreignMatterOrganicGrams.setSelection(8);
                    }
                    else
                    {
                        // Rounds to three decimals and rewrites the field only when that changes
                        // the value. For example 1.23456 becomes Math.round(1234.56) / 1000 =
                        // 1.235, shown as "1.235" with the cursor at position 5.
                        Double roundOff = (double)Math.round(inputValue * 1000.0)
                                / 1000.0;
                        if (!roundOff.equals(inputValue))
                        {
                            // The optional digits in this pattern drop trailing zeros, so 2.1004
                            // rounds to 2.1 and is written as "2.1".
                            DecimalFormat df = new DecimalFormat("##.###");
                            String roundedOffValueString = df.format(roundOff);
                            editText_foreignMatterOrganicGrams.setText(roundedOffValueString);
                            editText_foreignMatterOrganicGrams.setSelection(roundedOffValueString.length());
                        }
                    }

                    //Process the Test Specifications Part 1 result
                    Double foreignMatterOrganicGrams = Double.parseDouble(editText_foreignMatterOrganicGrams
                            .getText().toString());
                    // A result is shown only when the sample weight and the limit are known. The
                    // percentage below is of the sample weight.
                    if (sampleWeightGrams.equals("") || foreignMatterOrganicLimitPct.equals(""))
                    {
                        // Sample weight or limit not loaded yet, which is the case before the
                        // fetch reply sets them: no result and a neutral indicator.
                        textView_foreignMatterOrganicGramsResult.setText("");
                        view_foreignMatterOrganicGramsIndicator.setBackgroundColor(getResources()
                                .getColor(colorPrimaryResourceId));
                    }
                    else
                    {
                        // The grams value used here was read back from the field rather than taken
                        // from inputValue, so it is the clamped or rounded text written above.
                        Double foreignMatterOrganicLimit = Double.parseDouble(foreignMatterOrganicLimitPct);
                        //Percentage of the sample weight
                        Double testResultValue = (foreignMatterOrganicGrams / Double.parseDouble(sampleWeightGrams)) * 100;
                        //Round off and show the result
                        testResultValue = (double)Math.round(testResultValue * 100.0)
                                / 100.0;
                        // The percentage is grams over sample weight times 100, rounded to two
                        // decimals for display. With a 500 g sample, 1.25 g gives 0.25 and is
                        // shown as "0.25%".
                        textView_foreignMatterOrganicGramsResult.setText(String.format("%s%%",
                                testResultValue.toString()));
                        //Set the indicator color
                        if ((foreignMatterOrganicGrams / Double.parseDouble(sampleWeightGrams)) * 100 <= foreignMatterOrganicLimit)
                        {
                            // The check uses the unrounded percentage, and a value equal to the
                            // limit passes. 2.503 g of 500 g is 0.5006, shown as "0.5%", yet it
                            // fails a limit of 0.5.
                            view_foreignMatterOrganicGramsIndicator.setBackgroundColor(Color.parseColor
                                    ("#009900"));
                            //passed
                        }
                        else
                        {
                            // Any percentage above the limit takes the fail color.
                            view_foreignMatterOrganicGramsIndicator.setBackgroundColor(Color.parseColor
                                    ("#FF0000"));
                            //failed
                        }
                    }
                }

                // Reattached here so later edits are handled again.
                editText_foreignMatterOrganicGrams.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Same trimming, clamping, rounding and sample weight percentage as the organic field,
        // applied to the inorganic entry and its limit.
        editText_foreignMatterInorganicGrams.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Detached and reattached around the body for the same reentry reason as the
                // organic field.
                editText_foreignMatterInorganicGrams.removeTextChangedListener(this);
                String userInput = s.toString().replaceAll("\\.$", "");  //Remove trailing decimal point

                if(userInput.equals(""))
                {
                    view_foreignMatterInorganicGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_foreignMatterInorganicGramsResult.setText("");
                }
                else
                {
                    //Limit user to 4 digits before decimal point and 3 digits after decimal point
                    //and limit the editText_value to 3 decimals
                    Double inputValue = Double.parseDouble(userInput);
                    if(inputValue>9999.999)
                    {
                        editText_foreignMatterInorganicGrams.setText("9999.999");
                        editText_foreignMatterInorganicGrams.setSelection(8);
                    }
                    else
                    {
                        Double roundOff = (double)Math.round(inputValue * 1000.0)
                                / 1000.0;
                        if (!roundOff.equals(inputValue))
                        {
                            DecimalFormat df = new DecimalFormat("##.###");
                            String roundedOffValueString = df.format(roundOff);
                            editText_foreignMatterInorganicGrams.setText(roundedOffValueString);
                            editText_foreignMatterInorganicGrams.setSelection(roundedOffValueString.length());
                        }
                    }

                    //Process the Test Specifications Part 1 result
                    Double foreignMatterInorganicGrams = Double.parseDouble(editText_foreignMatterInorganicGrams
                            .getText().toString());
                    // Checks the inorganic limit, which the fetch reply fills independently of the
                    // other two.
                    if (sampleWeightGrams.equals("") || foreignMatterInorganicLimitPct.equals(""))
                    {
                        textView_foreignMatterInorganicGramsResult.setText("");
                        view_foreignMatterInorganicGramsIndicator.setBackgroundColor(getResources()
                                .getColor(colorPrimaryResourceId));
                    }
                    else
                    {
                        // The inorganic limit is parsed from its string field on every change
                        // rather than being cached as a number.
                        Double foreignMatterInorganicLimit = Double.parseDouble(foreignMatterInorganicLimitPct);
                        //Percentage of the sample weight
                        Double testResultValue = (foreignMatterInorganicGrams / Double.parseDouble(sampleWeightGrams)) * 100;
                        //Round off and show the result
                        testResultValue = (double)Math.round(testResultValue * 100.0)
                                / 100.0;
                        // Shown with two decimals, as for the organic field; the pass test below
                        // again uses the unrounded value.
                        textView_foreignMatterInorganicGramsResult.setText(String.format("%s%%",
                                testResultValue.toString()));
                        //Set the indicator color
                        if ((foreignMatterInorganicGrams / Double.parseDouble(sampleWeightGrams)) * 100 <= foreignMatterInorganicLimit)
                        {
                            view_foreignMatterInorganicGramsIndicator.setBackgroundColor(Color.parseColor
                                    ("#009900"));
                            //passed
                        }
                        else
                        {
                            view_foreignMatterInorganicGramsIndicator.setBackgroundColor(Color.parseColor
                                    ("#FF0000"));
                            //failed
                        }
                    }
                }

                // Reattached after any rewrite of the field text.
                editText_foreignMatterInorganicGrams.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Same trimming, clamping, rounding and sample weight percentage as the organic field,
        // applied to damaged grains and their limit.
        editText_damagedGrainsGrams.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same detach and reattach pattern, guarding the setText calls below.
                editText_damagedGrainsGrams.removeTextChangedListener(this);
                String userInput = s.toString().replaceAll("\\.$", "");  //Remove trailing decimal point

                if(userInput.equals(""))
                {
                    view_damagedGrainsGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_damagedGrainsGramsResult.setText("");
                }
                else
                {
                    //Limit user to 4 digits before decimal point and 3 digits after decimal point
                    //and limit the editText_value to 3 decimals
                    Double inputValue = Double.parseDouble(userInput);
                    // The same 9999.999 ceiling applies to damaged grains.
                    if(inputValue>9999.999)
                    {
                        editText_damagedGrainsGrams.setText("9999.999");
                        editText_damagedGrainsGrams.setSelection(8);
                    }
                    else
                    {
                        Double roundOff = (double)Math.round(inputValue * 1000.0)
                                / 1000.0;
                        if (!roundOff.equals(inputValue))
                        {
                            DecimalFormat df = new DecimalFormat("##.###");
                            String roundedOffValueString = df.format(roundOff);
                            editText_damagedGrainsGrams.setText(roundedOffValueString);
                            editText_damagedGrainsGrams.setSelection(roundedOffValueString.length());
                        }
                    }

                    //Process the Test Specifications Part 1 result
                    Double damagedGrainsGrams = Double.parseDouble(editText_damagedGrainsGrams
                            .getText().toString());
                    // No result until both the sample weight and the damaged-grains limit are
                    // known.
                    if (sampleWeightGrams.equals("") || damagedGrainsLimitPct.equals(""))
                    {
                        textView_damagedGrainsGramsResult.setText("");
                        view_damagedGrainsGramsIndicator.setBackgroundColor(getResources()
                                .getColor(colorPrimaryResourceId));
                    }
                    else
                    {
                        // Parsed from the limit string set by the fetch reply.
                        Double damagedGrainsLimit = Double.parseDouble(damagedGrainsLimitPct);
                        //Percentage of the sample weight
                        Double testResultValue = (damagedGrainsGrams / Double.parseDouble(sampleWeightGrams)) * 100;
                        //Round off and show the result
                        testResultValue = (double)Math.round(testResultValue * 100.0)
                                / 100.0;
                        textView_damagedGrainsGramsResult.setText(String.format("%s%%",
                                testResultValue.toString()));
                        //Set the indicator color
                        if ((damagedGrainsGrams / Double.parseDouble(sampleWeightGrams)) * 100 <= damagedGrainsLimit)
                        {
                            // Pass when the unrounded percentage is at or below the damaged-grains
                            // limit.
                            view_damagedGrainsGramsIndicator.setBackgroundColor(Color.parseColor("#009900"));
                            //passed
                        }
                        else
                        {
                            view_damagedGrainsGramsIndicator.setBackgroundColor(Color.parseColor("#FF0000"));
                            //failed
                        }
                    }
                }

                // Reattached so later edits to damaged grains are processed.
                editText_damagedGrainsGrams.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Each navigation button passes its own code to the save method: -1 for previous, 0 for
        // home, 1 for next. The save reply then finishes the navigation.
        imageView_previous.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Surveys not in status 'U' are read-only, so saving skipped for those
                if (!surveyStatusCode.equals("U"))
                {
                    // With any status other than "U", previous closes the screen with RESULT_OK
                    // and sends nothing. With "U", the save runs first, and the
                    // "SaveSurveyTestSpecificationsPart1_Previous" reply closes the screen.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    //Save the survey data
                    sendHttpRequestSaveTestSpecificationsPart1(-1);
                }
            }
        });

        imageView_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Surveys not in status 'U' are read-only, so saving skipped for those
                if (!surveyStatusCode.equals("U"))
                {
                    // Without a save the surveys list opens at once. FLAG_ACTIVITY_CLEAR_TOP
                    // closes any screens above it if it is already in the task.
                    Intent intent = new Intent(thisActivity, SurveysActivity.class);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                    //Clear the activity stack
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Inside the anonymous listener, this.getClass() is the listener's class, so
                    // this log tag differs from the activity's own tags.
                    Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                    // Started for a result under the surveys code, which onActivityResult does not
                    // act on.
                    startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                }
                else
                {
                    //Save the survey data
                    sendHttpRequestSaveTestSpecificationsPart1(0);
                }
            }
        });

        imageView_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Surveys not in status 'U' are read-only, so saving skipped for those
                if (!surveyStatusCode.equals("U"))
                {
                    // Passes all six values on, including the status code, under this class's
                    // extra keys.
                    Intent intent = new Intent(thisActivity, TestSpecificationsPart2Activity.class);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyId, surveyId);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_foodGrainId, foodGrainId);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyType, surveyType);
                    intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                    Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                    // When Part 2 returns, onActivityResult reloads this survey.
                    startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART2_ACTIVITY);
                }
                else
                {
                    //Save the survey data
                    sendHttpRequestSaveTestSpecificationsPart1(1);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code and data are only logged. Only the request code decides whether anything
        // happens.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(this.getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(this.getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Refetches after Part 2 so the fields, limits and status code reflect the server's
        // current state, and the watchers recompute the results.
        if (requestCode == REQUEST_CODE_TEST_SPECIFICATIONS_PART2_ACTIVITY)
        {
            sendHttpRequestGetSurvey();
        }
    }

    @Override
    public void onHttpResponseReceived(String requestType, String httpResponse)
    {
        // The full response body is written to the debug log for every request type.
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);

        // The error keys are read from the top level of the body. A null error code is taken as
        // success by every case below.
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch(requestType)
        {
            // Survey fetch reply. It fills the shared state and then the views.
            case "GetSurvey":
                if (httpErrorResponseCode == null)
                {
                    try
                    {
                        // The reply is an array, and only its first element is read, as the
                        // requested survey.
                        JSONArray responseArray = new JSONArray(httpResponse);

                        JsonHandler jsonHandlerItem = new JsonHandler(responseArray.optString(0));
                        // foodGrainId and surveyType from the server replace the intent's values
                        // and are what the next button later passes on.
                        foodGrainId = jsonHandlerItem.getKeyValue("foodGrainId");

                        String foodGrainName = jsonHandlerItem.getKeyValue("foodGrainName");

                        String foodGrainNameHi = jsonHandlerItem.getKeyValue("foodGrainNameHi");

                        surveyType = jsonHandlerItem.getKeyValue("surveyType");

                        String startDatetimeDisplay = jsonHandlerItem.getKeyValue("startDatetimeLongDisplay");

                        // The sample weight and the three limits are assigned before the fields
                        // are written below, so the watchers that fire from those setText calls
                        // can already compute percentages.
                        sampleWeightGrams = jsonHandlerItem.getKeyValue("sampleWeightGrams");

                        foreignMatterOrganicLimitPct = jsonHandlerItem.getKeyValue("foreignMatterOrganicLimitPct");

                        foreignMatterInorganicLimitPct = jsonHandlerItem.getKeyValue("foreignMatterInorganicLimitPct");

                        damagedGrainsLimitPct = jsonHandlerItem.getKeyValue("damagedGrainsLimitPct");

                        String foreignMatterOrganicGrams = jsonHandlerItem.getKeyValue("foreignMatterOrganicGrams");

                        String foreignMatterInorganicGrams = jsonHandlerItem.getKeyValue("foreignMatterInorganicGrams");

                        String damagedGrainsGrams = jsonHandlerItem.getKeyValue("damagedGrainsGrams");

                        // Status from the server replaces the intent's value, then the fields are
                        // enabled or disabled to match.
                        surveyStatusCode = jsonHandlerItem.getKeyValue("surveyStatusCode");
                        enableOrDisableFields();

                        //Display the Survey Display ID
                        // The display ID is surveyId zero-padded to six digits. For example, 42
                        // gives SD000042. A non-numeric surveyId throws, and the catch below
                        // returns.
                        String surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));

                        String foodGrainNameString;
                        //Display Hindi next to English text only if available
                        if (!foodGrainNameHi.equals(""))
                        {
                            foodGrainNameString = String.format("%s / %s", foodGrainName, foodGrainNameHi);
                        }
                        else
                        {
                            foodGrainNameString = foodGrainName;
                        }

                        //Set values to the views
                        textView_surveyDisplayId.setText(String.format("%s - %s", foodGrainNameString, surveyDisplayId));
                        textView_startDatetimeDisplay.setText(startDatetimeDisplay);
                        // The limit percentage is passed as the format argument of the limit label
                        // string.
                        textView_foreignMatterOrganicGramsLimitLabel.setText(appContext.getString(
                                R.string.label_limitSpecification, foreignMatterOrganicLimitPct));
                        // This setText fires the organic watcher, which clamps, rounds and colors
                        // the loaded value the same way as typed input.
                        editText_foreignMatterOrganicGrams.setText(foreignMatterOrganicGrams);
                        textView_foreignMatterInorganicGramsLimitLabel.setText(appContext.getString(
                                R.string.label_limitSpecification, foreignMatterInorganicLimitPct));
                        editText_foreignMatterInorganicGrams.setText(foreignMatterInorganicGrams);
                        textView_damagedGrainsGramsLimitLabel.setText(appContext.getString(
                                R.string.label_limitSpecification, damagedGrainsLimitPct));
                        editText_damagedGrainsGrams.setText(damagedGrainsGrams);
                    }
                    catch (Exception ex)
                    {
                        // On any exception the method returns here without reaching the generic
                        // handler. Shared fields assigned before the failing line keep their new
                        // values; for example, a non-numeric surveyId leaves the limits set but
                        // the views unfilled.
                        Log.d(this.getClass().getSimpleName(), ex.getMessage());
                        return;
                    }
                }
                // Reached both after a successful fill, with a null code, and when the fetch
                // returned an error code.
                GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                break;
            // Reply to the save started by the previous button.
            case "SaveSurveyTestSpecificationsPart1_Previous":
                if (httpErrorResponseCode == null)
                {
                    try
                    {
                        // A successful save closes the screen with RESULT_OK.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    catch (Exception ex)
                    {
                        Log.d(this.getClass().getSimpleName(), ex.getMessage());
                    }
                }
                else
                {
                    // HTTP 412 is treated as the survey having been submitted already. A bilingual
                    // toast is shown and the screen closes as if the save had worked.
                    if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    {
                        String message = String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted),
                                System.getProperty("line.separator"),
                                appContext.getString(R.string.toast_already_submitted_hi));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        // Leaves the outer switch, the same as the break after the if.
                        break;
                    }
                    else
                    {
                        // Any other error code goes to the shared handler, and the screen stays
                        // open.
                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                    }
                }
                break;
            // Reply to the save started by the home button; both success and 412 lead to the
            // surveys list.
            case "SaveSurveyTestSpecificationsPart1_Home":
                if (httpErrorResponseCode == null)
                {
                    try
                    {
                        // Same intent as the home button builds when no save is needed, so both
                        // paths reach the list the same way.
                        Intent intent = new Intent(thisActivity, SurveysActivity.class);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                        //Clear the activity stack
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                    }
                    catch (Exception ex)
                    {
                        Log.d(this.getClass().getSimpleName(), ex.getMessage());
                    }
                }
                else
                {
                    // A 412 shows the already-submitted toast and then still goes home.
                    if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    {
                        String message = String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted),
                                System.getProperty("line.separator"),
                                appContext.getString(R.string.toast_already_submitted_hi));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(thisActivity, SurveysActivity.class);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                        //Clear the activity stack
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                        break;
                    }
                    else
                    {
                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                    }
                }
                break;
            // Reply to the save started by the next button.
            case "SaveSurveyTestSpecificationsPart1_Next":
                if (httpErrorResponseCode == null)
                {
                    try
                    {
                        // Passes foodGrainId, surveyType and status, which the last fetch may have
                        // updated from the server.
                        Intent intent = new Intent(this, TestSpecificationsPart2Activity.class);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyId, surveyId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_foodGrainId, foodGrainId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyType, surveyType);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                        Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART2_ACTIVITY);
                    }
                    catch (Exception ex)
                    {
                        Log.d(this.getClass().getSimpleName(), ex.getMessage());
                    }
                }
                else
                {
                    // A 412 shows the toast and still opens Part 2 with the same six extras.
                    if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    {
                        String message = String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted),
                                System.getProperty("line.separator"),
                                appContext.getString(R.string.toast_already_submitted_hi));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(this, TestSpecificationsPart2Activity.class);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_sessionId, sessionId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyId, surveyId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_foodGrainId, foodGrainId);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyType, surveyType);
                        intent.putExtra(TestSpecificationsPart1Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                        Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART2_ACTIVITY);
                        break;
                    }
                    else
                    {
                        GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                    }
                }
                break;
            // Sign-out reply. Whatever the code, the session cache is cleared and the login screen
            // is started.
            case "SignOut":
                if (httpErrorResponseCode != null)
                {
                    switch (Integer.parseInt(httpErrorResponseCode))
                    {
                        // Only 401 shows the server's message. Other error codes fall through
                        // silently to the cleanup.
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            Log.d(this.getClass().getSimpleName(), "Generic error");
                            Toast.makeText(appContext, httpErrorResponseMessage, Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                //Clear the session cache file
                GenericUtils.deleteSessionCacheFile(this, this.getClass().getSimpleName());

                //Go to the Login activity
                Intent intent = new Intent(this, LoginActivity.class);
                //Clear the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Login is started without a result; clear-top closes screens above it if it is
                // already in the task.
                startActivity(intent);
                break;
            // Any request type not named above goes straight to the shared error handler.
            default:
                GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                break;
        }
    }

    /**
     * Only status "U" makes the three weight fields editable; every other status leaves them
     * disabled. Disabled fields still receive text from the fetch reply, and their watchers still
     * run.
     */
    private void enableOrDisableFields()
    {
        Boolean enable = false;

        if (surveyStatusCode.equals("U"))
        {
            enable = true;
        }

        editText_foreignMatterOrganicGrams.setEnabled(enable);
        editText_foreignMatterInorganicGrams.setEnabled(enable);
        editText_damagedGrainsGrams.setEnabled(enable);
    }

    /**
     * Sends the sign-out request, then clears the session cache and opens login right away,
     * without waiting for the reply. The "SignOut" case repeats both steps when the reply arrives.
     */
    private void sendHttpRequestSignOut()
    {
        HashMap<String, String> procParams = new HashMap<String, String>();
        // This request names the surveyor "userId", while the fetch and save requests use
        // "surveyorId". Every value is URI-encoded before it goes into the map.
        procParams.put("userId", Uri.encode(surveyorId));
        procParams.put("sessionId", Uri.encode(sessionId));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_surveyor_sign_out", procParams);
        // Asynchronous; the reply comes back under "SignOut".
        new SendHttpRequestTask(this, "SignOut").execute(httpApi);

        GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * goToActivityId picks the button: below zero is previous, zero is home, above zero is next.
     * Only next requires all three weights; previous and home save whatever is present, including
     * empty strings.
     */
    private void sendHttpRequestSaveTestSpecificationsPart1(int goToActivityId)
    {
        // Collects failures across all three fields so each empty one gets its own error mark
        // before anything is sent.
        Boolean errorFoundDuringValidation = false;
        String errorMessage = "";

        //Value entered by user
        String foreignMatterOrganicGrams = editText_foreignMatterOrganicGrams.getText().toString().trim();

        // Trimmed text is both validated and sent, so a field holding only spaces counts as empty.
        if (foreignMatterOrganicGrams.equals(""))
        {
            //Empty check required only when the parameter goToActivityId > 0, i.e., Next button pressed
            if (goToActivityId > 0)
            {
                editText_foreignMatterOrganicGrams.setError(String.format("%s / %s",
                        appContext.getString(R.string.validation_empty),
                        appContext.getString(R.string.validation_empty_hi)));
                errorMessage = String.format("%s / %s",
                        appContext.getString(R.string.toast_foreignMatterOrganicGrams),
                        appContext.getString(R.string.toast_foreignMatterOrganicGrams_hi));
                errorFoundDuringValidation = true;
            }
        }

        //Value entered by user
        String foreignMatterInorganicGrams = editText_foreignMatterInorganicGrams.getText().toString().trim();

        if (foreignMatterInorganicGrams.equals(""))
        {
            //Empty check required only when the parameter goToActivityId > 0, i.e., Next button pressed
            if (goToActivityId > 0)
            {
                editText_foreignMatterInorganicGrams.setError(String.format("%s / %s",
                        appContext.getString(R.string.validation_empty),
                        appContext.getString(R.string.validation_empty_hi)));
                // The toast keeps the message of the first empty field in field order. Later empty
                // fields only get their setError mark.
                if (errorMessage.equals(""))
                {
                    errorMessage = String.format("%s / %s",
                            appContext.getString(R.string.toast_foreignMatterInorganicGrams),
                            appContext.getString(R.string.toast_foreignMatterInorganicGrams_hi));
                }
                errorFoundDuringValidation = true;
            }
        }

        //Value entered by user
        String damagedGrainsGrams = editText_damagedGrainsGrams.getText().toString().trim();

        if (damagedGrainsGrams.equals(""))
        {
            //Empty check required only when the parameter goToActivityId > 0, i.e., Next button pressed
            if (goToActivityId > 0)
            {
                editText_damagedGrainsGrams.setError(String.format("%s / %s",
                        appContext.getString(R.string.validation_empty),
                        appContext.getString(R.string.validation_empty_hi)));
                if (errorMessage.equals(""))
                {
                    errorMessage = String.format("%s / %s",
                            appContext.getString(R.string.toast_damagedGrainsGrams),
                            appContext.getString(R.string.toast_damagedGrainsGrams_hi));
                }
                errorFoundDuringValidation = true;
            }
        }

        // With next and any empty field, the toast is shown and no request is sent. The user stays
        // on this screen with the error marks visible.
        if (errorFoundDuringValidation && goToActivityId > 0)
        {
            Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // All six values are URI-encoded before being sent to the save procedure.
        HashMap<String, String> procParams = new HashMap<String, String>();
        procParams.put("surveyorId", Uri.encode(surveyorId));
        procParams.put("sessionId", Uri.encode(sessionId));
        procParams.put("surveyId", Uri.encode(surveyId));
        procParams.put("foreignMatterOrganicGrams", Uri.encode(foreignMatterOrganicGrams));
        procParams.put("foreignMatterInorganicGrams", Uri.encode(foreignMatterInorganicGrams));
        procParams.put("damagedGrainsGrams", Uri.encode(damagedGrainsGrams));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_survey_test_specifications_part1_save", procParams);

        // Next is the default. It is replaced by Previous for negative ids and by Home for zero,
        // and the reply is routed by this name.
        String requestType = "SaveSurveyTestSpecificationsPart1_Next";

        if (goToActivityId < 0)
        {
            requestType = "SaveSurveyTestSpecificationsPart1_Previous";
        }
        else
        {
            if (goToActivityId == 0)
            {
                requestType = "SaveSurveyTestSpecificationsPart1_Home";
            }
        }
        // The save reply arrives later in onHttpResponseReceived, which performs the navigation
        // for the chosen button.
        new SendHttpRequestTask(this, requestType).execute(httpApi);
    }

    /**
     * Fetches the survey, including limits, sample weight, saved weights and status. It is called
     * from onCreate and again when Part 2 returns.
     */
    private void sendHttpRequestGetSurvey()
    {
        HashMap<String, String> procParams = new HashMap<String, String>();
        procParams.put("surveyorId", Uri.encode(surveyorId));
        procParams.put("sessionId", Uri.encode(sessionId));
        // The key takes a list of ids, and this screen passes one, which is why the reply is read
        // as an array and only its first element is used.
        procParams.put("surveyIds", Uri.encode(surveyId));
        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl,
                "ap_zenvavia_surveys_fetch", procParams);
        new SendHttpRequestTask(this, "GetSurvey").execute(httpApi);
    }
}
