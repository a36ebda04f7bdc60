/*
 * Sends a text diagnostic report by HTTPS POST and returns the receipt number the server issues,
 * making retries idempotent. preview wraps a report in a Snapshot with a fresh random key and
 * records which saved attempt it replaces; send runs deliver on a single background thread and
 * posts the receipt or error text back to the main thread. deliver saves the report as pending in
 * SharedPreferences before uploading and, once a receipt arrives, swaps the pending entry for the
 * last key and receipt. A retry with the same key sends the same Idempotency-Key header or gets
 * back the stored receipt without any network call.
 */
package ru.talritec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

final class DiagnosticDelivery {
	interface Callback {
		void done(String receipt, String error);
	}

	/**
	 * key doubles as the Idempotency-Key; replaces is the pending key seen when the snapshot was
	 * built, or null.
	 */
	static final class Snapshot {
		final String key;
		final String report;
		final long created;
		final String replaces;

		private Snapshot(String key, String report, long created, String replaces) {
			this.key = key;
			this.report = report;
			this.created = created;
			this.replaces = replaces;
		}
	}

	private static final String ENDPOINT =
			"https://diagnostics.example/v1/reports";
	/**
	 * One thread, so deliveries never overlap and the pending and last entries are read and
	 * written in order.
	 */
	private static final ExecutorService queue = Executors.newSingleThreadExecutor();
	private static final int MAX_REPORT_BYTES = 48 * 1024;
	private static final int MAX_ISSUE_BYTES = 64 * 1024;
	private static final int MAX_RECEIPT_BYTES = 1024;
	/**
	 * "GS-" followed by 1 to 16 digits with no leading zero.
	 */
	private static final Pattern RECEIPT = Pattern.compile("GS-[1-9][0-9]{0,15}");
	private final SharedPreferences store;

	DiagnosticDelivery(Context context) {
		store = context.getSharedPreferences("diagnostic_delivery", Context.MODE_PRIVATE);
	}

	Snapshot preview(String report) {
		Snapshot pending = pending();
		return new Snapshot(UUID.randomUUID().toString(), report, System.currentTimeMillis(),
				pending == null ? null : pending.key);
	}

	/**
	 * Returns null unless both the key and the report are stored as strings; a missing creation
	 * time becomes 0. The returned snapshot never has a replaces value.
	 */
	Snapshot pending() {
		Map<String, ?> values = store.getAll();
		Object key = values.get("pending_key");
		Object report = values.get("pending_report");
		Object created = values.get("pending_created");
		if (!(key instanceof String) || !(report instanceof String)) return null;
		return new Snapshot((String) key, (String) report, created instanceof Long ? (Long) created : 0L, null);
	}

	String lastReceipt() {
		String receipt = store.getString("last_receipt", "");
		return validReceipt(receipt) ? receipt : "";
	}

	/**
	 * The callback always runs on the main thread and always gets both strings: a receipt with an
	 * empty error, or an empty receipt with an error. DeliveryError messages reach the user as
	 * they are; every other failure, including a bad or missing reply, is shown as one generic
	 * network message.
	 */
	void send(Snapshot snapshot, Callback callback) {
		queue.execute(() -> {
			String receipt = "", error = "";
			try {
				receipt = deliver(snapshot);
			} catch (DeliveryError ex) {
				error = ex.getMessage();
			} catch (Exception ex) {
				error = "Не удалось подтвердить отправку. Проверьте интернет на ГУ и повторите попытку.";
			}
			String finalReceipt = receipt, finalError = error;
			new Handler(Looper.getMainLooper()).post(() -> callback.done(finalReceipt, finalError));
		});
	}

