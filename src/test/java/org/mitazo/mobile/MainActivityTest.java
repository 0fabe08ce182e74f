/*
 * Robolectric tests that start MainActivity and drive its MiniprogShortcuts plugin the way the
 * page would, by posting a bridge message to the WebView's androidBridge interface and parsing the
 * fromNative script that comes back. Setup installs a WebView package and runs the activity to the
 * resumed state. The call helper blocks until the plugin thread and the main looper have both run
 * before it reads the reply. Two shadows support this: one answers
 * ServiceWorkerController.getInstance() with a stub, and the other records the shortcut list
 * exactly as the app passed it, so order can be checked. The tests cover safe-area insets, dynamic
 * shortcut sync, shortcut intents, pinning and the pending-shortcut reply.
 */
package org.mitazo.mobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.OrderedShortcuts.class})
public class MainActivityTest {

    /** The host has no WebView provider; this answers ServiceWorkerController.getInstance(). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The stub returns no service worker settings and ignores any client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Robolectric keeps dynamic shortcuts in a map; this keeps the order the app handed over. */
    @Implements(ShortcutManager.class)
    public static class OrderedShortcuts extends ShadowShortcutManager {
        /**
         * Holds the list object from the most recent setDynamicShortcuts call, not a copy. It is
         * static, so tests read it without reaching the shadow instance.
         */
        static List<ShortcutInfo> lastSet;

        @Implementation
        @Override
        protected boolean setDynamicShortcuts(List<ShortcutInfo> shortcuts) {
            lastSet = shortcuts;
            // Delegating keeps the parent's stored set up to date, so getDynamicShortcuts still
            // reports the shortcuts; the sync test checks both.
            return super.setDynamicShortcuts(shortcuts);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The package is set before setup, because setup runs the activity's creation, which
        // builds the bridge WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts what native-bridge.js posts for a plugin call and returns the data of the reply. */
    private JSObject call(String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is fixed at 7 so the reply can be matched to this call below.
        handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"MiniprogShortcuts\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The task is queued behind the plugin call on the bridge's own thread, so the latch opens
        // only after the call has been handled. The test fails if that takes more than ten
        // seconds.
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, SECONDS));
        // The reply is evaluated as JavaScript on the main thread, so the main looper must be
        // drained before the script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        // Keeps only the JSON argument between the first '(' and the last ')' of the fromNative
        // call.
        JSObject reply = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals("7", reply.getString("callbackId"));
        // On success this returns the data object, or an empty one when there is none. On failure
        // it returns the error object, whose message tests can read.
        return reply.getBoolean("success") ? reply.getJSObject("data", new JSObject()) : reply.getJSObject("error");
    }

    private ShortcutManager shortcuts() {
        return activity.getSystemService(ShortcutManager.class);
    }

