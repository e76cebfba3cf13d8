/*
 * Runs the first page of a survey's general details. The surveyor picks a district, then a godown
 * or a society from lists the server sends back, and fills in either challan details with a
 * picture (godown surveys) or farmer details with a photo (the other type). Every server call goes
 * through a SendHttpRequestTask tagged with a request type string, and its reply comes back to
 * onHttpResponseReceived, which switches on that tag. Selecting a district starts the godown and
 * society fetches. The selected*Id fields carry the wanted choice across these asynchronous
 * replies until the lists arrive. A picture is taken in a fixed chain: location permissions, then
 * the last known location, then camera permission, then the camera app, then an upload. Home and
 * Next save the page only while the status code is "U"; otherwise they just move to another
 * screen.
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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements OnHttpResponseReceived so that each SendHttpRequestTask built with this activity can
 * hand its raw reply back, together with the request type string it was created with. One handler
 * method therefore serves every request this screen sends.
 */
public class GeneralDetailsPart1Activity extends AppCompatActivity implements OnHttpResponseReceived
{
    /**
     * Intent extra keys. This screen reads them from its own intent and writes them into the
     * intents it starts for password change, the surveys list and the second details page.
     * Renaming a value breaks the hand-off between those screens.
     */
    public static final String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    public static final String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public static final String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
    public static final String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public static final String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
    public static final String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";

    /**
     * Codes 1 to 3 tag started activities and 4 and 5 tag location permission requests. Codes 6
     * and 7 do double duty: they are the camera permission request codes and also the request
     * codes of the camera activity. That is why onRequestPermissionsResult, onActivityResult and
     * sendHttpRequestUploadImage all test the same two values.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY = 1;
    private static final int REQUEST_CODE_GENERAL_DETAILS_PART2_ACTIVITY = 2;
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 3;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE = 4;
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS_FOR_FARMER_PHOTO = 5;
    private static final int REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE = 6;
    private static final int REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO = 7;

    private Context appContext;
    private Activity thisActivity;
    private Resources.Theme currentTheme;
    /**
     * Resource ids of the theme's color attributes. They are resolved once in onCreate and then
     * passed to getColor wherever a view is tinted.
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
    private Spinner spinner_district;
    private ConstraintLayout constraintLayout_godown;
    private Spinner spinner_godown;
    private ImageView imageView_newGodown;
    private Button button_truckChallan;
    private Button button_handlingChallan;
    private TextView textView_challanIdLabel;
    private EditText editText_challanId;
    private ConstraintLayout constraintLayout_truckRegistrationNumber;
    private TextView textView_truckRegistrationNumLabel;
    private EditText editText_truckRegistrationNum;
    private TextView textView_challanPictureLabel;
    private ImageButton imageButton_challanPicture;
    private Spinner spinner_godownSociety;
    private ImageView imageView_newGodownSociety;
    private ConstraintLayout constraintLayout_procurementCenter;
    private Spinner spinner_procurementCenterSociety;
    private ImageView imageView_newProcurementCenterSociety;
    private TextView textView_farmerNameLabel;
    private EditText editText_farmerName;
    private TextView textView_farmerRegistrationIdLabel;
    private EditText editText_farmerRegistrationId;
    private TextView textView_farmerPhotoLabel;
    private ImageButton imageButton_farmerPhoto;
    private ImageView imageView_previous;
    private ImageView imageView_home;
    private ImageView imageView_next;

    /**
     * Location comes from the last fix the fused provider has, not from a fresh request. Both
     * coordinates stay null until that fix arrives, and they are cleared each time a capture
     * starts. The upload sends them only when both are non-null.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Full-size picture decoded from the camera's output file. It is kept in memory only between
     * onActivityResult and the upload that compresses it.
     */
    private Bitmap bitmapCapturedImage;
    private Double imageCaptureLatitude;
    private Double imageCaptureLongitude;

    private String surveyorId;
    private String sessionId;
    /**
     * An empty surveyId means no survey exists on the server yet. It is filled from the reply to
     * the first picture upload or to a Next save, and from then on every request sends that id.
     */
    private String surveyId = "";
    private String foodGrainId = "";
    /**
     * "G" selects the godown layout and fields. An empty value is treated as "G" everywhere it is
     * checked. The save method reads farmer fields only for "P".
     */
    private String surveyType = "G";
    /**
     * Only "U" enables the input fields and makes Home and Next save before moving on. Any other
     * code leaves the page read-only and makes the buttons navigate directly.
     */
    private String surveyStatusCode;
    /**
     * Challan type is "T" (truck) or "H" (handling). An empty value turns into "T" the first time
     * setChallanTypeElements runs.
     */
    private String selectedChallanType = "";
    /**
     * The ids to select once the matching list arrives. They are set by GetSurvey, by the
     * add-godown and add-society replies, or automatically when a list has exactly one entry. Each
     * list reply then positions its spinner with indexOf on these ids.
     */
    private String selectedDistrictId = "";
    private String selectedGodownId = "";
    private String selectedSocietyId = "";

    /**
     * Set when a challan picture is uploaded or the loaded survey already has one. A godown survey
     * cannot pass Next validation without it.
     */
    private Boolean isChallanPictureUploaded = false;

    private ArrayAdapter<String> adapterDistrictNames;
    private ArrayAdapter<String> adapterGodownNames;
    private ArrayAdapter<String> adapterSocietyNames;
    /**
     * Each id list runs parallel to its adapter. Index 0 holds "" and lines up with the "Label /
     * Hindi label" placeholder entry, so a spinner position can index the id list directly. An
     * empty id means nothing was chosen.
     */
    private ArrayList<String> districtIdList;
    private ArrayList<String> godownIdList;
    private ArrayList<String> societyIdList;

    /**
     * Path of the temporary cache file the camera app writes into. It is saved in the instance
     * state because this activity may be recreated before the camera returns.
     */
    private String imageFilePath;

