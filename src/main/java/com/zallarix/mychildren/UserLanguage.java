package com.zallarix.mychildren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language the user chose in the menu, kept in pref USER_LANGUAGE as a language code ("" = the
 * phone's own). loadUserLanguage applies it to the context's resources before they are read.
 */
public class UserLanguage {
	public static void loadUserLanguage(Context context) {
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
		String language = pref.getString("USER_LANGUAGE", "");

		// "" goes back to the phone's own language after another was applied.
		Locale locale = "".equals(language) ? Resources.getSystem().getConfiguration().locale : new Locale(language);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
