/*
 * Robolectric unit tests of GenericUtils cover Hindi date names, 12-hour time parsing, the theme
 * read from a cache file, single URL decoding and the HTTP error codes that show a toast.
 */
package co.zenvavia.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class GenericUtilsTest {
    @Test
    public void hindiLongDateNamesTheMonth() {
        // Only the first eight digits count, so trailing time digits are ignored. Month 13 yields
        // an empty month name and no exception.
        assertEquals("17-दिसंबर-2026", GenericUtils.getDateLongDisplayHi("20261217051500"));
        assertEquals("05-जनवरी-2027", GenericUtils.getDateLongDisplayHi("20270105"));
        assertEquals("01--2026", GenericUtils.getDateLongDisplayHi("20261301"));
    }

    @Test
    public void twelveOClockIsMidnightInTheMorningAndNoonInTheAfternoon() {
        // Expected values are formatted with the default locale's date-time format, so the test
        // holds in any locale. 12 AM becomes hour 0, 12 PM hour 12 and 09 PM hour 21.
        DateFormat format = DateFormat.getDateTimeInstance();
        assertEquals(format.format(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 0, 5).getTime()), GenericUtils.getLocaleDatetimeDisplay("17-12-2026 12:05 AM"));
        assertEquals(format.format(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 12, 5).getTime()), GenericUtils.getLocaleDatetimeDisplay("17-12-2026 12:05 PM"));
        assertEquals(format.format(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 21, 15).getTime()), GenericUtils.getLocaleDatetimeDisplay("17-12-2026 09:15 PM"));
    }

    @Test
    public void anEmptyThemeFileGivesTheDefaultTheme() throws Exception {
        // Built without setup, so the theme is applied before the activity is created. The theme
        // file lives in the cache directory under the name in file_themeInfo.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File themeFile = new File(activity.getCacheDir(), activity.getString(R.string.file_themeInfo));
        new FileOutputStream(themeFile).close();
        GenericUtils.setTheme(activity);
        assertEquals(R.style.ThemeJsws, activity.getThemeResId());
    }

    @Test
    public void decodeUrlDecodesFormEncodingOnce() {
        assertEquals("", GenericUtils.decodeUrl(null));
        assertEquals("", GenericUtils.decodeUrl(""));
        assertEquals("Ram's godown / राम", GenericUtils.decodeUrl("Ram%27s+godown%20%2F%20%E0%A4%B0%E0%A4%BE%E0%A4%AE"));
        // %25 decodes to %, and the result is not decoded again, so "%2541" gives "%41".
        assertEquals("%41", GenericUtils.decodeUrl("%2541"));
    }

    @Test
    public void httpErrorsOtherThan404And400ShowTheirMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 404, 400 and a null code produce neither a toast nor a new screen. A 500 shows the
        // server's message as a toast.
        GenericUtils.handleGenericHttpErrors(activity, "test", "404", "Not Found");
        GenericUtils.handleGenericHttpErrors(activity, "test", "400", "Bad Request");
        GenericUtils.handleGenericHttpErrors(activity, "test", null, null);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        GenericUtils.handleGenericHttpErrors(activity, "test", "500", "Internal Server Error");
        assertEquals("Internal Server Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
