/*
 * Hosts the preference screens in one container. The header screen is added on first creation, and
 * each screen opened from it is built in onPreferenceStartFragment, pushed on the back stack and
 * titled after its preference. The title survives recreation and resets when the back stack
 * empties, while the up arrow pops a sub-screen before leaving. A static SharedPreferences, set
 * before fragments are restored, lets the nested fragments fill in the converter name, last update
 * date and website, and show the token field when required.
 */
package com.fenvavia.yarc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private static final String TITLE_TAG = "settingsActivityTitle";

    /**
     * Static so the static nested fragments can read it without an activity reference.
     */
    private static SharedPreferences mSharedPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which restores the fragments that read it.
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // On recreation the fragment manager restores the shown screen itself, so only the title
        // is restored here.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Back at the header screen, the generic settings title replaces the
                        // sub-screen's title.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            setTitle(R.string.title_activity_settings);
                        }
                    }
                });

        // setup back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current activity title so we can set it again after a configuration change
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first pops a sub-screen; default up navigation runs only when none is open.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();

        // The class name comes from the preference's fragment attribute; its extras become the
        // fragment's arguments and the calling screen is set as its target.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        setTitle(pref.getTitle());
        return true;
    }

    public static void click(View v) {

    }

    public static class HeaderFragment extends PreferenceFragmentCompat {

        private Preference prefForceBlack;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.header_preferences, rootKey);

            ListPreference prefTheme = findPreference(getString(R.string.pref_theme));
            prefForceBlack = findPreference(getString(R.string.pref_force_black));

            // Hides the force-black option when the light theme is chosen and shows it for any
            // other value; returning true lets the new value be stored.
            prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.toString().equalsIgnoreCase(getString(R.string.theme_light))) {
                        prefForceBlack.setVisible(false);
                    } else {
                        prefForceBlack.setVisible(true);
                    }
                    return true;
                }
            });

        }
    }

    public static class RateConverterFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.rate_converter_preferences, rootKey);

            final Preference converter = findPreference(getString(R.string.pref_rate_converter));
            if (converter != null) {
                // Falls back to the "no converter selected" text when no converter is stored.
                converter.setSummary(mSharedPreference.getString(getString(R.string.pref_rate_converter), getString(R.string.no_rate_converter_selected)));
            }

            final Preference lastUpdateDate = findPreference(getString(R.string.pref_rate_converter_last_update_date));
            if (lastUpdateDate != null) {
                lastUpdateDate.setSummary(mSharedPreference.getString(lastUpdateDate.getKey(), getString(R.string.no_yet_updated)));
            }

            final Preference web_site = findPreference(getString(R.string.pref_rate_converter_web_site));
            if (web_site != null) {
                // With no stored site address, the summary says no converter is selected and no
                // click action is attached; otherwise a click opens the address with an
                // ACTION_VIEW intent.
                final String url = mSharedPreference.getString(web_site.getKey(), null);

                if (url == null) {
                    web_site.setSummary(getString(R.string.no_rate_converter_selected));
                } else {
                    web_site.setSummary(url);

                    web_site.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent openWeb = new Intent(Intent.ACTION_VIEW);
                            openWeb.setData(Uri.parse(url));
                            startActivity(openWeb);
                            return true;
                        }
                    });
                }
            }

            // The token field is made visible only when the stored flag says the converter needs a
            // token; otherwise it keeps the visibility set in the preference XML.
            if (mSharedPreference.getBoolean(getString(R.string.pref_require_token), false)) {
                // if token is required
                EditTextPreference token = findPreference(getString(R.string.pref_token));
                token.setVisible(true);
            }
        }
    }

    public static class AboutFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Screen built entirely from its XML resource.
            setPreferencesFromResource(R.xml.about_preferences, rootKey);
        }
    }
}
