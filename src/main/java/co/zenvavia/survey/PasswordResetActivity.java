/*
 * Runs the first step of a password reset: it checks a typed email address, asks the server to
 * mail a one-time code to it, and on success opens OtpSubmissionActivity with that raw address and
 * the masked one the server returns. sendPasswordResetOtp validates the address and posts it
 * through SendHttpRequestTask tagged "SendPasswordResetOtp". The task's reply comes back through
 * onHttpResponseReceived, which switches on that tag. The email field is disabled when a request
 * is sent and re-enabled only if the reply is an error, so after a success it stays disabled.
 * Back, up and cancel all finish this screen with RESULT_CANCELED.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class PasswordResetActivity extends AppCompatActivity implements OnHttpResponseReceived {
    /**
     * Resource ids resolved in onCreate from the current theme's color attributes; only the
     * primary color is applied here, to the toolbar and the hint.
     */
    private int colorPrimaryResourceId, colorPrimaryDarkResourceId, colorBackgroundFloatingResourceId, colorAccentResourceId;
    private int colorControlNormalResourceId;
    private Resources.Theme currentTheme;

    private Context appContext;
    private Activity thisActivity;

    private Toolbar toolbar_logoTitle;
    private ImageView imageView_logo;
    private EditText editText_emailAddress;
    private Button button_sendOtp, button_cancel;

    /**
     * OtpSubmissionActivity reads its extras back through these same constants, so the keys are
     * defined in one place.
     */
    public static final String EXTRA_emailAddress = "co.zenvavia.survey.emailAddress";
    public static final String EXTRA_maskedEmailAddress = "co.zenvavia.survey.maskedEmailAddress";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        thisActivity = this;
        // The theme is set before it is read back and before the layout is inflated, so the color
        // ids and the views follow it.
        GenericUtils.setTheme(this);
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        setContentView(R.layout.activity_password_reset);

        toolbar_logoTitle= findViewById(R.id.passwordReset_toolbar_logoTitle);
        imageView_logo = findViewById(R.id.passwordReset_imageView_logo);
        editText_emailAddress = findViewById(R.id.passwordReset_editText_emailAddress);
        button_sendOtp = findViewById(R.id.passwordReset_button_sendOtp);
        button_cancel = findViewById(R.id.passwordReset_button_cancel);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title));
        GenericUtils.setActionbarLogo(this, this.getClass().getSimpleName(), toolbar_logoTitle);

        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        editText_emailAddress.setHint(GenericUtils.getColoredString(this, appContext.getString(R.string.hint_emailAddress), colorPrimaryResourceId));
        button_sendOtp.setText(appContext.getString(R.string.action_sendOtp));
        button_cancel.setText(appContext.getString(R.string.action_cancel));

        editText_emailAddress.setBackgroundResource(GenericUtils.getEditTextDrawable());
        button_sendOtp.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        button_cancel.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

        setupUserActionListeners();
    }

    /**
     * A caller that started this screen for a result receives RESULT_CANCELED in its
     * onActivityResult; the up arrow and the cancel button both end up here.
     */
    @Override
    public void onBackPressed() {
        // User intends to cancel this sub-activity, hence the result is RESULT_CANCELED
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        finish();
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
        // The listener runs on every focus change, whether focus is gained or lost. The old error
        // is cleared first, and a new one is set only for a non-empty address that fails the
        // platform email pattern, so an empty field shows no error here; sendPasswordResetOtp
        // catches an empty field instead.
        editText_emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText_emailAddress.setError(null);
                String emailAddress = editText_emailAddress.getText().toString().trim();

                if (!emailAddress.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                    editText_emailAddress.setError(appContext.getString(R.string.validation_invalid_email_address));
                }
            }
        });
    }

    @Override
    public void onHttpResponseReceived(String requestType, String response) {
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(this.getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        JsonHandler jsonHandler = new JsonHandler(response);
        String responseError = jsonHandler.getKeyValue("httpErrorResponseCode");
        String errorMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");

        switch (requestType) {
            case "SendPasswordResetOtp":
                if (responseError == null) { // No Error
                    Log.d(this.getClass().getSimpleName(), "OTP sent, launching OTP submission screen");
                    String maskedEmailAddress = jsonHandler.getKeyValue("maskedEmailAddress");
                    // The raw address is read again from the field, which has stayed disabled
                    // since the send, so it is the same text that was posted.
                    String emailAddress = editText_emailAddress.getText().toString().trim();

                    Intent intent = new Intent(PasswordResetActivity.this, OtpSubmissionActivity.class);
                    intent.putExtra(EXTRA_emailAddress, emailAddress);
                    intent.putExtra(EXTRA_maskedEmailAddress, maskedEmailAddress);
                    // Plain startActivity leaves this screen on the back stack beneath the OTP
                    // screen and expects no result from it.
                    startActivity(intent);
                } else {
                    // Re-enabling the field on error lets the user correct the address and send
                    // again.
                    editText_emailAddress.setEnabled(true);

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

    /**
     * Applies an emptiness check plus the same pattern check the focus listener uses, and sends
     * nothing if either fails; for example "user@" is not empty but fails Patterns.EMAIL_ADDRESS.
     */
    public void sendPasswordResetOtp(View view) {
        String emailAddress = editText_emailAddress.getText().toString().trim();
        if (emailAddress.equals("")) {
            editText_emailAddress.setError(appContext.getString(R.string.validation_empty));
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) { // Invalid email address
            editText_emailAddress.setError(appContext.getString(R.string.validation_invalid_email_address));
            return;
        }
        // Disabling the field keeps the address fixed until the reply arrives, which the success
        // branch relies on when it reads the field again.
        editText_emailAddress.setEnabled(false);

        HashMap<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("emailAddress", Uri.encode(emailAddress));
        // resend N marks this as the first send; OtpSubmissionActivity posts Y to the same
        // endpoint for repeats.
        requestParameters.put("resend", Uri.encode("N"));

        String url = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, url, "ap_cedmaplms_student_password_reset_otp_send", requestParameters);

        // The tag must match the case label in onHttpResponseReceived exactly, or the reply is
        // ignored.
        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SendPasswordResetOtp");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * The View parameter fits the click-handler signature and is not read; cancelling behaves
     * exactly like back.
     */
    public void cancelPasswordReset(View view) {
        onBackPressed();
    }
}
