package com.mivorio.dev717264.app887920;

import android.net.Uri;

/** Small helpers for the links of the web-archive screen. */
public final class UriUtils {
    /** The scheme of links that open a screen of this app. */
    public static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Drops the web scheme and a trailing slash, as a URL is shown to a person. */
    public static String formatDisplayUrl(String url) {
        String shown = url.replaceFirst("^(?i)https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** A tel: URI that holds only the number, without parameters. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        int parameters = number.indexOf(';');
        return Uri.parse("tel:" + (parameters < 0 ? number : number.substring(0, parameters)));
    }

    /** Pages of the app's own assets stay in the WebView. */
    public static boolean shouldLoadInternally(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith("/android_asset/");
    }
}
