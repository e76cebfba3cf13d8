/*
 * Shows the signed-in surveyor's surveys in a list fetched from the server, and opens the screens
 * for a chosen survey, a new survey, a password change or sign-out. onCreate resolves the theme
 * colours, reads the surveyor and session ids from the launching intent, attaches a
 * SurveyArrayAdapter over an empty list and sends the FetchSurveys request. Both server calls go
 * through SendHttpRequestTask tagged with a request type, and each reply comes back to
 * onHttpResponseReceived, which switches on that tag. The surveyorId and sessionId fields are set
 * in onCreate and copied into every outgoing intent and request.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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

public class SurveysActivity extends AppCompatActivity implements OnHttpResponseReceived {

    /**
     * Request codes for the screens started for a result; each value differs, so results can be
     * told apart in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    private static final int REQUEST_CODE_NEW_SURVEY_ACTIVITY = 2;
    private static final int REQUEST_CODE_GENERAL_DETAILS_PART1_ACTIVITY = 3;

    /**
     * Intent extra keys prefixed with the package name. This class reads the first two from its
     * launching intent and writes all six into the intents it starts.
     */
    public final static String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    public final static String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public final static String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
    public final static String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public final static String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
    public final static String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";

    /**
     * Holds this activity so the anonymous listener classes, where "this" means the listener, can
     * still pass the activity as an Intent context.
     */
    private Activity thisActivity;
    private Context appContext;
    private Resources.Theme currentTheme;
    /**
     * Colour resource ids resolved from theme attributes in onCreate. They are handed to the
     * adapter and used for the toolbar background and the dialog button text.
     */
    private int colorPrimaryResourceId;
    private int colorPrimaryDarkResourceId;
    private int colorBackgroundFloatingResourceId;
    private int colorAccentResourceId;
    private int colorControlNormalResourceId;
    private int colorHintTextResourceId;

    /**
     * Set only from the launching intent when the caller is one of the activities listed in
     * onCreate; otherwise both stay null.
     */
    private String surveyorId;
    private String sessionId;

    private Toolbar toolbar_logoTitle;
    private ListView listView_surveys;
    private Button button_newSurvey;

    /**
     * Backing list shared with surveyArrayAdapter; FetchSurveys replies add to it in place.
     */
    private ArrayList<Survey> surveys;
    private SurveyArrayAdapter surveyArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        thisActivity = this;

        // The theme is applied before getTheme() and setContentView, so both the colour lookups
        // and the inflated layout use it.
        GenericUtils.setTheme(this);

        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);

        setContentView(R.layout.activity_surveys);
        toolbar_logoTitle = findViewById(R.id.surveys_toolbar_logoTitle);
        listView_surveys = findViewById(R.id.surveys_listView_surveys);
        button_newSurvey = findViewById(R.id.surveys_button_newSurvey);

        Intent intent = getIntent();

        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult. Every listed caller supplies the same two extras. A caller that
        // is not listed, or a plain startActivity launch, leaves both ids null.
        if (getCallingActivity() != null) {
            Log.d(getClass().getSimpleName(), "getCallingActivity is not null");
            if (getCallingActivity().getShortClassName().equals(".LoginActivity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".NewSurveyActivity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".GeneralDetailsPart1Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".GeneralDetailsPart2Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".GeneralDetailsPart3Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".TestSpecificationsPart1Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".TestSpecificationsPart2Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            } else if (getCallingActivity().getShortClassName().equals(".TestSpecificationsPart3Activity")) {
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
            }
        }

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);

        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_mySurveys));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_mySurveys_hi));

        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        GenericUtils.setActionbarTextSize(this, getClass().getSimpleName(), toolbar_logoTitle, 14);

        // The toolbar is fully styled before it becomes the support action bar, and the title
        // stays shown while the Up arrow is turned off.
        setSupportActionBar(toolbar_logoTitle);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        button_newSurvey.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_newSurvey.setText(String.format("%s / %s", appContext.getString(R.string.action_newSurvey), appContext.getString(R.string.action_newSurvey_hi)));

        // The adapter is built over the empty list before the fetch is sent, so the reply only has
        // to add items and notify.
        surveys = new ArrayList<Survey>();
        surveyArrayAdapter = new SurveyArrayAdapter(this, surveys, colorPrimaryResourceId, colorPrimaryDarkResourceId, colorBackgroundFloatingResourceId, colorAccentResourceId, colorControlNormalResourceId, colorHintTextResourceId);
        listView_surveys.setAdapter(surveyArrayAdapter);

        // Listeners are attached before the fetch, so a tap is handled as soon as rows appear.
        setupUserActionListeners();
        sendHttpRequestFetchSurveys();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity, so Back does
        // not return to an earlier screen. The home item takes the same path.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Items are taken by position, so the entries in R.menu.toolbar_menu must stay in the
        // order change password, version, sign out for these titles to match.
        MenuItem menuItem_action_changePassword = menu.getItem(0);
        MenuItem menuItem_action_version = menu.getItem(1);
        MenuItem menuItem_action_signOut = menu.getItem(2);

        menuItem_action_changePassword.setTitle(appContext.getString(R.string.action_changePassword));
        menuItem_action_version.setTitle(appContext.getString(R.string.action_version));
        menuItem_action_signOut.setTitle(appContext.getString(R.string.action_signOut));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each item handled here returns true; any other id goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_changePassword) {
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            intent.putExtra(EXTRA_surveyorId, this.surveyorId);
            intent.putExtra(EXTRA_sessionId, this.sessionId);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        } else if (id == R.id.action_version) {

            // Any failure, such as the package lookup throwing NameNotFoundException, is caught
            // and logged, and the item still counts as handled.
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                String currentVersion = packageInfo.versionName;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
                // The message is the app name followed by versionName; OK only dismisses the
                // dialog.
                alertDialogBuilder.setMessage(appContext.getString(R.string.app_name) + " " + currentVersion);

                alertDialogBuilder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // The window background and button colours are set after show(), because the
                // dialog's buttons exist only once it has been shown. A theme drawable id of -1
                // means no background is applied.
                Window window = alertDialog.getWindow();
                int themeBackgroundResourceId = GenericUtils.getThemeDrawable();
                if ((window != null) && (themeBackgroundResourceId != -1)) {
                    window.setBackgroundDrawableResource(themeBackgroundResourceId);
                }

                Button button_positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button_positive.setAllCaps(false);
                button_positive.setTextColor(getResources().getColor(colorControlNormalResourceId));

            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), e.getMessage());
            }
            return true;
        } else if (id == R.id.action_signOut) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
            alertDialogBuilder.setMessage(appContext.getString(R.string.action_signOut));

            // Yes sends the sign-out request; No only logs, and the dialog closes.
            alertDialogBuilder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Log.d(getClass().getSimpleName(), "Confirmed signing out");
                    sendHttpRequestSignOut();
                }
            });

            alertDialogBuilder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    Log.d(getClass().getSimpleName(), "Cancelling signing out");
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            Window window = alertDialog.getWindow();
            int themeBackgroundResourceId = GenericUtils.getThemeDrawable();
            if ((window != null) && (themeBackgroundResourceId != -1)) {
                window.setBackgroundDrawableResource(themeBackgroundResourceId);
            }

            Button button_positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button button_negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            button_positive.setAllCaps(false);
            button_positive.setTextColor(getResources().getColor(colorControlNormalResourceId));

            button_negative.setAllCaps(false);
            button_negative.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // ZXing's parseActivityResult returns a result only for the scanner's own request code, so
        // results from the change-password, new-survey and survey screens take the else branch. A
        // scan with null contents means the scan was abandoned, and a "Cancelled" toast is shown.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            if (scanContent == null) {
                Toast toast = Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void setupUserActionListeners() {

        // position indexes the same surveys list the adapter draws, so the tapped row maps to the
        // survey that opens. Every status, "L" included, opens GeneralDetailsPart1Activity with
        // the row's ids, type and status.
        listView_surveys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String surveyId = surveys.get(position).getSurveyId();
                String foodGrainId = surveys.get(position).getFoodGrainId();
                String surveyType = surveys.get(position).getSurveyType();
                String surveyStatusCode = surveys.get(position).getSurveyStatusCode();

                Log.d("########", "surveyId=" + surveyId);

                Intent intent;
                intent = new Intent(thisActivity, GeneralDetailsPart1Activity.class);
                intent.putExtra(EXTRA_surveyorId, surveyorId);
                intent.putExtra(EXTRA_sessionId, sessionId);
                intent.putExtra(EXTRA_surveyId, surveyId);
                intent.putExtra(EXTRA_foodGrainId, foodGrainId);
                intent.putExtra(EXTRA_surveyType, surveyType);
                intent.putExtra(EXTRA_surveyStatusCode, surveyStatusCode);

                Log.d(getClass().getSimpleName(), "Going to a new screen");
                startActivityForResult(intent, REQUEST_CODE_GENERAL_DETAILS_PART1_ACTIVITY);
            }
        });
    }

    /**
     * Called by SendHttpRequestTask with the tag given when the request was sent. An
     * httpErrorResponseCode key in the reply JSON marks a failed call, and the checks below treat
     * a null code as success.
     */
    public void onHttpResponseReceived(String requestType, String response) {
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        JsonHandler jsonHandlerResponse = new JsonHandler(response);
        String httpErrorResponseCode = jsonHandlerResponse.getKeyValue("httpErrorResponseCode");
        String httpErrorResponseMessage = jsonHandlerResponse.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            // Sign-out always finishes locally: a 401 only adds a toast with the server's message,
            // then the session cache is deleted and LoginActivity is opened.
            case "SignOut" :
                if (httpErrorResponseCode != null) {
                    // The code must be numeric here, or parseInt throws.
                    if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext, httpErrorResponseMessage, Toast.LENGTH_LONG).show();
                    }
                }

                GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
                Intent intent = new Intent(this, LoginActivity.class);
                // Clear the activities above LoginActivity if it is already in the task
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                break;

            case "FetchSurveys" :
                // On error, GenericUtils handles the reply and the list is left unchanged.
                if (httpErrorResponseCode != null) {
                    GenericUtils.handleGenericHttpErrors(this, getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
                } else {
                    try {
                        // A successful reply is a JSON array. Each element is read as a string,
                        // parsed again by JsonHandler, and each field is passed through decodeUrl
                        // before it is used.
                        JSONArray surveysJSONArray = new JSONArray(response);

                        for (int i = 0; i < surveysJSONArray.length(); i++) {
                            JsonHandler jsonHandlerArrayResponse = new JsonHandler(surveysJSONArray.optString(i));

                            String surveyId = jsonHandlerArrayResponse.getKeyValue("surveyId");
                            surveyId = GenericUtils.decodeUrl(surveyId);

                            String foodGrainId = jsonHandlerArrayResponse.getKeyValue("foodGrainId");
                            foodGrainId = GenericUtils.decodeUrl(foodGrainId);

                            String foodGrainName = jsonHandlerArrayResponse.getKeyValue("foodGrainName");
                            foodGrainName = GenericUtils.decodeUrl(foodGrainName);

                            String foodGrainNameHi = jsonHandlerArrayResponse.getKeyValue("foodGrainNameHi");
                            foodGrainNameHi = GenericUtils.decodeUrl(foodGrainNameHi);

                            String surveyType = jsonHandlerArrayResponse.getKeyValue("surveyType");
                            surveyType = GenericUtils.decodeUrl(surveyType);

                            String startDatetimeDisplay = jsonHandlerArrayResponse.getKeyValue("startDatetimeDisplay");
                            startDatetimeDisplay = GenericUtils.decodeUrl(startDatetimeDisplay);

                            String submissionDatetimeDisplay = jsonHandlerArrayResponse.getKeyValue("submissionDatetimeDisplay");
                            submissionDatetimeDisplay = GenericUtils.decodeUrl(submissionDatetimeDisplay);

                            String completionDatetimeDisplay = jsonHandlerArrayResponse.getKeyValue("completionDatetimeDisplay");
                            completionDatetimeDisplay = GenericUtils.decodeUrl(completionDatetimeDisplay);

                            String surveyStatusCode = jsonHandlerArrayResponse.getKeyValue("surveyStatusCode");
                            surveyStatusCode = GenericUtils.decodeUrl(surveyStatusCode);

                            Survey survey = new Survey(surveyId, foodGrainId, foodGrainName, foodGrainNameHi, surveyType, startDatetimeDisplay, submissionDatetimeDisplay, completionDatetimeDisplay, surveyStatusCode);
                            // Surveys are appended in response order after whatever the list
                            // already holds.
                            surveys.add(survey);
                        }

                        // Called once after the loop, so the list redraws one time. If parsing
                        // throws part-way, the surveys already added stay in the list, this call
                        // is skipped and the exception is logged.
                        surveyArrayAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }

                break;
            default:
                // Any other tag goes to the generic error handler with whatever error values were
                // parsed.
                GenericUtils.handleGenericHttpErrors(this, getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
        }
    }

    /**
     * Public with a single View parameter, which is the form Android needs for a handler named in
     * a layout's onClick attribute. This class sets no click listener on button_newSurvey itself.
     */
    public void gotoNewSurvey(View view) {
        Intent intent = new Intent(this, NewSurveyActivity.class);
        intent.putExtra(EXTRA_surveyorId, this.surveyorId);
        intent.putExtra(EXTRA_sessionId, this.sessionId);

        Log.d(getClass().getSimpleName(), "Going to a new screen");
        startActivityForResult(intent, REQUEST_CODE_NEW_SURVEY_ACTIVITY);
    }

    private void sendHttpRequestSignOut() {
        HashMap<String, String> params = new HashMap<>();
        // The sign-out call names the id "userId", while the fetch names it "surveyorId"; both
        // values are URI-encoded before sending.
        params.put("userId", Uri.encode(this.surveyorId));
        params.put("sessionId", Uri.encode(this.sessionId));

        String serverUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, serverUrl, "ap_zenvavia_surveyor_sign_out", params);

        // The "SignOut" tag routes the server's reply to the matching case in
        // onHttpResponseReceived.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SignOut");
        sendHttpRequestTask.execute(httpApi);

        // LoginActivity opens at once, signed out and in place of this screen, without waiting for
        // the reply. The SignOut response later deletes the session cache and opens it again with
        // CLEAR_TOP.
        GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void sendHttpRequestFetchSurveys() {
        HashMap<String, String> params = new HashMap<>();
        // Requests this surveyor's surveys with the same encoded ids the sign-out call uses.
        params.put("surveyorId", Uri.encode(this.surveyorId));
        params.put("sessionId", Uri.encode(this.sessionId));

        String serverUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, serverUrl, "ap_zenvavia_surveys_fetch", params);

        // The reply arrives in onHttpResponseReceived under "FetchSurveys" and fills the shared
        // surveys list.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "FetchSurveys");
        sendHttpRequestTask.execute(httpApi);
    }
}
