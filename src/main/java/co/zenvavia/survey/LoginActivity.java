/*
 * Shows a sign-in screen unless a readable session cache file exists, in which case it opens
 * SurveysActivity at once with the cached surveyor id and session id as extras. On the login path,
 * onCreate applies the theme, builds the paired "first / _hi" labels and hints, wires phone number
 * formatting and validation, and requests the server date. Each request goes to
 * SendHttpRequestTask with a type string, and onHttpResponseReceived switches on those same
 * strings. "GetCurrentDatetime" fills the date banner. "SignInWithPassword" writes the returned
 * ids to the cache file, as two lines in a fixed order, and opens SurveysActivity, which links the
 * next startup to this sign-in.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * A login screen and the default screen that offers login via an API call.
 */
public class LoginActivity extends AppCompatActivity implements OnHttpResponseReceived {

    //
    //  Request code for the next Activity to return to current activity
    //
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 1;
    /**
     * Tags the PasswordResetActivity launch so its returned result can be told apart from
     * SurveysActivity's, which uses code 1.
     */
    private static final int REQUEST_CODE_PASSWORD_RESET_ACTIVITY = 2;

    private EditText
            editText_mobilePhoneNumber,                                                 // Surveyer's mobile number entered
            editText_password;                                                          // surveyor password entered
    private TextView
            textView_currentDateLongDisplay,                                            // Long date and time returned from API call to the API server
            textView_advise,                                                            // Advise (login instruction)
            textView_adviseHi;
    private Button
            button_signIn;                                                              // Sign-in button
    private Context appContext;
    private Activity thisActivity;
    private Resources.Theme currentTheme;
    private int
            colorPrimaryResourceId,                                                     // App global color theme
            colorPrimaryDarkResourceId,                                                 // Status bar
            colorBackgroundFloatingResourceId,
            colorAccentResourceId,
            colorControlNormalResourceId,
            colorHintTextResourceId;

    /**
     * Both launch paths, the cached-session one in onCreate and the sign-in response, use these
     * keys, so SurveysActivity gets the ids under the same names either way.
     */
    public static final String
            EXTRA_surveyorId = "co.zenvavia.survey.surveyorId",               // Intent for next Activity - to pass surveyorId between activities
            EXTRA_sessionId = "co.zenvavia.survey.sessionId";                 // Intent for next Activity - to pass sessionId between activities
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        thisActivity = this;

