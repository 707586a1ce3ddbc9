package com.mivorio.dev717264.app887920;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default shared preferences. */
public class PodcastPreferences {
    /** Throws if the stored text is not the name of a PlayerType constant. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
