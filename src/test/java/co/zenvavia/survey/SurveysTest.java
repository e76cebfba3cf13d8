/*
 * Robolectric tests of the survey list screen: how each survey row is worded, coloured and marked,
 * which extras a tapped row passes on, and how the menu's version and sign-out items and an
 * expired session behave. Each test signs in as the same surveyor through Screens and then checks
 * its outcome in two places: the session file in the app's cache directory, whose second line
 * holds the session id, and the API server's own answers to Screens.post.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The app writes the session here on sign-in and deletes it on sign-out, so whether it exists
     * shows which of the two happened.
     */
    private final File sessionFile = new File(context.getCacheDir(), context.getString(R.string.file_sessionInfo));

    @Test
    public void listsTheSurveysAndOpensOne() throws Exception {
        Screens screens = Screens.signedIn("9876543210", "asha1234");
        ListView list = screens.view(R.id.surveys_listView_surveys);
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter rather than read from the laid-out children, so
        // rows that would be off screen are counted too.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.survey_textView_surveyDesc)).getText().toString());
        }
        // The order is newest survey id first, as the server sorts by survey_id descending. The
        // display id pads the survey id to six digits after "SD". The third line depends on the
        // status: started shows the start time, submitted the submission time, completed the
        // completion time.
        assertEquals(Arrays.asList(
                "Procurement centre / उपार्जन केंद्र\nGram / चना - SD000005\nStarted / शुरू: 16-12-2026 02:20 PM",
                "Godown / गोदाम\nWheat / गेहूं - SD000004\nStarted / शुरू: 15-12-2026 09:00 AM",
                "Procurement centre / उपार्जन केंद्र\nPaddy / धान - SD000003\nSubmitted / जमा: 01-12-2026 10:45 AM",
                "Procurement centre / उपार्जन केंद्र\nPaddy / धान - SD000002\nSubmitted / जमा: 10-11-2026 12:00 PM",
                "Godown / गोदाम\nWheat / गेहूं - SD000001\nCompleted / पूर्ण: 02-11-2026 11:20 AM"), rows);

        // Row 2 is SD000003, a submitted paddy survey at a procurement centre, so the extras below
        // are survey 3, grain 2, type "P" and status "I".
        screens.row(R.id.surveys_listView_surveys, 2);
        GeneralDetailsPart1Activity details = screens.current(GeneralDetailsPart1Activity.class);
        Intent intent = details.getIntent();
        assertEquals("3", intent.getStringExtra(SurveysActivity.EXTRA_surveyId));
        assertEquals("2", intent.getStringExtra(SurveysActivity.EXTRA_foodGrainId));
        assertEquals("P", intent.getStringExtra(SurveysActivity.EXTRA_surveyType));
        assertEquals("I", intent.getStringExtra(SurveysActivity.EXTRA_surveyStatusCode));
        assertEquals("1", intent.getStringExtra(SurveysActivity.EXTRA_surveyorId));
        // getCallingActivity is non-null only when the screen was started for a result, so this
        // checks that the list waits for an answer from it.
        assertEquals(".SurveysActivity", details.getCallingActivity().getShortClassName());
    }

    @Test
    public void rowsShowTheSurveyTypeLatestStageAndStatus() {
        // The activity is only constructed, not created; the theme is set so the adapter can
        // inflate rows against it.
        Activity activity = Robolectric.buildActivity(SurveysActivity.class).get();
        activity.setTheme(R.style.ThemeJsws);
        // The first row has an empty Hindi name and an empty type, which gives plain "Wheat" and
        // the godown label. The second has a seven-digit id, which is shown whole and not cut to
        // six. "L" and "X" are statuses with no known wording, so their text is not checked.
        ArrayList<Survey> surveys = new ArrayList<>(Arrays.asList(
                new Survey("42", "1", "Wheat", "", "", "s", "", "", "U"),
                new Survey("1234567", "2", "Paddy", "धान", "P", "s", "t", "", "I"),
                new Survey("7", "1", "Wheat", "गेहूं", "G", "s", "t", "c", "C"),
                new Survey("8", "2", "Paddy", "धान", "P", "s", "t", "", "L"),
                new Survey("9", "2", "Paddy", "धान", "P", "s", "", "", "X")));
        SurveyArrayAdapter adapter = new SurveyArrayAdapter(activity, surveys, R.color.jsws_primary, R.color.jsws_primaryDark,
                R.color.jsws_backgroundFloating, R.color.jsws_accent, R.color.jsws_controlNormal, R.color.jsws_hintText);
        String[] texts = {"Godown / गोदाम\nWheat - SD000042\nStarted / शुरू: s",
                "Procurement centre / उपार्जन केंद्र\nPaddy / धान - SD1234567\nSubmitted / जमा: t",
                "Godown / गोदाम\nWheat / गेहूं - SD000007\nCompleted / पूर्ण: c", null, null};
        int[] backgrounds = {R.drawable.jsws_primary, R.drawable.jsws_item, R.drawable.jsws_accent, R.drawable.jsws_alert, R.drawable.jsws_alert};
        for (int i = 0; i < surveys.size(); i++) {
            View row = adapter.getView(i, null, null);
            TextView desc = row.findViewById(R.id.survey_textView_surveyDesc);
            if (texts[i] != null) {
                assertEquals(texts[i], desc.getText().toString());
            }
            // The status code is the failure message, so a mismatch names the row it came from.
            assertEquals(surveys.get(i).getSurveyStatusCode(), backgrounds[i], shadowOf(row.getBackground()).getCreatedFromResId());
            // Only the "L" row at index 3 shows the lock. The others are INVISIBLE rather than
            // GONE, so every row keeps the same layout space.
            assertEquals(surveys.get(i).getSurveyStatusCode(), i == 3 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.survey_imageView_locked).getVisibility());
        }
        // A submitted survey's row is dark, its text in the primary colour
        TextView submitted = adapter.getView(1, null, null).findViewById(R.id.survey_textView_surveyDesc);
        assertEquals(context.getColor(R.color.jsws_primary), submitted.getCurrentTextColor());
    }

    @Test
    public void menuShowsTheVersionAndSignsOut() throws Exception {
        Screens screens = Screens.signedIn("9876543210", "asha1234");
        // The id is read before signing out so it can still be tried against the server
        // afterwards.
        String sessionId = Files.readAllLines(sessionFile.toPath()).get(1);

        screens.menu(R.id.action_version);
        assertEquals("Zenvavia Survey 1.3", dialogMessage());

        screens.menu(R.id.action_signOut);
        assertEquals("Sign out / साइन आउट", dialogMessage());
        // Cancelling must leave the session working: the file stays and the server still answers
        // 200 to a fetch with the old id.
        answer(screens, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sessionFile.exists());
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&sessionId=" + sessionId).startsWith("200"));

        screens.menu(R.id.action_signOut);
        // Confirming deletes the session on the server, so the same fetch now gets 401, and the
        // stack is left holding only the login screen.
        answer(screens, DialogInterface.BUTTON_POSITIVE);
        screens.current(LoginActivity.class);
        assertEquals("Submit / जमा करें", screens.text(R.id.login_button_signIn));
        assertFalse(sessionFile.exists());
        assertTrue(Screens.post("ap_zenvavia_surveys_fetch", "surveyorId=1&sessionId=" + sessionId).startsWith("401"));
        assertEquals(1, screens.stack.size());
    }

    @Test
    public void signingOutOfASurveyLeavesOneLoginScreen() throws Exception {
        // The sign-out is run twice: once from the new-survey screen, and once from general
        // details part 1 reached through the godown survey button.
        for (boolean generalDetails : new boolean[]{false, true}) {
            Screens screens = Screens.signedIn("9876543210", "asha1234").click(R.id.surveys_button_newSurvey);
            if (generalDetails) {
                screens.click(R.id.newSurvey_button_godownSurvey).current(GeneralDetailsPart1Activity.class);
            }
            screens.menu(R.id.action_signOut);
            answer(screens, DialogInterface.BUTTON_POSITIVE);
            assertEquals(1, screens.stack.size());
            screens.current(LoginActivity.class);
            assertEquals("Submit / जमा करें", screens.text(R.id.login_button_signIn));
            assertFalse(sessionFile.exists());
        }
    }

    @Test
    public void anExpiredSessionReturnsToTheLoginScreen() throws Exception {
        Screens screens = Screens.signedIn("9876543210", "asha1234");
        String sessionId = Files.readAllLines(sessionFile.toPath()).get(1);
        // The server accepts userId in place of surveyorId. Removing the session here leaves the
        // app's file pointing at a session the server no longer knows.
        Screens.post("ap_zenvavia_surveyor_sign_out", "userId=1&sessionId=" + sessionId);

        // On relaunch the app finds its stored session rejected, goes back to login and deletes
        // the file.
        screens.relaunch();
        screens.current(LoginActivity.class);
        assertEquals("Submit / जमा करें", screens.text(R.id.login_button_signIn));
        assertFalse(sessionFile.exists());
    }

    private static String dialogMessage() {
        // AlertDialog puts its message in the platform's android.R.id.message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(Screens screens, int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Settling after the click lets the work the click started finish before the caller
        // asserts on it.
        screens.settle();
    }
}