	private String deliver(Snapshot snapshot) throws Exception {
		// A key that was already delivered with a stored valid receipt returns that receipt
		// without sending again.
		if (snapshot.key.equals(store.getString("last_key", ""))) {
			String receipt = lastReceipt();
			if (!receipt.isEmpty()) return receipt;
		}
		Snapshot pending = pending();
		// A stored attempt that this snapshot neither is nor replaces must not be overwritten, so
		// delivery is refused until the stored report is reopened.
		if (pending != null && !snapshot.key.equals(pending.key) && !pending.key.equals(snapshot.replaces))
			throw new DeliveryError("Откройте отправку снова, чтобы увидеть сохранённый отчёт.");
		if (pending != null && snapshot.key.equals(pending.key) && !pending.report.equals(snapshot.report))
			throw new DeliveryError("Текст отчёта изменился. Откройте сохранённую попытку заново.");
		// Size is checked before anything is persisted, so an oversized report never becomes
		// pending.
		byte[] body = checkedBody(snapshot);
		// commit is synchronous, so the report and its key are on disk before the upload; if the
		// app dies mid-request, pending() still returns the same key for the retry.
		if (!store.edit().putString("pending_key", snapshot.key)
				.putLong("pending_created", snapshot.created)
				.putString("pending_report", snapshot.report).commit())
			throw new DeliveryError("Не удалось сохранить отчёт для повторной отправки.");
		String receipt = upload(snapshot.key, body);
		if (!store.edit().remove("pending_key").remove("pending_report").remove("pending_created")
				.putString("last_key", snapshot.key).putString("last_receipt", receipt).commit())
			throw new DeliveryError("Не удалось сохранить номер. Повторите отправку.");
		return receipt;
	}

	private static byte[] checkedBody(Snapshot snapshot) throws DeliveryError {
		byte[] report = snapshot.report.getBytes(StandardCharsets.UTF_8);
		// The total counts a fixed prefix and suffix, 4 extra characters, the key, the report
		// bytes, and 4 more for every newline. For a 36-character UUID key and a 1000-byte report
		// with 10 newlines this is 15 + 4 + 36 + 6 + 1000 + 40 = 1101.
		int issue = "<!-- gs-report-".length() + 4 + snapshot.key.length()
				+ " -->\n\n".length() + report.length;
		for (byte b : report) if (b == '\n') issue += 4;
		if (report.length > MAX_REPORT_BYTES || issue > MAX_ISSUE_BYTES)
			throw new DeliveryError("Отчёт слишком большой. Используйте «Сохранить TXT».");
		return report;
	}

	private static String upload(String key, byte[] body) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
		try {
			// Redirects are not followed, so the body only ever goes to ENDPOINT.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(30_000);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			connection.setRequestProperty("Idempotency-Key", key);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body);
			}
			int status = connection.getResponseCode();
			// Only 429 gets its own message; any other status except 200 ends in the generic
			// error.
			if (status == 429)
				throw new DeliveryError("Слишком много попыток. Повторите через минуту.");
			if (status != 200)
				throw new IOException("Missing receipt");
			try (InputStream stream = connection.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[256];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					// The reply is limited to 1024 bytes; anything longer is rejected before it is
					// parsed.
					if (bytes.size() + read > MAX_RECEIPT_BYTES) throw new IOException("Invalid response");
					bytes.write(buffer, 0, read);
				}
				JSONTokener tokener = new JSONTokener(bytes.toString("UTF-8"));
				Object value = tokener.nextValue();
				// The reply must be exactly one JSON object; nextClean returns 0 only at the end
				// of input, so any trailing text is rejected.
				if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw new IOException("Invalid response");
				Object id = ((JSONObject) value).get("id");
				// A missing id makes get throw, which also ends in the generic error; a present id
				// must match RECEIPT.
				if (!(id instanceof String) || !validReceipt((String) id)) throw new IOException("Invalid receipt");
				return (String) id;
			}
		} finally {
			connection.disconnect();
		}
	}

	private static boolean validReceipt(String value) {
		return value != null && RECEIPT.matcher(value).matches();
	}

	/**
	 * Subclasses IOException so deliver and upload can throw it through their declared exceptions
	 * while send still tells its message apart from other failures.
	 */
	private static final class DeliveryError extends IOException {
		DeliveryError(String message) {
			super(message);
		}
	}
}
