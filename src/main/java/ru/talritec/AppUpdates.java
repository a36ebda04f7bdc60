/*
 * Tracks whether a newer published build exists for the installed version code, keeping the last
 * fetched catalog in private preferences so a result is available before any network call. The
 * constructor builds the first Result from that cache. check() then marks the state CHECKING on
 * the calling thread, fetches and parses on one background thread, and stores the catalog, the
 * success time and a capped release archive. It posts the final Result to the main looper, where
 * the listener hears it. The fields result, checking and manualPending are written only in check()
 * and in that posted callback, and close() stops any further callbacks.
 */
package ru.talritec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/** Checks cached-first, caches a successful response, rate-limits retries and respects skips. */
final class AppUpdates implements AutoCloseable {
    /**
     * CHECKING keeps the previous release while a fetch runs, and FAILED carries the cached
     * release after a fetch or parse error.
     */
    enum State { CHECKING, AVAILABLE, CURRENT, UNPUBLISHED, FAILED }
    /**
     * manual is true only for the final result of a check during which at least one manual request
     * was made; the CHECKING notice always passes false.
     */
    interface Listener { void changed(Result result, boolean manual); }
    static final class Result {
        final State state; final UpdateRelease release; final long checkedAt;
        Result(State state, UpdateRelease release, long checkedAt) {
            this.state = state; this.release = release; this.checkedAt = checkedAt;
        }
    }

    /**
     * DAY is 24 hours and RETRY_DELAY is 10 minutes, both in milliseconds; they gate automatic
     * checks only.
     */
    private static final long DAY = 86_400_000L, RETRY_DELAY = 600_000L;
    private static final String PREFS = "published_updates";
    private static final int MAX_RELEASES = 16;
    private final long installedCode; private final String packageName;
    private final SharedPreferences prefs; private final UpdateTransport transport = new UpdateTransport();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener; private Result result; private boolean checking; private boolean manualPending;
    /**
     * Volatile because the background task reads it after close() may have run on the main thread.
     */
    private volatile boolean closed;

    AppUpdates(Context context, long installedCode, Listener listener) {
        this.installedCode = installedCode; this.listener = listener;
        packageName = context.getPackageName();
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        result = cachedResult();
    }

    Result result() { return result; }

    /**
     * skipped_release is 0 when nothing has been skipped; the comparison itself is left to
     * UpdateRelease.
     */
    boolean shouldOffer(UpdateRelease release) {
        return release != null
                && release.shouldOffer(installedCode, prefs.getLong("skipped_release", 0L));
    }

    /**
     * Only a release newer than the installed code is recorded, and the stored code never
     * decreases: skipping 1080 after 1085 keeps 1085.
     */
    void skip(UpdateRelease release) {
        if (release != null && release.isNewerThan(installedCode))
            prefs.edit().putLong("skipped_release",
                    Math.max(release.code, prefs.getLong("skipped_release", 0L))).apply();
    }

    private State state(UpdateRelease release) {
        return release == null ? State.UNPUBLISHED
                : release.isNewerThan(installedCode) ? State.AVAILABLE : State.CURRENT;
    }

    /**
     * Rebuilds a Result without network access. A missing or unparsable catalog yields UNPUBLISHED
     * with checkedAt 0, and a catalog with no release for this package also maps to UNPUBLISHED
     * through state().
     */
    private Result cachedResult() {
        long checked = prefs.getLong("last_success", 0L);
        try {
            String catalog = prefs.getString("catalog", null);
            if (catalog == null) return new Result(State.UNPUBLISHED, null, 0L);
            UpdateRelease release = UpdateRelease.fromCatalog(catalog, packageName);
            return new Result(state(release), release, checked);
        } catch (JSONException ignored) {
            return new Result(State.UNPUBLISHED, null, 0L);
        }
    }

