package org.mitazo.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "MiniprogShortcuts")
public class MiniprogShortcutsPlugin extends Plugin {

    private static final String TAG = "MiniprogShortcuts";

    // Id prefix of a programme pinned to the home screen (see pinToHomeScreen()).
    private static final String PIN_ID_PREFIX = "miniprog_pin_";

    // Id prefix of a per-programme dynamic shortcut.
    private static final String SHORTCUT_ID_PREFIX = "miniprog_open_";

    // Fallback shortcut deep-linking to the mini programs page.
    private static final String SHORTCUT_ID_TAB = "miniprog_tab";

    // Upper bound on the number of per-programme dynamic shortcuts.
    private static final int MAX_DYNAMIC_SHORTCUTS = 4;

    // Replace the app's DYNAMIC shortcuts with one per given mini program, in the
    // order supplied; entries beyond MAX_DYNAMIC_SHORTCUTS are left out.
    @PluginMethod
    public void syncAppShortcuts(PluginCall call) {
        Context context = getContext();
        // A missing items array becomes empty, which leads straight to the fallback shortcut.
        JSArray items = call.getArray("items", new JSArray());
        String defaultTitle = call.getString("defaultTitle", "Mini programs");

        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        // The cap counts raw entries, not the ones that are kept. With six items where the second
        // has a blank pkg, only items 0, 2 and 3 become shortcuts, and items 4 and 5 are never
        // read.
        int count = Math.min(items.length(), MAX_DYNAMIC_SHORTCUTS);
        for (int i = 0; i < count; i++) {
            // optJSONObject yields null for an entry that is not an object, and that entry is
            // skipped.
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String pkg = item.optString("pkg", "").trim();
            if (pkg.isEmpty()) continue;
            String name = item.optString("name", "").trim();
            if (name.isEmpty()) {
                name = pkg;
            }

            // Uri.encode percent-escapes the pkg, so characters such as '/' or spaces stay inside
            // one path segment of the deep link.
            Intent intent = buildLaunchIntent(context, "app.genie-ai://miniprog/" + Uri.encode(pkg));
            // The id depends only on pkg, so the same programme keeps the same shortcut id across
            // syncs.
            shortcuts.add(new ShortcutInfoCompat.Builder(context, SHORTCUT_ID_PREFIX + pkg)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntent(intent)
                    .build());
        }

        if (shortcuts.isEmpty()) {
            // No programmes given: fall back to a single entry that opens the
            // mini programs page, so the long-press menu is never blank.
            Intent intent = buildLaunchIntent(context, "app.genie-ai://miniprog");
            shortcuts.add(new ShortcutInfoCompat.Builder(context, SHORTCUT_ID_TAB)
                    .setShortLabel(defaultTitle)
                    .setLongLabel(defaultTitle)
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntent(intent)
                    .build());
        }

        try {
            // setDynamicShortcuts replaces the whole dynamic set, so programmes left out of this
            // call drop from the menu. Pinned shortcuts are a separate kind and are not replaced.
            ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts);
        } catch (Exception e) {
            // Do not fail the call; a later sync can try again.
            Log.w(TAG, "setDynamicShortcuts failed", e);
        }
        // Resolves with no data even when the system call threw, so the page cannot tell whether
        // the menu changed.
        call.resolve();
    }

    // Ask the launcher to pin this mini program to the home screen.
    @PluginMethod
    public void pinToHomeScreen(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // The activity is used as the context when there is one; otherwise the plugin's context is
        // used.
        Context context = activity != null ? activity : getContext();
        String pkg = call.getString("pkg", "").trim();
        String name = call.getString("name", "").trim();
        String iconBase64 = call.getString("iconBase64", "");
        if (pkg.isEmpty()) {
            call.reject("Missing pkg");
            return;
        }
        if (name.isEmpty()) {
            name = pkg;
        }

        // This is checked before any icon decoding, so an unsupported launcher gets a quick answer
        // with both flags false.
        boolean supported = ShortcutManagerCompat.isRequestPinShortcutSupported(context);
        Log.i(TAG, "pinToHomeScreen pkg=" + pkg + " name=" + name
                + " supported=" + supported + " sdk=" + Build.VERSION.SDK_INT);
        if (!supported) {
            JSObject result = new JSObject();
            result.put("supported", false);
            result.put("requested", false);
            call.resolve(result);
            return;
        }

        IconCompat icon = decodeIcon(context, iconBase64);
        Intent intent = buildLaunchIntent(context, "app.genie-ai://miniprog/" + Uri.encode(pkg));
        // Distinct id so a pinned programme never collides with its dynamic
        // shortcut (miniprog_open_<pkg>).
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, PIN_ID_PREFIX + pkg)
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(icon)
                .setIntent(intent)
                .build();

        final Context finalContext = context;
        // The result is built inside the runnable, so the call resolves only after the pin request
        // has been made. It resolves exactly once, on both the normal and the exception path.
        Runnable doPin = () -> {
            boolean requested = false;
            try {
                Intent callback = ShortcutManagerCompat.createShortcutResultIntent(finalContext, shortcut);
                // pkg.hashCode() is the request code, which keeps the pending intents for
                // different programmes apart. FLAG_UPDATE_CURRENT refreshes an existing one when
                // the same programme is pinned again.
                PendingIntent success = PendingIntent.getBroadcast(finalContext, pkg.hashCode(), callback,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // A true result only means the launcher accepted the request; the user can still
                // decline in the launcher's own dialog.
                requested = ShortcutManagerCompat.requestPinShortcut(finalContext, shortcut, success.getIntentSender());
                Log.i(TAG, "requestPinShortcut returned=" + requested + " pkg=" + pkg);
            } catch (Exception e) {
                // Resolve with requested=false instead of failing the call.
                Log.w(TAG, "requestPinShortcut threw exception for pkg=" + pkg, e);
            }
            JSObject result = new JSObject();
            result.put("supported", true);
            result.put("requested", requested);
            call.resolve(result);
        };
        // Without an activity the request runs on the calling thread; with one it is queued on the
        // UI thread, and this method returns before the call resolves.
        if (activity == null) {
            doPin.run();
        } else {
            activity.runOnUiThread(doPin);
        }
    }

    // Always reports that no shortcut target is pending.
    @PluginMethod
    public void consumePendingShortcut(PluginCall call) {
        JSObject result = new JSObject();
        // JSONObject.NULL makes target arrive on the page as an explicit null rather than being
        // left out.
        result.put("target", JSONObject.NULL);
        call.resolve(result);
    }

    // Intent that opens MainActivity carrying the given app.genie-ai:// deep link.
    private Intent buildLaunchIntent(Context context, String deepLinkUri) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLinkUri));
        // SINGLE_TOP together with CLEAR_TOP reuses a running MainActivity instead of stacking a
        // new copy on each shortcut tap.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // Decode the base64 icon; fall back to the launcher icon when it is missing
    // or cannot be decoded.
    private IconCompat decodeIcon(Context context, String iconBase64) {
        if (iconBase64 != null && !iconBase64.isEmpty()) {
            try {
                // Malformed base64 throws and is caught below. Bytes that are not an image make
                // decodeByteArray return null. Both cases end with the launcher icon.
                byte[] bytes = Base64.decode(iconBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    return IconCompat.createWithBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.w(TAG, "decodeIcon failed, falling back to launcher icon", e);
            }
        }
        return IconCompat.createWithResource(context, R.mipmap.ic_launcher);
    }
}
