package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * Scans the captured Android log for a DEBUG entry under this tag; waitFor polls it while
     * idling the main looper.
     */
    private static boolean pictureShown() {
        return ShadowLog.getLogsForTag("@@@@@@@@").stream().anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("Picture loaded successfully"));
    }

    @Test
    public void challanPictureStartsTheSurveyAndPassesTheCheck() throws Exception {
        Screens.grantPermissions();
        Screens.setLocationAndCamera(23.2599, 77.4126);
        Screens screens = GeneralDetailsTest.newSurvey(R.id.newSurvey_button_godownSurvey);
        // No survey exists yet; taking the challan picture is what creates survey 6 on the server.
        screens.click(R.id.generalDetailsPart1_imageButton_challanPicture).takePicture();

        assertEquals("Gram / चना - SD000006", screens.text(R.id.generalDetailsPart1_textView_surveyDisplayId));
        assertEquals(View.VISIBLE, screens.view(R.id.generalDetailsPart1_textView_surveyDisplayId).getVisibility());
        String stored = Screens.serverLog("Stored the challan_picture of survey 6 ");
        // The assertion message is the log line itself, so a failure shows what was stored.
        assertTrue(stored, stored.endsWith("taken at 23.2599,77.4126"));
        screens.waitFor(PicturesTest::pictureShown);

        GeneralDetailsTest.select(screens, R.id.generalDetailsPart1_spinner_district, 2);
        GeneralDetailsTest.select(screens, R.id.generalDetailsPart1_spinner_godown, 1);
        GeneralDetailsTest.select(screens, R.id.generalDetailsPart1_spinner_godownSociety, 1);
        screens.type(R.id.generalDetailsPart1_editText_challanId, "TC-77")
                .type(R.id.generalDetailsPart1_editText_truckRegistrationNum, "MP09XY0001")
                .click(R.id.generalDetailsPart1_imageView_next)
                .current(GeneralDetailsPart2Activity.class);
        // The fetched survey carries the picture's full URL under the server's images path.
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=6").contains("\"challanPicturePath\":\"http://localhost:18642/zenvavia/images/2.jpg\""));
    }

    @Test
    public void aPictureTakenWhileAndroidEndedTheScreenGoesToTheSameSurvey() throws Exception {
        Screens.grantPermissions();
        Screens.setLocationAndCamera(23.2599, 77.4126);
        Screens screens = GeneralDetailsTest.newSurvey(R.id.newSurvey_button_godownSurvey);
        screens.click(R.id.generalDetailsPart1_imageButton_challanPicture).takePicture();
        // The screen is destroyed and rebuilt from its saved state while the camera is open. The
        // second picture must still land on survey 6, not on a new survey.
        screens.click(R.id.generalDetailsPart1_imageButton_challanPicture).recreate().takePicture();

        String stored = Screens.serverLog("Stored the challan_picture of survey");
        // The second picture is stored as images/3.jpg under the same survey 6.
        assertTrue(stored, stored.contains("survey 6 as images/3.jpg") && stored.endsWith("taken at 23.2599,77.4126"));
        assertEquals("Gram / चना - SD000006", screens.text(R.id.generalDetailsPart1_textView_surveyDisplayId));
    }

    @Test
    public void decisionNoteAfterSubmitCompletesTheSurvey() throws Exception {
        Screens.grantPermissions();
        Screens.setLocationAndCamera(22.7196, 75.8577);
        // Row 2 of the list opens an already submitted survey; four next taps reach the third
        // test-specifications screen.
        Screens screens = Screens.signedIn("9876543210", "asha1234").row(R.id.surveys_listView_surveys, 2)
                .click(R.id.generalDetailsPart1_imageView_next).click(R.id.generalDetailsPart2_imageView_next)
                .click(R.id.testSpecificationsPart1_imageView_next).click(R.id.testSpecificationsPart2_imageView_next);
        screens.current(TestSpecificationsPart3Activity.class);
        assertEquals("Submitted / जमा: 01-12-2026 10:45 AM", screens.text(R.id.testSpecificationsPart3_textView_completionStatusDesc));
        assertEquals(View.GONE, screens.view(R.id.testSpecificationsPart3_button_submit).getVisibility());

        screens.click(R.id.testSpecificationsPart3_imageButton_challanPicture).takePicture();
        // After the challan picture the status code is "I"; only the decision-note picture turns
        // it to "C".
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=3").contains("\"surveyStatusCode\":\"I\""));
        screens.click(R.id.testSpecificationsPart3_imageButton_decisionNotePicture).takePicture();
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=3").contains("\"surveyStatusCode\":\"C\""));
        assertTrue(Screens.serverLog("Stored the decision_note_picture of survey 3 ").endsWith("taken at 22.7196,75.8577"));
    }

    @Test
    public void aRefusedOrMissingLocationStillTakesThePictureWithoutAPosition() throws Exception {
        // Only the camera is granted, so the picture button has to ask for location first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screens.setLocationAndCamera(23.2599, 77.4126);
        Screens screens = GeneralDetailsTest.newSurvey(R.id.newSurvey_button_godownSurvey);
        screens.click(R.id.generalDetailsPart1_imageButton_challanPicture);
        PermissionsRequest asked = shadowOf(screens.current()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Answers every requested permission with PERMISSION_DENIED, the same length as the
        // request.
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screens.current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertEquals("Location permission refused\nस्थान की अनुमति नहीं मिली", Screens.toast());

        // The camera still opens after the refusal, and the picture is stored with no position.
        screens.settle().takePicture();
        assertTrue(Screens.serverLog("Stored the challan_picture of survey 6 ").endsWith("without a position"));
        assertEquals("Gram / चना - SD000006", screens.text(R.id.generalDetailsPart1_textView_surveyDisplayId));

        // Granted, but the device has no position fix
        Screens.grantPermissions();
        // Location is now granted, but the last known GPS location is cleared, so there is no fix
        // to attach.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        screens.click(R.id.generalDetailsPart1_imageButton_challanPicture);
        assertEquals("Location unavailable / स्थान उपलब्ध नहीं है", Screens.toast());
        screens.takePicture();
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&surveyIds=6").contains("images/3.jpg"));
        assertTrue(Screens.serverLog("Stored the challan_picture of survey 6 ").endsWith("without a position"));
    }
}
