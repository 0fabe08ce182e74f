/*
 * Hosts the Capacitor web page in a full-screen window and keeps the page's CSS safe-area
 * variables in step with the system bars. onCreate registers the shortcuts plugin, lets the bridge
 * be built, turns off system-window fitting and installs an insets listener, and onStart installs
 * it again. Each insets pass converts bar sizes to CSS pixels and posts a script that sets the
 * variables on the page's root element.
 */
package org.mitazo.mobile;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register BEFORE super.onCreate(), which builds the Bridge, so the plugin
        // is available to the page on its first load.
        registerPlugin(MiniprogShortcutsPlugin.class);
        super.onCreate(savedInstanceState);
        // Edge-to-edge: the content draws behind the status and navigation bars,
        // so the bar sizes are measured here and exposed to the page as CSS insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        applyStatusBarInset();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-apply so the insets reach the page again.
        applyStatusBarInset();
    }

    /**
     * Read the status-bar and navigation-bar heights from the window insets and
     * push them into the WebView as --m-safe-top / --m-safe-bottom.
     */
    private void applyStatusBarInset() {
        final View content = findViewById(android.R.id.content);
        if (content == null) return;
        // Setting the listener replaces any earlier one on this view, so the calls from onCreate
        // and onStart still leave a single listener, which runs on every insets dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // Combine statusBars + displayCutout so the reserve also clears a
            // cutout/notch in the status-bar band.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            final float density = getResources().getDisplayMetrics().density;
            // Convert physical pixels to CSS pixels.
            int topCssPx = density > 0 ? Math.round(bars.top / density) : bars.top;
            int bottomCssPx = density > 0 ? Math.round(navBars.bottom / density) : navBars.bottom;
            publishSafeInsets(topCssPx, bottomCssPx);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a fresh dispatch so the listener runs now rather than only on the next layout
        // change.
        ViewCompat.requestApplyInsets(content);
    }

    private void publishSafeInsets(final int topCssPx, final int bottomCssPx) {
        // If the bridge or its WebView is null, the update is dropped until the next insets pass.
        if (getBridge() == null) return;
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;
        // The bottom value is always written, clamped to zero. The top values are written only
        // when positive, so a zero top inset leaves any earlier top values on the page untouched.
        String js = "document.documentElement.style.setProperty('--m-safe-bottom','"
                + Math.max(bottomCssPx, 0) + "px');";
        if (topCssPx > 0) {
            // --m-status-bar-h mirrors --m-safe-top.
            js += "document.documentElement.style.setProperty('--m-safe-top','" + topCssPx + "px');"
                + "document.documentElement.style.setProperty('--m-status-bar-h','" + topCssPx + "px');";
        }
        final String script = js;
        // The script is queued on the WebView's message queue instead of running inside the insets
        // callback. No result callback is needed.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