        //
        //  An existing session in the cache skips the login screen
        //
        try {
            Log.d(getClass().getSimpleName(), "Reading session data from cache...");
            // Any IOException, including FileNotFoundException when no session was ever saved,
            // drops into the catch block that builds the login screen. The file holds surveyorId
            // on the first line and sessionId on the second, the order the sign-in response writes
            // them.
            FileInputStream fis = new FileInputStream(new File(getCacheDir(), getString(R.string.file_sessionInfo)));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String surveyorId = bufferedReader.readLine();
            String sessionId = bufferedReader.readLine();
            bufferedReader.close();
            Log.d(getClass().getSimpleName(), "surveyorId=" + surveyorId);
            Log.d(getClass().getSimpleName(), "Session data read successfully from cache...");
            //  Start next activity...
            Intent intent = new Intent(this, SurveysActivity.class);
            intent.putExtra(EXTRA_surveyorId, surveyorId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
        } catch (IOException e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
            // Called before getTheme() and setContentView, so any theme change it makes is seen by
            // the colour lookups below and by the inflated layout.
            GenericUtils.setTheme(this);
            currentTheme = getTheme();
            colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
            colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
            colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
            colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
            colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
            colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);
            setContentView(R.layout.activity_login);
            textView_currentDateLongDisplay = findViewById(R.id.login_textView_currentDateLongDisplay);
            textView_advise = findViewById(R.id.login_textView_advise);
            textView_adviseHi = findViewById(R.id.login_textView_adviseHi);
            editText_mobilePhoneNumber = findViewById(R.id.login_editText_mobilePhoneNumber);
            editText_password = findViewById(R.id.login_editText_password);
            button_signIn = findViewById(R.id.login_button_signIn);
            textView_currentDateLongDisplay.setBackgroundResource(GenericUtils.getAnnouncementDrawable());
            textView_advise.setText(appContext.getString(R.string.generic_login_advise));           //  Instruction, informing the user to login
            textView_adviseHi.setText(appContext.getString(R.string.generic_login_advise_hi));
            // Each label and hint joins a string with its _hi counterpart as "first / second"
            // through the "%s / %s" format.
            editText_mobilePhoneNumber.setHint(GenericUtils.getColoredString(this,                  //  Prompt - to enter the mobile number
                    String.format("%s / %s",
                            appContext.getString(R.string.hint_mobilePhoneNumber),
                            appContext.getString(R.string.hint_mobilePhoneNumber_hi)),
                    colorHintTextResourceId));
            editText_password.setHint(GenericUtils.getColoredString(this,                           //  Prompt - to enter the password
                    String.format("%s / %s",
                            appContext.getString(R.string.hint_password),
                            appContext.getString(R.string.hint_password_hi)),
                    colorHintTextResourceId));
            button_signIn.setText(String.format("%s / %s",                                          //  "SUBMIT" button - for posting data into the API service
                    appContext.getString(R.string.action_submit),
                    appContext.getString(R.string.action_submit_hi)));                              //  Setup UI styling...
            editText_mobilePhoneNumber.setBackgroundResource(GenericUtils.getEditTextDrawable());   //  mobilePhoneNumber's editText box
            editText_password.setBackgroundResource(GenericUtils.getEditTextDrawable());            //  password's editText box
            button_signIn.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());           //  "SUBMIT" button.
            // Must run after the findViewById calls, because the listeners dereference
            // editText_mobilePhoneNumber.
            setupTextChangeListeners();                                                             //  Apply pre-processing handlers
            // Tagged "GetCurrentDatetime", the same string as the case label that fills the date
            // banner in onHttpResponseReceived.
            sendHttpRequestGetCurrentDatetime();                                                    //  Call GetCurrentDatetime API...
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED with an empty intent to whatever started this activity, then
        // closes it instead of the default back behaviour.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Parses the response once and reads the two error keys shared by both request types, then
     * branches on requestType. A non-null httpErrorResponseCode marks a failure, and a requestType
     * matching neither case does nothing.
     */
    @Override
    public void onHttpResponseReceived(String requestType, String response) {

        String
                errorCode,
                errorMessage,
                currentDatetime,                       //  Current date and time on the server
                currentDateLongDisplay;                //  Long display form of the current date and time

        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);
        JsonHandler jsonHandler = new JsonHandler(response);
        errorCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        errorMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        switch(requestType) {
            case "GetCurrentDatetime":
                // On failure the banner keeps its previous text and only the server's message is
                // toasted.
                if (errorCode != null) {
                    Log.d(getClass().getSimpleName(),"Generic error");
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                currentDatetime = jsonHandler.getKeyValue("currentDatetime");
                currentDateLongDisplay = jsonHandler.getKeyValue("currentDateLongDisplay");
                String currentDateLongDisplayHindi = GenericUtils.getDateLongDisplayHi(currentDatetime);
                textView_currentDateLongDisplay.setText(currentDateLongDisplay);
                // Final banner text has two lines: the server's long display, the platform line
                // separator, then the form GenericUtils derives from the raw currentDatetime.
                textView_currentDateLongDisplay.setText(String.format("%s%s%s",
                        currentDateLongDisplay, System.getProperty("line.separator"), currentDateLongDisplayHindi));
                break;
            case "SignInWithPassword":
                if (errorCode == null) {
                    String
                            selectedSurveyorId,
                            selectedSessionId;

                    selectedSurveyorId = jsonHandler.getKeyValue("surveyorId");
                    selectedSessionId = jsonHandler.getKeyValue("sessionId");
                    //
                    //  Write the session data to a cache file, so that next time when the user opens the app
                    //  he is taken directly to the Surveys Screen, no need to re-enter credentials.
                    //
                    try {
                        Log.d(getClass().getSimpleName(),"Saving session data in cache...");
                        // Same directory and file name resource that onCreate reads, so a saved
                        // session skips this screen on the next launch.
                        File cacheFile = new File(getCacheDir(), getString(R.string.file_sessionInfo));
                        Log.d(getClass().getSimpleName(), "Session cache file=" + cacheFile.getPath());
                        // FileOutputStream without append mode replaces any earlier session file
                        // instead of adding to it.
                        FileOutputStream fos = new FileOutputStream(cacheFile);
                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                        BufferedWriter bufferedWriter = new BufferedWriter(osw);
                        // The write order, surveyorId then sessionId, each followed by a newline,
                        // must match the two readLine calls in onCreate.
                        bufferedWriter.write(selectedSurveyorId);
                        bufferedWriter.newLine();
                        bufferedWriter.write(selectedSessionId);
                        bufferedWriter.newLine();
                        bufferedWriter.close();
                        Log.d(getClass().getSimpleName(),"Session data saved successfully in cache");
                    } catch (IOException e) {
                        // A failed write is only logged; navigation below still proceeds, so the
                        // user signs in now but sees the login screen again on the next launch.
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                    //
                    //  Start next activity...
                    //
                    Log.d(getClass().getSimpleName(), "Creating SurveysActivity intent");
                    Intent intent = new Intent(this, SurveysActivity.class);
                    intent.putExtra(EXTRA_surveyorId, selectedSurveyorId);
                    intent.putExtra(EXTRA_sessionId, selectedSessionId);
                    // FLAG_ACTIVITY_CLEAR_TOP: if a SurveysActivity already sits in the task, the
                    // activities above it are cleared rather than stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                } else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    //
                    //  HTTP error 401 - Unauthorized
                    //
                    Log.d(getClass().getSimpleName(),"Incorrect credentials");
                    // Reached when httpErrorResponseCode parses to 401 (HTTP_UNAUTHORIZED), e.g.
                    // "401"; a fixed failure message is shown instead of the server's text.
                    Toast.makeText(appContext, appContext.getString(R.string.toast_login_failure), Toast.LENGTH_LONG).show();
                } else {
                    Log.d(getClass().getSimpleName(),"Generic error");
                    // Any other code, e.g. "500", shows the server's errorMessage as given.
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void setupTextChangeListeners() {
        // Reformats on every keystroke; only onTextChanged does work.
        editText_mobilePhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // setText inside the formatter fires onTextChanged again, so the watcher is
                // detached first and re-attached after, or the call would recurse without end.
                editText_mobilePhoneNumber.removeTextChangedListener(this);
                applyIndianMobileNumberFormatting(editText_mobilePhoneNumber, s);
                editText_mobilePhoneNumber.addTextChangedListener(this);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText_mobilePhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                int lengthPhoneNumberDigits;

                //  mobilePhoneNumber field lost focus - validate the number of digits

                if (!hasFocus) {
                    // Validates only when focus leaves the field, and an empty field is left
                    // alone. "98765 4321" has 9 digits and gets the error; "98765 43210" has 10
                    // and clears it.
                    String phoneNumber = editText_mobilePhoneNumber.getText().toString().trim();
                    if (!phoneNumber.isEmpty()) {
                        // Counts digits only, so the space inserted by the formatter does not
                        // count toward the 10.
                        lengthPhoneNumberDigits = phoneNumber.replaceAll("[^0-9]", "").length();
                        if (lengthPhoneNumberDigits == 10) {
                            editText_mobilePhoneNumber.setError(null);
                        } else {
                            editText_mobilePhoneNumber.setError(
                                    appContext.getString(R.string.validation_incomplete_phone_number));
                        }
                    }
                }
            }
        });
    }

    /**
     * The View parameter gives this the signature of an android:onClick handler; all validation
     * happens in sendHttpRequestSignInWithPassword.
     */
    public void signIn(View v) {
        sendHttpRequestSignInWithPassword();
    }

    // "Forgot password?": reset it by an e-mailed OTP
    public void gotoPasswordReset(View v) {
        // Launched with request code 2 so its result is distinguishable from the surveys screen's.
        startActivityForResult(new Intent(this, PasswordResetActivity.class), REQUEST_CODE_PASSWORD_RESET_ACTIVITY);
    }

    private void sendHttpRequestGetCurrentDatetime() {
        // The date request sends an empty parameter map; only the function name identifies it.
        HashMap<String, String> params = new HashMap<>();
        String
                uriHttpApiServer = appContext.getString(R.string.app_server_url),
                functionName = "ap_zenvavia_current_datetime_get";
        HttpApi httpApi = new HttpApi(HttpApi.POST, uriHttpApiServer, functionName,  params);
        new SendHttpRequestTask(this, "GetCurrentDatetime").execute(httpApi);
    }

    private void sendHttpRequestSignInWithPassword()
    {
        boolean cancel = false;
        String
                password,
                mobilePhoneNumber;

        //
        //  Validate that both fields are filled in
        //
        mobilePhoneNumber = editText_mobilePhoneNumber.getText().toString().trim();
        // Both fields are checked before returning, so both errors can show at once.
        // Whitespace-only input counts as empty, and the trimmed password is what gets sent.
        if (mobilePhoneNumber.equals("")) {
            cancel = true;
            editText_mobilePhoneNumber.setError(String.format("%s / %s",
                    appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
        }
        password = editText_password.getText().toString().trim();
        if (password.equals("")) {
            cancel = true;
            editText_password.setError(String.format("%s / %s",
                    appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
        }
        // Any empty field stops here and no request is sent.
        if (cancel) {
            return;
       }

        //
        //  If code reaches to this point, it means all the validations have been successfully passed
        //
        HashMap<String, String> params = new HashMap<>();
        // Uri.encode percent-encodes reserved characters, so the formatted number "98765 43210" is
        // sent as "98765%2043210"; the password is encoded the same way.
        params.put("mobilePhoneNumber", Uri.encode(mobilePhoneNumber));
        params.put("password", Uri.encode(password));
        String
                uriHttpApiServer = appContext.getString(R.string.app_server_url),
                functionName = "ap_zenvavia_surveyor_sign_in";
        HttpApi httpApi = new HttpApi(HttpApi.POST, uriHttpApiServer, functionName,  params);
        // Tagged "SignInWithPassword", matching the case in onHttpResponseReceived that saves the
        // session and navigates.
        new SendHttpRequestTask(this, "SignInWithPassword").execute(httpApi);
    }

    //
    //  Formats the digits typed as two groups of five (e.g. 12345 67890), at most ten digits
    //
    private void applyIndianMobileNumberFormatting(EditText editText, CharSequence s) {

        String phoneNumber = s.toString();
        // Strips everything but digits first, so pasted text like "+91-98765" becomes "9198765"
        // before grouping.
        String phoneNumberRaw = phoneNumber.replaceAll("[^0-9]", "");
        String phoneNumberFormatted = "";
        int phoneNumberLength = phoneNumberRaw.length();
        // More than ten digits: the extras are dropped. "98765432101" (11 digits) becomes "98765
        // 43210".
        if (phoneNumberLength > 10) {
            phoneNumberFormatted = phoneNumberRaw.substring(0, 5) + " " + phoneNumberRaw.substring(5, 10);
        } else if (phoneNumberLength > 5) {
            // Six to ten digits get a space after the fifth: "9876543" becomes "98765 43".
            phoneNumberFormatted = phoneNumberRaw.substring(0, 5) + " " + phoneNumberRaw.substring(5, phoneNumberLength);
        } else {
            // Five or fewer digits stay as typed, and an empty field stays empty.
            phoneNumberFormatted = phoneNumberRaw;
        }
        editText.setText(phoneNumberFormatted);
        // setText moves the caret, so it is put back at the end; an edit in the middle therefore
        // leaves the caret at the end of the field.
        editText.setSelection(phoneNumberFormatted.length());
    }

}
