/*
 * Runs the second step of a password reset: it shows where the one-time code was mailed, lets the
 * user submit that code or ask for a resend, and passes a verified student id on to
 * ChangePasswordActivity. onCreate reads the raw and masked email addresses from the extras
 * PasswordResetActivity puts on its intent, and keeps the raw address for both requests.
 * submitPasswordResetOtp and resendPasswordResetOtp each post through SendHttpRequestTask with a
 * request-type tag. The task calls back onHttpResponseReceived, which switches on that same tag,
 * so a tag changed on one side must be changed on the other.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class OtpSubmissionActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * Resource ids resolved in onCreate from the current theme's color attributes, so they follow
     * whichever theme GenericUtils.setTheme left in place.
     */
    private int colorPrimaryResourceId, colorPrimaryDarkResourceId, colorBackgroundFloatingResourceId, colorAccentResourceId;
    private int colorControlNormalResourceId;
    private Resources.Theme currentTheme;

    private Context appContext;
    private Activity thisActivity;

    private Toolbar toolbar_logoTitle;
    private ImageView imageView_logo;
    private TextView textView_advise;
    private EditText editText_verificationOtp;
    private Button button_submitOtp, button_resendOtp, button_cancel;

    /**
     * emailAddress is the raw address sent with every request; maskedEmailAddress is only for
     * display and is set once from the intent, because the resend handler works with its own local
     * copy.
     */
    private String emailAddress, maskedEmailAddress;

    /**
     * Key under which the server-returned student id is put on the intent that starts
     * ChangePasswordActivity.
     */
    public static final String EXTRA_studentId = "co.zenvavia.survey.studentId";
    /**
     * Request codes for the two screens this one starts for a result: the change-password screen
     * after a verified code, and the login screen on back.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 1;
    private static final int REQUEST_CODE_LOGIN_ACTIVITY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        thisActivity = this;
        // GenericUtils.setTheme runs before getTheme and setContentView, so the theme read back
        // for the color lookups and used to inflate the layout is the one it leaves in place.
        GenericUtils.setTheme(this);
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        setContentView(R.layout.activity_otp_submission);

        toolbar_logoTitle= findViewById(R.id.otpSubmission_toolbar_logoTitle);
        imageView_logo = findViewById(R.id.otpSubmission_imageView_logo);
        textView_advise = findViewById(R.id.otpSubmission_textView_advise);
        editText_verificationOtp = findViewById(R.id.otpSubmission_editText_verificationOtp);
        button_submitOtp = findViewById(R.id.otpSubmission_button_submitOtp);
        button_resendOtp = findViewById(R.id.otpSubmission_button_resendOtp);
        button_cancel = findViewById(R.id.otpSubmission_button_cancel);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));

        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);

        // The toolbar is configured first and then installed as the action bar; enabling
        // home-as-up makes its arrow arrive in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent callingIntent = getIntent();
        emailAddress = callingIntent.getStringExtra(PasswordResetActivity.EXTRA_emailAddress);
        maskedEmailAddress = callingIntent.getStringExtra(PasswordResetActivity.EXTRA_maskedEmailAddress);

        // The second format argument starts at "2"; after resends the handler rewrites this text
        // with "1" and then "0", in step with the resend button being hidden after the second
        // resend.
        textView_advise.setText(String.format(appContext.getString(R.string.generic_password_reset_otp_email), maskedEmailAddress, "2"));

        editText_verificationOtp.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_submitOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_resendOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_cancel.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        editText_verificationOtp.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_otp), colorPrimaryResourceId));
        button_submitOtp.setText(appContext.getString(R.string.action_submit));
        button_resendOtp.setText(appContext.getString(R.string.action_resendOtp));
        button_cancel.setText(appContext.getString(R.string.action_cancel));

        setupUserActionListeners();
    }

    /**
     * System back, the toolbar up arrow and the cancel button all come here, and none of them
     * simply finishes this screen: each routes to LoginActivity.
     */
    @Override
    public void onBackPressed() {
        // Return to the login screen, clearing the activities above it
        Intent intent = new Intent(OtpSubmissionActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_LOGIN_ACTIVITY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupUserActionListeners() {
    }

    /**
     * The View parameter fits the click-handler signature and is never read. An entry of only
     * spaces, such as "   ", trims to "" and just sets an error on the field, so no request is
     * sent.
     */
    public void submitPasswordResetOtp(View view) {
        String verificationOtp = editText_verificationOtp.getText().toString().trim();
        if (verificationOtp.equals("")) {
            editText_verificationOtp.setError(appContext.getString(R.string.validation_empty));
            return;
        }

        HashMap<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        requestParameters.put("verificationOtp", Uri.encode(verificationOtp));

        String url = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, url, "ap_cedmaplms_student_password_reset_otp_submit", requestParameters);

        // This tag comes back as requestType in onHttpResponseReceived and must equal its case
        // label exactly, or the reply is silently ignored.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SubmitPasswordResetOtp");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * Posts to the same endpoint PasswordResetActivity uses for the first send, differing only in
     * resend being Y rather than N; the reply carries the resend count that updates the advice
     * text and the button.
     */
    public void resendPasswordResetOtp(View view) {
        HashMap<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        requestParameters.put("resend", Uri.encode("Y"));

        String url = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, url, "ap_cedmaplms_student_password_reset_otp_send", requestParameters);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "ResendPasswordResetOtp");
        sendHttpRequestTask.execute(httpApi);
    }

    public void cancelOtpSubmission(View view) {
        onBackPressed();
    }

    @Override
    public void onHttpResponseReceived(String requestType, String response) {
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        JsonHandler jsonHandler = new JsonHandler(response);
        String responseError = jsonHandler.getKeyValue("httpErrorResponseCode");
        String errorMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "SubmitPasswordResetOtp":
                if (responseError == null) { // No Error
                    String studentId = jsonHandler.getKeyValue("studentId");

                    Log.d(this.getClass().getSimpleName(), "Account unlocked if needed, starting change password activity");
                    Toast.makeText(getApplicationContext(), appContext.getString(R.string.toast_set_new_password), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(OtpSubmissionActivity.this, ChangePasswordActivity.class);
                    intent.putExtra(EXTRA_studentId, studentId);
                    startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                } else {
                    // 401 picks the incorrect-code toast, 410 the unknown-account toast and 409
                    // the inactive-account toast; any other code shows the server's own message
                    // text.
                    if (Integer.parseInt(responseError) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(this.getClass().getSimpleName(), "Wrong OTP");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_incorrect_otp), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(responseError) == HttpURLConnection.HTTP_GONE) {
                        Log.d(this.getClass().getSimpleName(), "Unknown User ID");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_account_unknown), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(responseError) == HttpURLConnection.HTTP_CONFLICT) {
                        Log.d(this.getClass().getSimpleName(), "Unactivated account");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_account_inactive), Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case "ResendPasswordResetOtp":
                if (responseError == null) { // No Error
                    Log.d(this.getClass().getSimpleName(), "OTP resent");
                    // This local hides the field of the same name, so the field keeps the address
                    // from the intent while the advice text shows the one from this reply.
                    String maskedEmailAddress = jsonHandler.getKeyValue("maskedEmailAddress");
                    String otpResendCount = jsonHandler.getKeyValue("otpResendCount");

                    Toast.makeText(appContext, appContext.getString(R.string.toast_otp_resent), Toast.LENGTH_LONG).show();
                    // Trace: a first resend returns otpResendCount "1", which shows "1"; a second
                    // returns "2", which shows "0" and hides the button below, so no third resend
                    // can be asked for from this screen.
                    textView_advise.setText(String.format(appContext.getString(R.string.generic_password_reset_otp_email), maskedEmailAddress, (otpResendCount.equals("1"))?"1":"0"));

                    if (otpResendCount.equals("2")) {
                        button_resendOtp.setVisibility(View.GONE);
                    }
                } else {
                    // Resend errors have no 401 branch: 410 and 409 get their own toasts, and
                    // every other code, 401 included, shows the server message.
                    if (Integer.parseInt(responseError) == HttpURLConnection.HTTP_GONE) {
                        Log.d(this.getClass().getSimpleName(), "Unknown User ID");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_account_unknown), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(responseError) == HttpURLConnection.HTTP_CONFLICT) {
                        Log.d(this.getClass().getSimpleName(), "Unactivated account");
                        Toast.makeText(appContext, appContext.getString(R.string.toast_account_inactive), Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(this.getClass().getSimpleName(), "Generic error");
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
