/*
 * Robolectric tests that drive RiverActivity through its lifecycle and check the WebView it sets
 * as its content view. They cover where the page is loaded from and how asset requests are served,
 * which links may open another app, and the JavaScript sent to the page for heat, back and pause.
 * They also check how system bars and display cutouts are handled. Each test builds its own
 * activity. The helpers fetch the WebView and build fake requests for the client's callbacks.
 */
package in.co.drarivio.tamravan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RiverActivityTest {
    /**
     * Virtual origin the page must be served under; paths below it are looked up by the same name
     * in the app's assets.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";

    /**
     * Throws ClassCastException if the activity's root view is anything other than a WebView.
     */
    private static WebView game(Activity a) { return (WebView) shadowOf(a).getContentView(); }

    /**
     * Builds a main-frame GET with no headers; the gesture flag decides whether the request looks
     * user-initiated, which the link test depends on.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void launchesTheBundledPageFromTheManifest() {
        RiverActivity a = Robolectric.buildActivity(RiverActivity.class).setup().get();
        WebView w = game(a);
        assertEquals(ORIGIN + "index.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        // With network loads blocked, page content can only come from the client's intercepted
        // responses.
        assertTrue(w.getSettings().getBlockNetworkLoads());
        // The launcher intent must resolve to this activity, which ties the test to the manifest.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        assertEquals(RiverActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(R.mipmap.crest, a.getApplicationInfo().icon);
    }

    @Test public void servesOnlyBundledAssetsUnderTheOrigin() throws Exception {
        RiverActivity a = Robolectric.buildActivity(RiverActivity.class).setup().get();
        WebView w = game(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // The asset response must carry the same bytes as the asset file, read from separate
        // streams.
        WebResourceResponse page = c.shouldInterceptRequest(w, request(ORIGIN + "index.html", false));
        assertEquals("text/html", page.getMimeType());
        try (InputStream asset = a.getAssets().open("index.html"); InputStream body = page.getData()) {
            assertArrayEquals(asset.readAllBytes(), body.readAllBytes());
        }
        // Calling getData on the result requires a non-null response with an empty body, both for
        // a missing asset and for a foreign host.
        assertNull(c.shouldInterceptRequest(w, request(ORIGIN + "missing.js", false)).getData());
        assertNull(c.shouldInterceptRequest(w, request("https://github.com/index.html", false)).getData());
    }

    @Test public void handsOnlyTappedKnownLinksToAnotherApp() {
        RiverActivity a = Robolectric.buildActivity(RiverActivity.class).setup().get();
        ShadowActivity s = shadowOf(a);
        WebView w = game(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Each known link tapped by the user must be consumed and start exactly one VIEW intent
        // carrying the same URI.
        for (String known : new String[] {"https://github.com/author", "mailto:contact@author.example"}) {
            assertTrue(c.shouldOverrideUrlLoading(w, request(known, true)));
            Intent view = s.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(known, view.getDataString());
        }
        // Untapped or unknown links are still consumed, so the WebView never navigates away, but
        // they start nothing.
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://github.com/author", false)));
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://unknown.example/", true)));
        assertNull(s.getNextStartedActivity());
        // Makes Robolectric throw ActivityNotFoundException for intents nothing resolves; the
        // activity must then show the URL in a toast instead of crashing.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(w, request("https://github.com/author", true)));
        assertEquals("https://github.com/author", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sendsThermalStatusToThePage() {
        ActivityController<RiverActivity> controller = Robolectric.buildActivity(RiverActivity.class).setup();
        WebView view = game(controller.get());
        ShadowWebView w = shadowOf(view);
        // The first heat value is sent once the page finishes loading, here 0.
        w.getWebViewClient().onPageFinished(view, ORIGIN + "index.html");
        assertEquals("window.heat=0", w.getLastEvaluatedJavascript());
        PowerManager power = controller.get().getSystemService(PowerManager.class);
        // A status change reaches the page through the listener, without another page load, and
        // the value passes through unchanged.
        shadowOf(power).setCurrentThermalStatus(3);
        assertEquals("window.heat=3", w.getLastEvaluatedJavascript());
        // Destroying the activity must unregister its thermal listener.
        controller.destroy();
        assertTrue(shadowOf(power).getThermalStatusListeners().isEmpty());
    }

    @Test public void backClosesUnlessThePageHandlesIt() {
        RiverActivity a = Robolectric.buildActivity(RiverActivity.class).setup().get();
        // Back asks the page first; the optional call yields null when the page defines no
        // handler.
        a.onBackPressed();
        ShadowWebView w = shadowOf(game(a));
        assertEquals("window.back?.()", w.getLastEvaluatedJavascript());
        // The page's JSON result "true" means it handled back, so the activity stays open; "null"
        // lets it finish.
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(a.isFinishing());
    }

    @Test public void pauseSuspendsTheGameAndResumeResumesIt() {
        // The activity is started but not resumed, so the WebView must not be resumed yet.
        ActivityController<RiverActivity> controller = Robolectric.buildActivity(RiverActivity.class).create().start();
        ShadowWebView w = shadowOf(game(controller.get()));
        assertFalse(w.wasOnResumeCalled());
        controller.resume();
        assertTrue(w.wasOnResumeCalled());
        // Pausing tells the page to suspend and also pauses the WebView itself.
        controller.pause();
        assertEquals("window.suspendGame?.()", w.getLastEvaluatedJavascript());
        assertTrue(w.wasOnPauseCalled());
    }

    @Test public void focusGainHidesTheSystemBars() {
        RiverActivity a = Robolectric.buildActivity(RiverActivity.class).create().get();
        a.onWindowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test public void padsOnlyTheSidesOfACutout() {
        WebView w = game(Robolectric.buildActivity(RiverActivity.class).setup().get());
        // Insets order is left, top, right, bottom, so only the 10 left and 20 right should become
        // padding.
        DisplayCutout cutout = new DisplayCutout(Insets.of(10, 30, 20, 40), null, null, null, null);
        w.dispatchApplyWindowInsets(new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertArrayEquals(new int[] {10, 0, 20, 0}, new int[] {w.getPaddingLeft(), w.getPaddingTop(), w.getPaddingRight(), w.getPaddingBottom()});
        // Insets without a cutout must reset the padding to zero rather than keep the old values.
        w.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertArrayEquals(new int[] {0, 0, 0, 0}, new int[] {w.getPaddingLeft(), w.getPaddingTop(), w.getPaddingRight(), w.getPaddingBottom()});
    }
}