    void check(boolean manual) {
        if (closed) return;
        // A request that arrives during a fetch is merged, not queued; a manual one makes the
        // eventual result report as manual.
        if (checking) { manualPending |= manual; return; }
        long now = System.currentTimeMillis();
        if (!manual) {
            long lastSuccess = prefs.getLong("last_success", 0L);
            long lastAttempt = prefs.getLong("last_attempt", 0L);
            // Automatic checks wait 24 hours after a success and 10 minutes after any attempt. For
            // example, an attempt at 1,000,000 and now at 1,300,000 gives 300,000 < 600,000, so
            // nothing runs. The now >= tests let a clock set backwards trigger a check instead of
            // blocking it.
            if ((lastSuccess > 0 && now >= lastSuccess && now - lastSuccess < DAY)
                    || (lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < RETRY_DELAY))
                return;
        }
        checking = true; manualPending = manual;
        // Saved before fetching, so a failed fetch still counts toward the retry delay.
        prefs.edit().putLong("last_attempt", now).apply();
        // Keeps the old release and time so they stay visible while checking.
        result = new Result(State.CHECKING, result.release, result.checkedAt);
        if (listener != null) listener.changed(result, false);
        executor.execute(() -> {
            Result next; try {
                String catalog = transport.fetch();
                UpdateRelease release = UpdateRelease.fromCatalog(catalog, packageName);
                long checked = System.currentTimeMillis();
                // If close() ran during the fetch, nothing is stored or posted.
                if (closed) return;
                prefs.edit().putString("catalog", catalog)
                        .putLong("last_success", checked).apply();
                // The catalog and success time are already saved here, so a JSONException from
                // remember() still yields FAILED, but the next automatic check waits a full day.
                if (release != null) remember(release);
                next = new Result(state(release), release, checked);
            } catch (Exception ignored) {
                // Any exception from the transport or parsing falls back to the cached release and
                // time.
                Result fallback = cachedResult();
                next = new Result(State.FAILED, fallback.release, fallback.checkedAt);
            }
            Result completed = next; main.post(() -> {
                // Checked again because delivery happens later on the main thread.
                if (closed) return; checking = false; result = completed;
                boolean wasManual = manualPending; manualPending = false;
                if (listener != null) listener.changed(result, wasManual);
            });
        });
    }

    /**
     * Replaces any stored entry with the same code, orders newest first and keeps at most 16. For
     * example, 16 stored entries plus a new highest code drops the lowest.
     */
    private void remember(UpdateRelease release) throws JSONException {
        List<UpdateRelease> releases = publishedHistory();
        releases.removeIf(item -> item.code == release.code);
        releases.add(release);
        releases.sort((a, b) -> Long.compare(b.code, a.code));
        JSONArray archive = new JSONArray();
        for (int i = 0; i < Math.min(MAX_RELEASES, releases.size()); i++)
            archive.put(releases.get(i).toJson());
        prefs.edit().putString("release_archive", archive.toString()).apply();
    }

    List<UpdateRelease> publishedHistory() {
        List<UpdateRelease> releases = new ArrayList<>();
        try {
            // A missing archive reads as an empty array, and an unparsable one leaves the list
            // empty.
            JSONArray archive = new JSONArray(prefs.getString("release_archive", "[]"));
            for (int i = 0; i < Math.min(MAX_RELEASES, archive.length()); i++) {
                try {
                    releases.add(UpdateRelease.fromJson(archive.getJSONObject(i)));
                } catch (JSONException ignored) {
                    // Skip a damaged entry while retaining older valid release notes.
                }
            }
        } catch (JSONException ignored) { }
        return releases;
    }

    /**
     * The flag is set first so that a finishing background task sees it. The executor is then
     * interrupted and queued main-thread callbacks are dropped, and check() does nothing
     * afterwards.
     */
    @Override public void close() {
        closed = true; listener = null;
        transport.close();
        executor.shutdownNow(); main.removeCallbacksAndMessages(null);
    }
}
