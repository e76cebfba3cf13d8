package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Screen where the surveyor picks one food grain and a survey type before moving on to general
 * details. Top-level grains show in one list. A trailing "Other" entry reveals a second list
 * holding the remaining grains.
 */
public class NewSurveyActivity extends AppCompatActivity implements OnHttpResponseReceived {
    // Code to identify each activity is unique
    // Code should be an integer > 0
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    private static final int REQUEST_CODE_GENERAL_DETAILS_PART1_ACTIVITY = 2;
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 3;

    /**
     * These keys are read by the screens this activity starts. Changing a value breaks the
     * hand-off of surveyor, session, grain and survey type.
     */
    public static final String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    public static final String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public static final String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public static final String EXTRA_surveyType = "co.zenvavia.survey.surveyType";

    private Context appContext;
    private Activity thisActivity;
    private Resources.Theme currentTheme;

    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorAccentResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorControlNormalResourceId;
    private int colorHintTextResourceId;

    private Toolbar toolbar_logoTitle;
    private ListView listView_topLevelFoodGrains;
    private ListView listView_otherFoodGrains;
    private Button button_godownSurvey;
    private Button button_procurementCenterSurvey;
    private ImageView imageView_previous;
    private ImageView imageView_home;
    private ImageView imageView_next;

    private TopLevelFoodGrainArrayAdapter topLevelFoodGrainArrayAdapter;
    private OtherFoodGrainArrayAdapter otherFoodGrainArrayAdapter;

    private ArrayList<FoodGrain> topLevelFoodGrains;
    private ArrayList<FoodGrain> otherFoodGrains;

    private String surveyorId;
    private String sessionId;
    /**
     * An empty string means no grain is chosen. gotoGeneralDetailsPart1 refuses to continue while
     * it is empty.
     */
    private String selectedFoodGrainId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // Applied before getTheme and setContentView, so the color attributes read below and the
        // inflated layout both use the chosen theme.
        GenericUtils.setTheme(thisActivity);
        currentTheme = thisActivity.getTheme();

