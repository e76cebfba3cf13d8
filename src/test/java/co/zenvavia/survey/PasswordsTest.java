package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    /**
     * Returns null when the field carries no error, so assertEquals can also check that no error
     * is shown.
     */
    private static String error(Screens screens, int id) {
        CharSequence error = ((EditText) screens.view(id)).getError();
        return error == null ? null : error.toString();
    }

    private static Screens changePassword(Screens screens, String oldPassword, String newPassword, String reentered) throws Exception {
        // The OTP route hides the old-password field, so passing null leaves it untouched.
        if (oldPassword != null) {
            screens.type(R.id.changePassword_editText_oldPassword, oldPassword);
        }
        return screens.type(R.id.changePassword_editText_newPassword, newPassword)
                .type(R.id.changePassword_editText_reenterNewPassword, reentered)
                .click(R.id.changePassword_button_submit);
    }

    @Test
    public void changesThePasswordFromATestSpecificationsMenu() throws Exception {
        Screens screens = TestSpecificationsTest.openSurveyFive().menu(R.id.action_changePassword);
        screens.current(ChangePasswordActivity.class);
        assertEquals(View.VISIBLE, screens.view(R.id.changePassword_editText_oldPassword).getVisibility());

        // "abc" has only 3 characters, under the minimum of 4, and "abd" differs from it, so both
        // fields are flagged in one submit.
        changePassword(screens, "asha1234", "abc", "abd");
        assertEquals("At least 4 characters / कम से कम 4 अक्षर", error(screens, R.id.changePassword_editText_newPassword));
        assertEquals("Passwords do not match / पासवर्ड मेल नहीं खाते", error(screens, R.id.changePassword_editText_reenterNewPassword));

        // These two cases pass the local checks and are refused only after the reply, so they show
        // up as toasts rather than field errors.
        changePassword(screens, "wrong", "asha+5678", "asha+5678");
        assertEquals("The old password is wrong / पुराना पासवर्ड गलत है", Screens.toast());
        changePassword(screens, "asha1234", "asha1234", "asha1234");
        assertEquals("The new password must differ from the old one / नया पासवर्ड पुराने से अलग होना चाहिए", Screens.toast());

        changePassword(screens, "asha1234", "asha+5678", "asha+5678");
        assertEquals("Password changed / पासवर्ड बदल गया", Screens.toast());
        screens.current(TestSpecificationsPart1Activity.class);
        // The server now refuses the old password with a 401. The '+' in the new one is sent as
        // %2B, because form encoding reads a bare '+' as a space.
        assertTrue(Screens.post("ap_zenvavia_surveyor_sign_in", "mobilePhoneNumber=9876543210&password=asha1234").startsWith("401"));
        assertTrue(Screens.post("ap_zenvavia_surveyor_sign_in", "mobilePhoneNumber=9876543210&password=asha%2B5678").startsWith("200"));
    }

    @Test
    public void resetsAForgottenPasswordByEmailedOtp() throws Exception {
        Screens screens = Screens.launch().click(R.id.login_button_forgotPassword);
        // LoginActivity is the calling activity only because the reset screen was started for a
        // result.
        assertEquals(".LoginActivity", screens.current(PasswordResetActivity.class).getCallingActivity().getShortClassName());
        screens.click(R.id.passwordReset_button_sendOtp);
        assertEquals("Required", error(screens, R.id.passwordReset_editText_emailAddress));
        screens.type(R.id.passwordReset_editText_emailAddress, "asha.verma@").click(R.id.passwordReset_button_sendOtp);
        assertEquals("Not a valid e-mail address / मान्य ई-मेल पता नहीं", error(screens, R.id.passwordReset_editText_emailAddress));
        screens.type(R.id.passwordReset_editText_emailAddress, "nobody@example.com").click(R.id.passwordReset_button_sendOtp);
        assertEquals("No account has this e-mail address / इस ई-मेल पते का कोई खाता नहीं है", Screens.toast());
        screens.type(R.id.passwordReset_editText_emailAddress, "ravi.sharma@example.com").click(R.id.passwordReset_button_sendOtp);
        assertEquals("This account is not active / यह खाता सक्रिय नहीं है", Screens.toast());

        screens.type(R.id.passwordReset_editText_emailAddress, "asha.verma@example.com").click(R.id.passwordReset_button_sendOtp);
        screens.current(OtpSubmissionActivity.class);
        // The address is masked, and two resends are allowed at the start.
        assertTrue(screens.text(R.id.otpSubmission_textView_advise).startsWith("An OTP has been sent to a*****@example.com. Resends left: 2 / "));
        screens.click(R.id.otpSubmission_button_resendOtp);
        assertEquals("OTP sent again / ओटीपी फिर से भेजा गया", Screens.toast());
        assertTrue(screens.text(R.id.otpSubmission_textView_advise).contains("Resends left: 1 / "));
        screens.click(R.id.otpSubmission_button_resendOtp);
        assertTrue(screens.text(R.id.otpSubmission_textView_advise).contains("Resends left: 0 / "));
        // Once the resend count reaches 0, the button is removed from the layout.
        assertEquals(View.GONE, screens.view(R.id.otpSubmission_button_resendOtp).getVisibility());

        // serverLog gives the newest matching line, so this is the OTP from the last resend. The
        // greedy ".* " strips everything up to the last space, leaving just the code.
        String otp = Screens.serverLog("E-mail to asha.verma@example.com: your password reset OTP is ").replaceAll(".* ", "");
        // Picks a code that cannot match: "111111" if the real one is "000000", otherwise
        // "000000".
        screens.type(R.id.otpSubmission_editText_verificationOtp, otp.equals("000000") ? "111111" : "000000").click(R.id.otpSubmission_button_submitOtp);
        assertEquals("Wrong OTP / गलत ओटीपी", Screens.toast());
        screens.type(R.id.otpSubmission_editText_verificationOtp, otp).click(R.id.otpSubmission_button_submitOtp);
        // Arriving by OTP, the change screen hides the old-password field.
        assertEquals(View.GONE, screens.current(ChangePasswordActivity.class).findViewById(R.id.changePassword_editText_oldPassword).getVisibility());

        // The new password set, the surveyor signs in with it
        changePassword(screens, null, "fresh123", "fresh123");
        screens.current(LoginActivity.class);
        screens.type(R.id.login_editText_mobilePhoneNumber, "9876543210").type(R.id.login_editText_password, "fresh123")
                .click(R.id.login_button_signIn).current(SurveysActivity.class);
    }
}
