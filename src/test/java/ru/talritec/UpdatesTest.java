/*
 * Tests for checking published updates. Each test writes a catalog file that UpdateServer serves,
 * launches MainActivity, waits for the update texts and checks what appears: a newer release
 * offered and skipped, a current or unpublished build, failed checks that keep the cached result,
 * a cached catalog shown without a network call, and the timing of automatic versus manual checks.
 * Further tests cover the one-time beta notes, the release history and the store button.
 * catalogRules and entryRules call the parsers of UpdateRelease directly, to check which JSON is
 * accepted and which throws JSONException. The setup before each test creates the file and the
 * server and marks the beta notes as seen.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.talritec.stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UpdatesTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    private Path catalog;
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        // The file starts empty; tests change what the server answers by rewriting it with publish
        // or Files.writeString.
        catalog = Files.createTempFile("catalog", ".json");
        server = new UpdateServer(catalog);
        // The beta notes of this build were seen already, so they do not cover what a test opens.
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
    }

    @After
    public void stop() throws Exception {
        server.close();
        Files.deleteIfExists(catalog);
    }

    /**
     * extra must begin with a comma or be empty; entry(1080, "1.79", "") gives
     * {"published":true,"versionCode":1080,"versionName":"1.79","changes":["Новое в 1.79"]}.
     */
    static String entry(long code, String version, String extra) {
        return "{\"published\":true,\"versionCode\":" + code + ",\"versionName\":\"" + version
                + "\",\"changes\":[\"Новое в " + version + "\"]" + extra + "}";
    }

    private void publish(String app) throws Exception {
        // null leaves "apps" as an empty object, so the catalog is valid but has no entry for
        // ru.talritec.
        Files.writeString(catalog, "{\"schemaVersion\":1,\"apps\":{" + (app == null ? "" : "\"ru.talritec\":" + app) + "}}");
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        // Polls for up to 20 seconds of wall time; each round advances the looper 20 ms and then
        // really sleeps 20 ms, so background requests can finish and the results they post get
        // delivered.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Ui.wait(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static ActivityController<MainActivity> aboutTab() {
        ActivityController<MainActivity> controller = Ui.launch();
        // Window focus is reported before the tab is tapped; the beta-notes test shows that focus
        // is what brings up those notes.
        controller.windowFocusChanged(true);
        Ui.click("О программе");
        return controller;
    }

    private static SharedPreferences updates() {
        // The prefs file holding the update keys this class touches: skipped_release, catalog,
        // last_success and last_attempt.
        return Ui.app().getSharedPreferences("published_updates", Context.MODE_PRIVATE);
    }

    @Test
    public void newerReleaseIsOfferedUntilSkipped() throws Exception {
        // Both links are given so that the offer screen shows the Telegram and store buttons.
        publish(entry(1080, "1.79", ",\"telegramUrl\":\"https://t.me/news\",\"storeUrl\":\"https://store.example/t\""));
        aboutTab();
        await(() -> Ui.shows("Доступна версия 1.79"));
        Ui.click("Доступна версия 1.79");
        List<String> texts = Ui.texts();
        assertTrue(texts.contains("Доступна новая версия"));
        assertTrue(texts.contains("•  Новое в 1.79"));
        assertTrue(texts.contains("Telegram"));
        assertTrue(texts.contains("SnickPro Store"));
        Ui.click("Пропустить релиз");
        // Skipping stores the skipped release's versionCode, 1080 here.
        assertEquals(1080, updates().getLong("skipped_release", 0));
        assertTrue(Ui.texts().toString().contains("Этот релиз пропущен"));

        // A newer code, 1081, is offered again even though 1080 was skipped, and the skipped note
        // goes away.
        publish(entry(1081, "1.80", ""));
        Ui.click("Проверить снова");
        await(() -> Ui.shows("Доступна версия 1.80"));
        assertFalse(Ui.texts().toString().contains("Этот релиз пропущен"));
        assertTrue(Ui.texts().contains("Доступна новая версия"));
    }

    @Test
    public void currentOrUnpublishedBuild() throws Exception {
        // Code 1074 is the same code as the beta release marked seen in serve, and the check
        // reports no newer public version.
        publish(entry(1074, "1.73", ""));
        aboutTab();
        await(() -> Ui.shows("Новых публичных версий нет"));
        publish(null);
        Ui.click("Проверить снова");
        await(() -> Ui.shows("Опубликованных обновлений пока нет"));
        // An entry with published false counts the same as having no entry.
        publish("{\"published\":false}");
        Ui.click("Проверить снова");
        Ui.wait(100);
        // Requiring three requests makes sure the text comes from this third check and not from
        // the one before it.
        await(() -> Ui.shows("Опубликованных обновлений пока нет") && server.requests() >= 3);
    }

    @Test
    public void malformedCatalogOrNoServerKeepsTheCachedResult() throws Exception {
        publish(entry(1080, "1.79", ""));
        aboutTab();
        await(() -> Ui.shows("Доступна версия 1.79"));
        // Each bad catalog is rejected in a different way: schemaVersion 2, versionCode 0, an http
        // Telegram link, and a Telegram link on another host.
        for (String bad : new String[] {"{\"schemaVersion\":2,\"apps\":{}}",
                "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":" + entry(0, "0", "") + "}}",
                "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":" + entry(1090, "2", ",\"telegramUrl\":\"http://t.me/x\"") + "}}",
                "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":" + entry(1090, "2", ",\"telegramUrl\":\"https://example.com/x\"") + "}}"}) {
            Files.writeString(catalog, bad);
            // Taken before the click, so the await proves that a new request reached the server
            // and not just that an old failure note is still shown.
            int before = server.requests();
            Ui.click("Проверить снова");
            await(() -> server.requests() > before && Ui.texts().toString().contains("Последняя проверка не удалась"));
            assertTrue(Ui.shows("Доступна версия 1.79"));
            // Taps Позже before the next round, so the following click on Проверить снова does not
            // act on leftover UI.
            Ui.click("Позже");
        }
        server.close();
        Ui.click("Проверить снова");
        await(() -> Ui.texts().contains("Последняя проверка не удалась. Показаны ранее полученные сведения."));
    }

    @Test
    public void cachedCatalogShowsBeforeAnyNetworkCall() throws Exception {
        // With the server closed, any request would fail; the offer still shows at once, with no
        // await, so it must come from the cached catalog and last_success.
        server.close();
        updates().edit().putString("catalog", "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":" + entry(1085, "1.84", "") + "}}")
                .putLong("last_success", System.currentTimeMillis()).commit();
        Ui.launch();
        Ui.click("О программе");
        assertTrue(Ui.shows("Доступна версия 1.84"));
    }

    @Test
    public void automaticChecksWaitWhileManualOnesAlwaysRun() throws Exception {
        publish(entry(1074, "1.73", ""));
        ActivityController<MainActivity> controller = Ui.launch();
        // A check in flight absorbs the next request, so each step waits for its result.
        Object updates = ReflectionHelpers.getField(controller.get(), "appUpdates");
        // Reads the private appUpdates object and its checking flag through reflection, so
        // renaming either field breaks this test.
        BooleanSupplier settled = () -> !(Boolean) ReflectionHelpers.getField(updates, "checking");
        await(() -> server.requests() == 1 && settled.getAsBoolean());
        // A resume right after a success makes no request.
        controller.pause().resume();
        Ui.wait(200);
        assertEquals(1, server.requests());
        // A day after the success the next resume checks again.
        long now = System.currentTimeMillis();
        // 86_400_001 ms is one day plus one millisecond, just past the interval after a success.
        updates().edit().putLong("last_success", now - 86_400_001L).putLong("last_attempt", now - 86_400_001L).commit();
        controller.pause().resume();
        await(() -> server.requests() == 2 && settled.getAsBoolean());
        // Ten minutes after a failed attempt, not before; a clock set backwards checks at once.
        updates().edit().remove("last_success").putLong("last_attempt", now - 300_000L).commit();
        controller.pause().resume();
        Ui.wait(200);
        assertEquals(2, server.requests());
        // An attempt stamped one hour in the future, as after the clock was set back, makes the
        // next resume check at once.
        updates().edit().putLong("last_attempt", now + 3_600_000L).commit();
        controller.pause().resume();
        await(() -> server.requests() == 3 && settled.getAsBoolean());
        // A fresh success would hold back an automatic check, yet the manual button still makes
        // the fourth request.
        updates().edit().putLong("last_success", System.currentTimeMillis()).commit();
        Ui.click("О программе");
        Ui.click("Проверить снова");
        await(() -> server.requests() == 4);
    }

    @Test
    public void betaNotesShowOnceAndHistoryListsReleases() throws Exception {
        // Removing the flag set in serve lets the notes appear once the window gets focus.
        Ui.prefs().edit().remove("seen_beta_release").commit();
        publish(entry(1080, "1.79", ""));
        ActivityController<MainActivity> controller = Ui.launch();
        controller.windowFocusChanged(true);
        Object updates = ReflectionHelpers.getField(controller.get(), "appUpdates");
        await(() -> server.requests() == 1 && !(Boolean) ReflectionHelpers.getField(updates, "checking"));
        assertTrue(Ui.texts().contains("Бета 1.73"));
        Ui.click("Понятно");
        // Dismissing the notes stores their release code, 1074, so that the next focus change does
        // not show them again.
        assertEquals(1074, Ui.prefs().getLong("seen_beta_release", 0));
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertFalse(Ui.texts().toString(), Ui.texts().contains("Бета 1.73"));

        Ui.click("О программе");
        List<String> texts = Ui.texts();
        int fetched = texts.indexOf("1.79 • Что нового");
        int bundled = texts.indexOf("1.63 • Что нового");
        // The fetched release, 1.79, is listed above the entry 1.63, which is above 1.54.
        assertTrue(texts.toString(), fetched >= 0 && bundled > fetched);
        assertTrue(texts.indexOf("1.54 • Что нового") > bundled);
        Ui.click("1.54 • Что нового");
        assertTrue(Ui.texts().contains("1.54"));
    }

    @Test
    public void storeButtonFindsTheStoreAppOrFallsBackToTheWeb() throws Exception {
        publish(entry(1080, "1.79", ",\"storeUrl\":\"https://store.example/t\""));
        MainActivity activity = aboutTab().get();
        await(() -> Ui.shows("Доступна версия 1.79"));
        Ui.click("SnickPro Store ›");
        // With no store app installed, the button opens storeUrl through ACTION_VIEW.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://store.example/t", web.getDataString());

        // Once a launchable app labelled SnickPro-Store is installed, the button starts that
        // package instead.
        Ui.installApp("com.example.store", "SnickPro-Store");
        Ui.click("SnickPro Store ›");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.store", store.getComponent().getPackageName());

        // openTelegram refuses an http link and returns false.
        assertFalse(ReleaseSources.openTelegram(activity, "http://t.me/x"));
    }

    @Test
    public void catalogRules() throws Exception {
        String app = "ru.talritec";
        assertEquals(1080, UpdateRelease.fromCatalog("{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":" + entry(1080, "1.79", "") + "}}", app).code);
        // A catalog with no entry for the app, or with an unpublished entry, gives null rather
        // than throwing.
        assertNull(UpdateRelease.fromCatalog("{\"schemaVersion\":1,\"apps\":{}}", app));
        assertNull(UpdateRelease.fromCatalog("{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":{\"published\":false}}}", app));
        // A schemaVersion given as a string or as 1.0, a missing apps object, an entry without
        // published, and published given as a string each throw JSONException.
        for (String bad : new String[] {
                "{\"schemaVersion\":\"1\",\"apps\":{}}",
                "{\"schemaVersion\":1.0,\"apps\":{}}",
                "{\"schemaVersion\":1}",
                "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":{\"versionCode\":5}}}",
                "{\"schemaVersion\":1,\"apps\":{\"ru.talritec\":{\"published\":\"true\"}}}"}) {
            try { UpdateRelease.fromCatalog(bad, app); fail(bad); } catch (JSONException expected) { }
        }
    }

    @Test
    public void entryRules() throws Exception {
        UpdateRelease release = UpdateRelease.fromJson(new JSONObject(
                "{\"versionCode\":7,\"versionName\":\" 1.7 \",\"changes\":[\" a \",\"  \"],\"storeUrl\":null}"));
        assertEquals("1.7", release.version);
        assertEquals(List.of("a"), release.changes);
        assertEquals(UpdateRelease.TELEGRAM, release.telegramUrl);
        assertNull(release.storeUrl);
        // toJson writes what fromJson reads back, at least for the versionCode.
        assertEquals(release.code, UpdateRelease.fromJson(release.toJson()).code);
        // As the three calls show, code 7 is offered over 6 unless 7 was skipped, and never over 7
        // itself.
        assertTrue(release.shouldOffer(6, 0));
        assertFalse(release.shouldOffer(6, 7));
        assertFalse(release.shouldOffer(7, 0));
        // 41 change lines, one more than the rejected list below allows without failing.
        String many = "\"x\"" + ",\"x\"".repeat(40);
        for (String bad : new String[] {
                "{\"versionCode\":0,\"versionName\":\"1\",\"changes\":[]}",
                "{\"versionCode\":5.0,\"versionName\":\"1\",\"changes\":[]}",
                "{\"versionCode\":\"5\",\"versionName\":\"1\",\"changes\":[]}",
                "{\"versionCode\":5,\"changes\":[]}",
                "{\"versionCode\":5,\"versionName\":\" \",\"changes\":[]}",
                "{\"versionCode\":5,\"versionName\":\"" + "9".repeat(49) + "\",\"changes\":[]}",
                "{\"versionCode\":5,\"versionName\":\"1\\t2\",\"changes\":[]}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[" + many + "]}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[3]}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[\"" + "x".repeat(2001) + "\"]}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[],\"telegramUrl\":\"https://example.com\"}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[],\"storeUrl\":\"http://store.example\"}",
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[],\"storeUrl\":\"https://u@store.example\"}"}) {
            try { UpdateRelease.fromJson(new JSONObject(bad)); fail(bad); } catch (JSONException expected) { }
        }
        // The Telegram host is compared without regard to case, and the link is kept exactly as
        // given.
        assertEquals("https://TELEGRAM.me/a", UpdateRelease.fromJson(new JSONObject(
                "{\"versionCode\":5,\"versionName\":\"1\",\"changes\":[],\"telegramUrl\":\"https://TELEGRAM.me/a\"}")).telegramUrl);
    }
}
