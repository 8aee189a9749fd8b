/*
 * Shows the podcast preference screen from XML and reads the player mode back for other code. The
 * preference holds a PlayerMode constant's name, which getPlayerMode turns back into the enum.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen. Its one setting, the player mode, is stored in the default shared
 * preferences under the name of a PlayerMode constant.
 */
public class PodcastPreferences extends PreferenceActivity {
    /**
     * The same key is named in res/xml/podcast_preferences.xml.
     */
    static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM until the user picks another mode.
     */
    public static PlayerMode getPlayerMode(final Context context) {
        final String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string is not exactly a
        // constant's name, so the entry values in the XML must match the enum names.
        return PlayerMode.valueOf(mode);
    }
}
