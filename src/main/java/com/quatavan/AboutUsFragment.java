/*
 * Builds the about dialog in three steps: it reads the display language from the default
 * preferences, translates the aboutUs entry, and reads this app's installed version name from the
 * package manager.
 */
package com.quatavan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

/**
 * A dialog about the app: the dictionary's "aboutUs" as its title, the app's name and version as
 * its text.
 */
public class AboutUsFragment extends DialogFragment {

	private static final String DICT_ABOUT_US = "aboutUs";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Language id "0" is used when no display language has been stored.
		String languageId = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(Dictionary.PREF_DISPLAY_LANGUAGE, "0");
		HashMap<String, String> dictionary = Dictionary.blockingTranslate(getActivity(),
				new String[] { DICT_ABOUT_US }, languageId);

		String version;
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The package looked up is this app's own, so the checked exception is rethrown
			// unchecked rather than handled.
			throw new IllegalStateException(e);
		}

		// A null listener leaves the positive button with its default action, which dismisses the
		// dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(dictionary.get(DICT_ABOUT_US))
				.setMessage(getString(R.string.app_name) + " " + version)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
