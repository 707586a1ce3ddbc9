package com.mivorio.dev717264.app887920;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links of the web-archive screen. */
public final class IntentUtils {
    /** The intent extra that names the page a screen opens, as the web-archive screen reads it. */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev717264.app887920.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /** Opens a URL in the app that handles it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the screen that an app link names: {@code mivorio://ClassName/page.html} starts the
     * activity ClassName of this app, with the path as its navigation page. False when the app has
     * no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity,
                activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, uri.getPath());
        }
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** A message to the number of an sms: or smsto: link, with its body parameter if it has one. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(scheme + ":" + (query < 0 ? part : part.substring(0, query))));
        if (query >= 0) {
            String body = Uri.parse("?" + part.substring(query + 1)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
