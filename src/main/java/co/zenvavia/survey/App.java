/*
 * Applies the language code saved under "Settings" to the base context before the application
 * attaches it.
 */
package co.zenvavia.survey;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class App extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		SharedPreferences coreSharedPreferences = base.getSharedPreferences("Settings", MODE_PRIVATE);
		String selectedLanguageCode = coreSharedPreferences.getString("selectedLanguageCode", "en");
		// An empty stored value also becomes "en"; the getString default covers only a missing
		// key.
		selectedLanguageCode = (selectedLanguageCode == null || selectedLanguageCode.equals("")) ? "en" : selectedLanguageCode;
		Context context = GenericUtils.applyLanguage(base, selectedLanguageCode);
		super.attachBaseContext(context);
	}
}
