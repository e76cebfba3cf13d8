/*
 * Shows one survey's immature-grain weight, admixture weight and moisture percent, checks each
 * against limits from the server, and saves them as the user moves between screens. onCreate reads
 * the surveyor, session and survey ids from the launching intent, styles the screen and requests
 * the survey record. The asynchronous GetSurvey response fills the shared fields for sample
 * weight, limits and status code, then writes the saved values into the three boxes. Writing those
 * values fires the text watchers, which clamp and round the input and colour an indicator green or
 * red against the limits. Only status code "U" enables the boxes; then the previous, home and next
 * buttons first post a save, and the response tagged with that direction opens the next screen;
 * under any other status they navigate directly.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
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
 * Every SendHttpRequestTask started here is given this activity and a request-type string, and the
 * response comes back through onHttpResponseReceived under that same string.
 */
public class TestSpecificationsPart2Activity extends AppCompatActivity implements OnHttpResponseReceived {

    // Class variables used for passing data to the next activity
    public static final String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    /**
     * The session id goes with the surveyor id on every server request built here and in every
     * intent this activity starts.
     */
    public static final String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public static final String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
    public static final String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public static final String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
    /**
     * The same keys are used to read the incoming extras in onCreate and to fill the intents
     * started for the next, home and change-password screens.
     */
    public static final String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";

    // Request codes for the started activities
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    /**
     * Only this request code triggers work in onActivityResult; the other two are passed to
     * startActivityForResult but their results are ignored here.
     */
    private static final int REQUEST_CODE_TEST_SPECIFICATIONS_PART3_ACTIVITY = 2;
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 3;

    // Class variables
    private Context appContext;
    /**
     * Kept so the anonymous click listeners can build intents, where "this" would mean the
     * listener rather than the activity.
     */
    private Activity thisActivity;
    private Resources.Theme currentTheme;
    /**
     * These hold resource ids resolved from theme attributes, not colour values, so each use
     * converts them through getResources().getColor.
     */
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;
    private int colorHintTextResourceId;
    private Toolbar toolbar_logoTitle;
    private TextView textView_surveyDisplayId;
    private TextView textView_startDatetimeDisplay;
    private TextView textView_immatureGrainsGramsLabel;
    private TextView textView_immatureGrainsGramsLimitLabel;
    private EditText editText_immatureGrainsGrams;
    private TextView textView_immatureGrainsGramsResult;
    /**
     * Its colour shows the check state: the primary colour while the box is empty or the limits
     * are unknown, green within the limit, red above it.
     */
    private View view_immatureGrainsGramsIndicator;
    private TextView textView_admixtureGramsLabel;
    private TextView textView_admixtureGramsLimitLabel;
    private EditText editText_admixtureGrams;
    private TextView textView_admixtureGramsResult;
    private View view_admixtureGramsIndicator;
    private TextView textView_moisturePctLabel;
    private TextView textView_moisturePctLimitLabel;
    private EditText editText_moisturePct;
    private TextView textView_moisturePctResult;
    private View view_moisturePctIndicator;
    private ImageView imageView_previous;
    private ImageView imageView_home;
    private ImageView imageView_next;
    /**
     * Read from the launching intent; foodGrainId, surveyType and surveyStatusCode are overwritten
     * again by each successful GetSurvey response.
     */
    private String surveyorId;
    private String sessionId;
    private String surveyId;
    private String foodGrainId;
    private String surveyType;
    private String surveyStatusCode;
    /**
     * Empty until GetSurvey succeeds; the text watchers treat an empty sample weight or limit as
     * not yet known and leave the result blank and the indicator neutral.
     */
    private String sampleWeightGrams = "";
    private String immatureGrainsLimitPct = "";
    private String admixtureLimitPct = "";
    private String moistureLimitPct = "";

