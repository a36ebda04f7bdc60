/*
 * Opens external release pages. One method opens a channel link, using a fixed one when none is
 * given; the other opens a store app found by its launcher label, falling back to a web link. Each
 * returns whether an activity was started.
 */
package ru.talritec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Locale;

final class ReleaseSources {
    static boolean openTelegram(Activity activity, String url) {
        return openWeb(activity, url == null ? "https://t.me/SampleReleases" : url);
    }

    static boolean openStore(Activity activity, String webFallback) {
        PackageManager pm = activity.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Every launcher activity is checked, and the first whose label, lowercased and stripped
        // of everything outside a-z and 0-9, equals the fixed name is started explicitly; a label
        // such as "My App-2" normalises to "myapp2".
        for (ResolveInfo item : pm.queryIntentActivities(launcher, 0)) {
            try {
                if (item.activityInfo != null && item.activityInfo.exported
                        && String.valueOf(item.loadLabel(pm)).toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9]", "").equals("snickprostore")) {
                    activity.startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClassName(item.activityInfo.packageName, item.activityInfo.name));
                    return true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Without a match, a null fallback returns false instead of opening anything.
        return webFallback != null && openWeb(activity, webFallback);
    }

    private static boolean openWeb(Activity activity, String value) {
        try {
            // UpdateRelease.httpsLink runs before the intent is sent; an exception from it or from
            // startActivity makes the method return false.
            UpdateRelease.httpsLink(value);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
