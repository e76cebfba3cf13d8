/*
 * Tests the login screen: its bilingual labels, field checks before any request is sent, rejection
 * of a wrong password, and a successful sign-in that caches a session. A relaunch then skips
 * straight to the survey list using that cached session. A second test covers the live formatting
 * of the mobile number and the ten-digit check made when the field loses focus.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signsInAndStaysSignedIn() throws Exception {
        Screens screens = Screens.launch();
        LoginActivity login = screens.current(LoginActivity.class);
        LocalDate today = LocalDate.now();
        // The date line joins the English long form and the Hindi form from GenericUtils with the
        // platform line separator.
        assertEquals(today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)) + System.lineSeparator()
                        + GenericUtils.getDateLongDisplayHi(today.format(DateTimeFormatter.BASIC_ISO_DATE)),
                screens.text(R.id.login_textView_currentDateLongDisplay));
        assertEquals(context.getString(R.string.generic_login_advise), screens.text(R.id.login_textView_advise));
        assertEquals(context.getString(R.string.generic_login_advise_hi), screens.text(R.id.login_textView_adviseHi));
        assertEquals("Mobile number / मोबाइल नंबर", ((EditText) screens.view(R.id.login_editText_mobilePhoneNumber)).getHint().toString());
        assertEquals("Password / पासवर्ड", ((EditText) screens.view(R.id.login_editText_password)).getHint().toString());
        assertEquals("Submit / जमा करें", screens.text(R.id.login_button_signIn));

        // Empty fields are flagged and nothing is sent
        int requestsSent = screens.requestsSent;
        screens.click(R.id.login_button_signIn);
        assertEquals("Required / आवश्यक", ((EditText) screens.view(R.id.login_editText_mobilePhoneNumber)).getError().toString());
        assertEquals("Required / आवश्यक", ((EditText) screens.view(R.id.login_editText_password)).getError().toString());
        assertEquals(requestsSent, screens.requestsSent);

        screens.type(R.id.login_editText_mobilePhoneNumber, "9876543210").type(R.id.login_editText_password, "wrong").click(R.id.login_button_signIn);
        assertEquals(context.getString(R.string.toast_login_failure), Screens.toast());
        // The same LoginActivity instance is still showing, so the failed sign-in opened no
        // screen.
        assertTrue(screens.current() == login);

        screens.type(R.id.login_editText_password, "asha1234").click(R.id.login_button_signIn);
        SurveysActivity surveys = screens.current(SurveysActivity.class);
        assertEquals(".LoginActivity", surveys.getCallingActivity().getShortClassName());
        // The session file in the cache directory holds the surveyor id on its first line and the
        // session id on its second; both are passed to the list as extras.
        List<String> session = Files.readAllLines(new File(context.getCacheDir(), context.getString(R.string.file_sessionInfo)).toPath());
        assertEquals("1", session.get(0));
        assertEquals(session.get(0), surveys.getIntent().getStringExtra(LoginActivity.EXTRA_surveyorId));
        assertEquals(session.get(1), surveys.getIntent().getStringExtra(LoginActivity.EXTRA_sessionId));

        // The next start goes straight to the list with the cached session
        screens.relaunch();
        SurveysActivity again = screens.current(SurveysActivity.class);
        assertEquals(session.get(0), again.getIntent().getStringExtra(LoginActivity.EXTRA_surveyorId));
        assertEquals(session.get(1), again.getIntent().getStringExtra(LoginActivity.EXTRA_sessionId));
        // The seeded surveyor has five surveys.
        assertEquals(5, ((android.widget.ListView) screens.view(R.id.surveys_listView_surveys)).getCount());
    }

    @Test
    public void formatsAndChecksTheMobileNumber() throws Exception {
        Screens screens = Screens.launch();
        EditText number = screens.view(R.id.login_editText_mobilePhoneNumber);
        // Each pair is what was typed and what is shown. Letters are dropped, a space goes after
        // the fifth digit, and input stops at ten digits, so "123456789012" shows as "12345
        // 67890".
        String[][] typedShown = {{"123", "123"}, {"12a34", "1234"}, {"1234567", "12345 67"}, {"1234567890", "12345 67890"}, {"123456789012", "12345 67890"}};
        for (String[] pair : typedShown) {
            screens.type(R.id.login_editText_mobilePhoneNumber, pair[0]);
            assertEquals(pair[0], pair[1], number.getText().toString());
        }

        // Leaving the field checks for ten digits; an empty field is left to the sign-in
        screens.type(R.id.login_editText_mobilePhoneNumber, "123456789").type(R.id.login_editText_password, "");
        assertEquals(context.getString(R.string.validation_incomplete_phone_number), number.getError().toString());
        screens.type(R.id.login_editText_mobilePhoneNumber, "1234567890").type(R.id.login_editText_password, "");
        assertNull(number.getError());
        screens.type(R.id.login_editText_mobilePhoneNumber, "").type(R.id.login_editText_password, "");
        assertNull(number.getError());
    }
}
