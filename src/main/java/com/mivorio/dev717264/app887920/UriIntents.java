package com.mivorio.dev717264.app887920;

import android.net.Uri;

/** Rewrites the links that the web-archive screen hands to other apps. */
public final class UriIntents {
    private UriIntents() {
    }

    /**
     * Tags a hierarchical URI with the code of the screen part that opened it. Opaque URIs
     * (tel:, mailto:, geo:, sms:) carry no query and are returned as they are.
     */
    public static Uri withSource(Uri uri, int source) {
        if (uri.isOpaque()) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter("source", String.valueOf(source)).build();
    }

    /** The URI with its scheme in the lower case that intent filters match; throws on a relative one. */
    public static Uri mangle(Uri uri) {
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("Relative URI: " + uri);
        }
        return uri.normalizeScheme();
    }
}
