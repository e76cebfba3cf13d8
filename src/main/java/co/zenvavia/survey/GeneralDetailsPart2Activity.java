/*
 * Carries an open survey from general details part 1 on to test specifications part 1 without
 * collecting any input of its own. onCreate reads six identifiers from the incoming intent,
 * applies the saved theme and styles the toolbar and the three navigation icons. It then wires
 * each icon to a different exit. Previous finishes with RESULT_OK. Home starts the survey list
 * with only the surveyor and session ids. Next forwards all six ids unchanged.
 */
package co.zenvavia.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The step between general details part 1 and test specifications part 1. It has no fields of its
 * own: previous returns to part 1, home goes to the survey list and next opens test
 * specifications part 1.
 */
public class GeneralDetailsPart2Activity extends AppCompatActivity
{
    /**
     * The same six keys are read from the incoming intent and written to the outgoing ones, so the
     * screens on either side must use identical strings; the tests read this screen's intent with
     * part 1's constants.
     */
    public static final String EXTRA_surveyorId = "co.zenvavia.survey.surveyorId";
    public static final String EXTRA_sessionId = "co.zenvavia.survey.sessionId";
    public static final String EXTRA_surveyId = "co.zenvavia.survey.surveyId";
    public static final String EXTRA_foodGrainId = "co.zenvavia.survey.foodGrainId";
    public static final String EXTRA_surveyType = "co.zenvavia.survey.surveyType";
    public static final String EXTRA_surveyStatusCode = "co.zenvavia.survey.surveyStatusCode";

    /**
     * These only tag the two startActivityForResult calls; this class reads no results back.
     */
    private static final int REQUEST_CODE_TEST_SPECIFICATIONS_PART1_ACTIVITY = 1;
    private static final int REQUEST_CODE_SURVEYS_ACTIVITY = 2;

    private Context appContext;
    /**
     * Kept because inside the anonymous click listeners `this` is the listener, and the Intent
     * constructor needs the activity as its context.
     */
    private Activity thisActivity;

    /**
     * Copies of the incoming extras. Any of them is null when the caller left it out, and that
     * null is forwarded as is.
     */
    private String surveyorId;
    private String sessionId;
    private String surveyId;
    private String foodGrainId;
    private String surveyType;
    private String surveyStatusCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        thisActivity = this;

        // The theme has to be set before getTheme is read and before setContentView inflates the
        // layout. Otherwise the views and the two colours resolved below would come from the
        // manifest's theme.
        GenericUtils.setTheme(this);
        Resources.Theme currentTheme = getTheme();
        // Attributes resolve against the theme just applied, so the toolbar background and icon
        // tints follow the user's chosen theme.
        int colorAccentResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorAccent);
        int colorControlNormalResourceId = GenericUtils.getColorResourceId(currentTheme, R.attr.colorControlNormal);

        setContentView(R.layout.activity_general_details_part2);

        Toolbar toolbar_logoTitle = findViewById(R.id.generalDetailsPart2_toolbar_logoTitle);
        ImageView imageView_previous = findViewById(R.id.generalDetailsPart2_imageView_previous);
        ImageView imageView_home = findViewById(R.id.generalDetailsPart2_imageView_home);
        ImageView imageView_next = findViewById(R.id.generalDetailsPart2_imageView_next);

        Intent intent = getIntent();
        surveyorId = intent.getStringExtra(EXTRA_surveyorId);
        sessionId = intent.getStringExtra(EXTRA_sessionId);
        surveyId = intent.getStringExtra(EXTRA_surveyId);
        foodGrainId = intent.getStringExtra(EXTRA_foodGrainId);
        surveyType = intent.getStringExtra(EXTRA_surveyType);
        surveyStatusCode = intent.getStringExtra(EXTRA_surveyStatusCode);

        toolbar_logoTitle.setBackgroundColor(getResources().getColor(colorAccentResourceId));
        toolbar_logoTitle.setLogo(R.mipmap.app_logo_foreground);
        toolbar_logoTitle.setTitle(appContext.getString(R.string.action_generalDetails));
        toolbar_logoTitle.setSubtitle(appContext.getString(R.string.action_generalDetails_hi));
        GenericUtils.setActionbarLogo(this, getClass().getSimpleName(), toolbar_logoTitle);
        GenericUtils.setActionbarTextSize(this, getClass().getSimpleName(), toolbar_logoTitle, 14);
        // Only after this call does getSupportActionBar return the toolbar. The up arrow stays off
        // because navigation goes through the three icons.
        setSupportActionBar(toolbar_logoTitle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        imageView_previous.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_home.setColorFilter(getResources().getColor(colorControlNormalResourceId));
        imageView_next.setColorFilter(getResources().getColor(colorControlNormalResourceId));

        // RESULT_OK makes part 1 fetch the survey again
        imageView_previous.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing pops this screen, so the part 1 screen that started it is on top again
                // and gets the result.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        imageView_home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // CLEAR_TOP finishes the screens stacked above an existing survey list, so part 1
                // and part 2 are not left behind it. The list needs no survey, so only the
                // surveyor and session ids go along.
                Intent intent = new Intent(thisActivity, SurveysActivity.class);
                intent.putExtra(EXTRA_surveyorId, surveyorId);
                intent.putExtra(EXTRA_sessionId, sessionId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.d(getClass().getSimpleName(), "Going to a new screen");
                startActivityForResult(intent, REQUEST_CODE_SURVEYS_ACTIVITY);
            }
        });

        imageView_next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // It is started for a result so that the next screen's getCallingActivity names
                // this one, which the tests check.
                Intent intent = new Intent(thisActivity, TestSpecificationsPart1Activity.class);
                intent.putExtra(EXTRA_surveyorId, surveyorId);
                intent.putExtra(EXTRA_sessionId, sessionId);
                intent.putExtra(EXTRA_surveyId, surveyId);
                intent.putExtra(EXTRA_foodGrainId, foodGrainId);
                intent.putExtra(EXTRA_surveyType, surveyType);
                intent.putExtra(EXTRA_surveyStatusCode, surveyStatusCode);
                Log.d(getClass().getSimpleName(), "Going to a new screen");
                startActivityForResult(intent, REQUEST_CODE_TEST_SPECIFICATIONS_PART1_ACTIVITY);
            }
        });
    }
}
