/*
 * Robolectric tests of the diagnostic report. They cover what it contains, sending it to
 * DiagnosticsServer and showing the receipt, the retry and pending rules, refusal of oversized
 * reports, saving it as text, and how DiagnosticDelivery judges each HTTP reply. Sends finish off
 * the main thread, so the tests poll with UpdatesTest.await until the UI or the callback shows the
 * outcome. Reply serves one fixed reply at DiagnosticsServer.ADDRESS after a short delay.
 */
package ru.talritec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talritec.SplitLaunchTest.MAPS;
import static ru.talritec.SplitLaunchTest.MUSIC;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.talritec.stubs.DiagnosticsServer;
import ru.talritec.stubs.HttpsStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DiagnosticsTest {
    @After
    public void closeAll() {
        Ui.closeAll();
    }

    private DiagnosticsServer server;

    @Before
    public void setUp() {
        Ui.prefs().edit().putLong("seen_beta_release", 1074).commit();
        SplitLaunchTest.installApps();
    }

    @After
    public void stop() {
        // server stays null in tests that never create one, hence the check.
        if (server != null) server.close();
    }

    private static MainActivity diagnosticsTab() {
        MainActivity activity = Ui.launch().get();
        Ui.click("Диагностика");
        return activity;
    }

    /** The report text in the open report dialog. */
    private static String shownReport() {
        // Only the report starts with this heading, so the first match is the report.
        for (String text : Ui.texts()) if (text.startsWith("TalriTec 1.73 · Диагностика")) return text;
        throw new AssertionError("no report shows");
    }

    @Test
    public void reportShowsItsSectionsPresetsAndLastAttempt() {
        Ui.savePresets(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 60, 50));
        // Launching and then closing a preset gives the report a last attempt to describe.
        SplitLaunchTest.launchPreset(Ui.preset("p1", "Дорога", MAPS, MUSIC, "", 0, 60, 50));
        Ui.click("Закрыть пресет");
        Ui.click("Диагностика");
        Ui.click("Показать отчёт");
        String report = shownReport();
        for (String section : new String[] {"[OS]", "[Display]", "[Background work]", "[Presets]", "[ActivityView]"})
            assertTrue(section, report.contains(section));
        // Each preset appears as its name, then the left and right packages joined by +, then the
        // ratio given when the preset was made.
        assertTrue(report.contains("Дорога | com.example.maps + com.example.music | ratio=60"));
        assertTrue(report.contains("Контейнеры созданы; приложения запускаются"));
        assertTrue(report.contains("available (android.app.ActivityView)"));
    }

    @Test
    public void sentReportGetsItsReceipt() throws Exception {
        server = new DiagnosticsServer(5);
        diagnosticsTab();
        Ui.click("Показать отчёт");
        String report = shownReport();
        Ui.click("Отправить разработчику");
        UpdatesTest.await(() -> Ui.texts().contains("Отчёт отправлен"));
        assertTrue(Ui.texts().contains("GS-1\nСообщите этот номер разработчику."));
        assertEquals(1, server.reports().size());
        // The server must receive exactly the text the dialog showed.
        assertEquals(report, server.reports().get(0));
        Ui.click("Готово");
        // After Готово, the tab keeps showing the last receipt.
        assertTrue(Ui.texts().contains("Последний отправленный отчёт: GS-1"));
    }

    @Test
    public void failedSendStaysPendingAndRetriesUnderTheSameKey() throws Exception {
        diagnosticsTab();
        Ui.click("Показать отчёт");
        Ui.click("Отправить разработчику");
        // No server is listening yet, so the send cannot be confirmed and the dialog offers
        // Повторить.
        UpdatesTest.await(() -> Ui.texts().contains("Отправка диагностики"));
        assertTrue(Ui.texts().toString().contains("Не удалось подтвердить отправку."));
        // Built with 1, this server accepts the one report sent here. The next send in this test
        // gets the too-many-attempts reply.
        server = new DiagnosticsServer(1);
        Ui.click("Повторить");
        UpdatesTest.await(() -> Ui.texts().contains("Отчёт отправлен"));
        assertTrue(Ui.texts().contains("GS-1\nСообщите этот номер разработчику."));
        // The retry sends the pending report once, and the server stores it once.
        assertEquals(1, server.reports().size());
        Ui.click("Готово");

        // The limit is reached: the new report stays pending and the next one offers it again.
        Ui.click("Показать отчёт");
        Ui.click("Отправить разработчику");
        UpdatesTest.await(() -> Ui.texts().contains("Отправка диагностики"));
        assertTrue(Ui.texts().toString().contains("Слишком много попыток. Повторите через минуту."));
        // Новый отчёт starts over, while the unsent report is still offered as Предыдущая
        // отправка.
        Ui.click("Новый отчёт");
        assertTrue(Ui.texts().contains("Предыдущая отправка"));
        assertEquals(1, server.reports().size());
    }

    @Test
    public void oversizedReportIsRefusedBeforeItIsStored() {
        String[] presets = new String[60];
        // Sixty presets with 1000-character names put at least 60,000 characters into the report.
        for (int i = 0; i < presets.length; i++)
            presets[i] = Ui.preset("p" + i, "x".repeat(1000), MAPS, MUSIC, "", 0, 50, 50);
        Ui.savePresets(presets);
        diagnosticsTab();
        Ui.click("Показать отчёт");
        Ui.click("Отправить разработчику");
        UpdatesTest.await(() -> Ui.texts().contains("Отправка диагностики"));
        assertTrue(Ui.texts().toString().contains("Отчёт слишком большой. Используйте «Сохранить TXT»."));
        // pending() is null, so the oversized report was not kept for a later retry.
        assertEquals(null, new DiagnosticDelivery(Ui.app()).pending());
    }

    @Test
    public void reportIsSavedAsTextThroughThePickerOrIntoDownloads() {
        MainActivity activity = diagnosticsTab();
        Ui.click("Показать отчёт");
        String report = shownReport();
        Ui.click("Сохранить TXT");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri chosen = Uri.parse("content://documents/report.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(Ui.app().getContentResolver()).registerOutputStream(chosen, file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(report, file.toString(StandardCharsets.UTF_8));
        assertEquals("Диагностический отчёт сохранён", ShadowToast.getTextOfLatestToast());

        // No picker on the head unit: the report goes to Downloads through MediaStore.
        shadowOf(Ui.app()).checkActivities(true);
        // With picker activities checked, the save inserts into MediaStore Downloads. The stream
        // is registered for row 1, the URI that this insert is expected to return.
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        shadowOf(Ui.app().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), download);
        Ui.click("Показать отчёт");
        report = shownReport();
        Ui.click("Сохранить TXT");
        // The Downloads file must get the same text as the report shown just before.
        assertEquals(report, download.toString(StandardCharsets.UTF_8));
        assertTrue(Ui.texts().contains("Отчёт сохранён"));
    }

    /** Answers every report with one fixed reply, slowly: the delivery rules are tried on it. */
    private static final class Reply extends HttpsStub {
        Reply(int status, String body) throws IOException {
            super(DiagnosticsServer.ADDRESS);
            // Every path is handled the same way: the request body is read fully, then the status
            // goes out after 300 ms. An empty body is sent with length -1, which HttpServer takes
            // to mean no response body.
            server.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                // The delay keeps one send open long enough for a second to overlap it. An
                // interrupt returns without replying.
                try { Thread.sleep(300); } catch (InterruptedException e) { return; }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
            });
            start();
        }
    }

    private static String[] deliver(DiagnosticDelivery delivery) {
        String[] result = new String[2];
        // preview turns the text into a report, and send calls back with a receipt and an error. A
        // failure gives an empty receipt, so result[0] is set in both cases and the wait ends.
        delivery.send(delivery.preview("отчёт"), (receipt, error) -> { result[0] = receipt; result[1] = error; });
        UpdatesTest.await(() -> result[0] != null);
        return result;
    }

    @Test
    public void onlyOneSendAtATime() throws Exception {
        try (Reply slow = new Reply(200, "{\"id\":\"GS-5\"}")) {
            diagnosticsTab();
            Ui.click("Показать отчёт");
            Ui.click("Отправить разработчику");
            Ui.click("Показать отчёт");
            // This second send arrives while Reply is still holding the first for 300 ms, so it is
            // turned away with a toast.
            Ui.click("Отправить разработчику");
            assertEquals("Отчёт уже отправляется", ShadowToast.getTextOfLatestToast());
            UpdatesTest.await(() -> Ui.texts().contains("Отчёт отправлен"));
        }
    }

    @Test
    public void replyRules() throws Exception {
        String generic = "Не удалось подтвердить отправку. Проверьте интернет на ГУ и повторите попытку.";
        // Each case is status, body and expected error. Only the last case succeeds: a 200 whose
        // body is the one object {"id":"GS-42"} with spaces around it. Each of these gives the
        // generic error: a second value after the object, an array, no id, GS-01, a numeric id, or
        // padding past 1,100 characters. A 500 also gives the generic error, and 429 gets its own
        // message.
        String[][] cases = {
                {"500", "{\"id\":\"GS-1\"}", generic},
                {"429", "", "Слишком много попыток. Повторите через минуту."},
                {"200", "{\"id\":\"GS-1\"} {}", generic},
                {"200", "[\"GS-1\"]", generic},
                {"200", "{}", generic},
                {"200", "{\"id\":\"GS-01\"}", generic},
                {"200", "{\"id\":12}", generic},
                {"200", "{\"id\":\"GS-1\",\"pad\":\"" + "x".repeat(1100) + "\"}", generic},
                {"200", " {\"id\":\"GS-42\"} ", ""}};
        for (String[] c : cases) {
            // Clearing the delivery preferences drops any pending report, so each case starts
            // fresh.
            Ui.app().getSharedPreferences("diagnostic_delivery", 0).edit().clear().commit();
            try (Reply reply = new Reply(Integer.parseInt(c[0]), c[1])) {
                String[] result = deliver(new DiagnosticDelivery(Ui.app()));
                assertEquals(c[1], c[2], result[1]);
                // An empty expected error marks the success case, which must yield GS-42. Every
                // failure yields an empty receipt.
                assertEquals(c[2].isEmpty() ? "GS-42" : "", result[0]);
            }
        }
    }
}
