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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity implements OnHttpResponseReceived {

	private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 1;

	private Context appContext;
	private Resources.Theme currentTheme;

	private Toolbar toolbar_logoTitle;
	private EditText editText_oldPassword;
	private EditText editText_newPassword;
	private EditText editText_reenterNewPassword;
	private Button button_submit;

	//IDs accessed from the resources
	private int colorPrimaryResourceId;
	private int colorPrimaryDarkResourceId;
	private int colorBackgroundFloatingResourceId;
	private int colorAccentResourceId;
	private int colorControlNormalResourceId;

	//Other local variables
	private Activity thisActivity;

	private String userId;
	private String sessionId;
	private Boolean isChangeAfterReset;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		thisActivity = this;

		//Set the theme
		GenericUtils.setTheme(thisActivity);

		//Get the respective theme color attribute resource IDs from the set theme.
		currentTheme = getTheme();
		colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
		colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
		colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
		colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
		colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

		setContentView(R.layout.activity_change_password);

		//Find the views by id
		toolbar_logoTitle = findViewById(R.id.changePassword_toolbar_logoTitle);
		editText_oldPassword = findViewById(R.id.changePassword_editText_oldPassword);
		editText_newPassword = findViewById(R.id.changePassword_editText_newPassword);
		editText_reenterNewPassword = findViewById(R.id.changePassword_editText_reenterNewPassword);
		button_submit = findViewById(R.id.changePassword_button_submit);

		isChangeAfterReset = false;

		//Get the intent that started this activity and extract the user and session IDs
		Intent intent = getIntent();

		//When started from the OtpSubmissionActivity, the password has been reset, so the old password is not asked for.
		//Every other caller (the menu of a screen) changes the password with the old one and the current session.
		if (!getCallingActivity().getShortClassName().equals(".OtpSubmissionActivity")){
			userId = intent.getStringExtra("co.zenvavia.survey.surveyorId");
			sessionId = intent.getStringExtra("co.zenvavia.survey.sessionId");
		}
		else{
			userId = intent.getStringExtra("co.zenvavia.survey.studentId");
			editText_oldPassword.setVisibility(View.GONE);
			isChangeAfterReset = true;
		}

		//Set the toolbar's background color
		toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
		toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground); //Set the app logo
		toolbar_logoTitle.setTitle(appContext.getString(R.string.app_title)); //Set the app title
		GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle); //Set the background logo, dimensions and padding to scale it properly

		//Set the support action bar and get access to it
		setSupportActionBar(toolbar_logoTitle);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null){
			actionbar.setDisplayShowTitleEnabled(true); //Show the title
			actionbar.setDisplayHomeAsUpEnabled(true); //Get ready for the back button
		}

		//Set the edit text and button backgrounds
		editText_oldPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
		editText_newPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
		editText_reenterNewPassword.setBackgroundResource(GenericUtils.getEditTextDrawable());
		button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());

		//Set the hint strings for the edit texts and the text for the submit button
		editText_oldPassword.setHint(GenericUtils.getColoredString(thisActivity, appContext.getString(R.string.hint_oldPassword), colorPrimaryResourceId));
		editText_newPassword.setHint(GenericUtils.getColoredString(thisActivity, appContext.getString(R.string.hint_newPassword), colorPrimaryResourceId));
		editText_reenterNewPassword.setHint(GenericUtils.getColoredString(thisActivity, appContext.getString(R.string.hint_reenterNewPassword), colorPrimaryResourceId));
		button_submit.setText(appContext.getString(R.string.action_submit));

		setupUserActionListeners();
	}


	//This method is called when back button is pressed in the activity
	@Override
	public void onBackPressed() {
		//If this is not a change after a reset, just return to the calling activity
		if (!isChangeAfterReset){
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}
		//Otherwise start the SurveysActivity
		else{
			Intent intent = new Intent(thisActivity, SurveysActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int currentId = item.getItemId();
		if (currentId == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	private void setupUserActionListeners() {
		editText_newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					String password, passwordReentered;

					editText_newPassword.setError(null);
					password = editText_newPassword.getText().toString().trim();
					if (password.isEmpty() || password.length() < 4)
						editText_newPassword.setError(appContext.getString(R.string.validation_password));

					editText_reenterNewPassword.setError(null);
					passwordReentered = editText_reenterNewPassword.getText().toString().trim();
					if (!passwordReentered.equals(password))
						editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));

				}
			}
		});

		editText_reenterNewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					String passwordReentered, password;

					editText_reenterNewPassword.setError(null);
					passwordReentered = editText_reenterNewPassword.getText().toString().trim();
					password = editText_newPassword.getText().toString().trim();
					if (!passwordReentered.equals(password))
						editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));
				}
			}
		});
	}


	@Override
	public void onHttpResponseReceived(String requestType, String response) {
		Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
		Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

		JsonHandler jsonHandler = new JsonHandler(response);
		String errorCode = jsonHandler.getKeyValue("httpErrorResponseCode");

		switch (requestType) {
			case "ChangePassword":
				if (errorCode == null){
					Toast.makeText(appContext, appContext.getString(R.string.toast_password_changed), Toast.LENGTH_LONG).show();
					//If the password is changed after a reset, start the SurveysActivity
					if (!isChangeAfterReset){
						Log.d(getClass().getSimpleName(), "Password changed, returning to home activity");
						finish();
					}
					else{
						Intent intent = new Intent(thisActivity, SurveysActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
					}
				}
				else {
					if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
						Log.d(getClass().getSimpleName(), "Old password incorrect");
						Toast.makeText(appContext, appContext.getString(R.string.toast_old_password_incorrect), Toast.LENGTH_LONG).show();
					}
					else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_CONFLICT){
						Log.d(getClass().getSimpleName(), "Old and new passwords are the same");
						Toast.makeText(appContext, appContext.getString(R.string.toast_passwords_not_different), Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
		}
	}

	public void sendHttpRequestChangePassword(View view){
		String oldPassword, newPassword, reenterNewPassword;
		oldPassword = (isChangeAfterReset) ? "" : editText_oldPassword.getText().toString().trim();
		newPassword = editText_newPassword.getText().toString().trim();
		reenterNewPassword = editText_reenterNewPassword.getText().toString().trim();

		//Validate the fields
		if (!isChangeAfterReset && editText_oldPassword.getError() == null && oldPassword.isEmpty())
			editText_oldPassword.setError(appContext.getString(R.string.validation_empty));
		if (editText_newPassword.getError() == null && (newPassword.isEmpty() || newPassword.length() < 4))
			editText_newPassword.setError(appContext.getString(R.string.validation_password));
		if (editText_reenterNewPassword.getError() == null){
			if (reenterNewPassword.isEmpty())
				editText_reenterNewPassword.setError(appContext.getString(R.string.validation_empty));
			else if (!reenterNewPassword.equals(newPassword))
				editText_reenterNewPassword.setError(appContext.getString(R.string.validation_password_mismatch));
		}

		//If there are no validation errors, send a HTTP request to change the password
		if ((isChangeAfterReset || editText_oldPassword.getError() == null) && editText_newPassword.getError() == null && editText_reenterNewPassword.getError() == null) {
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put("userId", Uri.encode(userId));
			if (!isChangeAfterReset) {
				hashMap.put("sessionId", Uri.encode(sessionId));
				hashMap.put("oldPassword", Uri.encode(editText_oldPassword.getText().toString().trim()));
			}
			hashMap.put("newPassword", Uri.encode(editText_newPassword.getText().toString().trim()));
			String remoteUrlBasicString = appContext.getString(R.string.app_server_url);
			HttpApi httpApi = new HttpApi(HttpApi.POST, remoteUrlBasicString, "ap_jsws_password_change", hashMap);
			new SendHttpRequestTask(thisActivity, "ChangePassword").execute(httpApi);
		}
	}

}
