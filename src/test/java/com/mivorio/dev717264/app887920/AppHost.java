/*
 * Drives the app inside one Robolectric test. A Host is started, the launcher activity is resolved
 * from the package manager with a MAIN/LAUNCHER intent and opened, and the visible view tree is
 * printed to stdout. The optional open system property picks a list entry by its text, and the
 * activity it starts is opened through the same host and printed too. print walks the views
 * depth-first, find returns the first view of a type, and pageTitle reads WebView titles from the
 * asset files because no page is rendered.
 */
package com.mivorio.dev717264.app887920;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: starts the launcher named in the manifest by
 * intent, as a phone's launcher does, and prints what the screen shows. With -Dopen="title" it taps
 * that entry of the list and prints the screen it opens. Run as the README says:
 * {@code mvn -B test -Dtest=AppHost [-Dopen="Web archive"]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host host = new Host().start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            // Takes the first match; get(0) throws if the manifest declares no launcher activity.
            ResolveInfo launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0);
            // The intent is made explicit with the resolved class, as a phone's launcher does.
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity screen = show(host.open(main));

            String open = System.getProperty("open");
            if (open == null || open.isEmpty()) {
                return;
            }
            // Only the first AdapterView in the tree is searched; if there is none, find returns
            // null and the count call below throws.
            AdapterView<?> list = find(screen.getWindow().getDecorView(), AdapterView.class);
            for (int i = 0; i < list.getCount(); i++) {
                // An entry matches only when its string form equals the property exactly, so case
                // and spacing count.
                if (open.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    // Robolectric records the activity that the click starts instead of launching
                    // it, so it is taken from the screen's shadow and opened through the host.
                    show(host.open(shadowOf(screen).getNextStartedActivity()));
                    return;
                }
            }
            throw new IllegalArgumentException("No screen titled " + open);
        } finally {
            // Stops the host even when no entry matches and the exception is thrown.
            host.stop();
        }
    }

    private static Activity show(Activity activity) throws Exception {
        Host.idle(0);
        // Each screen's dump starts with a == line holding its title.
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) throws Exception {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView and AdapterView are checked before ViewGroup because both are view groups; their
        // children are not walked, and a list prints one line per adapter item, including items
        // that are not laid out.
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("page " + url + " titled " + pageTitle(url));
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("- " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // A text view with empty text prints nothing.
            if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** The host renders no page: it reads the title of an asset page itself. */
    private static String pageTitle(String url) throws Exception {
        String asset = "file:///android_asset/";
        // A page not loaded from assets, or a WebView that never loaded one, gets a marker instead
        // of a title.
        if (url == null || !url.startsWith(asset)) {
            return "(not an asset page)";
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring(asset.length()));
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token.
            String html = scanner.useDelimiter("\\A").next();
            // For "<title>Tones</title>" indexOf gives 0, so start is 7, the closing tag is found
            // at 12, and the substring is "Tones".
            int start = html.indexOf("<title>") + "<title>".length();
            return html.substring(start, html.indexOf("</title>", start));
        }
    }

    /**
     * Pre-order search: the view itself is tested before its children, so the first match in
     * layout order wins, and null comes back when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
