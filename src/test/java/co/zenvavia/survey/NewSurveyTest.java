/*
 * Robolectric tests of the new-survey screen check the top-level and other grain lists and which
 * grain each survey-type button sends on. One test runs the screen for real after sign-in. The
 * other feeds grain lists straight into onHttpResponseReceived to test preselection of an eligible
 * other grain.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewSurveyTest {
    @Test
    public void picksAnEligibleGrainAndTheSurveyType() throws Exception {
        Screens screens = Screens.signedIn("9876543210", "asha1234").click(R.id.surveys_button_newSurvey);
        screens.current(NewSurveyActivity.class);
        ListView topLevel = screens.view(R.id.newSurvey_listView_topLevelFoodGrains);
        ListView other = screens.view(R.id.newSurvey_listView_otherFoodGrains);
        // The top-level list ends with Other. The other grains sit in a separate list.
        assertEquals(Arrays.asList("Wheat / गेहूं", "Paddy / धान", "Maize / मक्का", "Other / अन्य"), rows(topLevel));
        assertEquals(Arrays.asList("Gram / चना", "Mustard / सरसों", "Barley / जौ"), rows(other));

        // Gram, the only eligible other grain, is picked already
        assertEquals("4", openDetails(screens, R.id.newSurvey_button_godownSurvey, "G"));

        // Picking a top-level grain other than Other hides the other-grain list.
        screens.row(R.id.newSurvey_listView_topLevelFoodGrains, 0);
        assertEquals(View.GONE, other.getVisibility());
        screens.row(R.id.newSurvey_listView_topLevelFoodGrains, 2);
        // Maize at row 2 reaches part 1 as food grain id "1" with survey type "P".
        assertEquals("1", openDetails(screens, R.id.newSurvey_button_procurementCenterSurvey, "P"));

        // Picking Other shows the second list but clears the pick, so a survey-type button only
        // toasts and the screen stays.
        screens.row(R.id.newSurvey_listView_topLevelFoodGrains, 3);
        assertEquals(View.VISIBLE, other.getVisibility());
        screens.click(R.id.newSurvey_button_godownSurvey);
        assertEquals("Pick a food grain / अनाज चुनें", Screens.toast());
        screens.current(NewSurveyActivity.class);
        // The later row wins: picking Mustard and then Gram sends Gram's id "4".
        screens.row(R.id.newSurvey_listView_otherFoodGrains, 1);
        screens.row(R.id.newSurvey_listView_otherFoodGrains, 0);
        assertEquals("4", openDetails(screens, R.id.newSurvey_button_godownSurvey, "G"));
    }

    @Test
    public void preselectsTheOnlyEligibleOtherGrain() {
        // A no-op executor keeps the real fetch from running, so only the response fed in below
        // reaches the screen.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });
        // Other grains get ids 11, 12 and 13. With only the second eligible, 12 is preselected.
        // Two eligible, or none, leaves nothing picked.
        String[][] eligibilities = {{"N", "Y", "N"}, {"N", "Y", "Y"}, {"N", "N", "N"}};
        String[] picked = {"12", null, null};
        for (int i = 0; i < eligibilities.length; i++) {
            NewSurveyActivity activity = Robolectric.buildActivity(NewSurveyActivity.class).setup().get();
            StringBuilder grains = new StringBuilder("[{\"foodGrainId\":\"1\",\"foodGrainName\":\"Wheat\",\"foodGrainNameHi\":\"\",\"topLevelFlag\":\"Y\",\"surveyEligibilityFlag\":\"Y\"}");
            for (int j = 0; j < 3; j++) {
                grains.append(String.format(",{\"foodGrainId\":\"1%d\",\"foodGrainName\":\"Other %d\",\"foodGrainNameHi\":\"\",\"topLevelFlag\":\"N\",\"surveyEligibilityFlag\":\"%s\"}",
                        j + 1, j + 1, eligibilities[i][j]));
            }
            activity.onHttpResponseReceived("FetchFoodGrains", grains.append("]").toString());
            activity.findViewById(R.id.newSurvey_button_godownSurvey).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // No started activity means no grain was picked. The failure message is the flag
            // pattern, e.g. "NYN".
            assertEquals(String.join("", eligibilities[i]), picked[i], started == null ? null : started.getStringExtra(NewSurveyActivity.EXTRA_foodGrainId));
        }
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is inflated through the adapter and read from its description view, as the
            // user sees it.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.foodGrain_textView_foodGrainDesc)).getText().toString());
        }
        return rows;
    }


    // The survey-type button opens general details part 1 for a result; back returns here
    private static String openDetails(Screens screens, int button, String surveyType) throws Exception {
        screens.click(button);
        GeneralDetailsPart1Activity details = screens.current(GeneralDetailsPart1Activity.class);
        // The surveyor id "1" comes from the signed-in account. Back then returns to the
        // new-survey screen so the next pick can be tried.
        assertEquals(".NewSurveyActivity", details.getCallingActivity().getShortClassName());
        assertEquals(surveyType, details.getIntent().getStringExtra(NewSurveyActivity.EXTRA_surveyType));
        assertEquals("1", details.getIntent().getStringExtra(NewSurveyActivity.EXTRA_surveyorId));
        String foodGrainId = details.getIntent().getStringExtra(NewSurveyActivity.EXTRA_foodGrainId);
        screens.back().current(NewSurveyActivity.class);
        return foodGrainId;
    }
}
