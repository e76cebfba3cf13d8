/*
 * Robolectric tests of the three test-specification screens of a survey. They check that grams
 * typed are turned into percentages of the grain's sample weight and compared with its limits,
 * that input is clamped and rounded, and that each move off a screen saves to the server. They
 * also cover a survey closed by someone else and the final decision with its pictures and
 * submission. Tests reach the screens either through the survey list with openSurveyFive, or by
 * opening an activity directly with intent extras and a session id from a direct sign-in call.
 * They then read the stored survey back through ap_zenvavia_surveys_fetch.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TestSpecificationsTest {
    /**
     * An indicator is green when the percentage is within its limit and red when it is over.
     */
    private static final int GREEN = Color.parseColor("#009900");
    private static final int RED = Color.parseColor("#FF0000");
    private final Context context = RuntimeEnvironment.getApplication();

    /** Survey SD000005, an open procurement-centre survey of gram, from the list to test specifications part 1. */
    static Screens openSurveyFive() throws Exception {
        // Row 0 is SD000005 because the list is newest first; the two general-details screens are
        // passed with Next alone.
        Screens screens = Screens.signedIn("9876543210", "asha1234").row(R.id.surveys_listView_surveys, 0)
                .click(R.id.generalDetailsPart1_imageView_next).click(R.id.generalDetailsPart2_imageView_next);
        screens.current(TestSpecificationsPart1Activity.class);
        return screens;
    }

    private static int indicator(Screens screens, int id) {
        // This cast throws if an indicator's background is anything other than a plain colour.
        return ((ColorDrawable) screens.view(id).getBackground()).getColor();
    }

    @Test
    public void checksAndSavesEachTestSpecification() throws Exception {
        Screens screens = openSurveyFive();
        assertEquals("Gram / चना - SD000005", screens.text(R.id.testSpecificationsPart1_textView_surveyDisplayId));
        assertEquals("Limit / सीमा: 1%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsLimitLabel));
        assertEquals("Limit / सीमा: 0.25%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsLimitLabel));
        assertEquals("Limit / सीमा: 3%", screens.text(R.id.testSpecificationsPart1_textView_damagedGrainsGramsLimitLabel));

        // Gram's sample is 20 g here, so 0.1 g gives 0.1 / 20 × 100 = 0.5%. That is within the 1%
        // organic limit but over the 0.25% inorganic limit.
        screens.type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, "0.1")
                .type(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams, "0.1");
        assertEquals("0.5%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsResult));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart1_view_foreignMatterOrganicGramsIndicator));
        assertEquals("0.5%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsResult));
        assertEquals(RED, indicator(screens, R.id.testSpecificationsPart1_view_foreignMatterInorganicGramsIndicator));

        // Next with damaged grains left empty stays on part 1, shows a toast and marks the field
        // as required.
        screens.click(R.id.testSpecificationsPart1_imageView_next);
        assertEquals("Enter the damaged grains grams / क्षतिग्रस्त दानों के ग्राम दर्ज करें", Screens.toast());
        assertEquals("Required / आवश्यक", ((EditText) screens.view(R.id.testSpecificationsPart1_editText_damagedGrainsGrams)).getError().toString());

        // A percentage equal to the limit passes
        screens.type(R.id.testSpecificationsPart1_editText_damagedGrainsGrams, "0.6");
        // Worked through: 0.6 / 20 × 100 = 3.0%, exactly the 3% limit, so the comparison is "not
        // above" the limit.
        assertEquals("3.0%", screens.text(R.id.testSpecificationsPart1_textView_damagedGrainsGramsResult));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart1_view_damagedGrainsGramsIndicator));
        screens.click(R.id.testSpecificationsPart1_imageView_next);
        TestSpecificationsPart2Activity part2 = screens.current(TestSpecificationsPart2Activity.class);
        // Part 2 gets the survey id from part 1's intent, "5" for SD000005.
        assertEquals("5", part2.getIntent().getStringExtra(TestSpecificationsPart1Activity.EXTRA_surveyId));

        assertEquals("Limit / सीमा: 14%", screens.text(R.id.testSpecificationsPart2_textView_moisturePctLimitLabel));
        screens.click(R.id.testSpecificationsPart2_imageView_next);
        // With every field empty, the first field named in the toast is immature grains.
        assertEquals("Enter the immature grains grams / अपरिपक्व दानों के ग्राम दर्ज करें", Screens.toast());
        screens.type(R.id.testSpecificationsPart2_editText_immatureGrainsGrams, "0.5")
                .type(R.id.testSpecificationsPart2_editText_admixtureGrams, "1")
                .type(R.id.testSpecificationsPart2_editText_moisturePct, "14");
        // 0.5 / 20 gives 2.5%, shown green; 1 / 20 gives 5.0%, shown red. Moisture 14 equals its
        // 14% limit and passes, and it has no result text because it is typed as a percentage
        // already.
        assertEquals("2.5%", screens.text(R.id.testSpecificationsPart2_textView_immatureGrainsGramsResult));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart2_view_immatureGrainsGramsIndicator));
        assertEquals("5.0%", screens.text(R.id.testSpecificationsPart2_textView_admixtureGramsResult));
        assertEquals(RED, indicator(screens, R.id.testSpecificationsPart2_view_admixtureGramsIndicator));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart2_view_moisturePctIndicator));
        assertEquals(View.GONE, screens.view(R.id.testSpecificationsPart2_textView_moisturePctResult).getVisibility());
        screens.type(R.id.testSpecificationsPart2_editText_moisturePct, "14.5");
        // 14.5 is above the 14% limit.
        assertEquals(RED, indicator(screens, R.id.testSpecificationsPart2_view_moisturePctIndicator));

        // Previous saves part 2; part 1 shows what the server holds
        screens.click(R.id.testSpecificationsPart2_imageView_previous).current(TestSpecificationsPart1Activity.class);
        assertEquals("0.6", screens.text(R.id.testSpecificationsPart1_editText_damagedGrainsGrams));
        // The fetch carries no sessionId, so the server skips its session check and answers any
        // survey of surveyor 1.
        String survey = Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=5");
        assertTrue(survey, survey.contains("\"moisturePct\":\"14.5\"") && survey.contains("\"admixtureGrams\":\"1\"") && survey.contains("\"foreignMatterInorganicGrams\":\"0.1\""));

        // Home saves too
        screens.type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, "0.2").click(R.id.testSpecificationsPart1_imageView_home);
        screens.current(SurveysActivity.class);
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=5").contains("\"foreignMatterOrganicGrams\":\"0.2\""));
    }

    @Test
    public void gramsAreClampedAndRoundedAndMoistureIsCappedAt100() throws Exception {
        Screens screens = openSurveyFive();
        // Each row is typed, shown, result. 12345 is clamped to 9999.999 g, which is 49999.995%
        // and is shown as "50000.0%". 1.23456 is rounded to three decimals, 1.235, giving 6.175%
        // shown as "6.18%". So results keep up to two decimals and at least one. A typed "3." is
        // left as it is, yet still gives 15.0%.
        String[][] typedShownResult = {{"12345", "9999.999", "50000.0%"}, {"1.23456", "1.235", "6.18%"}, {"2.5", "2.5", "12.5%"}, {"3.", "3.", "15.0%"}};
        for (String[] grams : typedShownResult) {
            screens.type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, grams[0]);
            assertEquals(grams[1], screens.text(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams));
            assertEquals(grams[2], screens.text(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsResult));
        }
        // All three part-1 fields are filled so that Next moves on to part 2.
        screens.type(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams, "1")
                .type(R.id.testSpecificationsPart1_editText_damagedGrainsGrams, "1")
                .click(R.id.testSpecificationsPart1_imageView_next).current(TestSpecificationsPart2Activity.class);
        // Moisture over 100 is capped at 100, and extra decimals are rounded to three.
        String[][] typedShown = {{"150", "100"}, {"12.34567", "12.346"}, {"7", "7"}};
        for (String[] moisture : typedShown) {
            screens.type(R.id.testSpecificationsPart2_editText_moisturePct, moisture[0]);
            assertEquals(moisture[1], screens.text(R.id.testSpecificationsPart2_editText_moisturePct));
        }
        screens.type(R.id.testSpecificationsPart2_editText_admixtureGrams, "10000");
        // Admixture grams are clamped to the same 9999.999 maximum as the part-1 grams.
        assertEquals("9999.999", screens.text(R.id.testSpecificationsPart2_editText_admixtureGrams));
    }

    @Test
    public void percentagesAreOfTheGrainsSampleWeight() throws Exception {
        // Survey SD000004 is of wheat, whose sample weighs 50 g
        Screens screens = new Screens();
        // Screens.post answers with the status code, a space, then the body, so substring(4)
        // leaves the JSON of the sign-in reply.
        String sessionId = new JSONObject(Screens.post("ap_zenvavia_surveyor_sign_in", "mobilePhoneNumber=9876543210&password=asha1234").substring(4)).getString("sessionId");
        // Survey 4 is opened straight at part 1 with the extras the list would pass: godown type
        // "G" and open status "U".
        screens.open(new Intent(context, TestSpecificationsPart1Activity.class).putExtra(SurveysActivity.EXTRA_surveyorId, "1")
                .putExtra(SurveysActivity.EXTRA_sessionId, sessionId).putExtra(SurveysActivity.EXTRA_surveyId, "4")
                .putExtra(SurveysActivity.EXTRA_surveyType, "G").putExtra(SurveysActivity.EXTRA_surveyStatusCode, "U"), GeneralDetailsPart2Activity.class)
                .type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, "0.5")
                .type(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams, "0.1")
                .type(R.id.testSpecificationsPart1_editText_damagedGrainsGrams, "1.5");
        // With the 50 g sample, 0.5 g is 1.0%, 0.1 g is 0.2% and 1.5 g is 3.0%. Here 3.0% is red
        // although the same figure passed for gram, so wheat's damaged-grains limit must be lower.
        assertEquals("1.0%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterOrganicGramsResult));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart1_view_foreignMatterOrganicGramsIndicator));
        assertEquals("0.2%", screens.text(R.id.testSpecificationsPart1_textView_foreignMatterInorganicGramsResult));
        assertEquals("3.0%", screens.text(R.id.testSpecificationsPart1_textView_damagedGrainsGramsResult));
        assertEquals(RED, indicator(screens, R.id.testSpecificationsPart1_view_damagedGrainsGramsIndicator));

        screens.click(R.id.testSpecificationsPart1_imageView_next).current(TestSpecificationsPart2Activity.class);
        screens.type(R.id.testSpecificationsPart2_editText_immatureGrainsGrams, "1").type(R.id.testSpecificationsPart2_editText_admixtureGrams, "1.5");
        // 1 g of 50 g gives 2.0%, shown green; 1.5 g gives 3.0%, shown red.
        assertEquals("2.0%", screens.text(R.id.testSpecificationsPart2_textView_immatureGrainsGramsResult));
        assertEquals(GREEN, indicator(screens, R.id.testSpecificationsPart2_view_immatureGrainsGramsIndicator));
        assertEquals("3.0%", screens.text(R.id.testSpecificationsPart2_textView_admixtureGramsResult));
        assertEquals(RED, indicator(screens, R.id.testSpecificationsPart2_view_admixtureGramsIndicator));
    }

    @Test
    public void aSurveySubmittedElsewhereIsToldAndMovesOn() throws Exception {
        Screens screens = openSurveyFive();
        String sessionId = Files.readAllLines(new File(context.getCacheDir(), context.getString(R.string.file_sessionInfo)).toPath()).get(1);
        // The submission flag sets the survey's status to "I" on the server. From then on the
        // server refuses saves to it with 412.
        assertTrue(Screens.post("ap_zenvavia_survey_test_specifications_part3_save",
                "surveyorId=1&sessionId=" + sessionId + "&surveyId=5&acceptanceFlag=Y&submissionFlag=Y").startsWith("200"));

        screens.type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, "1")
                .type(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams, "1")
                .type(R.id.testSpecificationsPart1_editText_damagedGrainsGrams, "1")
                .click(R.id.testSpecificationsPart1_imageView_next);
        // The refused save is reported in both languages, but the app still moves on to part 2.
        assertEquals("This survey is no longer open for changes\nयह सर्वेक्षण अब बदलाव के लिए खुला नहीं है", Screens.toast());
        screens.current(TestSpecificationsPart2Activity.class);
        // Damaged grains stay empty on the server, which returns a null column as "", so the
        // refused save stored nothing.
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=5").contains("\"damagedGrainsGrams\":\"\""));
    }

    @Test
    public void decidesAndSubmitsTheSurvey() throws Exception {
        // Permissions, a position and a camera are set up before part 3 so that a picture can be
        // taken.
        Screens.grantPermissions();
        Screens.setLocationAndCamera(23.2599, 77.4126);
        // As shares of 20 g: 0.5%, 0.1% and 1.5% in part 1, and 1.0% and 2.0% in part 2. Moisture
        // is 12%. Each part-1 value and moisture are within the limits seen above.
        Screens screens = openSurveyFive()
                .type(R.id.testSpecificationsPart1_editText_foreignMatterOrganicGrams, "0.1")
                .type(R.id.testSpecificationsPart1_editText_foreignMatterInorganicGrams, "0.02")
                .type(R.id.testSpecificationsPart1_editText_damagedGrainsGrams, "0.3")
                .click(R.id.testSpecificationsPart1_imageView_next)
                .type(R.id.testSpecificationsPart2_editText_immatureGrainsGrams, "0.2")
                .type(R.id.testSpecificationsPart2_editText_admixtureGrams, "0.4")
                .type(R.id.testSpecificationsPart2_editText_moisturePct, "12")
                .click(R.id.testSpecificationsPart2_imageView_next);
        screens.current(TestSpecificationsPart3Activity.class);
        // The challan picture section is shown for this procurement-centre survey.
        assertEquals(View.VISIBLE, screens.view(R.id.testSpecificationsPart3_constraintLayout_challanPicture).getVisibility());
        assertEquals("Acceptance note picture / स्वीकृति नोट की फ़ोटो", screens.text(R.id.testSpecificationsPart3_textView_decisionNotePictureLabel));
        // Choosing rejected changes the decision-note label to the procurement-centre rejection
        // note.
        screens.click(R.id.testSpecificationsPart3_button_rejected);
        assertEquals("Procurement centre rejection note picture / उपार्जन केंद्र अस्वीकृति नोट की फ़ोटो",
                screens.text(R.id.testSpecificationsPart3_textView_decisionNotePictureLabel));

        screens.click(R.id.testSpecificationsPart3_button_submit);
        // Submit without the plate picture stays on part 3 with a toast asking for it.
        assertEquals("Take the sample analysis plate picture / नमूना विश्लेषण प्लेट की फ़ोटो लें", Screens.toast());
        screens.current(TestSpecificationsPart3Activity.class);
        screens.click(R.id.testSpecificationsPart3_imageButton_sampleAnalysisPlatePicture).takePicture()
                .click(R.id.testSpecificationsPart3_button_submit);
        screens.current(SurveysActivity.class);
        String survey = Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=5");
        // Only the plate picture was taken, so the survey is submitted, "I", but not completed.
        // acceptanceFlag "N" records the rejection.
        assertTrue(survey, survey.contains("\"surveyStatusCode\":\"I\"") && survey.contains("\"acceptanceFlag\":\"N\""));
        // Characters 0 to 4 are "200 [" and the last one is "]", so what is left is the one survey
        // object.
        String submitted = new JSONObject(survey.substring(5, survey.length() - 1)).getString("submissionDatetimeDisplay");

        ListView list = screens.view(R.id.surveys_listView_surveys);
        assertTrue(((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.survey_textView_surveyDesc)).getText()
                .toString().endsWith("Submitted / जमा: " + submitted));
        // Reopening the survey walks through every screen to part 3 again with Next and no typing.
        screens.row(R.id.surveys_listView_surveys, 0).click(R.id.generalDetailsPart1_imageView_next).click(R.id.generalDetailsPart2_imageView_next)
                .click(R.id.testSpecificationsPart1_imageView_next).click(R.id.testSpecificationsPart2_imageView_next);
        assertEquals("Submitted / जमा: " + submitted, screens.text(R.id.testSpecificationsPart3_textView_completionStatusDesc));
        // Once the survey is submitted, part 3 shows its status and hides Submit.
        assertEquals(View.GONE, screens.view(R.id.testSpecificationsPart3_button_submit).getVisibility());
    }

    @Test
    public void submitSendsCompletionWhenEveryPictureIsThere() throws Exception {
        // Survey 5 is a procurement-centre survey, survey 4 a godown survey; the pictures are as the server says
        String[][] surveyPicturesStatus = {{"5", "decisionNote", "I"}, {"5", "decisionNote,challan", "C"}, {"4", "decisionNote", "C"}};
        for (String[] row : surveyPicturesStatus) {
            Screens screens = new Screens();
            String sessionId = new JSONObject(Screens.post("ap_zenvavia_surveyor_sign_in", "mobilePhoneNumber=9876543210&password=asha1234").substring(4)).getString("sessionId");
            Intent intent = new Intent(context, TestSpecificationsPart3Activity.class)
                    .putExtra(SurveysActivity.EXTRA_surveyorId, "1").putExtra(SurveysActivity.EXTRA_sessionId, sessionId).putExtra(SurveysActivity.EXTRA_surveyId, row[0])
                    .putExtra(SurveysActivity.EXTRA_surveyType, row[0].equals("5") ? "P" : "G").putExtra(SurveysActivity.EXTRA_surveyStatusCode, "U");
            TestSpecificationsPart3Activity part3 = (TestSpecificationsPart3Activity) screens.open(intent, TestSpecificationsPart2Activity.class).current();
            // The "200 " prefix is cut off to leave the JSON array of one survey.
            String survey = Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=" + row[0]).substring(4);
            // Empty picture paths are filled with "x" for the plate picture and for each picture
            // named in the row, which makes those pictures look already uploaded.
            survey = survey.replace("\"sampleAnalysisPlatePicturePath\":\"\"", "\"sampleAnalysisPlatePicturePath\":\"x\"");
            for (String picture : row[1].split(",")) {
                survey = survey.replace("\"" + picture + "PicturePath\":\"\"", "\"" + picture + "PicturePath\":\"x\"");
            }
            // The altered reply is handed to the activity as if it were the answer to its
            // GetSurvey request.
            part3.onHttpResponseReceived("GetSurvey", survey);
            screens.click(R.id.testSpecificationsPart3_button_submit);
            // The server sets "I" on submission and then "C" only if the app also sends
            // completionFlag, so the status shows whether the app judged every required picture
            // present.
            assertTrue(row[0] + " " + row[1], Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=" + row[0])
                    .contains("\"surveyStatusCode\":\"" + row[2] + "\""));
        }
    }
}
