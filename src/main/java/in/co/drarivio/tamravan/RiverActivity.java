/*
 * Runs a full-screen WebView game whose page and files come only from the app's bundled assets,
 * served under a virtual https origin while real network loads stay blocked. onCreate sets up the
 * view and its client, adds cutout padding, back handling and thermal status, then loads
 * index.html. The page gets thermal levels through window.heat and is asked, through window.back
 * and window.suspendGame, to handle back presses and pauses. The thermal listener added in
 * onCreate is the one removed in onDestroy, so the field must keep that same instance.
 */
package in.co.drarivio.tamravan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.Arrays;

public final class RiverActivity extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private WebView game;
    private PowerManager.OnThermalStatusChangedListener thermal;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        game = new WebView(this); game.setBackgroundColor(0xff0c1117); game.setKeepScreenOn(true);
        game.getSettings().setJavaScriptEnabled(true); game.getSettings().setDomStorageEnabled(true);
        game.getSettings().setAllowContentAccess(false); game.getSettings().setAllowFileAccess(false);
        game.getSettings().setBlockNetworkLoads(true);
        game.setWebViewClient(new WebViewClient() {
            // Serves bundled assets under the virtual origin; anything else gets an empty response.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
                String u = rq.getUrl().toString();
                if (u.startsWith(ORIGIN)) {
                    String p = u.substring(ORIGIN.length());
                    // The type comes from the suffix alone, so a path such as "img/a.png" falls
                    // through to text/html.
                    String m = p.endsWith(".js") ? "application/javascript" : p.endsWith(".css") ? "text/css" : p.endsWith(".woff2") ? "font/woff2" : p.endsWith(".svg") ? "image/svg+xml" : "text/html";
                    // A missing asset makes open throw, and the catch then falls through to the
                    // empty response below.
                    try { return new WebResourceResponse(m, null, getAssets().open(p)); } catch (IOException ignored) {}
                }
                // A null stream gives an empty body, so requests outside the origin load nothing.
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
            // Only user-initiated taps on known links are handed to another app; the WebView itself never navigates.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest rq) {
                Uri u = rq.getUrl();
                boolean knownHost = "https".equals(u.getScheme()) && Arrays.asList("author.example","portfolio.author.example","linkedin.com","github.com","www.instagram.com","studio.example","downloads.studio.example").contains(u.getHost());
                if (rq.hasGesture() && (knownHost || u.toString().equals("mailto:contact@author.example"))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException e) { Toast.makeText(RiverActivity.this, u.toString(), Toast.LENGTH_LONG).show(); }
                }
                // Returning true even when no app was launched cancels the load in every case.
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Sends the current level once the new page exists, since any value set before
                // loading finished belonged to a page that load replaced.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setHeat(getSystemService(PowerManager.class).getCurrentThermalStatus());
            }
        });
        setContentView(game);
        // Only the left and right cutout insets become padding, top and bottom stay 0, and a null
        // cutout gives no padding at all.
        game.setOnApplyWindowInsetsListener((v, i) -> { DisplayCutout c = i.getDisplayCutout(); v.setPadding(c == null ? 0 : c.getSafeInsetLeft(), 0, c == null ? 0 : c.getSafeInsetRight(), 0); return i; });
        // On API 33 and later this callback handles back; onBackPressed covers older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { thermal = this::setHeat; getSystemService(PowerManager.class).addThermalStatusListener(thermal); }
        game.loadUrl(ORIGIN + "index.html");
    }
    /**
     * The status is written as a number literal, so 3 gives "window.heat=3".
     */
    private void setHeat(int s) { game.evaluateJavascript("window.heat=" + s, null); }
    // Lets the page handle back first; closes the activity unless it reports having done so.
    private void goBack() { game.evaluateJavascript("window.back?.()", r -> { if (!"true".equals(r)) finish(); }); }
    @Override public void onBackPressed() { goBack(); }
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) return;
        // Runs on every focus gain so the bars are hidden again after they have been shown, using
        // the insets controller on API 30 and later and the sticky immersive flags before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowInsetsController c = getWindow().getInsetsController(); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); c.hide(WindowInsets.Type.systemBars()); }
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    /**
     * The page is asked to suspend before the WebView itself is paused, and the optional call does
     * nothing if the page defines no suspendGame.
     */
    @Override protected void onPause() { game.evaluateJavascript("window.suspendGame?.()", null); game.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); game.onResume(); }
    /**
     * thermal is only set on API 29 and later, so the null check also covers older releases.
     */
    @Override protected void onDestroy() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermal != null) getSystemService(PowerManager.class).removeThermalStatusListener(thermal); game.destroy(); super.onDestroy(); }
}