        // Theme attributes are resolved to color resource ids here, and both adapters receive them
        // for row styling.
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);

        setContentView(R.layout.activity_new_survey);

        // Initialize all UI components
        toolbar_logoTitle = findViewById(R.id.newSurvey_toolbar_logoTitle);
        listView_topLevelFoodGrains = findViewById(R.id.newSurvey_listView_topLevelFoodGrains);
        listView_otherFoodGrains = findViewById(R.id.newSurvey_listView_otherFoodGrains);
        button_godownSurvey = findViewById(R.id.newSurvey_button_godownSurvey);
        button_procurementCenterSurvey = findViewById(R.id.newSurvey_button_procurementCenterSurvey);
        imageView_previous = findViewById(R.id.newSurvey_imageView_previous);
        imageView_home = findViewById(R.id.newSurvey_imageView_home);
        imageView_next = findViewById(R.id.newSurvey_imageView_next);

        // Fetch the surveyorId and SessionId from the intent
        Intent intent = getIntent();
        surveyorId = intent.getStringExtra(EXTRA_surveyorId);
        sessionId = intent.getStringExtra(EXTRA_sessionId);

        // Configure Toolbar with Logo and Title
        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_newSurvey));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_newSurvey_hi));
        GenericUtils.setActionbarLogo(thisActivity, this.getClass().getSimpleName(), toolbar_logoTitle);
        GenericUtils.setActionbarTextSize(thisActivity, this.getClass().getSimpleName(), toolbar_logoTitle, 14);
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        button_procurementCenterSurvey.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_procurementCenterSurvey.setText(String.format("%s / %s",
                                                             appContext.getString(R.string.action_procurementCenterSurvey),
                                                             appContext.getString(R.string.action_procurementCenterSurvey_hi)));
        button_godownSurvey.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_godownSurvey.setText(String.format("%s / %s",
                                                  appContext.getString(R.string.action_godownSurvey),
                                                  appContext.getString(R.string.action_godownSurvey_hi)));
        // Each adapter keeps the same list object passed here. Rows are therefore added to these
        // lists and the adapter is then notified, never replaced.
        topLevelFoodGrains = new ArrayList<>();
        topLevelFoodGrainArrayAdapter = new TopLevelFoodGrainArrayAdapter(NewSurveyActivity.this,
                                                                          topLevelFoodGrains,
                                                                          colorPrimaryResourceId,
                                                                          colorPrimaryDarkResourceId,
                                                                          colorBackgroundFloatingResourceId,
                                                                          colorAccentResourceId,
                                                                          colorControlNormalResourceId,
                                                                          colorHintTextResourceId);
        listView_topLevelFoodGrains.setAdapter(topLevelFoodGrainArrayAdapter);
        otherFoodGrains = new ArrayList<>();
        otherFoodGrainArrayAdapter = new OtherFoodGrainArrayAdapter(NewSurveyActivity.this,
                                                                    otherFoodGrains,
                                                                    colorPrimaryResourceId,
                                                                    colorPrimaryDarkResourceId,
                                                                    colorBackgroundFloatingResourceId,
                                                                    colorAccentResourceId,
                                                                    colorControlNormalResourceId,
                                                                    colorHintTextResourceId);
        listView_otherFoodGrains.setAdapter(otherFoodGrainArrayAdapter);
        // The previous and next arrows are only ever hidden on this screen.
        imageView_previous.setVisibility(View.INVISIBLE);
        imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_next.setVisibility(View.INVISIBLE);

        // Nothing is selected until the fetch response or a user tap sets an id.
        selectedFoodGrainId = "";

        // Setup listeners to listen to user actions and respond appropriately
        setupUserActionListeners();

        // Initialize and retrieve data from the backend server
        sendHttpRequestFetchFoodGrains();
    } // End of method onCreate

    @Override
    public void onBackPressed() {
        // You need to handle the back button to appropriately send back the result (status and message) from this activity
        // when it was called by Android.
        Intent data = new Intent();
        // An intent is always returned with the cancel result, so the caller receives data
        // together with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Process the menu
        // Set menu title text explicitly as we want to show English and Hindi versions
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.toolbar_menu, menu);
        // Explicitly change menu titles to have Hindi text
        MenuItem menuItem_changePassword = menu.getItem(0);
        MenuItem menuItem_version = menu.getItem(1);
        MenuItem menuItem_signout = menu.getItem(2);
        menuItem_changePassword.setTitle(appContext.getString(R.string.action_changePassword));
        menuItem_version.setTitle(appContext.getString(R.string.action_version));
        menuItem_signout.setTitle(appContext.getString(R.string.action_signOut));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Process the menu actions
        int id = menuItem.getItemId();

        // The up arrow is disabled above, but a home selection still goes through the same cancel
        // path as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_changePassword) {
            // Open the Change Password activity
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            // Send the surveyorId and sessionId as parameters
            intent.putExtra(EXTRA_surveyorId, surveyorId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            // Notice that we are starting the activity with the unique code
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        } else if (id == R.id.action_version) {
            // Display the current app version to the user
            try {
                // getPackageInfo can throw NameNotFoundException, so the whole dialog is built
                // inside the try.
                String appVersion = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName;
                // Create an alert dialog and present the version message to the user
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(thisActivity, GenericUtils.getAlertDialogTheme());
                dialogBuilder.setMessage(appContext.getString(R.string.app_name) + " " + appVersion);
                dialogBuilder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Close dialog; no code necessary here
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                // Apply the theme's background drawable to the dialog
                Window window = dialog.getWindow();
                // -1 is treated as no theme drawable, and in that case the default window
                // background is kept.
                int backgroundDrawableId = GenericUtils.getThemeDrawable();
                if (window != null && backgroundDrawableId != -1) {
                    window.setBackgroundDrawableResource(backgroundDrawableId);
                }
                // Match the button text color to the theme
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
                positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            } catch(Exception exception) {
                Log.d(this.getClass().getSimpleName(), exception.getMessage());
            }
            return true;
        } else if (id == R.id.action_signOut) {
            // Sign Out
            // Ask for confirmation.  If confirmed, then issue HTTP request to the backend server to sign out.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(thisActivity, GenericUtils.getAlertDialogTheme());
            dialogBuilder.setMessage(appContext.getString(R.string.action_signOut));
            // Only the confirming button sends the sign-out request. Choosing no leaves the
            // session as it is.
            dialogBuilder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Log.d(this.getClass().getSimpleName(), "Confirmed signing out");
                    // Issue HTTP Request to signout from the Server
                    sendHttpRequestSignOut();
                } // End of method onClick
            });
            dialogBuilder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Log.d(this.getClass().getSimpleName(), "Cancelling signing out");
                } // End of method onClick
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            // Apply the theme's background drawable to the dialog
            Window window = dialog.getWindow();
            int backgroundDrawableId = GenericUtils.getThemeDrawable();
            if (window != null && backgroundDrawableId != -1) {
                window.setBackgroundDrawableResource(backgroundDrawableId);
            }
            // Match the button text colors to the theme
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setAllCaps(false);
            positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            negativeButton.setAllCaps(false);
            negativeButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(this.getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(this.getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Note the following call returns a null value of the data object is not populated with the
        // result parameters from the call to another Activity.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() == null) {
                Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_LONG).show();
            }
        } else {
            // This can be accessed inside the activity class without the use of getIntent() method
            super.onActivityResult(requestCode, resultCode, data);
        } // End of else
    } // End of method onActivityResult

    private void setupUserActionListeners() {
        // Listener to respond to user action - select top level food grain
        listView_topLevelFoodGrains.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int indexPosition, long id) {
                String foodGrainId = topLevelFoodGrains.get(indexPosition).getFoodGrainId();
                Boolean surveyEligibility = topLevelFoodGrains.get(indexPosition).getSurveyEligible();
                Boolean isSelected = topLevelFoodGrains.get(indexPosition).getSelected();

                // Do nothing if the selected food grain is not eligible for survey
                if (! surveyEligibility) {
                    return;
                } // End if not eligible for selection

                // Do nothing if the selected food grain is already in selected mode
                if (isSelected) {
                    return;
                } // End if already selected

                // Retrieve the foodGrainId for the uniquely selected top level food grain
                selectedFoodGrainId = foodGrainId;
                // Clears every other top-level row so at most one stays highlighted.
                for (int i = 0; i < topLevelFoodGrains.size(); i++) {
                    if (i == indexPosition) {
                        topLevelFoodGrains.get(i).setSelected(true);
                    } else {
                        topLevelFoodGrains.get(i).setSelected(false);
                    } // End of else toggle selection from the currently selected name
                } // End of method loop

                // The "Other" entry has an empty id. Choosing it shows the second list, with no grain
                // selected there, and leaves selectedFoodGrainId empty, so a grain must then be picked
                // there. Choosing a real grain hides that list.
                if (foodGrainId.equals("")) {
                    listView_otherFoodGrains.setVisibility(View.VISIBLE);
                    for (FoodGrain otherFoodGrain : otherFoodGrains) {
                        otherFoodGrain.setSelected(false);
                    }
                    otherFoodGrainArrayAdapter.notifyDataSetChanged();
                } else {
                    listView_otherFoodGrains.setVisibility(View.GONE);
                } // End of else toggle SHOW and HIDE other food grains
                topLevelFoodGrainArrayAdapter.notifyDataSetChanged();
            } // End of method onItemClick
        }); // End of method listener for item selection

        // Listener to respond to user action - select other food grain
        listView_otherFoodGrains.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int indexPosition, long id) {
                String foodGrainId = otherFoodGrains.get(indexPosition).getFoodGrainId();
                Boolean surveyEligibility = otherFoodGrains.get(indexPosition).getSurveyEligible();
                Boolean isSelected = otherFoodGrains.get(indexPosition).getSelected();

                // Do nothing if the selected food grain is not eligible for survey
                if (! surveyEligibility) {
                    return;
                } // End if not eligible for selection

                // Do nothing if the selected food grain is already in selected mode
                if (isSelected) {
                    return;
                } // End if already selected

                // Retrieve the foodGrainId for the uniquely selected other food grain
                selectedFoodGrainId = foodGrainId;
                for (int i = 0; i < otherFoodGrains.size(); i++) {
                    if (i == indexPosition) {
                        otherFoodGrains.get(i).setSelected(true);
                    } else {
                        otherFoodGrains.get(i).setSelected(false);
                    } // End of else toggle selection from the currently selected name
                } // End of method loop
                otherFoodGrainArrayAdapter.notifyDataSetChanged();
            } // End of method onItemClick
        }); // End of method listener for item selection

        // Listener to respond to user action - going back to surveys
        imageView_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, SurveysActivity.class);
                intent.putExtra(EXTRA_surveyorId, surveyorId);
                intent.putExtra(EXTRA_sessionId, sessionId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.d(this.getClass().getSimpleName(), "Going to a new screen");
                startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
            } // End of method onClick
        }); // End of method listener for taking all surveys
    } // End of method setupUserActionListeners

    /**
     * Called by SendHttpRequestTask with the tag given when the task was created. A null
     * httpErrorResponseCode is read as success.
     */
    public void onHttpResponseReceived(String requestType, String result){
        Log.d(this.getClass().getSimpleName(),"onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(),"onHttpResponseReceived: response = " + result);
        JsonHandler jsonHandler = new JsonHandler(result);
        String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        switch (requestType) {
            case "FetchFoodGrains":
                if (httpErrorResponseCode == null) {
                    try {
                        // Parse the result of the json object which contains an array object (aka list)
                        JSONArray foodGrainsArray = new JSONArray(result);
                        // Tracks the only eligible other grain. The value is -1 while none is
                        // found, then that grain's index once one is found, then -2 once a second
                        // one appears. Example: other grains with eligibility N, Y, N give index
                        // 1, and that grain is preselected. Eligibility N, Y, Y gives -2, and
                        // nothing is preselected.
                        int selectedOtherFoodGrainIndexPosition = -1;
                        int otherFoodGrainsCounter = 0;
                        for (int i = 0; i < foodGrainsArray.length(); i++) {
                            // Read each array element as a String and init a new JsonHandler object
                            JsonHandler jsonParser = new JsonHandler(foodGrainsArray.optString(i));
                            String foodGrainId = GenericUtils.decodeUrl(jsonParser.getKeyValue("foodGrainId"));
                            String foodGrainName = GenericUtils.decodeUrl(jsonParser.getKeyValue("foodGrainName"));
                            String foodGrainNameHi = GenericUtils.decodeUrl(jsonParser.getKeyValue("foodGrainNameHi"));
                            String topLevelFlag = GenericUtils.decodeUrl(jsonParser.getKeyValue("topLevelFlag"));
                            String surveyEligibilityFlag = GenericUtils.decodeUrl(jsonParser.getKeyValue("surveyEligibilityFlag"));

                            if (topLevelFlag.equals("N")) {
                                otherFoodGrainsCounter += 1;
                                if (surveyEligibilityFlag.equals("Y")) {
                                    if (selectedOtherFoodGrainIndexPosition == -1) {
                                        // This is the first time we have found an eligible other food grain
                                        selectedOtherFoodGrainIndexPosition = otherFoodGrainsCounter - 1;
                                        selectedFoodGrainId = foodGrainId;
                                    } else {
                                        // We have found another eligible other food grain
                                        selectedOtherFoodGrainIndexPosition = -2;
                                        selectedFoodGrainId = "";
                                    } // End of else send value back that nothing is selected
                                } // End if it is survey eligible
                            } // End of it is not a top level food grain

                            // Create a FoodGrain object with the above data elements
                            FoodGrain foodGrain = new FoodGrain(foodGrainId,
                                                                foodGrainName,
                                                                foodGrainNameHi,
                                                                (surveyEligibilityFlag.equals("Y")),
                                                                false);
                            // Add the food grain to the top level or other food grains list
                            if (topLevelFlag.equals("Y")) {
                                topLevelFoodGrains.add(foodGrain);
                            } else {
                                otherFoodGrains.add(foodGrain);
                            }
                        } // End of foodGrainsArray
                        // The following operations will set the desired food grain as the selected one
                        if (otherFoodGrainsCounter > 0 && selectedOtherFoodGrainIndexPosition >= 0) {
                            otherFoodGrains.get(selectedOtherFoodGrainIndexPosition).setSelected(true);
                        } // End of code for setting a desired other food grain as the selected one
                        // Add the "other" food grain
                        FoodGrain foodGrain = new FoodGrain("",
                                                            appContext.getString(R.string.label_otherFoodGrains),
                                                            appContext.getString(R.string.label_otherFoodGrains_hi),
                                                            true,
                                                            true);
                            topLevelFoodGrains.add(foodGrain);
                        // Calling notify is IMPORTANT
                        topLevelFoodGrainArrayAdapter.notifyDataSetChanged();
                        otherFoodGrainArrayAdapter.notifyDataSetChanged();
                    } catch(Exception exception) {
                        Log.d(this.getClass().getSimpleName(), exception.getMessage());
                    } // End of try-catch block
                } else {
                    GenericUtils.handleGenericHttpErrors(thisActivity,
                                                         this.getClass().getSimpleName(),
                                                         httpErrorResponseCode,
                                                         httpErrorResponseMessage);
                } // End of else handle generic http errors
                break;
            case "SignOut":
                // Only a 401 shows the server message to the user. Other error codes are not shown
                // here.
                if (httpErrorResponseCode != null) {
                    if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext,
                                       httpErrorResponseMessage,
                                       Toast.LENGTH_LONG).show();
                    } // End of Unauthenticated access
                } // End of error
                // Whatever be the outcome, we delete the session cache file and move the user to the Login screen
                GenericUtils.deleteSessionCacheFile(thisActivity, this.getClass().getSimpleName());
                // After this the user should be routed back to the Sign in screen
                Intent intent = new Intent(this, LoginActivity.class);
                // With CLEAR_TOP, screens above an existing LoginActivity in the task are
                // finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                GenericUtils.handleGenericHttpErrors(thisActivity,
                                                     this.getClass().getSimpleName(),
                                                     httpErrorResponseCode,
                                                     httpErrorResponseMessage);
                break;
        }
    } // End of method onHttpResponseReceived

    /**
     * Stops with a bilingual toast while no grain is chosen. Survey type is "P" for the
     * procurement center button and "G" for any other view.
     */
    public void gotoGeneralDetailsPart1(View view) {
        // Check if any food grain has been selected
        if (selectedFoodGrainId.equals("")) {
            Toast.makeText(appContext,
                    String.format("%s / %s",
                            appContext.getString(R.string.toast_foodGrain),
                            appContext.getString(R.string.toast_foodGrain_hi)),
                    Toast.LENGTH_LONG).show();
            return;
        } // End if no food grain select is made
        // Get the survey type based on the button that was pressed
        String surveyType;
        if (view.getId() == R.id.newSurvey_button_procurementCenterSurvey) {
            surveyType = "P";
        } else {
            surveyType = "G";
        } // End of if, else block

        // If selection has been made, then route to the General Details Part 1 activity
        Intent intent = new Intent(this, GeneralDetailsPart1Activity.class);
        // Send the surveyorId, sessionId and foodGrainId as parameters
        intent.putExtra(EXTRA_surveyorId, surveyorId);
        intent.putExtra(EXTRA_sessionId, sessionId);
        intent.putExtra(EXTRA_foodGrainId, selectedFoodGrainId);
        intent.putExtra(EXTRA_surveyType, surveyType);
        // Notice that we are starting the activity with the unique code
        Log.d(this.getClass().getSimpleName(), "Going to a new screen");
        startActivityForResult(intent, REQUEST_CODE_GENERAL_DETAILS_PART1_ACTIVITY);
    } // End of method gotoGeneralDetailsPart1

    private void sendHttpRequestSignOut() {
        HashMap<String, String> params =  new HashMap<>();
        // Both ids are URI-encoded before being sent as request parameters.
        params.put("userId", Uri.encode(surveyorId));
        params.put("sessionId", Uri.encode(sessionId));
        // Make a call to the backend server API
        String baseUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST,
                                      baseUrl,
                                      "ap_zenvavia_surveyor_sign_out", params);
        // The tag must match the "SignOut" case in onHttpResponseReceived.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SignOut");
        sendHttpRequestTask.execute(httpApi);
        // Navigate the user to the Login screen, signed out, in place of the screens above it
        GenericUtils.deleteSessionCacheFile(thisActivity, this.getClass().getSimpleName());
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void sendHttpRequestFetchFoodGrains() {
        HashMap<String, String> params =  new HashMap<>();
        // Make a call to the backend server API
        String baseUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST,
                                      baseUrl,
                                      "ap_zenvavia_food_grains_fetch", params);
        // The tag must match the "FetchFoodGrains" case. Any other tag falls through to the
        // generic error handler.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "FetchFoodGrains");
        sendHttpRequestTask.execute(httpApi);
    } // End of method sendHttpRequestFetchFoodGrains()

} // End of Class NewSurveyActivity
