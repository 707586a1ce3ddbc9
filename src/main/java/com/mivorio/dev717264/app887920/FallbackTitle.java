package com.mivorio.dev717264.app887920;

import android.content.Context;

/** The app's own name, the title used when nothing else gives one. */
public final class FallbackTitle {
    private FallbackTitle() {
    }

    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the id that getTitleId gave. */
    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
