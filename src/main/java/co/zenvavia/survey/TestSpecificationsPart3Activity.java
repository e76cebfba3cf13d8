/*
 * Shows the third test-specifications step of one survey. It fetches the survey from the server,
 * lets the user choose accept or reject, takes up to three pictures, and saves or submits. A
 * capture goes through a chain: the picture button clears the stored coordinates, location and
 * phone permissions are checked or requested, the last known location is read, the camera
 * permission is checked or requested, the camera app writes into a cache file, and
 * onActivityResult decodes that file and uploads it. Every server call is sent through
 * SendHttpRequestTask with a request-type string, and onHttpResponseReceived switches on that same
 * string to handle the reply. surveyStatusCode and surveyType are first read from the starting
 * intent and then replaced by the fetched survey; they decide which controls are enabled and which
 * picture slots are shown.
 */
package co.zenvavia.survey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * The activity passes itself, together with a request-type string, to each SendHttpRequestTask it
 * creates. onHttpResponseReceived is where those replies are handled.
 */
public class TestSpecificationsPart3Activity extends AppCompatActivity implements OnHttpResponseReceived {

  // Parameter variables received from another activity
  public final static String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
  /**
   * The same key strings are used when this screen starts ChangePasswordActivity and
   * SurveysActivity, so those screens read surveyorId and sessionId under these keys.
   */
  public final static String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
  public final static String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
  public final static String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
  public final static String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
  public final static String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";
  // Relevant parameter values
  private String surveyorId;
  /**
   * surveyId is later passed to Integer.parseInt to build the display id, so it has to hold a
   * decimal number. It is also sent as-is in every save and upload request.
   */
  private String sessionId;
  private String surveyId;
  private String foodGrainId;
  private String surveyType;
  private String surveyStatusCode;

  // Colors
  private Resources.Theme currentTheme;
  /**
   * Theme colour attributes are resolved into resource ids once in onCreate. Every later
   * getResources().getColor call uses these ids instead of resolving the attributes again.
   */
  private int colorPrimaryResourceId;
  private int colorPrimaryDarkResourceId;
  private int colorBackgroundFloatingResourceId;
  private int colorAccentResourceId;
  private int colorControlNormalResourceId;
  private int colorHintTextResourceId;

  // Activity variables
  private Context appContext;
  private Activity thisActivity;
  private ImageView imageView_previous;
  private ImageView imageView_home;
  private ImageView imageView_next;

  // User interface variables
  private Toolbar toolbar_logoTitle;
  private TextView textView_surveyDisplayId;
  private TextView textView_startDatetimeDisplay;
  private TextView textView_sampleAnalysisPlatePictureLabel;
  private ImageButton imageButton_sampleAnalysisPlatePicture;
  private Button button_accepted;
  private Button button_rejected;
  private ConstraintLayout constraintLayout_challanPicture;
  private TextView textView_challanPictureLabel;
  private ImageButton imageButton_challanPicture;
  private TextView textView_decisionNotePictureLabel;
  private ImageButton imageButton_decisionNotePicture;
  private Button button_submit;
  private TextView textView_completionStatusDesc;

  // App variables
  private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
  /**
   * Codes 3 to 5 mark the location step for the plate, challan and decision-note pictures, and
   * codes 6 to 8 mark the camera step for the same three pictures. The camera code is also the
   * request code given to the camera app, so onActivityResult and sendHttpRequestUploadImage tell
   * the picture apart by it. For example, a challan capture goes 4, then 7, then the upload type
   * "challan_picture".
   */
  private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 2;
  private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE = 3;
  private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE = 4;
  private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_DECISION_NOTE_PICTURE = 5;
  private static final int REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE = 6;
  private static final int REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE = 7;
  private static final int REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE = 8;
  private FusedLocationProviderClient fusedLocationProviderClient;
  /**
   * Path of the temporary file handed to the camera app. launchImageCapture sets it,
   * onActivityResult reads it, and onSaveInstanceState keeps it when the screen is recreated.
   */
  private String imageFilePath;
  /**
   * Holds the decoded capture only between onActivityResult and the compression step in
   * sendHttpRequestUploadImage.
   */
  private Bitmap bitmapCapturedImage;
  /**
   * Both coordinates are null until a last known location is found. Each capture start resets them
   * to null, so an upload carries coordinates only if they were read for that same capture.
   */
  private Double imageCaptureLatitude;
  private Double imageCaptureLongitude;
  /**
   * Each flag becomes true when the fetched survey already has that picture's path, or when an
   * upload reply for that picture succeeds. The submit check and both completion-flag rules read
   * these flags.
   */
  private Boolean isSampleAnalysisPlatePictureUploaded = false;
  private Boolean isChallanPictureUploaded = false;
  private Boolean isDecisionNotePictureUploaded = false;

  /**
   * Starts as true, so Accepted is highlighted until the survey is fetched. The request sends it
   * as "Y" or "N".
   */
  private Boolean selectedIsApproved = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The steps below run in a fixed order. The theme has to be set before setContentView. The
    // views have to be found before the intent values are used. Listeners and the location client
    // are set up before the survey fetch, which runs last and asynchronously.
    super.onCreate(savedInstanceState);

    // Set the commonly required object references
    appContext = getApplicationContext();
    thisActivity = this;

    // Decide which theme to use
    GenericUtils.setTheme(this);