    /**
     * The order here matters: views are bound and extras read, then the boxes are enabled from the
     * intent's status code and the watchers attached, and only then is the survey requested, so
     * the response finds the watchers in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;
        // The colour ids below are resolved after this call, so they come from whatever theme it
        // leaves on the activity, and setContentView follows so the inflated views use that theme.
        GenericUtils.setTheme(this);
        currentTheme = this.getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);
        setContentView(R.layout.activity_test_specifications_part2);

        toolbar_logoTitle = findViewById(R.id.testSpecificationsPart2_toolbar_logoTitle);
        textView_surveyDisplayId = findViewById(R.id.testSpecificationsPart2_textView_surveyDisplayId);
        textView_startDatetimeDisplay = findViewById(R.id.testSpecificationsPart2_textView_startDatetimeDisplay);
        textView_immatureGrainsGramsLabel = findViewById(R.id.testSpecificationsPart2_textView_immatureGrainsGramsLabel);
        textView_immatureGrainsGramsLimitLabel = findViewById(R.id.testSpecificationsPart2_textView_immatureGrainsGramsLimitLabel);
        editText_immatureGrainsGrams = findViewById(R.id.testSpecificationsPart2_editText_immatureGrainsGrams);
        textView_immatureGrainsGramsResult = findViewById(R.id.testSpecificationsPart2_textView_immatureGrainsGramsResult);
        view_immatureGrainsGramsIndicator = findViewById(R.id.testSpecificationsPart2_view_immatureGrainsGramsIndicator);
        textView_admixtureGramsLabel = findViewById(R.id.testSpecificationsPart2_textView_admixtureGramsLabel);
        textView_admixtureGramsLimitLabel = findViewById(R.id.testSpecificationsPart2_textView_admixtureGramsLimitLabel);
        editText_admixtureGrams = findViewById(R.id.testSpecificationsPart2_editText_admixtureGrams);
        textView_admixtureGramsResult = findViewById(R.id.testSpecificationsPart2_textView_admixtureGramsResult);
        view_admixtureGramsIndicator = findViewById(R.id.testSpecificationsPart2_view_admixtureGramsIndicator);
        textView_moisturePctLabel = findViewById(R.id.testSpecificationsPart2_textView_moisturePctLabel);
        textView_moisturePctLimitLabel = findViewById(R.id.testSpecificationsPart2_textView_moisturePctLimitLabel);
        editText_moisturePct = findViewById(R.id.testSpecificationsPart2_editText_moisturePct);
        textView_moisturePctResult = findViewById(R.id.testSpecificationsPart2_textView_moisturePctResult);
        view_moisturePctIndicator = findViewById(R.id.testSpecificationsPart2_view_moisturePctIndicator);
        imageView_previous = findViewById(R.id.testSpecificationsPart2_imageView_previous);
        imageView_home = findViewById(R.id.testSpecificationsPart2_imageView_home);
        imageView_next = findViewById(R.id.testSpecificationsPart2_imageView_next);

        Intent intent = getIntent();
        // Extras are read only when this activity was started for a result; later code calls
        // surveyStatusCode.equals and encodes the ids, so callers must start it with
        // startActivityForResult and supply these extras.
        if (getCallingActivity() != null) {
            surveyorId = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId);
            sessionId = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_sessionId);
            surveyId = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_surveyId);
            foodGrainId = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_foodGrainId);
            surveyType = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_surveyType);
            surveyStatusCode = intent.getStringExtra(TestSpecificationsPart2Activity.EXTRA_surveyStatusCode);
        }

        // Set Toolbar UI elements
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_testSpecifications));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_testSpecifications_hi));
        // Call the Utility method
        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        GenericUtils.setActionbarTextSize(this, getClass().getSimpleName(), toolbar_logoTitle, 14);
        // Registering the styled toolbar as the support action bar is what makes
        // onCreateOptionsMenu place the menu on it.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // Set UI elements
        textView_startDatetimeDisplay.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_startDatetimeDisplay.setTextColor(getResources().getColor(colorPrimaryResourceId));
        textView_immatureGrainsGramsLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_immatureGrainsGrams), appContext.getString(R.string.label_immatureGrainsGrams_hi)));
        textView_immatureGrainsGramsLimitLabel.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_immatureGrainsGramsLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_immatureGrainsGrams.setBackgroundResource(GenericUtils.getEditTextDrawable());
        view_immatureGrainsGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        textView_admixtureGramsLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_admixtureGrams), appContext.getString(R.string.label_admixtureGrams_hi)));
        textView_admixtureGramsLimitLabel.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_admixtureGramsLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_admixtureGrams.setBackgroundResource(GenericUtils.getEditTextDrawable());
        view_admixtureGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        textView_moisturePctLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_moisturePct), appContext.getString(R.string.label_moisturePct_hi)));
        textView_moisturePctLimitLabel.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_moisturePctLimitLabel.setTextColor(getResources().getColor(colorPrimaryResourceId));
        editText_moisturePct.setBackgroundResource(GenericUtils.getEditTextDrawable());
        view_moisturePctIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        // Moisture is typed as a percent already, so no computed percentage is shown for it; only
        // its indicator changes colour.
        textView_moisturePctResult.setVisibility(View.GONE);
        imageView_previous.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_next.setColorFilter(getResources().getColor(colorControlNormalResourceId));

        // Disable or enable the input fields
        enableOrDisableFields();

        // Set the user action listeners
        setupUserActionListeners();

        // Send request to server to fetch the survey details
        sendHttpRequestGetSurvey();
    }

    /**
     * Returns RESULT_CANCELED without saving, even in edit mode, whereas the previous button
     * returns RESULT_OK or saves first.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        finish();
    }

    // Set the tool bar action menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are then taken by position 0, 1 and 2, so the menu resource must list change
        // password, version and sign out in that order for the titles and ids to match.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Set menu options
        MenuItem menuItem_actionChangePassword = menu.getItem(0);
        MenuItem menuItem_actionVersion = menu.getItem(1);
        MenuItem menuItem_actionSignOut = menu.getItem(2);

        menuItem_actionChangePassword.setTitle(appContext.getString(R.string.action_changePassword));
        menuItem_actionVersion.setTitle(appContext.getString(R.string.action_version));
        menuItem_actionSignOut.setTitle(appContext.getString(R.string.action_signOut));

        return true;
    }

    // Handle tool bar user actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Handle the on back press of the action bar
            onBackPressed();

            return true;
        } else if (id == R.id.action_changePassword) {
            // Only the surveyor and session ids are passed; the result code sent with this intent
            // is not acted on in onActivityResult.
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
            intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);

            this.startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);

            return true;
        } else if (id == R.id.action_version) {
            try {
                // versionName comes from this package's own manifest entry; flag 0 asks for no
                // extra package details.
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                String version = pInfo.versionName;

                AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());

                builder.setMessage(appContext.getString(R.string.app_name) + " " + version)
                        .setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // Use this call instead of builder.show()
                AlertDialog dialog = builder.create();
                // The dialog is created and shown before styling because its window and buttons
                // exist only after show; getButton returns null before that.
                dialog.show();
                Window dialogWindow = dialog.getWindow();
                // A value of -1 means no themed drawable, in which case the dialog keeps its
                // default background.
                int drawableResourceId = GenericUtils.getThemeDrawable();
                //noinspection ConstantConditions
                if (dialogWindow != null && drawableResourceId != -1) {
                    dialogWindow.setBackgroundDrawableResource(drawableResourceId);
                }
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
                positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            } catch (Exception e) {
                // Any failure while reading the package info or building the dialog is only
                // logged, and the menu item still counts as handled.
                Log.d(this.getClass().getSimpleName(), e.getMessage());
            }

            return true;
        } else if (id == R.id.action_signOut) {
            // Sign-out asks for confirmation first; only the positive button sends the request,
            // and the negative one only logs.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
            builder
                    .setMessage(appContext.getString(R.string.action_signOut))
                    .setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(getClass().getSimpleName(), "Confirmed signing out");
                            sendHttpRequestSignOut();
                        }
                    })
                    .setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(getClass().getSimpleName(), "Cancelling signing out");
                        }
                    });
            // Use this call instead of builder.show()
            AlertDialog dialog = builder.create();
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            int drawableResourceId = GenericUtils.getThemeDrawable();
            //noinspection ConstantConditions
            if (dialogWindow != null && drawableResourceId != -1) {
                dialogWindow.setBackgroundDrawableResource(drawableResourceId);
            }
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }

        // Items not matched above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Set the user action listeners
    private void setupUserActionListeners() {
        // Each watcher detaches itself, normalises the box, recomputes the result, then
        // reattaches; it also runs when GetSurvey writes saved values into the box, not only on
        // typing.
        editText_immatureGrainsGrams.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Disable listener for a temporary short duration so that we do not end up with
                // unnecessary recursive calls to this function
                editText_immatureGrainsGrams.removeTextChangedListener(this);

                // First check whether the text ends with a period and strip it
                String enteredInput = charSequence.toString().replaceAll("\\.$","");
                // Handle empty input
                if (enteredInput.equals("")) {
                    // An empty box, or one holding only ".", resets the indicator and clears the
                    // result text.
                    view_immatureGrainsGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_immatureGrainsGramsResult.setText("");
                } else {
                    String formattedStr;
                    // The trailing period was stripped only for parsing, so "12." parses as 12
                    // while the box keeps "12." and the user can go on typing decimals.
                    Double enteredValue = Double.parseDouble(enteredInput);
                    // Values above 9999.999 are replaced with the cap; typing "12345" leaves
                    // "9999.999" in the box.
                    if (enteredValue > 9999.999) {
                        editText_immatureGrainsGrams.setText("9999.999");
                        // 8 is the length of "9999.999", so the cursor is placed after the last
                        // digit.
                        editText_immatureGrainsGrams.setSelection(8);
                    } else {
                        // Rounds to three decimals: 12.3456 times 1000 is about 12345.6, which
                        // rounds to 12346, giving 12.346.
                        Double roundedValue = (double) Math.round(enteredValue * 1000) / 1000;
                        // The box is rewritten only when the entry has more than three decimals,
                        // so "12.50" stays as typed because 12.5 already equals its rounded value.
                        if (!roundedValue.equals(enteredValue)) {
                            // DecimalFormat prints every integer digit and up to three decimals
                            // without trailing zeros, so 1234.5678 becomes "1234.568".
                            formattedStr = (new DecimalFormat("##.###")).format(roundedValue);
                            editText_immatureGrainsGrams.setText(formattedStr);
                            // After setText the cursor would go to the start, so it is moved to
                            // the end to keep typing natural.
                            editText_immatureGrainsGrams.setSelection(formattedStr.length());
                        }
                    }
                    // Re-reads the box rather than using enteredValue, so the result reflects any cap
                    // or rounding just written back. The listener is detached at this point, so
                    // that write did not re-enter this method.
                    Double grams = Double.parseDouble(editText_immatureGrainsGrams.getText().toString());
                    // Only compute the result when sample weight and limit are known
                    if(sampleWeightGrams.equals("") || immatureGrainsLimitPct.equals("")) {
                        // Until GetSurvey has loaded both the sample weight and the limit, no
                        // percentage is shown and the indicator keeps the primary colour.
                        textView_immatureGrainsGramsResult.setText("");
                        view_immatureGrainsGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    } else {
                        // Fetch the actual specification percent value
                        Double immatureGrainsLimit = Double.parseDouble(immatureGrainsLimitPct);
                        // Compute immature grains percent of the sample weight and reset based on limit
                        Double immatureGrainsComputedPct = (double) Math.round(((grams / Double.parseDouble(sampleWeightGrams)) * 100) * 100) / 100;
                        // The percentage is rounded to two decimals for display: 12.5 grams of a
                        // 500-gram sample gives 2.5, shown as "2.5%".
                        String result = String.format("%s%%", immatureGrainsComputedPct.toString());
                        textView_immatureGrainsGramsResult.setText(result);
                        // The comparison uses the unrounded percentage, so 10.02 grams of 500 is
                        // 2.004, shown as "2.0%" yet marked red against a limit of 2.0.
                        if (((grams / Double.parseDouble(sampleWeightGrams)) * 100) <= immatureGrainsLimit) { // Green
                            view_immatureGrainsGramsIndicator.setBackgroundColor(Color.parseColor("#009900"));
                        } else { // Red
                            view_immatureGrainsGramsIndicator.setBackgroundColor(Color.parseColor("#FF0000"));
                        }
                    }
                }
                // Enable the listener once done with the text set functions to allow for any follow on action
                editText_immatureGrainsGrams.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same steps as the immature-grains watcher, with the same cap, rounding and sample
        // weight, but checked against admixtureLimitPct.
        editText_admixtureGrams.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Disable listener for a temporary short duration so that we do not end up with
                // unnecessary recursive calls to this function
                editText_admixtureGrams.removeTextChangedListener(this);

                // First check whether the text ends with a period and strip it
                String enteredInput = charSequence.toString().replaceAll("\\.$","");
                // Handle empty input
                if (enteredInput.equals("")) {
                    view_admixtureGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_admixtureGramsResult.setText("");
                } else {
                    String formattedStr;
                    Double enteredValue = Double.parseDouble(enteredInput);
                    if (enteredValue > 9999.999) {
                        editText_admixtureGrams.setText("9999.999");
                        editText_admixtureGrams.setSelection(8);
                    } else {
                        Double roundedValue = (double) Math.round(enteredValue * 1000) / 1000;
                        if (!roundedValue.equals(enteredValue)) {
                            formattedStr = (new DecimalFormat("##.###")).format(roundedValue);
                            editText_admixtureGrams.setText(formattedStr);
                            editText_admixtureGrams.setSelection(formattedStr.length());
                        }
                    }
                    // Re-read from the box for the same reason as in the immature-grains watcher,
                    // so a capped or rounded value is what gets checked.
                    Double grams = Double.parseDouble(editText_admixtureGrams.getText().toString());
                    // Only compute the result when sample weight and limit are known
                    if(sampleWeightGrams.equals("") || admixtureLimitPct.equals("")) {
                        textView_admixtureGramsResult.setText("");
                        view_admixtureGramsIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    } else {
                        // Fetch the actual specification percent value
                        Double admixtureLimit = Double.parseDouble(admixtureLimitPct);
                        // Compute admixture percent of the sample weight and reset based on limit
                        Double admixtureComputedPct = (double) Math.round(((grams / Double.parseDouble(sampleWeightGrams)) * 100) * 100) / 100;
                        String result = String.format("%s%%", admixtureComputedPct.toString());
                        textView_admixtureGramsResult.setText(result);
                        // As with immature grains, the limit check uses the unrounded percentage
                        // rather than the displayed one.
                        if (((grams / Double.parseDouble(sampleWeightGrams)) * 100) <= admixtureLimit) { // Green
                            view_admixtureGramsIndicator.setBackgroundColor(Color.parseColor("#009900"));
                        } else { // Red
                            view_admixtureGramsIndicator.setBackgroundColor(Color.parseColor("#FF0000"));
                        }
                    }
                }
                // Enable the listener once done with the text set functions to allow for any follow on action
                editText_admixtureGrams.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Differs from the gram watchers: the cap is 100, the typed value is compared to the limit
        // directly without dividing by the sample weight, and no result text is shown.
        editText_moisturePct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Disable listener for a temporary short duration so that we do not end up with
                // unnecessary recursive calls to this function
                editText_moisturePct.removeTextChangedListener(this);

                // First check whether the text ends with a period and strip it
                String enteredInput = charSequence.toString().replaceAll("\\.$","");
                // Handle empty input
                if (enteredInput.equals("")) {
                    view_moisturePctIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    textView_moisturePctResult.setText("");
                } else {
                    String formattedStr;
                    Double enteredValue = Double.parseDouble(enteredInput);
                    if (enteredValue > 100) {
                        editText_moisturePct.setText("100");
                        // 3 is the length of "100", so the cursor ends after the last digit;
                        // typing "150" leaves "100".
                        editText_moisturePct.setSelection(3);
                    } else {
                        Double roundedValue = (double) Math.round(enteredValue * 1000) / 1000;
                        if (!roundedValue.equals(enteredValue)) {
                            formattedStr = (new DecimalFormat("##.###")).format(roundedValue);
                            editText_moisturePct.setText(formattedStr);
                            editText_moisturePct.setSelection(formattedStr.length());
                        }
                    }
                    // The possibly capped or rounded text is re-read so the check uses what the
                    // box now shows.
                    Double moisture = Double.parseDouble(editText_moisturePct.getText().toString());
                    // Only compare when sample weight and limit are known
                    if(sampleWeightGrams.equals("") || moistureLimitPct.equals("")) {
                        // The sample weight is not part of the moisture check, but an empty sample
                        // weight still keeps this indicator neutral until GetSurvey has loaded it.
                        textView_moisturePctResult.setText("");
                        view_moisturePctIndicator.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
                    } else {
                        // Fetch the actual specification percent value
                        Double moistureLimit = Double.parseDouble(moistureLimitPct);
                        // Take the value and reset based on limit
                        if (moisture <= moistureLimit) { // Green
                            // A direct comparison: moisture 14.5 against a limit of 14 turns the
                            // indicator red, and exactly 14 stays green.
                            view_moisturePctIndicator.setBackgroundColor(Color.parseColor("#009900"));
                        } else { // Red
                            view_moisturePctIndicator.setBackgroundColor(Color.parseColor("#FF0000"));
                        }
                    }
                }
                // Enable the listener once done with the text set functions to allow for any follow on action
                editText_moisturePct.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The three navigation buttons share one pattern: when not editing they move at once; when
        // editing they save first and the save response performs the move for that direction.
        imageView_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning RESULT_OK hands control back to the screen that started this one,
                // without any server call.
                if (!surveyStatusCode.equals("U")) { // No need to do anything if not in change mode
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else { // Send request to server to save the changes
                    // Direction -1 tags the save request as Previous, and the matching response
                    // branch finishes this activity.
                    sendHttpRequestSaveTestSpecificationsPart2(-1);
                }
            }
        });

        imageView_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!surveyStatusCode.equals("U")) { // No need to do anything if not in change mode
                    Intent intent = new Intent(thisActivity, SurveysActivity.class);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // This is required to make sure the old instance of the activity is killed and a new one created
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    // Started for a result with the surveys request code, which onActivityResult
                    // ignores.
                    startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                } else { // Send request to server to save the changes
                    // Direction 0 tags the save as Home; empty boxes are still sent, since
                    // validation applies only to direction 1.
                    sendHttpRequestSaveTestSpecificationsPart2(0);
                }
            }
        });

        imageView_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!surveyStatusCode.equals("U")) { // No need to do anything if not in change mode
                    Intent intent = new Intent(thisActivity, TestSpecificationsPart3Activity.class);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyId, surveyId);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_foodGrainId, foodGrainId);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyType, surveyType);
                    intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    // The same ids and status code are passed on, so the next screen works on the
                    // same survey.
                    startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART3_ACTIVITY);
                } else { // Send request to server to save the changes
                    // Direction 1 tags the save as Next and is the only direction that requires
                    // all three boxes to be filled.
                    sendHttpRequestSaveTestSpecificationsPart2(1);
                }
            }
        });
    }

    /**
     * Results from the change-password and surveys screens are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Returning from the next screen re-fetches the survey, so the boxes, limits and their
        // enabled state are reloaded from the server rather than kept from before.
        if (requestCode == REQUEST_CODE_TEST_SPECIFICATIONS_PART3_ACTIVITY) {
            // Send request to server to refresh the survey details
            sendHttpRequestGetSurvey();
        }
    }

    // This is a callback method from the SendHttpRequestTask class
    @Override
    public void onHttpResponseReceived(String httpRequestType, String httpResponse) {
        // The full response body is written to the debug log for every request type.
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + httpRequestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + httpResponse);

        // A response with no httpErrorResponseCode counts as success in every branch below; when
        // present, the code is parsed as an integer HTTP status.
        JsonHandler jsonHandler = new JsonHandler(httpResponse);
        String errorCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String errorMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        // Each branch that completes its navigation returns early; only breaks reach the generic
        // error handler after the switch.
        switch (httpRequestType) {
            case "SaveSurveyTestSpecificationsPart2_Previous":
                // On a successful save the activity closes with RESULT_OK, which the previous
                // screen sees as a normal return.
                if (errorCode == null) { // Response success
                    try {
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                    return;
                } else { // Http response error
                    // HTTP 412 means the survey was already submitted: a toast is shown and the
                    // move still happens; any other error code breaks to the generic handler and
                    // the user stays here.
                    if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
                        Intent resultIntent = new Intent();
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                        return;
                    }
                }
                break;
            case "SaveSurveyTestSpecificationsPart2_Home":
                if (errorCode == null) { // Response success
                    try {
                        Intent intent = new Intent(thisActivity, SurveysActivity.class);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // This is required to make sure the old instance of the activity is killed and a new one created
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        // The surveys screen receives only the surveyor and session ids, as in the
                        // direct home path.
                        startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                    return;
                } else { // Http response error
                    // The same already-submitted handling as the Previous branch, leading to the
                    // surveys screen instead.
                    if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(thisActivity, SurveysActivity.class);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // This is required to make sure the old instance of the activity is killed and a new one created
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                        return;
                    }
                }
                break;
            case "SaveSurveyTestSpecificationsPart2_Next":
                if (errorCode == null) { // Response success
                    try {
                        // The intent carries the same extras as the direct next path, so the next
                        // screen behaves the same whether or not a save came first.
                        Intent intent = new Intent(this, TestSpecificationsPart3Activity.class);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyId, surveyId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_foodGrainId, foodGrainId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyType, surveyType);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART3_ACTIVITY);
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                    return;
                } else {
                    // On 412 the next screen still opens; other error codes fall through to the
                    // generic handler.
                    if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
                        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(this, TestSpecificationsPart3Activity.class);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyorId, surveyorId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_sessionId, sessionId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyId, surveyId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_foodGrainId, foodGrainId);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyType, surveyType);
                        intent.putExtra(TestSpecificationsPart2Activity.EXTRA_surveyStatusCode, surveyStatusCode);
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART3_ACTIVITY);
                        return;
                    }
                }
                break;
            // Only a success is handled here; on error the break passes the code to the generic
            // handler.
            case "GetSurvey":
                if (errorCode == null) { // Response success
                    try {
                        // Fetch the specific record that we are interested in
                        JSONArray jsonArray = new JSONArray(httpResponse);
                        // optString returns an empty string when the array has no element 0, which
                        // JsonHandler then parses.
                        String jsonRecord = jsonArray.optString(0);
                        JsonHandler jsonObject = new JsonHandler(jsonRecord);
                        // Now fetch the individual columns from the current record
                        foodGrainId = jsonObject.getKeyValue("foodGrainId");
                        String foodGrainName = jsonObject.getKeyValue("foodGrainName");
                        String foodGrainNameHi = jsonObject.getKeyValue("foodGrainNameHi");
                        surveyType = jsonObject.getKeyValue("surveyType");
                        String startDatetimeLongDisplay = jsonObject.getKeyValue("startDatetimeLongDisplay");
                        // Sample weight and limits are stored before the boxes are filled below,
                        // because filling them fires the watchers, which need these values to
                        // colour the indicators.
                        sampleWeightGrams = jsonObject.getKeyValue("sampleWeightGrams");
                        immatureGrainsLimitPct = jsonObject.getKeyValue("immatureGrainsLimitPct");
                        admixtureLimitPct = jsonObject.getKeyValue("admixtureLimitPct");
                        moistureLimitPct = jsonObject.getKeyValue("moistureLimitPct");
                        String immatureGrainsGrams = jsonObject.getKeyValue("immatureGrainsGrams");
                        String admixtureGrams = jsonObject.getKeyValue("admixtureGrams");
                        String moisturePct = jsonObject.getKeyValue("moisturePct");
                        // The server's status code replaces the one from the intent, so the next
                        // call decides editability from the server's view of the survey.
                        surveyStatusCode = jsonObject.getKeyValue("surveyStatusCode");

                        // Disable or enable the input fields
                        enableOrDisableFields();

                        // Now set the UI elements with the appropriate values
                        String surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));
                        // When foodGrainNameHi is empty only foodGrainName is shown; otherwise the
                        // two are joined with " / ".
                        String foodGrainDisplayName = foodGrainName;
                        if (!foodGrainNameHi.equals("")) {
                            foodGrainDisplayName = String.format("%s / %s", foodGrainDisplayName, foodGrainNameHi);
                        }
                        // surveyId 42 formats as SD000042, so the header reads the grain name, a
                        // dash, then that id.
                        String displayString = String.format("%s - %s", foodGrainDisplayName, surveyDisplayId);
                        textView_surveyDisplayId.setText(displayString);
                        textView_startDatetimeDisplay.setText(startDatetimeLongDisplay);
                        // label_limitSpecification takes the limit string as its format argument,
                        // as sent by the server.
                        textView_immatureGrainsGramsLimitLabel.setText(appContext.getString(R.string.label_limitSpecification, immatureGrainsLimitPct));
                        // This write fires the watcher even while the box is disabled, so the
                        // stored value is rounded or capped like typed input and its indicator is
                        // coloured.
                        editText_immatureGrainsGrams.setText(immatureGrainsGrams);
                        textView_admixtureGramsLimitLabel.setText(appContext.getString(R.string.label_limitSpecification, admixtureLimitPct));
                        editText_admixtureGrams.setText(admixtureGrams);
                        textView_moisturePctLimitLabel.setText(appContext.getString(R.string.label_limitSpecification, moistureLimitPct));
                        editText_moisturePct.setText(moisturePct);
                    } catch (Exception e) {
                        // A parse failure is logged and returns without the generic handler;
                        // fields assigned before the failure keep their new values.
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        return;
                    }
                }
                // A successful GetSurvey also reaches the generic handler, with a null error code.
                break;
            // Sign-out ends on the login screen whatever the response; only a 401 adds a toast
            // with the server's message.
            case "SignOut":
                // No much need to fuss around with the response. Just sign out on best effort basis and move to login screen

                // Check if session expired or invalid
                if (errorCode != null) {
                    if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_UNAUTHORIZED) { // Authorisation session expired or invalid
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                // Delete the session data cache file
                GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
                // CLEAR_TOP removes the screens above an existing login screen so the back key
                // cannot return into the signed-out session.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // This is required to make sure the old instance of the activity is killed and a new one created
                startActivity(intent);

                // Returning here keeps SignOut errors away from the generic handler.
                return;
            default:
                // Unknown request types, and save errors other than 412, reach the generic error
                // handler below.
                break;
        }

        // Handle generic http errors
        GenericUtils.handleGenericHttpErrors(this, getClass().getSimpleName(), errorCode, errorMessage);
    }

    // Helper function to enable or disable the fields based on edit mode
    private void enableOrDisableFields() {
        // Any status other than "U", including one received from the server, leaves all three
        // boxes read-only.
        Boolean enabled = surveyStatusCode.equals("U");
        editText_immatureGrainsGrams.setEnabled(enabled);
        editText_admixtureGrams.setEnabled(enabled);
        editText_moisturePct.setEnabled(enabled);
    }

    // Helper function to sign out
    private void sendHttpRequestSignOut() {
        // Set up the request parameters
        HashMap<String, String> requestParams = new HashMap<>();
        // Uri.encode percent-encodes reserved characters before the values go into the request
        // parameters.
        String encodedSurveyorId = Uri.encode(surveyorId);
        requestParams.put("userId", encodedSurveyorId);
        String encodedSessionId = Uri.encode(sessionId);
        requestParams.put("sessionId", encodedSessionId);
        // Set up the api
        String baseUrl = appContext.getString(R.string.app_server_url);
        String apiName = "ap_zenvavia_surveyor_sign_out";
        // The surveyor and session ids are sent under the keys userId and sessionId for the
        // sign-out call.
        HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, apiName, requestParams);
        // Send the request
        String requestType = "SignOut";
        // The request runs asynchronously. The login screen below opens without waiting, signed
        // out and in place of the screens above it, and the SignOut response later deletes the
        // session cache and opens it again with FLAG_ACTIVITY_CLEAR_TOP.
        new SendHttpRequestTask(this, requestType).execute(httpApi);

        // The cache file is deleted and the login screen opened at once, without waiting for the
        // server response.
        GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Helper function to save test specifications part 2
    private void sendHttpRequestSaveTestSpecificationsPart2(int direction) {
        // Validation check
        Boolean errorFlag = false;
        // Holds the message for the first empty box found, checked in screen order: immature
        // grains, admixture, moisture.
        String toastMessage = "";
        // First check for immatureGrainsGrams values
        String immatureGrainsGrams = editText_immatureGrainsGrams.getText().toString().trim();
        // Empty boxes block only the Next direction; for Previous and Home empty strings are sent
        // to the server as they are.
        if (immatureGrainsGrams.equals("") && direction == 1) {
            errorFlag = true;
            editText_immatureGrainsGrams.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
            toastMessage = String.format("%s / %s", appContext.getString(R.string.toast_immatureGrainsGrams), appContext.getString(R.string.toast_immatureGrainsGrams_hi));
        }
        // Then check on admixtureGrams value
        String admixtureGrams = editText_admixtureGrams.getText().toString().trim();
        if (admixtureGrams.equals("") && direction == 1) {
            errorFlag = true;
            editText_admixtureGrams.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
            // Every empty box gets an error marker, but the toast names only the first; with
            // admixture and moisture both empty, the toast mentions admixture.
            if (toastMessage.equals("")) {
                toastMessage = String.format("%s / %s", appContext.getString(R.string.toast_admixtureGrams), appContext.getString(R.string.toast_admixtureGrams_hi));
            }
        }
        // Then check on moisturePct value
        String moisturePct = editText_moisturePct.getText().toString().trim();
        if (moisturePct.equals("") && direction == 1) {
            errorFlag = true;
            editText_moisturePct.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
            if(toastMessage.equals("")) {
                toastMessage = String.format("%s / %s", appContext.getString(R.string.toast_moisturePct), appContext.getString(R.string.toast_moisturePct_hi));
            }
        }
        // When any box is empty on Next, a single toast is shown and no request is sent.
        if (errorFlag && direction == 1) {
            Toast.makeText(appContext, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Set up the request parameters
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("surveyorId", Uri.encode(surveyorId));
        requestParams.put("sessionId", Uri.encode(sessionId));
        String encodedSurveyId = Uri.encode(surveyId);
        requestParams.put("surveyId", encodedSurveyId);
        // Values are sent as trimmed box text, already capped and rounded by the watchers, and may
        // be empty for Previous or Home.
        requestParams.put("immatureGrainsGrams", Uri.encode(immatureGrainsGrams));
        requestParams.put("admixtureGrams", Uri.encode(admixtureGrams));
        requestParams.put("moisturePct", Uri.encode(moisturePct));

        // Set up the api
        String baseUrl = appContext.getString(R.string.app_server_url);
        String apiName = "ap_zenvavia_survey_test_specifications_part2_save";
        HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, apiName, requestParams);
        // Send the request, tagged with the navigation direction
        String requestType;
        // The direction becomes the request type that onHttpResponseReceived switches on; any
        // value other than -1 or 0 is treated as Next.
        if (direction == -1) {
            requestType = "SaveSurveyTestSpecificationsPart2_Previous";
        } else if (direction == 0) {
            requestType = "SaveSurveyTestSpecificationsPart2_Home";
        } else {
            requestType = "SaveSurveyTestSpecificationsPart2_Next";
        }
        new SendHttpRequestTask(this, requestType).execute(httpApi);
    }

    // Helper function to fetch the survey details that was assigned to this surveyor
    private void sendHttpRequestGetSurvey() {
        // Set up the request parameters
        HashMap<String, String> requestParams = new HashMap<>();
        // The same surveyor and session ids identify the caller; the single survey id goes in
        // surveyIds, and the record for it comes back as the first element of a JSON array.
        requestParams.put("surveyorId", Uri.encode(surveyorId));
        requestParams.put("sessionId", Uri.encode(sessionId));
        requestParams.put("surveyIds", Uri.encode(surveyId));
        // Set up the api
        String baseUrl = appContext.getString(R.string.app_server_url);
        String apiName = "ap_zenvavia_surveys_fetch";
        HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, apiName, requestParams);
        // Send the request
        String requestType = "GetSurvey";
        // The response arrives later in onHttpResponseReceived under GetSurvey, which fills the
        // limits and boxes.
        new SendHttpRequestTask(this, requestType).execute(httpApi);
    }
}
