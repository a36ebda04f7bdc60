/*
 * Shares one preview stream from camera "1" among every attached SideCameraActivity pane, keeping
 * all device state static and touched on the main thread. attach, detach and setSuspended all go
 * through restart, which bumps a generation ticket, closes the current device and session, and
 * asks another package by ordered broadcast to let go of the camera before open runs. Every
 * asynchronous camera callback compares its captured ticket with generation and closes stale
 * devices or sessions, so only the newest restart can publish camera and session. A stall watchdog
 * reports an error to all panes when frames stop arriving.
 */
package ru.talritec;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.function.BiConsumer;

final class CameraHub {
	/**
	 * Also used as the handler for the broadcast result and all camera callbacks, so the static
	 * state below is only changed on the main looper.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final ArrayList<SideCameraActivity> panes = new ArrayList<>();
	static BiConsumer<String, String> sourceChanged;
	private static CameraDevice camera;
	private static CameraCaptureSession session;
	/**
	 * Incremented by every restart; callbacks holding an older ticket treat themselves as
	 * obsolete.
	 */
	private static int generation;
	private static boolean suspended;
	/**
	 * Scheduled by open, rescheduled by frame and cancelled by error; it fires only if no frame()
	 * call arrives in time.
	 */
	private static final Runnable stalled = () -> error("Камера не передаёт изображение");

	static void setSuspended(boolean value) {
		if (suspended != value) {
			suspended = value;
			restart();
		}
	}

	/**
	 * Each call pushes the stall deadline 3 s forward, so the error shows only after 3 s without
	 * any frame.
	 */
	static void frame() {
		main.removeCallbacks(stalled);
		main.postDelayed(stalled, 3000);
	}

	static void attach(SideCameraActivity pane) {
		// Attaching the same pane twice is ignored, so its surface is never added twice.
		if (panes.contains(pane)) return;
		panes.add(pane);
		pane.status.setText("Подключение камеры…");
		restart();
	}

	static void detach(SideCameraActivity pane) {
		// Restarts only when the pane was actually present, so a repeated detach does no work.
		if (panes.remove(pane)) restart();
	}

	private static void close() {
		main.removeCallbacks(stalled);
		if (session != null) {
			session.close();
			session = null;
		}
		if (camera != null) {
			camera.close();
			camera = null;
		}
	}

	private static void error(String message) {
		main.removeCallbacks(stalled);
		for (SideCameraActivity pane : panes) pane.status.setText(message);
	}

	private static void restart() {
		// Taken before close so callbacks from the session being torn down already see themselves
		// as stale.
		int ticket = ++generation;
		close();
		// With no panes or while suspended the camera simply stays closed.
		if (panes.isEmpty() || suspended) return;
		Intent release = new Intent("ru.galaxybar.CAMERA_IN_SPLIT")
				.setComponent(new ComponentName("ru.galaxybar", "ru.galaxybar.SplitCameraReceiver"));
		// The broadcast is ordered and needs the permission on the receiving side; the final
		// receiver runs on main after all receivers finish, and only then is the camera opened
		// with the ticket captured here.
		panes.get(0).sendOrderedBroadcast(release, "ru.talritec.permission.USE_PRESETS", new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) { open(ticket); }
		}, main, 0, null, null);
	}

	private static void open(int ticket) {
		// A newer restart, a last detach or a suspend between the broadcast and its result makes
		// this call return without opening.
		if (ticket != generation || panes.isEmpty() || suspended) return;
		// The first frame gets 5 s instead of the 3 s allowed between later frames.
		main.postDelayed(stalled, 5000);
		try {
			panes.get(0).getSystemService(CameraManager.class).openCamera("1", new CameraDevice.StateCallback() {
				@Override public void onOpened(CameraDevice device) {
					if (ticket != generation) {
						device.close();
						return;
					}
					camera = device;
					try {
						ArrayList<Surface> surfaces = new ArrayList<>();
						// Every attached pane's output is a target of one capture session, so all
						// panes show the same frames.
						for (SideCameraActivity pane : panes) surfaces.add(pane.output);
						CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						for (Surface surface : surfaces) request.addTarget(surface);
						device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
							@Override public void onConfigured(CameraCaptureSession active) {
								if (ticket != generation) {
									active.close();
									return;
								}
								session = active;
								try {
									active.setRepeatingRequest(request.build(), null, main);
								} catch (CameraAccessException | RuntimeException e) {
									error("Предпросмотр недоступен");
								}
							}

							@Override public void onConfigureFailed(CameraCaptureSession active) {
								active.close();
								// The error is shown only for the current generation; a stale
								// failure is closed silently.
								if (ticket == generation) error("Формат камеры недоступен");
							}
						}, main);
					} catch (CameraAccessException | RuntimeException e) {
						error("Не удалось настроить камеру");
					}
				}

				@Override public void onDisconnected(CameraDevice device) {
					device.close();
					if (ticket == generation) error("Камера отключена");
				}

				@Override public void onError(CameraDevice device, int code) {
					device.close();
					if (ticket == generation) error("Камера занята или недоступна");
				}
			}, main);
		} catch (CameraAccessException | RuntimeException e) {
			error("Не удалось открыть камеру");
		}
	}

	/**
	 * Returns false when nothing is shown; otherwise true, but only a single attached pane changes
	 * side.
	 */
	static boolean select(boolean left) {
		if (panes.isEmpty() || suspended) return false;
		if (panes.size() == 1) {
			SideCameraActivity pane = panes.get(0);
			boolean old = pane.left;
			pane.left = left;
			pane.crop();
			// sourceChanged is given the key of the previous side and then the key of the new
			// side, and only when the side really changed.
			if (old != left && sourceChanged != null)
				sourceChanged.accept(old ? "ru.talritec.camera.left" : "ru.talritec.camera.right",
						!left ? "ru.talritec.camera.right" : "ru.talritec.camera.left");
		}
		return true;
	}
}