    // Retrieve theme colors
    currentTheme = getTheme();
    colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
    colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
    colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
    colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
    colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
    colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);

    // Set the layout
    setContentView(R.layout.activity_test_specifications_part3);

    // Retrieve the user interface objects and cache them
    toolbar_logoTitle = findViewById(R.id.testSpecificationsPart3_toolbar_logoTitle);
    textView_surveyDisplayId = findViewById(R.id.testSpecificationsPart3_textView_surveyDisplayId);
    textView_startDatetimeDisplay = findViewById(R.id.testSpecificationsPart3_textView_startDatetimeDisplay);
    textView_sampleAnalysisPlatePictureLabel = findViewById(R.id.testSpecificationsPart3_textView_sampleAnalysisPlatePictureLabel);
    imageButton_sampleAnalysisPlatePicture = findViewById(R.id.testSpecificationsPart3_imageButton_sampleAnalysisPlatePicture);
    button_accepted = findViewById(R.id.testSpecificationsPart3_button_accepted);
    button_rejected = findViewById(R.id.testSpecificationsPart3_button_rejected);
    constraintLayout_challanPicture = findViewById(R.id.testSpecificationsPart3_constraintLayout_challanPicture);
    textView_challanPictureLabel = findViewById(R.id.testSpecificationsPart3_textView_challanPictureLabel);
    imageButton_challanPicture = findViewById(R.id.testSpecificationsPart3_imageButton_challanPicture);
    textView_decisionNotePictureLabel = findViewById(R.id.testSpecificationsPart3_textView_decisionNotePictureLabel);
    imageButton_decisionNotePicture = findViewById(R.id.testSpecificationsPart3_imageButton_decisionNotePicture);
    button_submit = findViewById(R.id.testSpecificationsPart3_button_submit);
    textView_completionStatusDesc = findViewById(R.id.testSpecificationsPart3_textView_completionStatusDesc);
    imageView_previous = findViewById(R.id.testSpecificationsPart3_imageView_previous);
    imageView_home = findViewById(R.id.testSpecificationsPart3_imageView_home);
    imageView_next = findViewById(R.id.testSpecificationsPart3_imageView_next);

    // Read parameter values from the activity which has started this activity
    Intent intent = getIntent();
    // The extras are read only when the screen was started for a result. Otherwise surveyType and
    // surveyStatusCode stay null, and the equals calls further down in onCreate depend on them
    // being set.
    if (getCallingActivity() != null) {
      surveyorId = intent.getStringExtra(EXTRA_surveyorId);
      sessionId = intent.getStringExtra(EXTRA_sessionId);
      surveyId = intent.getStringExtra(EXTRA_surveyId);
      foodGrainId = intent.getStringExtra(EXTRA_foodGrainId);
      surveyType = intent.getStringExtra(EXTRA_surveyType);
      surveyStatusCode = intent.getStringExtra(EXTRA_surveyStatusCode);
    }
    // Android may end this screen while the camera app is open: the picture's file and position
    // come back here
    if (savedInstanceState != null) {
      imageFilePath = savedInstanceState.getString("imageFilePath");
      // The coordinates are stored as Serializable Double objects rather than primitives, so a
      // null, meaning no location was found, is kept across the save and restore.
      imageCaptureLatitude = (Double) savedInstanceState.getSerializable("imageCaptureLatitude");
      imageCaptureLongitude = (Double) savedInstanceState.getSerializable("imageCaptureLongitude");
    }

    // Toolbar - start
    toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
    toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
    toolbar_logoTitle.setTitle(appContext.getString(R.string.action_testSpecifications));
    toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_testSpecifications_hi));
    GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
    GenericUtils.setActionbarTextSize(this, getClass().getSimpleName(), toolbar_logoTitle, 14);

    // Once the toolbar becomes the support action bar, onCreateOptionsMenu fills it with the
    // overflow menu.
    setSupportActionBar(toolbar_logoTitle);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(false);
    }
    // Toolbar - end

    textView_startDatetimeDisplay.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
    textView_startDatetimeDisplay.setTextColor(getResources().getColor(colorPrimaryResourceId));

    button_accepted.setText(String.format("%s / %s", appContext.getString(R.string.action_accepted), appContext.getString(R.string.action_accepted_hi)));
    button_rejected.setText(String.format("%s / %s", appContext.getString(R.string.action_rejected), appContext.getString(R.string.action_rejected_hi)));

    // At this point selectedIsApproved is still the default true, so this call highlights
    // Accepted. It runs again after the GetSurvey reply, using the server's decision.
    setDecisionElements();

    // textView_sampleAnalysisPlatePictureLabel
    textView_sampleAnalysisPlatePictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_sampleAnalysisPlatePicture), appContext.getString(R.string.label_sampleAnalysisPlatePicture_hi)));
    // imageButton_sampleAnalysisPlatePicture
    imageButton_sampleAnalysisPlatePicture.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
    imageButton_sampleAnalysisPlatePicture.setColorFilter(getResources().getColor(colorControlNormalResourceId));

    // constraintLayout_challanPicture
    if (surveyType.equals("G")) {
      // For survey type "G" the whole challan block is hidden. The completion rules in the save
      // and upload methods also treat the challan picture as not needed for that type.
      constraintLayout_challanPicture.setVisibility(View.GONE);
    } else {
      // textView_challanPictureLabel
      textView_challanPictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_truckOrHandlingChallanPicture), appContext.getString(R.string.label_truckOrHandlingChallanPicture_hi)));
      // imageButton_challanPicture
      imageButton_challanPicture.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
      imageButton_challanPicture.setColorFilter(getResources().getColor(colorControlNormalResourceId));
    }

    // textView_decisionNotePictureLabel
    textView_decisionNotePictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_acceptanceNotePicture), appContext.getString(R.string.label_acceptanceNotePicture_hi)));
    // imageButton_decisionNotePicture
    imageButton_decisionNotePicture.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
    imageButton_decisionNotePicture.setColorFilter(getResources().getColor(colorControlNormalResourceId));

    // button_submit
    button_submit.setText(String.format("%s / %s", appContext.getString(R.string.action_submit), appContext.getString(R.string.action_submit_hi)));
    button_submit.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
    // Submit stays hidden until the GetSurvey reply shows an empty submission date.
    // sendHttpRequestUploadImage uses this visibility to tell whether the survey was already
    // submitted.
    button_submit.setVisibility(View.GONE);
    // textView_completionStatusDesc
    textView_completionStatusDesc.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
    textView_completionStatusDesc.setTextColor(getResources().getColor(colorPrimaryResourceId));
    // imageView_previous
    imageView_previous.setColorFilter(getResources().getColor(colorControlNormalResourceId));
    // imageView_home
    imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
    // INVISIBLE rather than GONE keeps the arrow's space in the layout, so the previous and home
    // arrows do not shift.
    imageView_next.setVisibility(View.INVISIBLE);

    // Uses the status code from the intent for now. The GetSurvey reply calls it again with the
    // server's status code.
    enableOrDisableFields();

    // Set event listeners
    setupUserActionListeners();

    // Used for getting the geolocation of the device
    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    // Retrieve details of the survey
    sendHttpRequestGetSurvey();
  }

  /**
   * The keys written here have to match the ones read back in onCreate. They keep the pending
   * capture's file and coordinates if the activity is destroyed while the camera app is open.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("imageFilePath", imageFilePath);
    outState.putSerializable("imageCaptureLatitude", imageCaptureLatitude);
    outState.putSerializable("imageCaptureLongitude", imageCaptureLongitude);
  }

  /**
   * Handle the back button press by returning a cancelled result
   */
  @Override
  public void onBackPressed() {
    // Back returns RESULT_CANCELED without saving. The previous arrow, by contrast, returns
    // RESULT_OK, and saves first when the status is "U".
    Intent intent = new Intent();
    setResult(RESULT_CANCELED, intent);
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu items are taken by position, not by id, so the order of the first three items in
    // toolbar_menu must stay change password, version, sign out.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.toolbar_menu, menu);

    // Index 0 here has to be the change-password item, because onOptionsItemSelected matches it by
    // the id R.id.action_changePassword.
    MenuItem changePasswordMenuItem = menu.getItem(0);
    MenuItem versionMenuItem = menu.getItem(1);
    MenuItem signOutMenuItem = menu.getItem(2);
    changePasswordMenuItem.setTitle(appContext.getString(R.string.action_changePassword));
    versionMenuItem.setTitle(appContext.getString(R.string.action_version));
    signOutMenuItem.setTitle(appContext.getString(R.string.action_signOut));

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every branch that handles its item returns true. Items that are not recognised go to the
    // superclass.
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (itemId == R.id.action_changePassword) {
      // Call the change password screen
      Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
      intent.putExtra(EXTRA_surveyorId, surveyorId);
      intent.putExtra(EXTRA_sessionId, sessionId);
      // Request code 1 is ignored by onActivityResult, which only handles the camera codes 6 to 8.
      // Nothing is refreshed when the change-password screen returns.
      startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
      return true;
    } else if (itemId == R.id.action_version) {
      try {
        String packageName = getPackageName();
        // getPackageInfo can throw NameNotFoundException. The surrounding catch logs any exception
        // and still returns true, so the menu tap counts as handled.
        String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());
        String versionString = appContext.getString(R.string.app_name) + " " + versionName;
        builder.setMessage(versionString);
        builder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Do nothing
          }
        });

        // The dialog is shown before its window is styled, because AlertDialog creates its buttons
        // only on show. getButton would return null before that.
        AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        int themeDrawableId = GenericUtils.getThemeDrawable();
        // A theme drawable id of -1 means no custom dialog background, so the default window
        // background stays.
        if ((window != null) && (themeDrawableId != -1)) {
          window.setBackgroundDrawableResource(themeDrawableId);
        }
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);
        positiveButton.setTextColor(getResources().getColor(colorControlNormalResourceId));
      } catch (Exception e) {
        Log.d(getClass().getSimpleName(), e.getMessage());
      }
      return true;
    } else if (itemId == R.id.action_signOut) {
      // Launch confirmation pop-up
      AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());

      builder.setMessage(appContext.getString(R.string.action_signOut));
      builder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Log.d(getClass().getSimpleName(), "Confirmed signing out");
          // Only the Yes button starts the sign-out. No simply closes the dialog after logging.
          sendHttpRequestSignOut();
        }
      });
      builder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Log.d(getClass().getSimpleName(), "Cancelling signing out");
        }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();

      Window window = alertDialog.getWindow();
      int themeDrawableId = GenericUtils.getThemeDrawable();
      if ((window != null) && (themeDrawableId != -1)) {
        window.setBackgroundDrawableResource(themeDrawableId);
      }

      Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      buttonPositive.setAllCaps(false);
      buttonPositive.setTextColor(getResources().getColor(colorControlNormalResourceId));
      buttonNegative.setAllCaps(false);
      buttonNegative.setTextColor(getResources().getColor(colorControlNormalResourceId));
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Setup user action listeners
   */
  private void setupUserActionListeners() {
    // imageView_previous
    imageView_previous.setOnClickListener(new View.OnClickListener() {
      // When the status is not "U", nothing is saved and the screen just returns RESULT_OK. When
      // it is "U", the page is saved with mode -1, and the screen finishes only after the reply in
      // the SaveSurveyTestSpecificationsPart3_Previous case.
      public void onClick(View view) {
        if (!surveyStatusCode.equals("U")) {
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        } else {
          sendHttpRequestSaveTestSpecificationsPart3(-1);
        }
      }
    });

    // imageView_home (Surveys List)
    imageView_home.setOnClickListener(new View.OnClickListener() {
      // Mirrors the previous arrow. When the status is not "U", it goes straight to the survey
      // list. When it is "U", it saves with mode 0 first, and the
      // SaveSurveyTestSpecificationsPart3_Home case opens the list.
      public void onClick(View v) {
        if (!surveyStatusCode.equals("U")) {
          Intent intent = new Intent(thisActivity, SurveysActivity.class);
          intent.putExtra(EXTRA_surveyorId, surveyorId);
          intent.putExtra(EXTRA_sessionId, sessionId);
          // CLEAR_TOP removes the screens stacked above an existing SurveysActivity, so returning
          // home does not pile up copies of the survey steps.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          Log.d(getClass().getSimpleName(), "Going to a new screen");
          startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
        } else {
          sendHttpRequestSaveTestSpecificationsPart3(0);
        }
      }
    });
  }

  /**
   * Handle the result of the image capture activity
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only the three camera request codes are acted on here. Results for change password (1) and
    // the survey list (2) are only logged.
    super.onActivityResult(requestCode, resultCode, intent);

    Log.d(getClass().getSimpleName(), "Came to onActivityResult");
    Log.d(getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);
    // The camera was launched with the camera-step code, so that same code arrives here and is
    // passed on to choose the upload type.
    if ((requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE)
            || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE)
            || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE)) {
      Log.d(getClass().getSimpleName(), "onActivityResult: Here");
      Log.d(getClass().getSimpleName(), "onActivityResult: requestCode=" + requestCode + ", RESULT_OK=" + RESULT_OK);
      if (resultCode == RESULT_OK) {
        Log.d(getClass().getSimpleName(), "onActivityResult: Creating bitmap image");
        // The camera app wrote the full-size picture into the EXTRA_OUTPUT file, so the picture is
        // read from imageFilePath instead of from the result intent.
        bitmapCapturedImage = BitmapFactory.decodeFile(imageFilePath);
        Log.d(getClass().getSimpleName(), "onActivityResult: Calling sendHttpRequestUploadImage");
        // The upload runs right away, while bitmapCapturedImage, the coordinates and the picture
        // kind from requestCode all belong to the same capture.
        sendHttpRequestUploadImage(requestCode);
      } else {
        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_image_capture_cancelled), System.getProperty("line.separator"), appContext.getString(R.string.toast_image_capture_cancelled_hi)), Toast.LENGTH_LONG).show();
      }
      // The picture is read into memory, or none was taken: its cache file goes
      new File(imageFilePath).delete();
    }
  }

  /**
   * Handle HTTP response
   */
  @Override
  public void onHttpResponseReceived(String requestType, String response) {
    // A missing httpErrorResponseCode means success. Successful branches return early, while error
    // branches break, so they reach handleGenericHttpErrors at the end.
    Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
    Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);
    // The whole reply is parsed first to find the error fields. GetSurvey replies are arrays, and
    // that case parses its first element again below.
    JsonHandler jsonHandler = new JsonHandler(response);
    String httpErrorResponseCode = jsonHandler.getKeyValue("httpErrorResponseCode");
    String httpErrorResponseMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
    switch(requestType) {
      case "UploadSampleAnalysisPlatePicture":
        // On success the flag is set before the picture is loaded, so a later submit or completion
        // check counts this picture even if the display fails.
        if (httpErrorResponseCode == null) {
          try {
            isSampleAnalysisPlatePictureUploaded = true;
            String surveyImagePath = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyImagePath"));
            // Removes the tint applied in onCreate, so the uploaded photo shows in its own colours
            // instead of as a tinted icon.
            imageButton_sampleAnalysisPlatePicture.setColorFilter(null);
            // fit() sizes the image to the button, and the app logo shows while the server copy
            // loads. The callbacks only log the outcome.
            Picasso.with(this).load(surveyImagePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_sampleAnalysisPlatePicture, new Callback() {
              @Override
              public void onSuccess() {
                Log.d("@@@@@@@@", "Picture loaded successfully");
              }

              @Override
              public void onError() {
                Log.d("@@@@@@@@", "Picture load failed");
              }
            });
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          // Returning here skips the generic error handler. A reply that carries an error code
          // breaks out and is handled there instead.
          return;
        }
        break;
      case "UploadChallanPicture":
        if (httpErrorResponseCode == null) {
          try {
            isChallanPictureUploaded = true;
            // The server returns the stored image location URL-encoded under surveyImagePath. It
            // is decoded before Picasso loads it into the challan button.
            String surveyImagePath = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyImagePath"));
            imageButton_challanPicture.setColorFilter(null);
            Picasso.with(this).load(surveyImagePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_challanPicture, new Callback() {
              @Override
              public void onSuccess() {
                Log.d("@@@@@@@@", "Picture loaded successfully");
              }

              @Override
              public void onError() {
                Log.d("@@@@@@@@", "Picture load failed");
              }
            });
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          return;
        }
        break;
      case "UploadDecisionNotePicture":
        if (httpErrorResponseCode == null) {
          try {
            isDecisionNotePictureUploaded = true;
            // The decision-note branch matches the plate and challan branches. Only the flag set
            // and the button loaded differ.
            String surveyImagePath = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyImagePath"));
            imageButton_decisionNotePicture.setColorFilter(null);
            Picasso.with(this).load(surveyImagePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_decisionNotePicture, new Callback() {
              @Override
              public void onSuccess() {
                Log.d("@@@@@@@@", "Picture loaded successfully");
              }

              @Override
              public void onError() {
                Log.d("@@@@@@@@", "Picture load failed");
              }
            });
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          return;
        }
        break;
      // Reply to the save triggered by the previous arrow (mode -1). On success the screen returns
      // RESULT_OK to the step that opened it.
      case "SaveSurveyTestSpecificationsPart3_Previous":
        if (httpErrorResponseCode == null) {
          try {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          return;
        } else if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
          Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
          return;
        }
        break;
      // Reply to the save triggered by the home arrow (mode 0). Both success and 412 open the
      // survey list with CLEAR_TOP; 412 also shows a toast first.
      case "SaveSurveyTestSpecificationsPart3_Home":
        if (httpErrorResponseCode == null) {
          try {
            Intent intent = new Intent(thisActivity, SurveysActivity.class);
            intent.putExtra(EXTRA_surveyorId, surveyorId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(getClass().getSimpleName(), "Going to a new screen");
            startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          return;
        } else if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
          Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
          Intent intent = new Intent(thisActivity, SurveysActivity.class);
          intent.putExtra(EXTRA_surveyorId, surveyorId);
          intent.putExtra(EXTRA_sessionId, sessionId);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          Log.d(getClass().getSimpleName(), "Going to a new screen");
          startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
          return;
        }
        break;
      // Reply to the submit (mode 1). Unlike the navigation saves, a 412 here only shows the toast
      // and keeps the user on this screen.
      case "SubmitSurvey":
        if (httpErrorResponseCode == null) {
          try {
            // An empty surveyId is replaced by the decoded id returned by the server before the
            // survey list opens.
            if (surveyId.equals("")) {
              surveyId = jsonHandler.getKeyValue("surveyId");
              surveyId = GenericUtils.decodeUrl(surveyId);
            }
            Intent intent = new Intent(thisActivity, SurveysActivity.class);
            intent.putExtra(EXTRA_surveyorId, surveyorId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d(getClass().getSimpleName(), "Going to a new screen");
            startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
          } catch (Exception e) {
            Log.d(getClass().getSimpleName(), e.getMessage());
          }
          return;
        } else if (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_PRECON_FAILED) {
          Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();
          return;
        }
        break;
      // Reply to the fetch started at the end of onCreate. Its values replace the values from the
      // intent and drive the rest of the screen.
      case "GetSurvey":
        if (httpErrorResponseCode == null) {
          try {
            // The reply is a JSON array holding the requested survey. optString(0) reads its first
            // element and returns an empty string if the array is empty.
            JSONArray surveysJsonArray = new JSONArray(response);
            jsonHandler = new JsonHandler(surveysJsonArray.optString(0));

            // foodGrainId, surveyType and surveyStatusCode are replaced by the server's values.
            // Later uploads, saves and enable checks use these values.
            foodGrainId = jsonHandler.getKeyValue("foodGrainId");
            String foodGrainName = jsonHandler.getKeyValue("foodGrainName");
            String foodGrainNameHi = jsonHandler.getKeyValue("foodGrainNameHi");
            surveyType = jsonHandler.getKeyValue("surveyType");
            String startDatetimeLongDisplay = jsonHandler.getKeyValue("startDatetimeLongDisplay");
            String sampleAnalysisPlatePicturePath = jsonHandler.getKeyValue("sampleAnalysisPlatePicturePath");
            String challanPicturePath = jsonHandler.getKeyValue("challanPicturePath");
            String acceptanceFlag = jsonHandler.getKeyValue("acceptanceFlag");
            String decisionNotePicturePath = jsonHandler.getKeyValue("decisionNotePicturePath");
            String submissionDatetimeDisplay = jsonHandler.getKeyValue("submissionDatetimeDisplay");
            String completionDatetimeDisplay = jsonHandler.getKeyValue("completionDatetimeDisplay");
            surveyStatusCode = jsonHandler.getKeyValue("surveyStatusCode");

            // Enabled states are recomputed from the server status before any fields are filled,
            // so a survey whose status changed elsewhere is locked here too.
            enableOrDisableFields();
            // Only "N" means rejected; any other value, including an empty one, counts as
            // approved. For example, "N" gives false and "Y" gives true.
            selectedIsApproved = !(acceptanceFlag.equals("N"));
            // The id is zero-padded to six digits: surveyId "42" gives "SD000042". A non-numeric
            // id throws here, and the catch below logs it and stops filling the screen.
            String surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));

            // The second name is appended after " / " only when it is non-empty. With an empty
            // value the heading shows just foodGrainName and the display id.
            if (!(foodGrainNameHi.equals(""))) {
              foodGrainName = String.format("%s / %s", foodGrainName, foodGrainNameHi);
            }
            textView_surveyDisplayId.setText(String.format("%s - %s", foodGrainName, surveyDisplayId));
            textView_startDatetimeDisplay.setText(startDatetimeLongDisplay);

            // Recolours the decision buttons and relabels the decision-note picture using the
            // server's decision and survey type.
            setDecisionElements();

            // An empty submission date means the survey is still open, so Submit is shown and the
            // status text is hidden. Otherwise Submit stays hidden, and the text shows the
            // completion date if there is one, or else the submission date.
            if (submissionDatetimeDisplay.equals("")) {
              textView_completionStatusDesc.setVisibility(View.GONE);
              button_submit.setVisibility(View.VISIBLE);
            } else {
              if (!(completionDatetimeDisplay.equals(""))) {
                textView_completionStatusDesc.setText(appContext.getString(R.string.generic_completed_specifier, completionDatetimeDisplay));
              } else {
                textView_completionStatusDesc.setText(appContext.getString(R.string.generic_submitted_specifier, submissionDatetimeDisplay));
              }
            }

            // constraintLayout_challanPicture
            if (surveyType.equals("G")) {
              // Hides the challan block again when the server reports type "G", in case the intent
              // gave a different type.
              constraintLayout_challanPicture.setVisibility(View.GONE);
            }

            // A non-empty stored path marks the picture as uploaded and displays it. An empty path
            // leaves the tinted camera icon and the flag as it was.
            if (!(sampleAnalysisPlatePicturePath.equals(""))) {
              isSampleAnalysisPlatePictureUploaded = true;
              imageButton_sampleAnalysisPlatePicture.setColorFilter(null);
              Picasso.with(this).load(sampleAnalysisPlatePicturePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_sampleAnalysisPlatePicture, new Callback() {
                @Override
                public void onSuccess() {
                  Log.d("@@@@@@@@", "Picture loaded successfully");
                }

                @Override
                public void onError() {
                  Log.d("@@@@@@@@", "Picture load failed");
                }
              });
            }

            if (!(challanPicturePath.equals(""))) {
              isChallanPictureUploaded = true;
              imageButton_challanPicture.setColorFilter(null);
              Picasso.with(this).load(challanPicturePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_challanPicture, new Callback() {
                @Override
                public void onSuccess() {
                  Log.d("@@@@@@@@", "Picture loaded successfully");
                }

                @Override
                public void onError() {
                  Log.d("@@@@@@@@", "Picture load failed");
                }
              });
            }

            if (!(decisionNotePicturePath.equals(""))) {
              isDecisionNotePictureUploaded = true;
              imageButton_decisionNotePicture.setColorFilter(null);
              Picasso.with(this).load(decisionNotePicturePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_decisionNotePicture, new Callback() {
                @Override
                public void onSuccess() {
                  Log.d("@@@@@@@@", "Picture loaded successfully");
                }

                @Override
                public void onError() {
                  Log.d("@@@@@@@@", "Picture load failed");
                }
              });
            }
          } catch (Exception e) {
            // A parsing failure is logged, and the return skips the generic handler. A successful
            // fetch breaks instead, so it does reach handleGenericHttpErrors, with a null code.
            Log.d(getClass().getSimpleName(), e.getMessage());
            return;
          }
        }
        break;
      case "SignOut":
        // Only a 401 Unauthorized code shows the server's message. Every outcome then deletes the
        // session cache and opens the login screen.
        if ((httpErrorResponseCode != null) && (Integer.parseInt(httpErrorResponseCode) == HttpURLConnection.HTTP_UNAUTHORIZED)) {
          Log.d(getClass().getSimpleName(), "Generic error");
          Toast.makeText(appContext, httpErrorResponseMessage, Toast.LENGTH_LONG).show();
        }
        // The session cache is deleted and the Login activity launched regardless of the response
        GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return;
    }

    // Handle generic type of HTTP error responses
    GenericUtils.handleGenericHttpErrors(this, this.getClass().getSimpleName(), httpErrorResponseCode, httpErrorResponseMessage);
  }

  /**
   * Change the status of the enable/disable fields based on the Survey status
   */
  private void enableOrDisableFields() {
    // Status "U" enables everything. Status "I" enables only the challan and decision-note
    // pictures. Any other status disables all controls. For example, "I" keeps Accept, Reject,
    // Submit and the plate picture disabled, but still allows challan and decision-note captures.
    if (surveyStatusCode.equals("U")) {
      imageButton_sampleAnalysisPlatePicture.setEnabled(true);
      button_accepted.setEnabled(true);
      button_rejected.setEnabled(true);
      button_submit.setEnabled(true);
    } else {
      imageButton_sampleAnalysisPlatePicture.setEnabled(false);
      button_accepted.setEnabled(false);
      button_rejected.setEnabled(false);
      button_submit.setEnabled(false);
    }

    if (surveyStatusCode.equals("U") || surveyStatusCode.equals("I")) {
      imageButton_challanPicture.setEnabled(true);
      imageButton_decisionNotePicture.setEnabled(true);
    } else {
      imageButton_challanPicture.setEnabled(false);
      imageButton_decisionNotePicture.setEnabled(false);
    }
  }

  /**
   * Takes a View so it can act as a click handler for both decision buttons. Pressing the button
   * that is already selected changes nothing and does not repaint.
   */
  public void setDecision(View view) {
    if ((view.getId() == R.id.testSpecificationsPart3_button_accepted) && (!selectedIsApproved)) {
      selectedIsApproved = true;
      setDecisionElements();
    } else if ((view.getId() == R.id.testSpecificationsPart3_button_rejected) && (selectedIsApproved)) {
      selectedIsApproved = false;
      setDecisionElements();
    }
  }

  /**
   * Populate all the views taking into account the acceptance decision
   */
  private void setDecisionElements() {
    // A null decision falls back to approved before the branch, because unboxing a null Boolean in
    // the if would throw.
    if (selectedIsApproved == null) {
      selectedIsApproved = true;
    }
    // The selected button gets the control-normal background with primary text, and the other
    // button gets the reverse. The decision-note label then follows the decision.
    if (selectedIsApproved) {
      // button_accepted
      button_accepted.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
      button_accepted.setTextColor(getResources().getColor(colorPrimaryResourceId));
      // button_rejected
      button_rejected.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
      button_rejected.setTextColor(getResources().getColor(colorControlNormalResourceId));
      // textView_decisionNotePictureLabel
      textView_decisionNotePictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_acceptanceNotePicture), appContext.getString(R.string.label_acceptanceNotePicture_hi)));
    } else {
      // button_accepted
      button_accepted.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
      button_accepted.setTextColor(getResources().getColor(colorControlNormalResourceId));
      // button_rejected
      button_rejected.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
      button_rejected.setTextColor(getResources().getColor(colorPrimaryResourceId));
      // textView_decisionNotePictureLabel
      if (surveyType.equals("G")) {
        // The rejection label depends on the survey type: one text for type "G", another for every
        // other type.
        textView_decisionNotePictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_godownRejectionNotePicture), appContext.getString(R.string.label_godownRejectionNotePicture_hi)));
      } else {
        textView_decisionNotePictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_procurementCenterRejectionNotePicture), appContext.getString(R.string.label_procurementCenterRejectionNotePicture_hi)));
      }
    }
  }

  /**
   * Initiate Sample Analysis Plate picture capture - check location permissions leading to camera permission check
   */
  public void initiateSampleAnalysisPlatePictureCapture(View view) {
    // Each capture clears the previous coordinates first. If the location lookup then fails or is
    // skipped, this picture is uploaded without coordinates rather than with an earlier position.
    imageCaptureLatitude = null;
    imageCaptureLongitude = null;
    handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE);
  }

  /**
   * Initiate Challan picture capture - check location permissions leading to camera permission check
   */
  public void initiateProcurementCenterChallanPictureCapture(View view) {
    imageCaptureLatitude = null;
    imageCaptureLongitude = null;
    handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE);
  }

  /**
   * Initiate Decision Note picture capture - check location permissions leading to camera permission check
   */
  public void initiateDecisionNotePictureCapture(View view) {
    imageCaptureLatitude = null;
    imageCaptureLongitude = null;
    handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_DECISION_NOTE_PICTURE);
  }

  /**
   * Check if we have permission to access device's location - if no, request it
   * @param requestCode
   */
  private void handleLocationPermissionsStatus(int requestCode) {
    // Collect the permissions not granted yet
    List<String> permissionList = new ArrayList<>();
    // Five permissions are checked, and only those not yet granted are put into the request. The
    // location step counts as permitted only when all five are granted.
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No ACCESS_COARSE_LOCATION");
      permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No ACCESS_FINE_LOCATION");
      permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
      permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
    }
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No READ_PHONE_STATE");
      permissionList.add(Manifest.permission.READ_PHONE_STATE);
    }
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
      permissionList.add(Manifest.permission.READ_SMS);
    }
    // The request carries the location-step code, so the answer comes back to
    // onRequestPermissionsResult on the location branch. If nothing is missing, the location is
    // read at once.
    if (permissionList.size() > 0) {
      Log.d(getClass().getSimpleName(), "Requesting for " + permissionList.size() + " permissions");
      ActivityCompat.requestPermissions(thisActivity, permissionList.toArray(new String[0]), requestCode);
    } else {
      // Permissions already granted
      getGeoLocation(requestCode);
    }
  }

  /**
   * Callback to perform subsequent activity when the user has responded to specific permission requests through the presented pop-ups
   * @param requestCode
   * @param permissions
   * @param grantResults
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Camera-step codes lead to the capture. All other codes are treated as the location step. The
    // current permission state is checked again instead of reading grantResults.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if ((requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE)
            || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE)
            || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE)) {
      // Without camera permission the capture ends with the cancelled-image toast, and no file is
      // created.
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        launchImageCapture(requestCode);
      } else {
        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_image_capture_cancelled), System.getProperty("line.separator"), appContext.getString(R.string.toast_image_capture_cancelled_hi)), Toast.LENGTH_LONG).show();
      }
    } else {
      // All five permissions must be granted to read the location. If any was refused, a toast is
      // shown and the chain skips to the camera step, so the picture is taken without coordinates.
      if (( (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
              && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
              && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)
              && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
              && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {
        Log.d(getClass().getSimpleName(), "Got all the permissions");
        getGeoLocation(requestCode);
      } else {
        Log.d(getClass().getSimpleName(), "Did not get all the permissions 2");
        Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_missingLocationPermission), System.getProperty("line.separator"), appContext.getString(R.string.toast_missingLocationPermission_hi)), Toast.LENGTH_LONG).show();
        // Each location code is mapped to the camera code for the same picture: 3 to 6, 4 to 7, 5
        // to 8.
        if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE)) {
          handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE);
        } else if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE)) {
          handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE);
        } else if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_DECISION_NOTE_PICTURE)) {
          handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE);
        }
      }
    }
  }

  /**
   * Read the device's last known location, then continue to the camera permission check
   * @param requestCode
   */
  private void getGeoLocation(final int requestCode) {
    // Checks the five permissions again, because this is also reached directly from
    // handleLocationPermissionsStatus and the platform requires location permission for
    // getLastLocation.
    Log.d(getClass().getSimpleName(), "Looking for geolocation permissions");
    if (((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)) {
      Log.d(getClass().getSimpleName(), "Got all the permissions 1");
      // getLastLocation runs asynchronously. The listener is tied to this activity, so it runs on
      // the main thread and is dropped when the activity stops. Only success is handled, so a
      // failed lookup does not lead on to the camera.
      fusedLocationProviderClient.getLastLocation().addOnSuccessListener((thisActivity), new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
          // Got last known location. In some rare situations, this can be null.
          if (location != null) {
            // Logic to handle location object
            imageCaptureLatitude = location.getLatitude();
            imageCaptureLongitude = location.getLongitude();
            Log.d("########", "reportingInLatitude=" + String.format("%.6f", imageCaptureLatitude));
            Log.d("########", "reportingInLongitude=" + String.format("%.6f", imageCaptureLongitude));
            Log.d("########", "requestCode=" + requestCode);
          } else {
            // With no last location the capture still goes ahead without coordinates, as when
            // permissions are refused.
            Toast.makeText(thisActivity, appContext.getString(R.string.toast_locationUnavailable), Toast.LENGTH_LONG).show();
          }
          // Continue to the camera permission check for the relevant picture
          if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE)) {
            // The camera step is passed the matching camera code, which later selects the upload
            // type and picture button.
            handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE);
          } else if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE)) {
            handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE);
          } else if ((requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_DECISION_NOTE_PICTURE)) {
            handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE);
          }
        }
      });
    } else {
      // In this branch the chain stops after the toast; unlike the refusal path in
      // onRequestPermissionsResult, it does not continue to the camera step.
      Log.d(getClass().getSimpleName(), "Did not get all the permissions 1");
      Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_missingLocationPermission), System.getProperty("line.separator"), appContext.getString(R.string.toast_missingLocationPermission_hi)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Check if we have the permission to access the device's camera - if not, ask for it
   * @param requestCode
   */
  private void handleCameraPermissionStatus(int requestCode) {
    // Only CAMERA is requested here, under the camera-step code, so the answer reaches the camera
    // branch of onRequestPermissionsResult.
    if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      Log.d(getClass().getSimpleName(), "No CAMERA");
      List<String> permissionList = new ArrayList<>();
      permissionList.add(Manifest.permission.CAMERA);
      ActivityCompat.requestPermissions(thisActivity, permissionList.toArray(new String[0]), requestCode);
    } else {
      // Permission already granted
      launchImageCapture(requestCode);
    }
  }

  /**
   * Open the device's camera application to capture the required images
   * @param requestCode
   */
  private void launchImageCapture(int requestCode) {
    // If no app can handle ACTION_IMAGE_CAPTURE, the method returns without a message, and no
    // temporary file is created.
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (intent.resolveActivity(getPackageManager()) != null) {
      // Create the file
      File imageFile;
      try {
        String imageFileName = appContext.getString(R.string.file_image_prefix);
        // createTempFile adds a unique middle part between the prefix and ".jpg", in the app cache
        // directory. A prefix shorter than three characters throws IllegalArgumentException, which
        // the catch turns into a null file.
        imageFile = File.createTempFile(imageFileName, ".jpg", getCacheDir());
        // The path is stored before the camera opens, so onActivityResult and onSaveInstanceState
        // can find the file when the camera returns.
        imageFilePath = imageFile.getPath();
        Log.d(getClass().getSimpleName(), "Image cache file=" + imageFilePath);
      } catch (Exception e) {
        Log.d(getClass().getSimpleName(), e.getMessage());
        imageFile = null;
      }
      // Continue only if the File was successfully created
      if (imageFile != null) {
        // The camera app gets a content URI instead of a file path. The authority string must
        // match the FileProvider authority the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, appContext.getPackageName() + ".provider", imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera-step code is reused as the activity request code, so onActivityResult knows
        // which picture came back.
        startActivityForResult(intent, requestCode);
      }
    }
  }

  /**
   * Handle sign out HTTP request
   */
  private void sendHttpRequestSignOut() {
    // This call sends the surveyor id under the key userId, while the other requests here use
    // surveyorId.
    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("userId", Uri.encode(surveyorId));
    parameters.put("sessionId", Uri.encode(sessionId));

    // Call the HTTP server to sign out user and destroy the session
    String baseUrl = appContext.getString(R.string.app_server_url);
    HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, "ap_zenvavia_surveyor_sign_out", parameters);
    // The request is sent asynchronously, and the local sign-out below does not wait for it. When
    // the reply arrives, the SignOut case deletes the cache and opens LoginActivity again.
    new SendHttpRequestTask(this, "SignOut").execute(httpApi);

    // Return to the Login screen, signed out, in place of the screens above it
    GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
    // CLEAR_TOP removes the screens above an existing LoginActivity, so Back does not return to
    // this survey.
    Intent intent = new Intent(this, LoginActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  /**
   * Submit maps to mode 1, the only mode that needs the plate picture and sends submissionFlag.
   */
  public void submitSurvey(View view) {
    sendHttpRequestSaveTestSpecificationsPart3(1);
  }

  /**
   * Call HTTP method to save the Test Specifications 3 page data, depending on the user action - previous, home, or submit
   */
  private void sendHttpRequestSaveTestSpecificationsPart3(int mode) {
    // Mode -1 means previous, 0 means home and 1 means submit. Only mode 1 is blocked when the
    // plate picture is missing. The navigation modes save whatever has been captured.
    Boolean showMissingField = false;
    String missingFieldLabel = "";
    if ((!isSampleAnalysisPlatePictureUploaded) && (mode == 1)) {
      missingFieldLabel = String.format("%s / %s", appContext.getString(R.string.toast_sampleAnalysisPlatePicture), appContext.getString(R.string.toast_sampleAnalysisPlatePicture_hi));
      showMissingField = true;
    }
    // The survey is complete when the decision note is uploaded and either the type is "G" or the
    // challan is uploaded. For example, type "P" with only the decision note gives false, and
    // adding the challan gives true.
    Boolean completionFlag = false;
    if (isDecisionNotePictureUploaded && (surveyType.equals("G") || isChallanPictureUploaded)) {
      completionFlag = true;
    }
    // showMissingField can be true only in mode 1, so here a missing plate picture shows the toast
    // and nothing is sent.
    if (showMissingField && (mode == 1)) {
      Toast.makeText(appContext, missingFieldLabel, Toast.LENGTH_LONG).show();
      return;
    }

    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("surveyorId", Uri.encode(surveyorId));
    parameters.put("sessionId", Uri.encode(sessionId));
    parameters.put("surveyId", Uri.encode(surveyId));
    // Saves always carry the current decision, so a navigation save also stores an Accept or
    // Reject change.
    parameters.put("acceptanceFlag", Uri.encode(selectedIsApproved?"Y":"N"));

    // If it is an actual Submit action
    if (mode == 1) {
      // submissionFlag and completionFlag are added only on submit. A navigation save leaves the
      // survey unsubmitted.
      parameters.put("submissionFlag", "Y");
      if (completionFlag) {
        parameters.put("completionFlag", "Y");
      }
    }

    // Setup communication to save the page data
    String baseUrl = appContext.getString(R.string.app_server_url);
    HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, "ap_zenvavia_survey_test_specifications_part3_save", parameters);

    // The request type picks the reply case in onHttpResponseReceived. Any mode other than -1 or 0
    // is treated as submit.
    String requestType = "SubmitSurvey";
    if (mode == -1) {
      requestType = "SaveSurveyTestSpecificationsPart3_Previous";
    } else if (mode == 0) {
      requestType = "SaveSurveyTestSpecificationsPart3_Home";
    } else if (mode == 1) {
      requestType = "SubmitSurvey";
    }
    // Send to the server
    new SendHttpRequestTask(this, requestType).execute(httpApi);
  }

  /**
   * Call the HTTP method to upload Sample Analysis Plate/Challan/Decision Note image
   * @param requestCode
   */
  private void sendHttpRequestUploadImage(int requestCode) {
    // Maps the camera code to the reply case and the server's image type. An unknown code sends
    // nothing.
    Log.d(getClass().getSimpleName(), "sendHttpRequestUploadImage: Calling requestCode=" + requestCode);

    // Decide the relevant details and then call the HTTP method
    Boolean postSubmissionUploadAllowedFlag = false;
    // Only the challan and decision-note uploads are marked as allowed after submission. Status
    // "I" likewise enables only those two picture buttons.
    String requestType = "";
    String imageType = "";
    if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_SAMPLE_ANALYSIS_PLATE_PICTURE) {
      requestType = "UploadSampleAnalysisPlatePicture";
      imageType = "sample_analysis_plate_picture";
    } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE) {
      requestType = "UploadChallanPicture";
      imageType = "challan_picture";
      postSubmissionUploadAllowedFlag = true;
    } else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_DECISION_NOTE_PICTURE) {
      requestType = "UploadDecisionNotePicture";
      imageType = "decision_note_picture";
      postSubmissionUploadAllowedFlag = true;
    } else {
      return;
    }

    Log.d(getClass().getSimpleName(), "sendHttpRequestUploadImage: All set, calling ap_zenvavia_survey_image_upload.php");

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // The decoded bitmap is re-encoded as JPEG at quality 100. The image is then Base64-encoded
    // with DEFAULT flags, which wraps lines, and unlike the other parameters it is not passed
    // through Uri.encode.
    bitmapCapturedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();

    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("surveyorId", Uri.encode(surveyorId));
    parameters.put("sessionId", Uri.encode(sessionId));
    parameters.put("surveyId", Uri.encode(surveyId));
    parameters.put("foodGrainId", Uri.encode(foodGrainId));
    parameters.put("surveyType", Uri.encode(surveyType));
    // Coordinates are sent only when both are present, so a capture without a location has no
    // coordinate parameters at all.
    if ((imageCaptureLatitude != null) && (imageCaptureLongitude != null)) {
      parameters.put("imageCaptureLatitude", Uri.encode(imageCaptureLatitude.toString()));
      parameters.put("imageCaptureLongitude", Uri.encode(imageCaptureLongitude.toString()));
    }
    parameters.put("imageType", Uri.encode(imageType));
    parameters.put("image", Base64.encodeToString(byteArray, Base64.DEFAULT));
    if (postSubmissionUploadAllowedFlag) {
      parameters.put("postSubmissionUploadAllowedFlag", Uri.encode("Y"));
    }
    // If the survey is yet to be marked as completed, we can mark it so provided all the required elements have been uploaded
    if ((button_submit.getVisibility() != View.VISIBLE)
            && ((imageType.equals("challan_picture") && isDecisionNotePictureUploaded)
              || (imageType.equals("decision_note_picture") && (surveyType.equals("G") || isChallanPictureUploaded)))) {
      // Submit hidden means the survey was already submitted. The upload then also asks for
      // completion when the other required picture is already there. The current picture's flag is
      // set only on the reply, so it is not tested here. For example, a type "G" decision-note
      // upload always adds completionFlag.
      parameters.put("completionFlag", Uri.encode("Y"));
    }

    // Setup communication to upload Image
    String baseUrl = appContext.getString(R.string.app_server_url);
    HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, "ap_zenvavia_survey_image_upload", parameters);
    // Send to the server
    new SendHttpRequestTask(this, requestType).execute(httpApi);
  }

  /**
   * Call HTTP method to retrieve the Survey information for the Surveyor
   */
  private void sendHttpRequestGetSurvey() {
    // The fetch endpoint takes a surveyIds list. Here it gets one id, and the GetSurvey case reads
    // only the first element of the reply.
    HashMap<String, String> parameters = new HashMap<String, String>();
    parameters.put("surveyorId", Uri.encode(surveyorId));
    parameters.put("sessionId", Uri.encode(sessionId));
    parameters.put("surveyIds", Uri.encode(surveyId));

    // Setup communication to retrieve the Survey details
    String baseUrl = appContext.getString(R.string.app_server_url);
    HttpApi httpApi = new HttpApi(HttpApi.POST, baseUrl, "ap_zenvavia_surveys_fetch", parameters);
    // Send to the server
    new SendHttpRequestTask(this, "GetSurvey").execute(httpApi);
  }

}
