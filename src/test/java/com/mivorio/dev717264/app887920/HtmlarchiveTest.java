/*
 * Checks the web archive screen opened from the launcher list: the start page it loads, its title,
 * refresh, back through page history, and up to the launcher. Link handling is checked through the
 * screen's WebViewClient. Links with other schemes start activities with a chosen action and data,
 * web links stay in the view, and the app's own scheme opens a new screen on the named page. When
 * no activity answers, a toast gives the reason.
 */
package com.mivorio.dev717264.app887920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlarchiveTest {
    /**
     * The archive's first page, served from the app's assets.
     */
    private static final String START =
            "file:///android_asset/Htmlarchive_1605268165_164da6e8de/index.html";

    private Htmlarchive_1605268165_164da6e8de openFromLauncher() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is the first child of the launcher's content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int index = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Keeps the position of the "Web archive" entry, if the list has one.
            if ("Web archive".equals(list.getItemAtPosition(i))) index = i;
        }
        assertTrue("launcher lists the web archive", index >= 0);
        list.performItemClick(list.getChildAt(index), index, index);
        // The click starts the archive screen; its intent is taken and the screen is built from
        // it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Htmlarchive_1605268165_164da6e8de.class, next).setup().get();
    }

    private static WebViewClient client(Htmlarchive_1605268165_164da6e8de screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    @Test
    public void launcherOpensTheArchiveWhichLoadsItsPage() {
        Htmlarchive_1605268165_164da6e8de screen = openFromLauncher();
        assertEquals(START, shadowOf(screen.webView).getLastLoadedUrl());
        assertEquals("Web archive", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refreshReloadsAndBackWalksHistory() {
        Htmlarchive_1605268165_164da6e8de screen = openFromLauncher();
        WebView view = screen.webView;
        client(screen).onPageStarted(view, START, null);
        String about = "file:///android_asset/Htmlarchive_1605268165_164da6e8de/about.html";
        // A link to another archive page is not taken over, so the web view loads it itself.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, about));
        view.loadUrl(about);
        // History gets two entries, so going back has a page to return to.
        shadowOf(view).pushEntryToHistory(START);
        shadowOf(view).pushEntryToHistory(about);
        // Tells the screen the about page has started, which is the page refresh uses.
        client(screen).onPageStarted(view, about, null);

        // Another URL is loaded first, so the refresh must load the about page again to pass.
        view.loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(about, shadowOf(view).getLastLoadedUrl());

        // Back is consumed and moves the web view back once, since it has history.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void linksGoWhereTheScreenSendsThem() {
        Htmlarchive_1605268165_164da6e8de screen = openFromLauncher();
        WebView view = screen.webView;
        WebViewClient client = client(screen);
        // Each case gives the link, the action it should start and the data it should carry. The
        // sms link loses its query and the store link gains a source parameter.
        String[][] cases = {
                {"mailto:archive@example.org", Intent.ACTION_VIEW, "mailto:archive@example.org"},
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100?body=Hello", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"geo:0,0?q=Library", Intent.ACTION_VIEW, "geo:0,0?q=Library"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x&source=5432"},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[0], c[1], sent.getAction());
            assertEquals(c[0], c[2], sent.getData().toString());
        }

        // Web links are not taken over and load in the view.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));

        // A link in the app's own scheme naming this screen opens a new screen, passing the path
        // as the page to show.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "mivorio://Htmlarchive_1605268165_164da6e8de/about.html"));
        Intent inApp = shadowOf(screen).getNextStartedActivity();
        assertEquals("/about.html", inApp.getStringExtra(IntentUtils.NAVIGATION_PAGE));
        Htmlarchive_1605268165_164da6e8de page = Robolectric
                .buildActivity(Htmlarchive_1605268165_164da6e8de.class, inApp).setup().get();
        assertEquals("file:///android_asset/Htmlarchive_1605268165_164da6e8de/about.html",
                shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithNoAppShowTheirToast() {
        Htmlarchive_1605268165_164da6e8de screen = openFromLauncher();
        // Starting an activity that nothing resolves now throws, as on a phone, so the screen's
        // fallbacks run.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        WebViewClient client = client(screen);
        // Each case gives the link and the toast text it should show.
        String[][] cases = {
                {"mailto:a@b.c", "No email app is set up"},
                {"tel:123", "No dialer is available"},
                {"geo:1,2", "No app found to open the map location"},
                {"market://details?id=x", "No app found to open the store link"},
                {"sms:123", "No app found to open the link"},
                {"mivorio://NoSuchScreen", "Failed to open mivorio://NoSuchScreen"},
        };
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(screen.webView, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Built without the launcher's intent; up still leads to the launcher.
        ActivityController<Htmlarchive_1605268165_164da6e8de> controller =
                Robolectric.buildActivity(Htmlarchive_1605268165_164da6e8de.class).setup();
        assertTrue(shadowOf(controller.get()).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Going up also finishes the archive screen.
        assertTrue(controller.get().isFinishing());
    }
}
