/*
 * Shows a live camera feed for one side, left or right, in a full-screen TextureView with a status
 * line over it. Once a Surface exists for the view's texture, the activity hands itself to
 * CameraHub. attach is called from onStart, from the permission result and when the texture
 * becomes available, and it acts only when all its conditions hold. detach reverses it on stop or
 * when the texture is destroyed.
 */
package ru.talritec;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SideCameraActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * isCamera accepts only these two values; intent turns them into a boolean extra that is true
     * only for LEFT.
     */
    static final String LEFT = "ru.talritec.camera.left";
    static final String RIGHT = "ru.talritec.camera.right";
    TextureView preview;
    TextView status;
    Surface output;
    boolean left;
    private boolean started;
    static boolean isCamera(String value) {
        return LEFT.equals(value) || RIGHT.equals(value);
    }
    /**
     * NEW_TASK with MULTIPLE_TASK makes each call start a new task instead of reusing an existing
     * one.
     */
    static Intent intent(Activity context, String value) {
        return new Intent(context, SideCameraActivity.class)
                .putExtra("left", LEFT.equals(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing extra defaults to the left camera.
        left = getIntent().getBooleanExtra("left", true);
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        frame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(18f);
        status.setGravity(Gravity.CENTER);
        frame.addView(status, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frame);
        preview.setSurfaceTextureListener(this);
        // Permission is only requested here; the result path calls attach, which checks again and
        // shows a prompt if access is still denied.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
        }
    }
    @Override protected void onStart() {
        super.onStart();
        started = true;
        attach();
    }
    @Override protected void onStop() {
        started = false;
        detach();
        super.onStop();
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        attach();
    }
    private void attach() {
        // These guards make attach idempotent: it needs the activity started, the texture ready
        // and no Surface yet, so whichever trigger comes last does the work.
        if (!started || !preview.isAvailable() || output != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            status.setText("Разрешите доступ к камере");
            return;
        }
        // The buffer size is fixed before the Surface wraps the texture, and crop then maps that
        // buffer onto the view.
        preview.getSurfaceTexture().setDefaultBufferSize(5120, 800);
        output = new Surface(preview.getSurfaceTexture());
        crop();
        CameraHub.attach(this);
    }
    /**
     * CameraHub is detached before the Surface is released, and output is cleared so a later
     * attach can create a new one.
     */
    private void detach() {
        CameraHub.detach(this);
        if (output != null) {
            output.release();
            output = null;
        }
    }
    // Maps a quarter-wide strip of the preview onto a centred, rotated 800x1280 frame.
    void crop() {
        // For a 1080 by 1920 view, fit = min(1.35, 1.5) = 1.35, giving a 1080 by 1728 frame at y =
        // 96; for the left camera sx = 810, and the strip's top-left, top-right and bottom-left
        // corners go to (0, 1824), (0, 96) and (1080, 1824), a quarter turn.
        final float w = preview.getWidth(), h = preview.getHeight();
        // Before layout the size is zero and nothing is set; onSurfaceTextureSizeChanged runs crop
        // again once the size is known.
        if (w <= 0 || h <= 0) return;
        float fit = Math.min(w / 800f, h / 1280f);
        float fw = 800f * fit, fh = 1280f * fit;
        float x = (w - fw) / 2f, y = (h - fh) / 2f;
        // The left camera takes the rightmost quarter of the view and the right camera the
        // leftmost, and their target points rotate in opposite directions.
        float sx = left ? 3f * w / 4f : 0f;
        float[] source = {sx, 0f, sx + w / 4f, 0f, sx, h};
        float[] target = left ? new float[] {x, y + fh, x, y,
                x + fw, y + fh} : new float[] {x + fw, y, x + fw, y + fh,
                x, y};
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(source, 0, target, 0, 3);
        preview.setTransform(matrix);
    }
    @Override public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) {
        attach();
    }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {
        crop();
    }
    /**
     * Each new frame clears the status text and notifies CameraHub.
     */
    @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {
        status.setText("");
        CameraHub.frame();
    }
    /**
     * Returning true lets the TextureView release its SurfaceTexture once detach has dropped the
     * Surface.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
        detach();
        return true;
    }
}