    /**
     * Root view of the add-godown or add-society dialog that is currently open. It is replaced
     * each time the dialog is shown.
     */
    private View dialogViewNewItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // The app theme must be applied before getTheme and setContentView, so that the color
        // attributes below and the inflated views resolve against it.
        GenericUtils.setTheme(this);
        currentTheme = getTheme();
        colorPrimaryResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimary);
        colorPrimaryDarkResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorPrimaryDark);
        colorBackgroundFloatingResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorBackgroundFloating);
        colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);
        colorHintTextResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.hintTextColor);

        // The layout must be inflated before any findViewById call; otherwise each lookup returns
        // null.
        setContentView(R.layout.activity_general_details_part1);

        toolbar_logoTitle = findViewById(R.id.generalDetailsPart1_toolbar_logoTitle);
        textView_surveyDisplayId = findViewById(R.id.generalDetailsPart1_textView_surveyDisplayId);
        textView_startDatetimeDisplay = findViewById(R.id.generalDetailsPart1_textView_startDatetimeDisplay);
        spinner_district = findViewById(R.id.generalDetailsPart1_spinner_district);
        constraintLayout_godown = findViewById(R.id.generalDetailsPart1_constraintLayout_godown);
        spinner_godown = findViewById(R.id.generalDetailsPart1_spinner_godown);
        imageView_newGodown = findViewById(R.id.generalDetailsPart1_imageView_newGodown);
        button_truckChallan = findViewById(R.id.generalDetailsPart1_button_truckChallan);
        button_handlingChallan = findViewById(R.id.generalDetailsPart1_button_handlingChallan);
        textView_challanIdLabel = findViewById(R.id.generalDetailsPart1_textView_challanIdLabel);
        editText_challanId = findViewById(R.id.generalDetailsPart1_editText_challanId);
        constraintLayout_truckRegistrationNumber = findViewById(R.id.generalDetailsPart1_constraintLayout_truckRegistrationNumber);
        textView_truckRegistrationNumLabel = findViewById(R.id.generalDetailsPart1_textView_truckRegistrationNumLabel);
        editText_truckRegistrationNum = findViewById(R.id.generalDetailsPart1_editText_truckRegistrationNum);
        textView_challanPictureLabel = findViewById(R.id.generalDetailsPart1_textView_challanPictureLabel);
        imageButton_challanPicture = findViewById(R.id.generalDetailsPart1_imageButton_challanPicture);
        spinner_godownSociety = findViewById(R.id.generalDetailsPart1_spinner_godownSociety);
        imageView_newGodownSociety = findViewById(R.id.generalDetailsPart1_imageView_newGodownSociety);
        constraintLayout_procurementCenter = findViewById(R.id.generalDetailsPart1_constraintLayout_procurementCenter);
        spinner_procurementCenterSociety = findViewById(R.id.generalDetailsPart1_spinner_procurementCenterSociety);
        imageView_newProcurementCenterSociety = findViewById(R.id.generalDetailsPart1_imageView_newProcurementCenterSociety);
        textView_farmerNameLabel = findViewById(R.id.generalDetailsPart1_textView_farmerNameLabel);
        editText_farmerName = findViewById(R.id.generalDetailsPart1_editText_farmerName);
        textView_farmerRegistrationIdLabel = findViewById(R.id.generalDetailsPart1_textView_farmerRegistrationIdLabel);
        editText_farmerRegistrationId = findViewById(R.id.generalDetailsPart1_editText_farmerRegistrationId);
        textView_farmerPhotoLabel = findViewById(R.id.generalDetailsPart1_textView_farmerPhotoLabel);
        imageButton_farmerPhoto = findViewById(R.id.generalDetailsPart1_imageButton_farmerPhoto);
        imageView_previous = findViewById(R.id.generalDetailsPart1_imageView_previous);
        imageView_home = findViewById(R.id.generalDetailsPart1_imageView_home);
        imageView_next = findViewById(R.id.generalDetailsPart1_imageView_next);

        Intent intent = getIntent();
        // getCallingActivity is non-null only when this screen was started for a result. The
        // caller's short class name then tells a new survey apart from an existing one.
        if (getCallingActivity() != null)
        {
            Log.d(getClass().getSimpleName(), "getCallingActivity is not null");
            if (getCallingActivity().getShortClassName().equals(".NewSurveyActivity"))
            {
                // Coming from the new survey screen means no survey exists yet. The id stays empty
                // and the status is "U" so everything is editable. The display id and start time
                // header stays hidden until the server creates the survey.
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
                foodGrainId = intent.getStringExtra(EXTRA_foodGrainId);
                surveyType = intent.getStringExtra(EXTRA_surveyType);

                surveyId = "";
                surveyStatusCode = "U";

                textView_surveyDisplayId.setVisibility(View.GONE);
                textView_startDatetimeDisplay.setVisibility(View.GONE);

                if (surveyType.equals(""))
                    surveyType = "G";
            }
            else
            {
                // Any other caller opens an existing survey and passes its id and status.
                // GetSurvey later overwrites the type and status with the server's values.
                surveyorId = intent.getStringExtra(EXTRA_surveyorId);
                sessionId = intent.getStringExtra(EXTRA_sessionId);
                surveyId = intent.getStringExtra(EXTRA_surveyId);
                foodGrainId = intent.getStringExtra(EXTRA_foodGrainId);
                surveyType = intent.getStringExtra(EXTRA_surveyType);
                surveyStatusCode = intent.getStringExtra(EXTRA_surveyStatusCode);
            }
        }
        // Android may end this screen while the camera app is open: the survey that an upload
        // started, and the picture's file and position, come back here
        if (savedInstanceState != null)
        {
            surveyId = savedInstanceState.getString("surveyId");
            imageFilePath = savedInstanceState.getString("imageFilePath");
            // The coordinates are stored as Serializable Doubles rather than primitives, so a null
            // (no fix) survives the round trip unchanged.
            imageCaptureLatitude = (Double) savedInstanceState.getSerializable("imageCaptureLatitude");
            imageCaptureLongitude = (Double) savedInstanceState.getSerializable("imageCaptureLongitude");
        }

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_generalDetails));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_generalDetails_hi));

        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);

        GenericUtils.setActionbarTextSize(this, getClass().getSimpleName(), toolbar_logoTitle, 14);

        // The toolbar is installed as the action bar after it is styled. Up navigation is turned
        // off because this page returns through onBackPressed or the Home icon.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        textView_startDatetimeDisplay.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
        textView_startDatetimeDisplay.setTextColor(getResources().getColor(colorPrimaryResourceId));

        spinner_district.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
        // Starts each list with only its placeholder. The real entries are appended by the
        // matching fetch reply.
        districtIdList = new ArrayList<>(Collections.singletonList(""));
        adapterDistrictNames = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_item);
        adapterDistrictNames.add(String.format("%s / %s", appContext.getString(R.string.generic_district), appContext.getString(R.string.generic_district_hi)));
        adapterDistrictNames.setDropDownViewResource(GenericUtils.getSpinnerDropdownItemLayout());
        spinner_district.setAdapter(adapterDistrictNames);

        // A single society adapter and id list back both society spinners. Only the spinner for
        // the current survey type is visible, and the save method reads the position of that one.
        societyIdList = new ArrayList<>(Collections.singletonList(""));
        adapterSocietyNames = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_item);
        adapterSocietyNames.add(String.format("%s / %s", appContext.getString(R.string.generic_society), appContext.getString(R.string.generic_society_hi)));
        adapterSocietyNames.setDropDownViewResource(GenericUtils.getSpinnerDropdownItemLayout());

        // Chooses the godown or procurement layout from the type carried by the intent. For an
        // existing survey, GetSurvey repeats this choice with the server's type.
        if (surveyType.equals("") || surveyType.equals("G"))
        {
            constraintLayout_godown.setVisibility(View.VISIBLE);
            constraintLayout_procurementCenter.setVisibility(View.GONE);

            spinner_godown.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            godownIdList = new ArrayList<>(Collections.singletonList(""));
            adapterGodownNames = new ArrayAdapter<>(thisActivity, android.R.layout.simple_spinner_item);
            adapterGodownNames.add(String.format("%s / %s", appContext.getString(R.string.generic_godown), appContext.getString(R.string.generic_godown_hi)));
            adapterGodownNames.setDropDownViewResource(GenericUtils.getSpinnerDropdownItemLayout());
            spinner_godown.setAdapter(adapterGodownNames);

            button_truckChallan.setText(String.format("%s / %s", appContext.getString(R.string.action_truckChallan), appContext.getString(R.string.action_truckChallan_hi)));
            button_handlingChallan.setText(String.format("%s / %s", appContext.getString(R.string.action_handlingChallan), appContext.getString(R.string.action_handlingChallan_hi)));

            editText_challanId.setBackgroundResource(GenericUtils.getEditTextDrawable());
            editText_truckRegistrationNum.setBackgroundResource(GenericUtils.getEditTextDrawable());
            imageButton_challanPicture.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            imageButton_challanPicture.setColorFilter(getResources().getColor(colorControlNormalResourceId));

            // Sets the challan buttons, labels and the truck registration row. With no type chosen
            // yet this defaults to truck.
            setChallanTypeElements();

            spinner_godownSociety.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            spinner_godownSociety.setAdapter(adapterSocietyNames);
        }
        else
        {
            constraintLayout_godown.setVisibility(View.GONE);
            constraintLayout_procurementCenter.setVisibility(View.VISIBLE);

            spinner_procurementCenterSociety.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            textView_farmerNameLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_farmerName), appContext.getString(R.string.label_farmerName_hi)));
            editText_farmerName.setBackgroundResource(GenericUtils.getEditTextDrawable());
            textView_farmerRegistrationIdLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_farmerRegistrationId), appContext.getString(R.string.label_farmerRegistrationId_hi)));
            editText_farmerRegistrationId.setBackgroundResource(GenericUtils.getEditTextDrawable());
            spinner_procurementCenterSociety.setAdapter(adapterSocietyNames);
            textView_farmerPhotoLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_farmerPhoto), appContext.getString(R.string.label_farmerPhoto_hi)));
            imageButton_farmerPhoto.setBackgroundResource(GenericUtils.getButtonPrimaryDrawable());
            imageButton_farmerPhoto.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        }

        imageView_newGodown.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_newGodownSociety.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_newProcurementCenterSociety.setColorFilter(getResources().getColor(colorControlNormalResourceId));

        // This is the first page of the survey, so there is no previous page and the arrow is
        // hidden but still takes up its space.
        imageView_previous.setVisibility(View.INVISIBLE);
        imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_next.setColorFilter(getResources().getColor(colorControlNormalResourceId));

        // Needs surveyStatusCode to be set already, which is why it runs after the intent has been
        // read.
        enableOrDisableFields();

        // Listeners are attached after the adapters. When the district spinner first lays out it
        // reports position 0; the godown and society fetches return early for that placeholder.
        setupUserActionListeners();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // A new survey only needs the district list. An existing survey is fetched first: its
        // reply sets the selected ids and then requests districts itself, so the chain of list
        // replies can restore every choice.
        if (surveyId.equals(""))
            sendHttpRequestFetchDistricts();
        else
        {
            Log.d("########", "Again 2, surveyId=" + surveyId);
            sendHttpRequestGetSurvey();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the survey id and the pending capture's file and coordinates are kept. Lists and
        // selections are fetched again when the activity is recreated.
        outState.putString("surveyId", surveyId);
        outState.putString("imageFilePath", imageFilePath);
        outState.putSerializable("imageCaptureLatitude", imageCaptureLatitude);
        outState.putSerializable("imageCaptureLongitude", imageCaptureLongitude);
    }

    @Override
    public void onBackPressed()
    {
        // Leaving by Back cancels without saving the page. Any picture already uploaded stays on
        // the server.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // The menu items are taken by position, so the order in toolbar_menu must stay change
        // password, version, sign out.
        final MenuItem menuItem_changePassword = menu.getItem(0);
        final MenuItem menuItem_version = menu.getItem(1);
        final MenuItem menuItem_signOut = menu.getItem(2);

        menuItem_changePassword.setTitle(appContext.getString(R.string.action_changePassword));
        menuItem_version.setTitle(appContext.getString(R.string.action_version));
        menuItem_signOut.setTitle(appContext.getString(R.string.action_signOut));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle menu item selection
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if (itemId == R.id.action_changePassword)
        {
            // Go to a new screen
            Intent intent = new Intent(thisActivity, ChangePasswordActivity.class);
            // The password screen needs only the surveyor and session ids. Its result code is not
            // handled in onActivityResult.
            intent.putExtra(EXTRA_surveyorId, surveyorId);
            intent.putExtra(EXTRA_sessionId, sessionId);
            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_ACTIVITY);
            return true;
        }
        else if (itemId == R.id.action_version)
        {
            try
            {
                // Now show the version number
                final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                // 1. Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(appContext.getString(R.string.app_name) + " " + versionName);

                builder.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User clicked OK button
                    }
                });

                // 3. Get the AlertDialog from create()
                AlertDialog alertDialogVersion = builder.create();

                // 4. Show AlertDialog box 1st so that it can be styled
                alertDialogVersion.show();

                // 5. Now style the AlertDialog box
                Window window = alertDialogVersion.getWindow();
                int themeDrawable = GenericUtils.getThemeDrawable();
                // getThemeDrawable returns -1 when the theme has no dialog background, and the
                // default background is kept in that case.
                if ((window != null) && (themeDrawable != -1))
                    window.setBackgroundDrawableResource(themeDrawable);

                // getButton returns the dialog's buttons only after show, which is why styling
                // happens after the dialog is displayed.
                Button buttonPositive = alertDialogVersion.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setAllCaps(false);
                buttonPositive.setTextColor(getResources().getColor(colorControlNormalResourceId));
            }
            catch (Exception e)
            {
                Log.d(getClass().getSimpleName(), e.getMessage());
            }

            return true;
        }
        else if (itemId == R.id.action_signOut)
        {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setMessage(appContext.getString(R.string.action_signOut));

            builder.setPositiveButton(appContext.getString(R.string.action_yes), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // User clicked Yes button
                    Log.d(getClass().getSimpleName(), "Confirmed signing out");
                    // Signing out happens only after the Yes button confirms it.
                    sendHttpRequestSignOut();
                }
            });

            builder.setNegativeButton(appContext.getString(R.string.action_no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // User clicked No button
                    Log.d(getClass().getSimpleName(), "Cancelling signing out");
                }
            });

            // 3. Get the AlertDialog from create()
            final AlertDialog alertDialogSignOut = builder.create();

            // 4. Show AlertDialog box 1st so that it can be styled
            alertDialogSignOut.show();

            // 5. Now style the AlertDialog box
            Window window = alertDialogSignOut.getWindow();
            int themeDrawable = GenericUtils.getThemeDrawable();
            if ((window != null)  && (themeDrawable != -1))
                window.setBackgroundDrawableResource(themeDrawable);

            Button buttonPositive = alertDialogSignOut.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonNegative = alertDialogSignOut.getButton(AlertDialog.BUTTON_NEGATIVE);

            buttonPositive.setAllCaps(false);
            buttonPositive.setTextColor(getResources().getColor(colorControlNormalResourceId));

            buttonNegative.setAllCaps(false);
            buttonNegative.setTextColor(getResources().getColor(colorControlNormalResourceId));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupUserActionListeners()
    {
        // Picking a district throws away the godown and society choices and reloads both lists for
        // the new district. For example, choosing position 3 fetches the godowns and societies
        // whose district_id equals districtIdList.get(3). Position 0 only resets the lists,
        // because both fetch methods return early for the empty placeholder id.
        spinner_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The godown list exists only for godown surveys; for the other type godownIdList
                // is never created.
                if (surveyType.equals("") || surveyType.equals("G"))
                {
                    godownIdList.clear();
                    adapterGodownNames.clear();
                    godownIdList = new ArrayList<>(Collections.singletonList(""));
                    adapterGodownNames.add(String.format("%s / %s", appContext.getString(R.string.generic_godown), appContext.getString(R.string.generic_godown_hi)));
                    Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: selectedDistrictId=" + selectedDistrictId);
                    // With no district remembered, the spinner is reset to its placeholder at
                    // once. Otherwise it is left for the fetch reply to reposition.
                    if (selectedDistrictId.equals(""))
                    {
                        Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: Setting godown to null");
                        adapterGodownNames.notifyDataSetChanged();
                        spinner_godown.setSelection(0);
                    }
                    Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: Fetching godown list");
                    sendHttpRequestFetchGodowns(position);
                }

                // The society list is reset for both survey types, since both show a society
                // spinner tied to the district.
                societyIdList.clear();
                adapterSocietyNames.clear();
                societyIdList = new ArrayList<>(Collections.singletonList(""));
                adapterSocietyNames.add(String.format("%s / %s", appContext.getString(R.string.generic_society), appContext.getString(R.string.generic_society_hi)));
                Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: selectedDistrictId=" + selectedDistrictId);
                if (selectedDistrictId.equals(""))
                {
                    Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: Setting society to null");
                    adapterSocietyNames.notifyDataSetChanged();
                    if (surveyType.equals("G"))
                        spinner_godownSociety.setSelection(0);
                    else
                        spinner_procurementCenterSociety.setSelection(0);
                }
                Log.d(getClass().getSimpleName(), "spinner_district.onItemSelected: Fetching society list");
                sendHttpRequestFetchSocieties(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });

        imageView_newGodown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // New godowns and societies are created under a district, so the dialog opens only
                // when a real district is selected; the placeholder shows a reminder toast
                // instead.
                String districtId = districtIdList.get(spinner_district.getSelectedItemPosition());
                if (districtId.equals(""))
                    Toast.makeText(thisActivity, String.format("%s%s%s", appContext.getString(R.string.toast_district), System.getProperty("line.separator"), appContext.getString(R.string.toast_district_hi)), Toast.LENGTH_LONG).show();
                else
                    showNewItemDialog(districtId, true);
            }
        });

        imageView_newGodownSociety.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String districtId = districtIdList.get(spinner_district.getSelectedItemPosition());
                if (districtId.equals(""))
                    Toast.makeText(thisActivity, String.format("%s%s%s", appContext.getString(R.string.toast_district), System.getProperty("line.separator"), appContext.getString(R.string.toast_district_hi)), Toast.LENGTH_LONG).show();
                else
                    showNewItemDialog(districtId, false);
            }
        });

        imageView_newProcurementCenterSociety.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String districtId = districtIdList.get(spinner_district.getSelectedItemPosition());
                if (districtId.equals(""))
                    Toast.makeText(thisActivity, String.format("%s%s%s", appContext.getString(R.string.toast_district), System.getProperty("line.separator"), appContext.getString(R.string.toast_district_hi)), Toast.LENGTH_LONG).show();
                else
                    showNewItemDialog(districtId, false);
            }
        });

        imageView_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On a page that is not editable, Home goes straight to the surveys list with
                // CLEAR_TOP. On an editable page it saves without validation (action 0), and the
                // save reply moves on.
                if (!surveyStatusCode.equals("U"))
                {
                    // Move to the Surveys screen
                    Intent intent = new Intent(thisActivity, SurveysActivity.class);
                    intent.putExtra(EXTRA_surveyorId, surveyorId);
                    intent.putExtra(EXTRA_sessionId, sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                }
                else
                    sendHttpRequestSaveGeneralDetailsPart1(0);
            }
        });

        imageView_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On a page that is not editable, Next opens part 2 with the current ids. On an
                // editable page it validates and saves (action 1), and the save reply opens part
                // 2.
                if (!surveyStatusCode.equals("U"))
                {
                    // Move to the next activity
                    Intent intent = new Intent(thisActivity, GeneralDetailsPart2Activity.class);
                    intent.putExtra(EXTRA_surveyorId, surveyorId);
                    intent.putExtra(EXTRA_sessionId, sessionId);
                    intent.putExtra(EXTRA_surveyId, surveyId);
                    intent.putExtra(EXTRA_foodGrainId, foodGrainId);
                    intent.putExtra(EXTRA_surveyType, surveyType);
                    intent.putExtra(EXTRA_surveyStatusCode, surveyStatusCode);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    startActivityForResult(intent, REQUEST_CODE_GENERAL_DETAILS_PART2_ACTIVITY);
                }
                else
                    sendHttpRequestSaveGeneralDetailsPart1(1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getSimpleName(), "Came to onActivityResult");
        Log.d(getClass().getSimpleName(), "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Coming back from part 2 reloads the survey, so the status and fields shown here match
        // the server again. This happens whatever result code part 2 returned.
        if (requestCode == REQUEST_CODE_GENERAL_DETAILS_PART2_ACTIVITY)
            sendHttpRequestGetSurvey();
        else if ((requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE) || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO))
        {
            Log.d(getClass().getSimpleName(), "onActivityResult: Here");
            Log.d(getClass().getSimpleName(), "onActivityResult: requestCode=" + requestCode + ", RESULT_OK=" + RESULT_OK);
            if (resultCode == RESULT_OK)
            {
                Log.d(getClass().getSimpleName(), "onActivityResult: Creating bitmap image");
                // The camera wrote the full-size image into the file given as EXTRA_OUTPUT, so the
                // picture is read from that path rather than from the result intent.
                bitmapCapturedImage = BitmapFactory.decodeFile(imageFilePath);

                Log.d(getClass().getSimpleName(), "onActivityResult: Calling sendHttpRequestUploadImage");
                // The request code (6 or 7) is passed on so the upload knows whether this is a
                // challan picture or a farmer photo.
                sendHttpRequestUploadImage(requestCode);
            }
            else
                //noinspection ConstantConditions
                Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_image_capture_cancelled), System.getProperty("line.separator"), appContext.getString(R.string.toast_image_capture_cancelled_hi)), Toast.LENGTH_LONG).show();
            // The picture is read into memory, or none was taken: its cache file goes
            new File(imageFilePath).delete();
        }
    }

    @Override
    public void onHttpResponseReceived(String requestType, String response)
    {
        JSONArray jsonArray;
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: requestType = " + requestType);
        Log.d(getClass().getSimpleName(), "onHttpResponseReceived: response = " + response);

        int i;
        String errorCode, errorMessage,
                districtId, districtName, godownId, godownName, challanId, truckRegistrationNum, challanPicturePath, societyId, societyName, farmerName, farmerRegistrationId, farmerPhotoPath, surveyImagePath,
                startDatetimeDisplay, foodGrainName, foodGrainNameHi, surveyDisplayId, surveyTitle;
        // The whole reply is parsed once for error keys. A null httpErrorResponseCode means the
        // request succeeded and the body is the data itself.
        JsonHandler jsonHandler = new JsonHandler(response), jsonHandlerItem;
        errorCode = jsonHandler.getKeyValue("httpErrorResponseCode");
        errorMessage = jsonHandler.getKeyValue("httpErrorResponseMessage");
        // The generic handler runs after the switch unless a case turns this off. Cases turn it
        // off when they have dealt with the reply themselves or when parsing failed.
        boolean handleGenericHttpErrors = true;

        switch (requestType)
        {
            // Rebuilds the district list from a JSON array of objects with listItemId and
            // listItemName. When the array holds exactly one district and none is remembered, that
            // one is chosen. For example, a single entry with id "7" gives selectedDistrictId "7"
            // and selects position 1.
            case "FetchDistricts":
                if (errorCode == null)
                {
                    try
                    {
                        districtIdList.clear();
                        adapterDistrictNames.clear();
                        districtIdList.add("");
                        adapterDistrictNames.add(String.format("%s / %s", appContext.getString(R.string.generic_district), appContext.getString(R.string.generic_district_hi)));

                        jsonArray = new JSONArray(response);
                        for (i = 0; i < jsonArray.length(); i++)
                        {
                            jsonHandlerItem = new JsonHandler(jsonArray.optString(i));
                            districtId = jsonHandlerItem.getKeyValue("listItemId");
                            districtName = jsonHandlerItem.getKeyValue("listItemName");
                            districtIdList.add(districtId);
                            adapterDistrictNames.add(districtName);
                            Log.d("@@@@@@@@", "Before This time, selectedMailingAddressDistrictId = " + selectedDistrictId);
                            if ((i == 0) && (jsonArray.length() == 1) && selectedDistrictId.equals(""))
                                selectedDistrictId = districtId;
                        }
                        adapterDistrictNames.notifyDataSetChanged();
                        Log.d("@@@@@@@@", "This time, selectedMailingAddressDistrictId = " + selectedDistrictId);
                        // Selecting the district fires onItemSelected, which in turn requests the
                        // godown and society lists for it.
                        spinner_district.setSelection(districtIdList.indexOf(selectedDistrictId));
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        // A body that is not a JSON array is only logged, and no error toast
                        // follows.
                        handleGenericHttpErrors = false;
                    }
                }
                else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    handleGenericHttpErrors = false;
                break;

            // Same rebuild as for districts. The remembered godown id (from GetSurvey, an add, or
            // a single entry) picks the spinner position after the list arrives.
            case "FetchGodowns":
                if (errorCode == null)
                {
                    try
                    {
                        godownIdList.clear();
                        adapterGodownNames.clear();
                        godownIdList.add("");
                        adapterGodownNames.add(String.format("%s / %s", appContext.getString(R.string.generic_godown), appContext.getString(R.string.generic_godown_hi)));

                        jsonArray = new JSONArray(response);
                        for (i = 0; i < jsonArray.length(); i++)
                        {
                            jsonHandlerItem = new JsonHandler(jsonArray.optString(i));
                            godownId = jsonHandlerItem.getKeyValue("listItemId");
                            godownName = jsonHandlerItem.getKeyValue("listItemName");
                            godownIdList.add(godownId);
                            adapterGodownNames.add(godownName);
                            Log.d("@@@@@@@@", "Before This time, selectedGodownId = " + selectedGodownId);
                            if ((i == 0) && (jsonArray.length() == 1) && selectedGodownId.equals(""))
                                selectedGodownId = godownId;
                        }
                        adapterGodownNames.notifyDataSetChanged();
                        Log.d("@@@@@@@@", "This time, selectedGodownId = " + selectedGodownId);
                        spinner_godown.setSelection(godownIdList.indexOf(selectedGodownId));
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        handleGenericHttpErrors = false;
                    }
                }
                else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    handleGenericHttpErrors = false;
                break;

            // Same rebuild for societies. The selection goes to whichever society spinner matches
            // the survey type.
            case "FetchSocieties":
                if (errorCode == null)
                {
                    try
                    {
                        societyIdList.clear();
                        adapterSocietyNames.clear();
                        societyIdList.add("");
                        adapterSocietyNames.add(String.format("%s / %s", appContext.getString(R.string.generic_society), appContext.getString(R.string.generic_society_hi)));

                        jsonArray = new JSONArray(response);
                        for (i = 0; i < jsonArray.length(); i++)
                        {
                            jsonHandlerItem = new JsonHandler(jsonArray.optString(i));
                            societyId = jsonHandlerItem.getKeyValue("listItemId");
                            societyName = jsonHandlerItem.getKeyValue("listItemName");
                            societyIdList.add(societyId);
                            adapterSocietyNames.add(societyName);
                            Log.d("@@@@@@@@", "Before This time, selectedSocietyId = " + selectedSocietyId);
                            if ((i == 0) && (jsonArray.length() == 1) && selectedSocietyId.equals(""))
                                selectedSocietyId = societyId;
                        }
                        adapterSocietyNames.notifyDataSetChanged();
                        Log.d("@@@@@@@@", "This time, selectedSocietyId = " + selectedSocietyId);
                        if (surveyType.equals("") || surveyType.equals("G"))
                            spinner_godownSociety.setSelection(societyIdList.indexOf(selectedSocietyId));
                        else
                            spinner_procurementCenterSociety.setSelection(societyIdList.indexOf(selectedSocietyId));
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        handleGenericHttpErrors = false;
                    }
                }
                else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                    handleGenericHttpErrors = false;
                break;

            // Loads the stored survey from the first element of the reply array. All selected ids
            // are set before districts are fetched, so the chain of district, godown and society
            // replies can select them in turn.
            case "GetSurvey":
                if (errorCode == null)
                {
                    try
                    {
                        jsonArray = new JSONArray(response);
                        jsonHandlerItem = new JsonHandler(jsonArray.optString(0));
                        foodGrainId = jsonHandlerItem.getKeyValue("foodGrainId");
                        foodGrainName = jsonHandlerItem.getKeyValue("foodGrainName");
                        foodGrainNameHi = jsonHandlerItem.getKeyValue("foodGrainNameHi");
                        surveyType = jsonHandlerItem.getKeyValue("surveyType");
                        startDatetimeDisplay = jsonHandlerItem.getKeyValue("startDatetimeLongDisplay");
                        selectedDistrictId = jsonHandlerItem.getKeyValue("districtId");
                        selectedGodownId = jsonHandlerItem.getKeyValue("godownId");
                        selectedChallanType = jsonHandlerItem.getKeyValue("challanType");
                        challanId = jsonHandlerItem.getKeyValue("challanId");
                        truckRegistrationNum = jsonHandlerItem.getKeyValue("truckRegistrationNum");
                        challanPicturePath = jsonHandlerItem.getKeyValue("challanPicturePath");
                        selectedSocietyId = jsonHandlerItem.getKeyValue("societyId");
                        farmerName = jsonHandlerItem.getKeyValue("farmerName");
                        farmerRegistrationId = jsonHandlerItem.getKeyValue("farmerRegistrationId");
                        farmerPhotoPath = jsonHandlerItem.getKeyValue("farmerPhotoPath");
                        surveyStatusCode = jsonHandlerItem.getKeyValue("surveyStatusCode");

                        if (surveyType.equals(""))
                            surveyType = "G";

                        // The server's status code can make the page read-only, so the enabled
                        // state is recomputed here.
                        enableOrDisableFields();

                        // Builds the display id as SD plus the survey id padded to six digits; for
                        // example, id "42" becomes "SD000042". A non-numeric id throws, and the
                        // catch below skips the rest of the reply.
                        surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));

                        // The Hindi grain name is appended after " / " only when the server sends
                        // one.
                        if (!foodGrainNameHi.equals(""))
                            surveyTitle = String.format("%s / %s", foodGrainName, foodGrainNameHi);
                        else
                            surveyTitle = foodGrainName;
                        textView_surveyDisplayId.setText(String.format("%s - %s", surveyTitle, surveyDisplayId));

                        textView_startDatetimeDisplay.setText(startDatetimeDisplay);
                        textView_surveyDisplayId.setVisibility(View.VISIBLE);
                        textView_startDatetimeDisplay.setVisibility(View.VISIBLE);

                        if (surveyType.equals("G"))
                        {
                            constraintLayout_godown.setVisibility(View.VISIBLE);
                            constraintLayout_procurementCenter.setVisibility(View.GONE);
                        }
                        else
                        {
                            constraintLayout_godown.setVisibility(View.GONE);
                            constraintLayout_procurementCenter.setVisibility(View.VISIBLE);
                        }

                        setChallanTypeElements();

                        editText_challanId.setText(challanId);
                        editText_truckRegistrationNum.setText(truckRegistrationNum);
                        // A stored challan picture path counts as already uploaded, so Next
                        // validation passes without a new capture.
                        if (!challanPicturePath.equals(""))
                        {
                            isChallanPictureUploaded = true;
                            //noinspection ConstantConditions
                            imageButton_challanPicture.setColorFilter(null);
                            Picasso.with(this).load(challanPicturePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_challanPicture, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    Log.d("@@@@@@@@", "Picture loaded successfully");
                                }

                                @Override
                                public void onError()
                                {
                                    Log.d("@@@@@@@@", "Picture load failed");
                                }
                            });
                        }

                        editText_farmerName.setText(farmerName);
                        editText_farmerRegistrationId.setText(farmerRegistrationId);
                        if (!farmerPhotoPath.equals(""))
                        {
                            //noinspection ConstantConditions
                            imageButton_farmerPhoto.setColorFilter(null);
                            Picasso.with(this).load(farmerPhotoPath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_farmerPhoto, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                }

                                @Override
                                public void onError()
                                {
                                }
                            });
                        }

                        // Districts are requested last, once the selected ids are in place. The
                        // reply chain then restores district, godown and society.
                        sendHttpRequestFetchDistricts();
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        handleGenericHttpErrors = false;
                    }
                }
                break;

            // After a society is added, the current district's societies are fetched again. The
            // decoded new id is remembered so that the FetchSocieties reply selects it. Error
            // codes fall through to the generic handler.
            case "AddSociety":
                if (errorCode == null)
                {
                    handleGenericHttpErrors = false;
                    try
                    {
                        selectedSocietyId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("societyId"));
                        sendHttpRequestFetchSocieties(spinner_district.getSelectedItemPosition());
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
                break;

            // Same flow as for societies: remember the new godown id, then reload the godowns for
            // the selected district.
            case "AddGodown":
                if (errorCode == null)
                {
                    handleGenericHttpErrors = false;
                    try
                    {
                        selectedGodownId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("godownId"));
                        sendHttpRequestFetchGodowns(spinner_district.getSelectedItemPosition());
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
                break;

            // The first picture upload for a new survey creates the survey. Its id, start time and
            // grain names come back in the reply and fill the header. Later uploads keep the
            // existing id and only refresh the picture.
            case "UploadChallanPicture":
                if (errorCode == null)
                {
                    handleGenericHttpErrors = false;
                    try
                    {
                        if (surveyId.equals(""))
                        {
                            surveyId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyId"));

                            startDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("startDatetimeLongDisplay"));
                            foodGrainName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("foodGrainName"));
                            foodGrainNameHi = GenericUtils.decodeUrl(jsonHandler.getKeyValue("foodGrainNameHi"));

                            surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));
                            if (!foodGrainNameHi.equals(""))
                                surveyTitle = String.format("%s / %s", foodGrainName, foodGrainNameHi);
                            else
                                surveyTitle = foodGrainName;
                            textView_surveyDisplayId.setText(String.format("%s - %s", surveyTitle, surveyDisplayId));

                            textView_startDatetimeDisplay.setText(startDatetimeDisplay);
                            textView_surveyDisplayId.setVisibility(View.VISIBLE);
                            textView_startDatetimeDisplay.setVisibility(View.VISIBLE);
                        }
                        // Recorded before the picture loads, since the server has already stored
                        // it. This is what lets Next validation pass.
                        isChallanPictureUploaded = true;
                        surveyImagePath = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyImagePath"));
                        //noinspection ConstantConditions
                        imageButton_challanPicture.setColorFilter(null);
                        Picasso.with(this).load(surveyImagePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_challanPicture, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                Log.d("@@@@@@@@", "Picture loaded successfully");
                            }

                            @Override
                            public void onError()
                            {
                                Log.d("@@@@@@@@", "Picture load failed");
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
                break;

            // Same as the challan reply. The farmer photo sets no upload flag, because the save
            // validation does not check for one.
            case "UploadFarmerPhoto":
                if (errorCode == null)
                {
                    try
                    {
                        if (surveyId.equals(""))
                        {
                            surveyId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyId"));

                            startDatetimeDisplay = GenericUtils.decodeUrl(jsonHandler.getKeyValue("startDatetimeLongDisplay"));
                            foodGrainName = GenericUtils.decodeUrl(jsonHandler.getKeyValue("foodGrainName"));
                            foodGrainNameHi = GenericUtils.decodeUrl(jsonHandler.getKeyValue("foodGrainNameHi"));

                            surveyDisplayId = String.format("SD%06d", Integer.parseInt(surveyId));
                            if (!foodGrainNameHi.equals(""))
                                surveyTitle = String.format("%s / %s", foodGrainName, foodGrainNameHi);
                            else
                                surveyTitle = foodGrainName;
                            textView_surveyDisplayId.setText(String.format("%s - %s", surveyTitle, surveyDisplayId));

                            textView_startDatetimeDisplay.setText(startDatetimeDisplay);
                            textView_surveyDisplayId.setVisibility(View.VISIBLE);
                            textView_startDatetimeDisplay.setVisibility(View.VISIBLE);
                        }
                        surveyImagePath = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyImagePath"));
                        //noinspection ConstantConditions
                        imageButton_farmerPhoto.setColorFilter(null);
                        Picasso.with(this).load(surveyImagePath).fit().centerInside().placeholder(R.mipmap.app_logo_foreground).into(imageButton_farmerPhoto, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                            }

                            @Override
                            public void onError()
                            {
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                        handleGenericHttpErrors = false;
                    }
                }
                break;

            // A Home save returns to the surveys list with CLEAR_TOP. A 412 reply shows the
            // "already submitted" message and still moves to that list.
            case "SaveSurveyGeneralDetailsPart1_Home":
                if (errorCode == null)
                {
                    handleGenericHttpErrors = false;
                    try
                    {
                        // Move to the Surveys screen
                        Intent intent = new Intent(thisActivity, SurveysActivity.class);
                        intent.putExtra(EXTRA_surveyorId, surveyorId);
                        intent.putExtra(EXTRA_sessionId, sessionId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                {
                    handleGenericHttpErrors = false;
                    Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();

                    // Move to the Surveys screen
                    Intent intent = new Intent(thisActivity, SurveysActivity.class);
                    intent.putExtra(EXTRA_surveyorId, surveyorId);
                    intent.putExtra(EXTRA_sessionId, sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
                }
                break;

            // A Next save on a new survey takes the id the server created. A 412 reply shows the
            // "already submitted" message and still opens part 2.
            case "SaveSurveyGeneralDetailsPart1_Next":
                if (errorCode == null)
                {
                    handleGenericHttpErrors = false;
                    try
                    {
                        if (surveyId.equals(""))
                            surveyId = GenericUtils.decodeUrl(jsonHandler.getKeyValue("surveyId"));

                        // Move to the next activity
                        Intent intent = new Intent(this, GeneralDetailsPart2Activity.class);
                        intent.putExtra(EXTRA_surveyorId, surveyorId);
                        intent.putExtra(EXTRA_sessionId, sessionId);
                        intent.putExtra(EXTRA_surveyId, surveyId);
                        intent.putExtra(EXTRA_foodGrainId, foodGrainId);
                        intent.putExtra(EXTRA_surveyType, surveyType);
                        intent.putExtra(EXTRA_surveyStatusCode, surveyStatusCode);
                        Log.d(getClass().getSimpleName(), "Going to a new screen");
                        startActivityForResult(intent, REQUEST_CODE_GENERAL_DETAILS_PART2_ACTIVITY);
                    }
                    catch (Exception e)
                    {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else if (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_PRECON_FAILED)
                {
                    handleGenericHttpErrors = false;
                    Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_already_submitted), System.getProperty("line.separator"), appContext.getString(R.string.toast_already_submitted_hi)), Toast.LENGTH_LONG).show();

                    // Move to the next activity
                    Intent intent = new Intent(this, GeneralDetailsPart2Activity.class);
                    intent.putExtra(EXTRA_surveyorId, surveyorId);
                    intent.putExtra(EXTRA_sessionId, sessionId);
                    intent.putExtra(EXTRA_surveyId, surveyId);
                    intent.putExtra(EXTRA_foodGrainId, foodGrainId);
                    intent.putExtra(EXTRA_surveyType, surveyType);
                    intent.putExtra(EXTRA_surveyStatusCode, surveyStatusCode);
                    Log.d(getClass().getSimpleName(), "Going to a new screen");
                    startActivityForResult(intent, REQUEST_CODE_GENERAL_DETAILS_PART2_ACTIVITY);
                }
                break;

            // Whatever the reply, the session file is deleted and the Login screen opened with
            // CLEAR_TOP. Only a 401 shows the server's message, and the generic handler never runs
            // for this request.
            case "SignOut":
                handleGenericHttpErrors = false;
                if ((errorCode != null) && (Integer.parseInt(errorCode) == HttpURLConnection.HTTP_UNAUTHORIZED))
                {
                    Log.d(getClass().getSimpleName(), "Generic error");
                    Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                }

                // Delete the session cache file
                GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());

                // Go to the Login screen
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
        // Reached by every request type. errorCode may be null here when a success case left the
        // flag set.
        if (handleGenericHttpErrors)
            GenericUtils.handleGenericHttpErrors(this, getClass().getSimpleName(), errorCode, errorMessage);
    }

    /**
     * isGodown chooses between adding a godown and adding a society under districtId. The dialog
     * needs an English name; the Hindi name may be empty.
     */
    private void showNewItemDialog(final String districtId, final Boolean isGodown)
    {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builderNewItem = new AlertDialog.Builder(this, GenericUtils.getAlertDialogTheme());

        // 2. Chain together various setter methods to set the dialog characteristics
        dialogViewNewItem = View.inflate(thisActivity, R.layout.dialog_new_item, null);
        builderNewItem.setView(dialogViewNewItem);

        TextView textView_itemDesc = dialogViewNewItem.findViewById(R.id.newItem_textView_itemDesc);
        final EditText editText_itemName = dialogViewNewItem.findViewById(R.id.newItem_editText_itemName);
        final EditText editText_itemNameHi = dialogViewNewItem.findViewById(R.id.newItem_editText_itemNameHi);

        String selectedDistrictString = spinner_district.getSelectedItem().toString();
        // District labels come from the server as "name / Hindi name" when a Hindi name exists.
        // Splitting on " / " with limit -1 keeps trailing empty parts: "Alpha / Beta" gives
        // "Alpha" and "Beta", while "Alpha" alone gives "Alpha" for both.
        ArrayList<String> selectedDistrict = new ArrayList<>(Arrays.asList(selectedDistrictString.split(" / ", -1)));
        String districtName = selectedDistrict.get(0);
        // A district with no Hindi name is listed by its name alone
        String districtNameHi = selectedDistrict.get(selectedDistrict.size() - 1);
        if (isGodown)
        {
            textView_itemDesc.setText(String.format("%s / %s",
                    appContext.getString(R.string.label_newGodownForDistrict, districtName),
                    appContext.getString(R.string.label_newGodownForDistrict_hi, districtNameHi)));
        }
        else
        {
            textView_itemDesc.setText(String.format("%s / %s",
                    appContext.getString(R.string.label_newSocietyForDistrict, districtName),
                    appContext.getString(R.string.label_newSocietyForDistrict_hi, districtNameHi)));
        }

        editText_itemName.setBackgroundResource(GenericUtils.getEditTextDrawable());
        editText_itemNameHi.setBackgroundResource(GenericUtils.getEditTextDrawable());

        editText_itemName.setHint(GenericUtils.getColoredString(this, String.format("%s / %s", appContext.getString(R.string.hint_inEnglish), appContext.getString(R.string.hint_inEnglish_hi)), colorHintTextResourceId));
        editText_itemNameHi.setHint(GenericUtils.getColoredString(this, String.format("%s / %s", appContext.getString(R.string.hint_inHindi), appContext.getString(R.string.hint_inHindi_hi)), colorHintTextResourceId));

        // This listener does nothing because the button's click is replaced after show. A listener
        // set through the builder would always close the dialog, even when validation fails.
        builderNewItem.setPositiveButton(appContext.getString(R.string.action_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });

        builderNewItem.setNegativeButton(appContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // User clicked Cancel button
                //noinspection UnnecessaryReturnStatement
                return;
            }
        });

        // 3. Get the AlertDialog from create()
        final AlertDialog alertDialogNewItem = builderNewItem.create();

        // 4. Show AlertDialog box 1st so that it can be styled
        alertDialogNewItem.show();

        // 5. Now style the AlertDialog box
        Window window = alertDialogNewItem.getWindow();
        int themeDrawable = GenericUtils.getThemeDrawable();
        if ((window != null)  && (themeDrawable != -1))
            window.setBackgroundDrawableResource(themeDrawable);

        // getButton returns these buttons only once the dialog has been shown, so both the styling
        // and the click override must follow show.
        Button buttonPositive = alertDialogNewItem.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setAllCaps(false);
        buttonPositive.setTextColor(getResources().getColor(colorControlNormalResourceId));

        Button buttonNegative = alertDialogNewItem.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setAllCaps(false);
        buttonNegative.setTextColor(getResources().getColor(colorControlNormalResourceId));

        // Override clicks
        buttonPositive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String itemName = editText_itemName.getText().toString().trim();
                String itemNameHi = editText_itemNameHi.getText().toString().trim();

                // A blank English name keeps the dialog open with an error on the field. Otherwise
                // the add request is sent and the dialog closed, and the reply reloads the list.
                if (itemName.equals(""))
                {
                    // Validate that name is not blank
                    Log.d("####", "Not closing dialog");
                    editText_itemName.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                }
                else
                {
                    sendHttpRequestAddItem(districtId, isGodown, itemName, itemNameHi);
                    // Dismiss the alert dialog
                    alertDialogNewItem.dismiss();
                }
            }
        });
    }

    private void enableOrDisableFields()
    {
        // Every input depends on this one test: only status "U" leaves the fields editable. All
        // other codes lock the page for viewing.
        Boolean enableOrDisable = surveyStatusCode.equals("U");
        spinner_district.setEnabled(enableOrDisable);
        spinner_godown.setEnabled(enableOrDisable);
        button_truckChallan.setEnabled(enableOrDisable);
        button_handlingChallan.setEnabled(enableOrDisable);
        editText_challanId.setEnabled(enableOrDisable);
        editText_truckRegistrationNum.setEnabled(enableOrDisable);
        imageButton_challanPicture.setEnabled(enableOrDisable);
        spinner_godownSociety.setEnabled(enableOrDisable);
        spinner_procurementCenterSociety.setEnabled(enableOrDisable);
        editText_farmerName.setEnabled(enableOrDisable);
        editText_farmerRegistrationId.setEnabled(enableOrDisable);
        imageButton_farmerPhoto.setEnabled(enableOrDisable);
    }

    /**
     * Takes the clicked View so it can serve as a click handler for both challan buttons. Tapping
     * the type that is already selected changes nothing.
     */
    public void setChallanType(View view)
    {
        if ((view.getId() == R.id.generalDetailsPart1_button_truckChallan) && !selectedChallanType.equals("T"))
        {
            selectedChallanType = "T";
            setChallanTypeElements();
        }
        else if ((view.getId() == R.id.generalDetailsPart1_button_handlingChallan) && !selectedChallanType.equals("H"))
        {
            selectedChallanType = "H";
            setChallanTypeElements();
        }
    }

    /**
     * Highlights the chosen challan button by swapping the two theme colors, and switches the
     * labels. The truck registration row is shown only for "T"; the save method likewise reads and
     * checks the registration number only for "T".
     */
    private void setChallanTypeElements()
    {
        if (selectedChallanType.equals(""))
            selectedChallanType = "T";

        if (selectedChallanType.equals("T"))
        {
            button_truckChallan.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
            button_truckChallan.setTextColor(getResources().getColor(colorPrimaryResourceId));
            button_handlingChallan.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
            button_handlingChallan.setTextColor(getResources().getColor(colorControlNormalResourceId));

            textView_challanIdLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_truckChallanId), appContext.getString(R.string.label_truckChallanId_hi)));
            constraintLayout_truckRegistrationNumber.setVisibility(View.VISIBLE);
            textView_truckRegistrationNumLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_truckRegistrationNum), appContext.getString(R.string.label_truckRegistrationNum_hi)));
            textView_challanPictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_truckChallanPicture), appContext.getString(R.string.label_truckChallanPicture_hi)));
        }
        else
        {
            button_truckChallan.setBackgroundColor(getResources().getColor(colorPrimaryResourceId));
            button_truckChallan.setTextColor(getResources().getColor(colorControlNormalResourceId));
            button_handlingChallan.setBackgroundColor(getResources().getColor(colorControlNormalResourceId));
            button_handlingChallan.setTextColor(getResources().getColor(colorPrimaryResourceId));

            textView_challanIdLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_handlingChallanId), appContext.getString(R.string.label_handlingChallanId_hi)));
            constraintLayout_truckRegistrationNumber.setVisibility(View.GONE);
            textView_challanPictureLabel.setText(String.format("%s / %s", appContext.getString(R.string.label_handlingChallanPicture), appContext.getString(R.string.label_handlingChallanPicture_hi)));
        }
    }

    /**
     * The old coordinates are cleared so that a capture without a new fix is uploaded without a
     * position, rather than with the previous picture's position.
     */
    public void initiateChallanPictureCapture(View view)
    {
        imageCaptureLatitude = null;
        imageCaptureLongitude = null;
        // Check the location permissions status
        handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE);
    }

    public void initiateFarmerPhotoCapture(View view)
    {
        imageCaptureLatitude = null;
        imageCaptureLongitude = null;
        // Check the location permissions status
        handleLocationPermissionsStatus(REQUEST_CODE_LOCATION_PERMISSIONS_FOR_FARMER_PHOTO);
    }

    /**
     * Collects which of the five permissions are still missing and asks for them together under
     * the given request code. The answer comes back in onRequestPermissionsResult. When none are
     * missing, the chain goes straight on to the location step.
     */
    private void handleLocationPermissionsStatus(int requestCode)
    {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No ACCESS_COARSE_LOCATION");
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No ACCESS_FINE_LOCATION");
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No READ_PHONE_STATE");
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No READ_PHONE_NUMBERS");
            listPermissionsNeeded.add(Manifest.permission.READ_SMS);
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            Log.d(getClass().getSimpleName(), "Requesting for " + listPermissionsNeeded.size() + " permissions");
            // toArray with an empty array returns a new String array sized to the list.
            ActivityCompat.requestPermissions(thisActivity, listPermissionsNeeded.toArray(new String[0]), requestCode);
        }
        else
            getGeoLocation(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera codes 6 and 7 launch the camera once the permission is granted; otherwise a
        // cancellation toast is shown. Every other code belongs to the location request.
        if ((requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE) || (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO))
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                launchImageCapture(requestCode);
            else
                Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_image_capture_cancelled), System.getProperty("line.separator"), appContext.getString(R.string.toast_image_capture_cancelled_hi)), Toast.LENGTH_LONG).show();
        }
        else
        {
            // If the permissions are checked and all are granted, then proceed, else inform the user
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED))
            {
                // With all five permissions granted the location step runs. Without them a toast
                // warns the user, and the camera step still runs, so the picture is uploaded
                // without coordinates.
                Log.d(getClass().getSimpleName(), "Got all the permissions");
                getGeoLocation(requestCode);
            }
            else
            {
                Log.d(getClass().getSimpleName(), "Did not get all the permissions 2");
                Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_missingLocationPermission), System.getProperty("line.separator"), appContext.getString(R.string.toast_missingLocationPermission_hi)), Toast.LENGTH_LONG).show();

                if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE)
                    // Still check the camera
                    handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE);
                else if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_FARMER_PHOTO)
                    // Still check the camera
                    handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO);
            }
        }
    }

    private void getGeoLocation(final int requestCode)
    {
        Log.d(getClass().getSimpleName(), "Looking for geolocation permissions");
        // The five permissions are checked again here because this method is also reached straight
        // from handleLocationPermissionsStatus.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED))
        {
            Log.d(getClass().getSimpleName(), "Got all the permissions 1");

            // getLastLocation is asynchronous and may give null when no fix is cached. The
            // listener is bound to this activity, so it is dropped once the activity stops. Either
            // way, the success callback goes on to the camera permission step with the matching
            // camera code (4 leads to 6, 5 leads to 7).
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    if (location != null)
                    {
                        // Only set the values when the values are available
                        imageCaptureLatitude = location.getLatitude();
                        imageCaptureLongitude = location.getLongitude();
                        Log.d("########", "reportingInLatitude=" + String.format("%.6f", imageCaptureLatitude));
                        Log.d("########", "reportingInLongitude=" + String.format("%.6f", imageCaptureLongitude));

                        Log.d("########", "requestCode=" + requestCode);
                    }
                    else
                        // Still take the picture, without a position
                        Toast.makeText(thisActivity, appContext.getString(R.string.toast_locationUnavailable), Toast.LENGTH_LONG).show();

                    if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_CHALLAN_PICTURE)
                        // Launch the camera capture
                        handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE);
                    else if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS_FOR_FARMER_PHOTO)
                        // Launch the camera capture
                        handleCameraPermissionStatus(REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO);
                }
            });
        }
        else
        {
            Log.d(getClass().getSimpleName(), "Did not get all the permissions 1");
            Toast.makeText(this, String.format("%s%s%s", appContext.getString(R.string.toast_missingLocationPermission), System.getProperty("line.separator"), appContext.getString(R.string.toast_missingLocationPermission_hi)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the camera permission only when it is missing, and the answer returns to
     * onRequestPermissionsResult with the same code. Otherwise the capture starts at once.
     */
    private void handleCameraPermissionStatus(int requestCode)
    {
        if (ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(getClass().getSimpleName(), "No CAMERA");
            List<String> listPermissionsNeeded = new ArrayList<>();
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
            ActivityCompat.requestPermissions(thisActivity, listPermissionsNeeded.toArray(new String[0]), requestCode);
        }
        else
            launchImageCapture(requestCode);
    }

    private void launchImageCapture(int requestCode)
    {
        // Nothing happens when no app can handle the capture intent. The camera app writes the
        // image into a new temporary JPEG in the cache directory, shared through a content URI
        // from FileProvider. That URI's authority must be the package name plus ".provider".
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (imageCaptureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Create the file where the image should go
            File imageFile;
            try
            {
                imageFile = File.createTempFile(appContext.getString(R.string.file_image_prefix), ".jpg", getCacheDir());
                imageFilePath = imageFile.getPath();
                Log.d(getClass().getSimpleName(), "Image cache file=" + imageFilePath);
            }
            catch (Exception e)
            {
                Log.d(getClass().getSimpleName(), e.getMessage());
                return;
            }

            // Continue only if the file was successfully created
            if (imageFile != null)
            {
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, appContext.getPackageName() + ".provider", imageFile));
                // The request code (6 or 7) is passed to startActivityForResult, so
                // onActivityResult can tell which picture came back.
                startActivityForResult(imageCaptureIntent, requestCode);
            }
        }
    }

    /**
     * Sends the sign-out request and, without waiting for it, deletes the session file and opens
     * Login with CLEAR_TOP. The reply handler repeats both steps when the reply arrives.
     */
    private void sendHttpRequestSignOut()
    {
        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("userId", Uri.encode(surveyorId));
        parameterList.put("sessionId", Uri.encode(sessionId));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_surveyor_sign_out", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "SignOut");
        sendHttpRequestTask.execute(httpApi);

        // Go to the Login screen, signed out, in place of the screens above it
        GenericUtils.deleteSessionCacheFile(this, getClass().getSimpleName());
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void sendHttpRequestFetchDistricts()
    {
        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("surveyorId", Uri.encode(surveyorId));
        parameterList.put("sessionId", Uri.encode(sessionId));
        // The list service runs the query text it is given and returns listItemId and listItemName
        // pairs. A name is joined as "name / Hindi name" only when the Hindi name is not null,
        // which is the form showNewItemDialog splits.
        parameterList.put("query", Uri.encode("select district_id as list_item_id, case when district_name_hi is null then district_name else concat(district_name, ' / ', district_name_hi) end as list_item_name from districts where state_ut_id = 20 order by district_name"));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_generic_list_fetch", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "FetchDistricts");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * The district id is taken from the spinner position passed in. The empty placeholder id ends
     * the method without a request.
     */
    private void sendHttpRequestFetchGodowns(int position)
    {
        String districtId = districtIdList.get(position);
        // The "District" placeholder has no id and so no list
        if (districtId.equals(""))
            return;

        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("query", Uri.encode("select godown_id as list_item_id, case when godown_name_hi is null then godown_name else concat(godown_name, ' / ', godown_name_hi) end as list_item_name from godowns where district_id = " + districtId + " order by godown_name"));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_generic_list_fetch", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "FetchGodowns");
        sendHttpRequestTask.execute(httpApi);
    }

    private void sendHttpRequestFetchSocieties(int position)
    {
        String districtId = districtIdList.get(position);
        // The "District" placeholder has no id and so no list
        if (districtId.equals(""))
            return;

        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("query", Uri.encode("select society_id as list_item_id, case when society_name_hi is null then society_name else concat(society_name, ' / ', society_name_hi) end as list_item_name from societies where district_id = " + districtId + " order by society_name"));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_generic_list_fetch", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "FetchSocieties");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * action 0 is Home and action 1 is Next. Only Next validates: each empty required field gets
     * an error mark, and the toast shows the first missing item in page order. Fields that do not
     * apply to the survey type are sent as "". For example, a procurement survey sends empty
     * godown and challan values.
     */
    private void sendHttpRequestSaveGeneralDetailsPart1(int action)
    {
        String districtId, godownId, challanType, challanId, truckRegistrationNum, societyId, farmerName, farmerRegistrationId, errorMessage;
        Boolean isError = false;
        errorMessage = "";

        if (surveyType.equals(""))
            surveyType = "G";

        // Reads the id at the spinner's position, so the placeholder yields "".
        districtId = districtIdList.get(spinner_district.getSelectedItemPosition());
        if (districtId.equals("") && (action == 1))
        {
            ((TextView)spinner_district.getSelectedView()).setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
            isError = true;
            errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_district), appContext.getString(R.string.toast_district_hi));
        }

        godownId = "";
        if (surveyType.equals("G"))
        {
            godownId = godownIdList.get(spinner_godown.getSelectedItemPosition());
            if (godownId.equals("") && (action == 1))
            {
                ((TextView)spinner_godown.getSelectedView()).setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_godown), appContext.getString(R.string.toast_godown_hi));
            }
        }

        challanType = "";
        challanId = "";
        truckRegistrationNum = "";
        if (surveyType.equals("G"))
        {
            challanType = selectedChallanType;
            challanId = editText_challanId.getText().toString().trim();
            if (challanId.equals("") && (action == 1))
            {
                editText_challanId.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_challanId), appContext.getString(R.string.toast_challanId_hi));
            }

            if (challanType.equals("T"))
            {
                truckRegistrationNum = editText_truckRegistrationNum.getText().toString().trim();
                if (truckRegistrationNum.equals("") && (action == 1))
                {
                    editText_truckRegistrationNum.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                    isError = true;
                    if (errorMessage.equals(""))
                        errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_truckRegistrationNum), appContext.getString(R.string.toast_truckRegistrationNum_hi));
                }
            }

            // The challan picture is uploaded by its own request, so only the flag set by that
            // reply or by GetSurvey is checked here.
            if (!isChallanPictureUploaded && (action == 1))
            {
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_challanPicture), appContext.getString(R.string.toast_challanPicture_hi));
            }
        }

        // Godown surveys read the godown society spinner and all other types read the procurement
        // one. Both use the shared society id list.
        if (surveyType.equals("G"))
        {
            societyId = societyIdList.get(spinner_godownSociety.getSelectedItemPosition());
            if (societyId.equals("") && (action == 1))
            {
                ((TextView)spinner_godownSociety.getSelectedView()).setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_society), appContext.getString(R.string.toast_society_hi));
            }
        }
        else
        {
            societyId = societyIdList.get(spinner_procurementCenterSociety.getSelectedItemPosition());
            if (societyId.equals("") && (action == 1))
            {
                ((TextView)spinner_procurementCenterSociety.getSelectedView()).setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_society), appContext.getString(R.string.toast_society_hi));
            }
        }

        farmerName = "";
        farmerRegistrationId = "";
        if (surveyType.equals("P"))
        {
            farmerName = editText_farmerName.getText().toString().trim();
            if (farmerName.equals("") && (action == 1))
            {
                editText_farmerName.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_farmerName), appContext.getString(R.string.toast_farmerName_hi));
            }

            farmerRegistrationId = editText_farmerRegistrationId.getText().toString().trim();
            if (farmerRegistrationId.equals("") && (action == 1))
            {
                editText_farmerRegistrationId.setError(String.format("%s / %s", appContext.getString(R.string.validation_empty), appContext.getString(R.string.validation_empty_hi)));
                isError = true;
                if (errorMessage.equals(""))
                    errorMessage = String.format("%s / %s", appContext.getString(R.string.toast_farmerRegistrationId), appContext.getString(R.string.toast_farmerRegistrationId_hi));
            }
        }

        // For Home the request is sent even with empty fields, since no error is raised when
        // action is 0.
        if (isError && (action == 1))
            Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
        else
        {
            HashMap<String, String> parameterList = new HashMap<>();
            parameterList.put("surveyorId", Uri.encode(surveyorId));
            parameterList.put("sessionId", Uri.encode(sessionId));
            parameterList.put("surveyId", Uri.encode(surveyId));
            parameterList.put("foodGrainId", Uri.encode(foodGrainId));
            parameterList.put("surveyType", Uri.encode(surveyType));
            parameterList.put("districtId", Uri.encode(districtId));
            parameterList.put("godownId", Uri.encode(godownId));
            parameterList.put("challanType", Uri.encode(challanType));
            parameterList.put("challanId", Uri.encode(challanId));
            parameterList.put("truckRegistrationNum", Uri.encode(truckRegistrationNum));
            parameterList.put("societyId", Uri.encode(societyId));
            parameterList.put("farmerName", Uri.encode(farmerName));
            parameterList.put("farmerRegistrationId", Uri.encode(farmerRegistrationId));

            String appServerUrl = appContext.getString(R.string.app_server_url);
            HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_survey_general_details_part1_save", parameterList);

            // The request type decides where the reply sends the user: the surveys list for Home,
            // part 2 for Next.
            String requestType;
            if (action == 0)
                requestType = "SaveSurveyGeneralDetailsPart1_Home";
            else
                requestType = "SaveSurveyGeneralDetailsPart1_Next";
            SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, requestType);
            sendHttpRequestTask.execute(httpApi);
        }
    }

    /**
     * Any request code other than the two camera codes returns without uploading. The bitmap is
     * recompressed as a JPEG at quality 100 and sent Base64-encoded with the DEFAULT flag, which
     * breaks the output into lines.
     */
    private void sendHttpRequestUploadImage(int requestCode)
    {
        Log.d(getClass().getSimpleName(), "sendHttpRequestUploadImage: Calling requestCode=" + requestCode);
        String requestType, imageType;
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_CHALLAN_PICTURE)
        {
            imageType = "challan_picture";
            requestType = "UploadChallanPicture";
        }
        else if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_FOR_FARMER_PHOTO)
        {
            imageType = "farmer_photo";
            requestType = "UploadFarmerPhoto";
        }
        else
            return;

        Log.d(getClass().getSimpleName(), "sendHttpRequestUploadImage: All set, calling ap_zenvavia_survey_image_upload.php");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmapCapturedImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();

        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("surveyorId", Uri.encode(surveyorId));
        parameterList.put("sessionId", Uri.encode(sessionId));
        parameterList.put("surveyId", Uri.encode(surveyId));
        parameterList.put("foodGrainId", Uri.encode(foodGrainId));
        parameterList.put("surveyType", Uri.encode(surveyType));
        // Coordinates are sent only when a location fix was found before the capture started.
        if ((imageCaptureLatitude != null) && (imageCaptureLongitude != null))
        {
            parameterList.put("imageCaptureLatitude", Uri.encode(imageCaptureLatitude.toString()));
            parameterList.put("imageCaptureLongitude", Uri.encode(imageCaptureLongitude.toString()));
        }
        parameterList.put("imageType", Uri.encode(imageType));
        parameterList.put("image", Base64.encodeToString(bytes, Base64.DEFAULT));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_survey_image_upload", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, requestType);
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * Asks for one survey through the surveyIds parameter. The reply is an array, and only its
     * first element is read.
     */
    private void sendHttpRequestGetSurvey()
    {
        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("surveyorId", Uri.encode(surveyorId));
        parameterList.put("sessionId", Uri.encode(sessionId));
        parameterList.put("surveyIds", Uri.encode(surveyId));

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, "ap_zenvavia_surveys_fetch", parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, "GetSurvey");
        sendHttpRequestTask.execute(httpApi);
    }

    /**
     * isGodown chooses the parameter names, the service name and the request type. Both names go
     * through getTransformedStringForDb before URI encoding. The reply carries the new id, which
     * the handler selects after reloading the list.
     */
    private void sendHttpRequestAddItem(String districtId, Boolean isGodown, String itemName, String itemNameHi)
    {
        HashMap<String, String> parameterList = new HashMap<>();
        parameterList.put("surveyorId", Uri.encode(surveyorId));
        parameterList.put("sessionId", Uri.encode(sessionId));
        parameterList.put("districtId", Uri.encode(districtId));

        String requestType, apiName;
        if (isGodown)
        {
            parameterList.put("godownName", Uri.encode(GenericUtils.getTransformedStringForDb(itemName)));
            parameterList.put("godownNameHi", Uri.encode(GenericUtils.getTransformedStringForDb(itemNameHi)));
            requestType = "AddGodown";
            apiName = "ap_zenvavia_godown_add";
        }
        else
        {
            parameterList.put("societyName", Uri.encode(GenericUtils.getTransformedStringForDb(itemName)));
            parameterList.put("societyNameHi", Uri.encode(GenericUtils.getTransformedStringForDb(itemNameHi)));
            requestType = "AddSociety";
            apiName = "ap_zenvavia_society_add";
        }

        String appServerUrl = appContext.getString(R.string.app_server_url);
        HttpApi httpApi = new HttpApi(HttpApi.POST, appServerUrl, apiName, parameterList);

        SendHttpRequestTask sendHttpRequestTask = new SendHttpRequestTask(this, requestType);
        sendHttpRequestTask.execute(httpApi);
    }
}
