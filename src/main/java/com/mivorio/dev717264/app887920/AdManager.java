package com.mivorio.dev717264.app887920;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not rebuilt: it shows nothing. The ad layout is hidden,
 * so the screens keep their whole space for the list and the controls.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in only hides it. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would start a new ad session when a screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