    /** Each shortcut as id=label:iconType, in the list's order. */
    private static List<String> describe(List<ShortcutInfo> shortcuts) {
        List<String> described = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) {
            described.add(shortcut.getId() + "=" + shortcut.getShortLabel() + ":" + shortcut.getIcon().getType());
        }
        return described;
    }

    @Test
    public void startsWithBridgeWebViewAndPlugin() {
        Bridge bridge = activity.getBridge();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("MiniprogShortcuts"));
        assertTrue(shadowOf(webView).getJavascriptInterface("androidBridge") instanceof MessageHandler);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaInsetsReachThePageInCssPixels() {
        // Cycles the activity through stop and restart first, so the inset handling checked here
        // is the one still active after resume.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        View content = activity.findViewById(android.R.id.content);
        // At xxhdpi, density is 3. The 72 px status bar becomes 24 and the 90 px cutout becomes
        // 30, and the asserted top values are both 30, the larger of the two. The 48 px navigation
        // bar becomes 16 at the bottom.
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 90, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build().toWindowInsets());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.documentElement.style.setProperty('--m-safe-bottom','16px');"
                + "document.documentElement.style.setProperty('--m-safe-top','30px');"
                + "document.documentElement.style.setProperty('--m-status-bar-h','30px');",
                shadowOf(webView).getLastEvaluatedJavascript());

        // With only the navigation bar inset present, the last evaluated script sets just
        // --m-safe-bottom.
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build().toWindowInsets());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.documentElement.style.setProperty('--m-safe-bottom','16px');",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void syncAppShortcutsReplacesTheDynamicSet() throws Exception {
        // Of these five items, only two shortcuts result, kept in the order given. The blank pkg
        // and the non-object entry are dropped, and the item with pkg d is left out too. The blank
        // name for c falls back to the pkg as its label.
        call("syncAppShortcuts", "{\"items\":[{\"pkg\":\"a/b\",\"name\":\"Alpha\"},{\"pkg\":\" \",\"name\":\"x\"},"
                + "\"no object\",{\"pkg\":\"c\",\"name\":\" \"},{\"pkg\":\"d\"}]}");
        assertEquals(List.of("miniprog_open_a/b=Alpha:" + Icon.TYPE_RESOURCE, "miniprog_open_c=c:" + Icon.TYPE_RESOURCE),
                describe(OrderedShortcuts.lastSet));
        assertEquals(2, shortcuts().getDynamicShortcuts().size());

        // When no item yields a shortcut, a single miniprog_tab shortcut replaces the set,
        // labelled with defaultTitle. Without defaultTitle, the label is "Mini programs".
        call("syncAppShortcuts", "{\"items\":[{\"pkg\":\"\"}],\"defaultTitle\":\"Apps\"}");
        assertEquals(List.of("miniprog_tab=Apps:" + Icon.TYPE_RESOURCE), describe(shortcuts().getDynamicShortcuts()));
        call("syncAppShortcuts", "{}");
        assertEquals(List.of("miniprog_tab=Mini programs:" + Icon.TYPE_RESOURCE),
                describe(shortcuts().getDynamicShortcuts()));
    }

    @Test
    public void shortcutIntentOpensMainActivityWithItsDeepLink() throws Exception {
        // The slash and space in the pkg must come out percent-encoded in the deep link's path,
        // under the host miniprog.
        call("syncAppShortcuts", "{\"items\":[{\"pkg\":\"a/b c\"}]}");
        Intent intent = OrderedShortcuts.lastSet.get(0).getIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        // A second activity is started from the shortcut's intent; its bridge must report that
        // intent's data as its intent URI.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("miniprog/a%2Fb%20c", intent.getData().getHost() + intent.getData().getEncodedPath());
        assertEquals(intent.getData(), opened.getBridge().getIntentUri());
    }

    @Test
    public void pinToHomeScreenPinsWithTheGivenOrLauncherIcon() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone's decoder, which rejects no image
        // Passed as iconBase64 for p1; the assertion below expects a bitmap icon from it.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        JSObject reply = call("pinToHomeScreen", "{\"pkg\":\"p1\",\"name\":\"One\",\"iconBase64\":\"" + png + "\"}");
        assertEquals("{\"supported\":true,\"requested\":true}", reply.toString());
        // Malformed base64, then base64 that is no image: both pin with the launcher icon.
        call("pinToHomeScreen", "{\"pkg\":\"p2\",\"iconBase64\":\"abcde\"}");
        call("pinToHomeScreen", "{\"pkg\":\"p3\",\"iconBase64\":\"bm8gaW1hZ2U=\"}");
        // A blank pkg fails the call, and the error object's message is "Missing pkg".
        assertEquals("Missing pkg", call("pinToHomeScreen", "{\"pkg\":\" \"}").getString("message"));
        List<String> pinned = describe(shortcuts().getPinnedShortcuts());
        // Sorted, because the test does not rely on the pinned shortcuts coming back in any order.
        pinned.sort(null);
        assertEquals(List.of("miniprog_pin_p1=One:" + Icon.TYPE_BITMAP, "miniprog_pin_p2=p2:" + Icon.TYPE_RESOURCE,
                "miniprog_pin_p3=p3:" + Icon.TYPE_RESOURCE), pinned);

        // When pinning is unsupported, the reply reports both flags false, and the pinned count
        // stays at the three from before.
        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        reply = call("pinToHomeScreen", "{\"pkg\":\"p4\"}");
        assertEquals("{\"supported\":false,\"requested\":false}", reply.toString());
        assertEquals(3, shortcuts().getPinnedShortcuts().size());
    }

    @Test
    public void consumePendingShortcutRepliesExplicitNullTarget() throws Exception {
        // With no pending shortcut, the reply still carries the target key, set to an explicit
        // JSON null.
        assertEquals("{\"target\":null}", call("consumePendingShortcut", "{}").toString());
    }
}
