/*
 * Applies the stored theme choice to each activity that extends this class and reacts to theme
 * preference changes while the activity lives. onCreate picks the style and night mode through
 * applyTheme before the superclass builds the activity, then registers for preference changes, and
 * onDestroy unregisters. A change to the theme key runs applyTheme again. A change to force black
 * recreates the activity only when the current configuration is night.
 */
package com.fenvavia.yarc;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must be read before applyTheme, which uses it.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme only takes effect if it runs before super.onCreate and setContentView; called
        // later, the views would already use the manifest theme.
        applyTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Example: system default with a night configuration and force black on gives AppTheme_Black
     * and MODE_NIGHT_FOLLOW_SYSTEM. Light never calls setTheme, so the manifest theme stays. Any
     * unrecognised stored value falls into the system-default branch.
     */
    void applyTheme(){
        String themeValue = mSharedPreferences.getString(getString(R.string.pref_theme), getString(R.string.theme_system_default));
        boolean forceBlackTheme = mSharedPreferences.getBoolean(getString(R.string.pref_force_black), false);
        int mode;

        if(themeValue.equalsIgnoreCase(getString(R.string.theme_dark))){
            mode = AppCompatDelegate.MODE_NIGHT_YES;
            if(forceBlackTheme)
                this.setTheme(R.style.AppTheme_Black);
            else
                this.setTheme(R.style.AppTheme);
        } else if(themeValue.equalsIgnoreCase(getString(R.string.theme_light))){
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                if(forceBlackTheme)
                    this.setTheme(R.style.AppTheme_Black);
                else
                    this.setTheme(R.style.AppTheme);
            }
        }
        AppCompatDelegate.setDefaultNightMode(mode);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals(getString(R.string.pref_theme)))
            applyTheme();
        else if(key.equals(getString(R.string.pref_force_black))){
            // The black style is only chosen in a night configuration, so in a day configuration
            // the activity is not recreated.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
                recreate();
        }
    }

    @Override
    protected void onDestroy() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
