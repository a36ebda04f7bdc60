/*
 * Builds a decorative view that draws one cockpit image, faded into the given background colour,
 * against the right edge of the view. The image is decoded and blended once per light or dark flag
 * and kept in a static cache, so later views of the same mode reuse that bitmap. onSizeChanged
 * works out the destination rectangle from the view size, and onDraw scales the bitmap into it or
 * draws nothing when the rectangle is empty.
 */
package ru.talritec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class CockpitBackground extends View {
	/**
	 * Shared by all instances; the background colour passed on the first decode for each mode is
	 * the one baked in.
	 */
	private static Bitmap darkArtwork, lightArtwork;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Bitmap image;
	private final RectF bounds = new RectF();

	CockpitBackground(Context context, int background, boolean light) {
		super(context);
		image = artwork(context, background, light);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		if (image == null || width <= 0 || height <= 0) {
			bounds.setEmpty();
			return;
		}
		// Картинка прижата к правому краю и немного выходит за него.
		float imageWidth = Math.min(width * .49f, height * .94f * image.getWidth() / (float) image.getHeight());
		float imageHeight = imageWidth * image.getHeight() / image.getWidth();
		int top = Math.round((height - imageHeight) * .35f);
		int right = Math.round(width * 1.08f);
		bounds.set(right - Math.round(imageWidth), top, right,
				top + Math.round(imageHeight));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bounds.isEmpty()) return;
		canvas.drawBitmap(image, null, bounds, bitmapPaint);
	}

	/**
	 * Returns null when the resource cannot be decoded; the constructor keeps that null and the
	 * view then draws nothing.
	 */
	private static Bitmap artwork(Context context, int background, boolean light) {
		Bitmap cached = light ? lightArtwork : darkArtwork;
		if (cached != null) return cached;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flyme_cockpit, options);
		if (bitmap == null) return null;
		// Alpha is switched on so the DST_IN passes below can make pixels transparent.
		bitmap.setHasAlpha(true);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		Canvas canvas = new Canvas(bitmap);
		Paint erase = new Paint();
		erase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// With DST_IN the bitmap keeps only as much alpha as the gradient has, so the image fades
		// out along a slanted axis toward its left edge, reaching full strength further right in
		// light mode (.58 of width) than in dark mode (.54).
		Shader sideFade = new LinearGradient(w * .085f, 0, w * (light ? .58f : .54f), -h * .19f,
				new int[]{0x00000000, 0x18000000, 0x70000000, 0xd0000000, 0xff000000},
				new float[]{0f, .14f, .43f, .75f, 1f}, Shader.TileMode.CLAMP);
		erase.setShader(sideFade);
		canvas.drawRect(0, 0, w, h, erase);
		// A second mask fades the top and the bottom, leaving the band from 13 % to 57 % of the
		// height untouched.
		Shader verticalFade = new LinearGradient(0, 0, 0, h,
				new int[]{0x00000000, 0x00000000, 0xff000000, 0xff000000, 0x00000000},
				new float[]{0f, .005f, .13f, .57f, .995f}, Shader.TileMode.CLAMP);
		erase.setShader(verticalFade);
		canvas.drawRect(0, 0, w, h, erase);
		Paint fill = new Paint();
		fill.setColor(background);
		// A translucent wash of the background colour drawn over the image, stronger in light mode
		// (120) than in dark mode (58).
		fill.setAlpha(light ? 120 : 58);
		canvas.drawRect(0, 0, w, h, fill);
		fill.setColor(background);
		// DST_OVER paints the background under the faded pixels, so the result ends up fully
		// opaque.
		fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		canvas.drawRect(0, 0, w, h, fill);
		fill.setXfermode(null);
		// Solid 6-pixel strips on the left, top and bottom edges cover any leftover pixels with
		// the background colour.
		canvas.drawRect(0, 0, 6, h, fill);
		canvas.drawRect(0, 0, w, 6, fill);
		canvas.drawRect(0, h - 6, w, h, fill);
		// The result is opaque after the DST_OVER pass, so the bitmap is marked as having no
		// alpha.
		bitmap.setHasAlpha(false);
		if (light) lightArtwork = bitmap;
		else darkArtwork = bitmap;
		return bitmap;
	}
}
