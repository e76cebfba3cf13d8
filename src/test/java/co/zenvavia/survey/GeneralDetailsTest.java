/*
 * Robolectric tests drive general details part 1 through Screens: sign in, create a survey or open
 * one from the list, then act on spinners, fields and icons. They assert the resulting lists,
 * validation toasts, saved values, read-only state and the number of requests sent. The static
 * helpers at the top build the starting screen and read spinners. They are package-visible, so
 * other tests can reuse them.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeneralDetailsTest {
    /**
     * Signs in, taps New survey and then the given survey-type button. current(...) serves as the
     * check that part 1 is the screen now showing.
     */
    static Screens newSurvey(int surveyTypeButton) throws Exception {
        Screens screens = Screens.signedIn("9876543210", "asha1234").click(R.id.surveys_button_newSurvey).click(surveyTypeButton);
        screens.current(GeneralDetailsPart1Activity.class);
        return screens;
    }

    /**
     * setSelection alone only moves the spinner. settle then lets the work the choice sets off
     * finish before the next assertion, such as loading a district's society list.
     */
    static void select(Screens screens, int spinnerId, int position) throws Exception {
        ((Spinner) screens.view(spinnerId)).setSelection(position);
        screens.settle();
    }

    static String selected(Screens screens, int spinnerId) {
        // getSelectedItem is null on an empty spinner, so this throws rather than returning a
        // value.
        return ((Spinner) screens.view(spinnerId)).getSelectedItem().toString();
    }

    /**
     * Collects every adapter item in order, including the placeholder at position 0.
     */
    static List<String> items(Screens screens, int spinnerId) {
        Spinner spinner = screens.view(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    @Test
    public void savesAProcurementCentreSurveyAndGoesOn() throws Exception {
        Screens screens = newSurvey(R.id.newSurvey_button_procurementCenterSurvey);
        // A procurement centre survey hides the whole godown section.
        assertEquals(View.GONE, screens.view(R.id.generalDetailsPart1_constraintLayout_godown).getVisibility());
        // The placeholder comes first. A district with no Hindi name shows only its English name,
        // without " / ".
        assertEquals(Arrays.asList("District / ज़िला", "Bhopal / भोपाल", "Indore / इंदौर", "Sehore / सीहोर", "Vidisha"),
                items(screens, R.id.generalDetailsPart1_spinner_district));
        // Picking Bhopal at position 1 fills the society spinner with that district's societies
        // only.
        select(screens, R.id.generalDetailsPart1_spinner_district, 1);
        assertEquals(Arrays.asList("Society / समिति", "Berasia Kisan Society / बैरसिया किसान समिति", "Phanda Society / फंदा समिति"),
                items(screens, R.id.generalDetailsPart1_spinner_procurementCenterSociety));
        select(screens, R.id.generalDetailsPart1_spinner_procurementCenterSociety, 2);

        // With both farmer fields empty, one press toasts for the name and also marks the
        // registration id field with an error. The screen does not move on.
        screens.click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Enter the farmer name / किसान का नाम दर्ज करें", Screens.toast());
        assertEquals("Required / आवश्यक", ((EditText) screens.view(R.id.generalDetailsPart1_editText_farmerRegistrationId)).getError().toString());
        screens.current(GeneralDetailsPart1Activity.class);

        screens.type(R.id.generalDetailsPart1_editText_farmerName, "Gopal Singh")
                .type(R.id.generalDetailsPart1_editText_farmerRegistrationId, "FR-9001")
                .click(R.id.generalDetailsPart1_imageView_next);
        // Valid input saves the survey, and part 2 receives the new id 6, type "P" for a
        // procurement centre survey and status "U".
        GeneralDetailsPart2Activity part2 = screens.current(GeneralDetailsPart2Activity.class);
        assertEquals("6", part2.getIntent().getStringExtra(GeneralDetailsPart1Activity.EXTRA_surveyId));
        assertEquals("P", part2.getIntent().getStringExtra(GeneralDetailsPart1Activity.EXTRA_surveyType));
        assertEquals("U", part2.getIntent().getStringExtra(GeneralDetailsPart1Activity.EXTRA_surveyStatusCode));

        screens.click(R.id.generalDetailsPart2_imageView_next);
        TestSpecificationsPart1Activity testSpecifications = screens.current(TestSpecificationsPart1Activity.class);
        // getCallingActivity is set only because part 2 starts the next screen for a result.
        assertEquals(".GeneralDetailsPart2Activity", testSpecifications.getCallingActivity().getShortClassName());
        // The heading joins the grain name with the display id, which here carries survey id 6 as
        // SD000006.
        assertEquals("Gram / चना - SD000006", screens.text(R.id.testSpecificationsPart1_textView_surveyDisplayId));

        // Back to part 1, which shows the survey as saved
        screens.back().click(R.id.generalDetailsPart2_imageView_previous);
        // Back from test specifications lands on part 2. Its previous icon returns RESULT_OK, so
        // part 1 shows the values read back for survey 6 rather than what was typed.
        screens.current(GeneralDetailsPart1Activity.class);
        assertEquals("Gram / चना - SD000006", screens.text(R.id.generalDetailsPart1_textView_surveyDisplayId));
        assertEquals("Phanda Society / फंदा समिति", selected(screens, R.id.generalDetailsPart1_spinner_procurementCenterSociety));
        assertEquals("Gopal Singh", screens.text(R.id.generalDetailsPart1_editText_farmerName));
    }

    @Test
    public void reopensAnOpenSurveyWithItsValues() throws Exception {
        // Row 1 of the list is the open godown survey 4, so part 1 opens with its stored values
        // already in the spinners and fields.
        Screens screens = Screens.signedIn("9876543210", "asha1234").row(R.id.surveys_listView_surveys, 1);
        screens.current(GeneralDetailsPart1Activity.class);
        assertEquals("Wheat / गेहूं - SD000004", screens.text(R.id.generalDetailsPart1_textView_surveyDisplayId));
        assertEquals("Bhopal / भोपाल", selected(screens, R.id.generalDetailsPart1_spinner_district));
        assertEquals("Berasia Godown / बैरसिया गोदाम", selected(screens, R.id.generalDetailsPart1_spinner_godown));
        assertEquals("Phanda Society / फंदा समिति", selected(screens, R.id.generalDetailsPart1_spinner_godownSociety));
        assertEquals("TC-2040", screens.text(R.id.generalDetailsPart1_editText_challanId));
        assertEquals("MP04CD5678", screens.text(R.id.generalDetailsPart1_editText_truckRegistrationNum));
        // With a truck number stored, the challan label is the truck challan label. The field
        // stays enabled because the survey is still open.
        assertEquals("Truck challan number / ट्रक चालान संख्या", screens.text(R.id.generalDetailsPart1_textView_challanIdLabel));
        assertTrue(screens.view(R.id.generalDetailsPart1_editText_challanId).isEnabled());
    }

    @Test
    public void aSurveyNoLongerOpenIsReadOnly() throws Exception {
        // Row 2 is a survey that is no longer open.
        Screens screens = Screens.signedIn("9876543210", "asha1234").row(R.id.surveys_listView_surveys, 2);
        screens.current(GeneralDetailsPart1Activity.class);
        assertEquals("Suresh Yadav", screens.text(R.id.generalDetailsPart1_editText_farmerName));
        // Every listed input, including the photo button, is disabled, so nothing can be changed.
        for (int id : new int[]{R.id.generalDetailsPart1_spinner_district, R.id.generalDetailsPart1_spinner_procurementCenterSociety,
                R.id.generalDetailsPart1_editText_farmerName, R.id.generalDetailsPart1_editText_farmerRegistrationId, R.id.generalDetailsPart1_imageButton_farmerPhoto}) {
            assertFalse(screens.view(id).isEnabled());
        }
        // requestsSent counts requests made so far. Moving to part 2 from a read-only survey sends
        // none, so no save is attempted.
        int requestsSent = screens.requestsSent;
        screens.click(R.id.generalDetailsPart1_imageView_next).current(GeneralDetailsPart2Activity.class);
        assertEquals(requestsSent, screens.requestsSent);
        requestsSent = screens.back().requestsSent;
        screens.click(R.id.generalDetailsPart1_imageView_home).current(SurveysActivity.class);
        // Going home sends exactly one request, the list fetch, so home does not save a read-only
        // survey either.
        assertEquals("only the list's fetch", requestsSent + 1, screens.requestsSent);
    }

    @Test
    public void nextAsksForEachRequiredGodownSurveyFieldInTurn() throws Exception {
        Screens screens = newSurvey(R.id.newSurvey_button_godownSurvey);
        // The "District" placeholder asks for no list
        assertFalse(ShadowLog.getLogsForTag("GeneralDetailsPart1Activity").stream().anyMatch(log -> log.msg.contains("\"httpErrorResponseCode\"")));
        // Each press of next toasts only the first missing field, in turn district, godown,
        // challan number and truck number. Each step fills one field and presses again.
        screens.click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Choose a district / ज़िला चुनें", Screens.toast());
        select(screens, R.id.generalDetailsPart1_spinner_district, 1);
        screens.click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Choose a godown / गोदाम चुनें", Screens.toast());
        select(screens, R.id.generalDetailsPart1_spinner_godown, 1);
        screens.click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Enter the challan number / चालान संख्या दर्ज करें", Screens.toast());
        screens.type(R.id.generalDetailsPart1_editText_challanId, "TC-7").click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Enter the truck registration number / ट्रक पंजीकरण संख्या दर्ज करें", Screens.toast());

        // A handling challan has no truck
        screens.click(R.id.generalDetailsPart1_button_handlingChallan);
        // Choosing a handling challan hides the truck number and relabels the challan field.
        assertEquals(View.GONE, screens.view(R.id.generalDetailsPart1_constraintLayout_truckRegistrationNumber).getVisibility());
        assertEquals("Handling challan number / हैंडलिंग चालान संख्या", screens.text(R.id.generalDetailsPart1_textView_challanIdLabel));
        // With no truck number needed, the next missing item is the challan picture.
        screens.click(R.id.generalDetailsPart1_imageView_next);
        assertEquals("Take the challan picture / चालान की फ़ोटो लें", Screens.toast());
        screens.current(GeneralDetailsPart1Activity.class);

        // Home saves what there is, without the checks
        screens.click(R.id.generalDetailsPart1_imageView_home).current(SurveysActivity.class);
        // Asks the API for survey 6 directly, since home skipped the checks. The handling choice
        // was stored as challanType "H".
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=6").contains("\"challanType\":\"H\""));
        // The list now holds six surveys, the new one included.
        assertEquals(6, ((ListView) screens.view(R.id.surveys_listView_surveys)).getCount());
    }

    @Test
    public void addsAGodownAndASocietyForTheDistrict() throws Exception {
        Screens screens = newSurvey(R.id.newSurvey_button_godownSurvey);
        // Without a district, adding a godown toasts with a line break between the English and
        // Hindi text instead of " / ", and opens no dialog.
        screens.click(R.id.generalDetailsPart1_imageView_newGodown);
        assertEquals("Choose a district\nज़िला चुनें", Screens.toast());
        assertNull(ShadowDialog.getLatestDialog());

        select(screens, R.id.generalDetailsPart1_spinner_district, 1);
        screens.click(R.id.generalDetailsPart1_imageView_newGodown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog heading names the chosen district in both languages.
        assertEquals("New godown for Bhopal / भोपाल के लिए नया गोदाम", ((TextView) dialog.findViewById(R.id.newItem_textView_itemDesc)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Required / आवश्यक", ((EditText) dialog.findViewById(R.id.newItem_editText_itemName)).getError().toString());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.newItem_editText_itemName)).setText("Ram's Godown\\2");
        ((EditText) dialog.findViewById(R.id.newItem_editText_itemNameHi)).setText("राम गोदाम");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle();
        assertFalse(dialog.isShowing());
        // The apostrophe and backslash come back unchanged, so the name survives its encoding
        // round trip. The new godown is selected at once.
        assertEquals("Ram's Godown\\2 / राम गोदाम", selected(screens, R.id.generalDetailsPart1_spinner_godown));

        screens.click(R.id.generalDetailsPart1_imageView_newGodownSociety);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("New society for Bhopal / भोपाल के लिए नई समिति", ((TextView) dialog.findViewById(R.id.newItem_textView_itemDesc)).getText().toString());
        ((EditText) dialog.findViewById(R.id.newItem_editText_itemName)).setText("Kisan Seva");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.settle();
        // A society given only an English name is shown without the " / " suffix.
        assertEquals("Kisan Seva", selected(screens, R.id.generalDetailsPart1_spinner_godownSociety));

        // A district with no Hindi name
        select(screens, R.id.generalDetailsPart1_spinner_district, 4);
        screens.click(R.id.generalDetailsPart1_imageView_newGodown);
        assertEquals("New godown for Vidisha / Vidisha के लिए नया गोदाम",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.newItem_textView_itemDesc)).getText().toString());
    }
}
