/*
 * Parses, validates and serialises a published update entry. `fromCatalog` checks the catalog
 * schema and the app's publication flag, then hands the entry to `fromJson`. `fromJson` rejects
 * anything outside strict types and limits, throwing `JSONException` with a short reason.
 * `shouldOffer` compares the version code with the installed and dismissed codes. `toJson` writes
 * the same fields back, so its output can be read again by `fromJson`.
 */
package ru.talritec;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable update metadata and its strict JSON schema. */
final class UpdateRelease {
    /**
     * Default link used when an entry has no `telegramUrl` key.
     */
    static final String TELEGRAM = "https://t.me/example_channel";
    final long code; final String version; final List<String> changes;
    final String telegramUrl; final String storeUrl;

    UpdateRelease(long code, String version, List<String> changes, String telegramUrl, String storeUrl) {
        this.code = code; this.version = version;
        // The list is copied into an unmodifiable list, so later changes to the caller's list do
        // not affect this object.
        this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
        this.telegramUrl = telegramUrl; this.storeUrl = storeUrl;
    }

    boolean isNewerThan(long installed) { return code > installed; }
    boolean shouldOffer(long installed, long dismissed) {
        // The update is offered only if it beats both codes. Example: installed 10 and dismissed
        // 12 reject code 12 but accept code 13.
        return isNewerThan(installed) && isNewerThan(dismissed);
    }

    static UpdateRelease fromCatalog(String raw, String packageName) throws JSONException {
        JSONObject catalog = new JSONObject(raw);
        // Only an `Integer` 1 passes; a string or another numeric type is rejected.
        if (!Integer.valueOf(1).equals(catalog.opt("schemaVersion"))) {
            throw new JSONException("Unsupported catalog schema");
        }
        // A missing `apps` object throws, while a missing entry for this package means there is no
        // update.
        JSONObject apps = catalog.getJSONObject("apps");
        JSONObject app = apps.optJSONObject(packageName);
        if (app == null || Boolean.FALSE.equals(app.opt("published"))) return null;
        // An explicit false yields null. Any value other than `true`, including a missing flag, is
        // a schema error.
        if (!Boolean.TRUE.equals(app.opt("published"))) {
            throw new JSONException("Invalid publication flag");
        }
        return fromJson(app);
    }

    static UpdateRelease fromJson(JSONObject root) throws JSONException {
        Object version = root.opt("versionCode");
        // Only integral JSON numbers above zero are accepted, so 5.0 or "5" fails.
        if (!(version instanceof Integer) && !(version instanceof Long)
                || ((Number) version).longValue() <= 0) {
            throw new JSONException("Invalid version code");
        }
        Object rawName = root.opt("versionName");
        if (!(rawName instanceof String)) throw new JSONException("Missing version name");
        String name = ((String) rawName).trim();
        if (name.isEmpty() || name.length() > 48 || name.matches("(?s).*[\\r\\n\\t].*")) {
            throw new JSONException("Invalid version name");
        }
        JSONArray rawChanges = root.getJSONArray("changes");
        // At most 40 entries are allowed, and each must be a string of at most 2000 characters
        // before trimming.
        if (rawChanges.length() > 40) throw new JSONException("Too many changes");
        List<String> changes = new ArrayList<>();
        for (int index = 0; index < rawChanges.length(); index++) {
            Object raw = rawChanges.get(index);
            if (!(raw instanceof String) || ((String) raw).length() > 2000) {
                throw new JSONException("Invalid change text");
            }
            String item = ((String) raw).trim();
            // Blank entries are dropped after trimming, so the list can be shorter than the JSON
            // array.
            if (!item.isEmpty()) changes.add(item);
        }
        String telegram = httpsLink(root.optString("telegramUrl", TELEGRAM));
        try {
            String host = URI.create(telegram).getHost();
            // The host must be t.me or telegram.me, in any letter case.
            if (!"t.me".equalsIgnoreCase(host) && !"telegram.me".equalsIgnoreCase(host))
                throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid Telegram URL");
        }
        // `isNull` is true both for a missing key and for JSON null, so either case gives no store
        // link.
        String store = root.isNull("storeUrl") ? null
                : httpsLink(root.optString("storeUrl", ""));
        return new UpdateRelease(((Number) version).longValue(), name, changes, telegram, store);
    }

    static String httpsLink(String raw) throws JSONException {
        try {
            URI uri = URI.create(raw);
            // The link must be at most 2048 characters, use https, have a host and carry no user
            // info. A malformed URI also throws `IllegalArgumentException` and gets the same
            // error.
            if (raw.length() > 2048 || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            // The original string is returned unchanged, not a normalised form.
            return raw;
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid HTTPS link");
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // `published` is written as true to match a catalog app entry, and a missing store link
        // becomes JSON null so `isNull` reads it back as absent.
        root.put("published", true).put("versionCode", code).put("versionName", version)
                .put("changes", new JSONArray(changes))
                .put("telegramUrl", telegramUrl)
                .put("storeUrl", storeUrl == null ? JSONObject.NULL : storeUrl);
        return root;
    }
}
