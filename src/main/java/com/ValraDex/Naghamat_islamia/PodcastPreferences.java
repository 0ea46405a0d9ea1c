package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The settings screen the podcast screens' options menus open; it holds the player mode. */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAYER_MODE = "player_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.podcast_preferences_title);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** @return the player mode chosen on this screen, STREAM until one is chosen */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
