/*
 * Static helpers that turn images between bytes, drawables and bitmaps, round their corners and
 * undo a photo's EXIF rotation. Each method works only on its arguments and shares no state, so
 * they chain. For example, readPictureDegree gives the angle that rotateBitmap then applies.
 */
package com.midavex.rainbow2.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageHelper {

	/**
	 * Returns null for null or empty bytes, or bytes that are not an image.
	 */
	public static Bitmap bytes2bitmap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		// BitmapFactory returns null rather than throwing when the bytes do not decode.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * PNG, so the transparent corners of a rounded head image are kept.
	 */
	public static byte[] bitmap2bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as it is, so drawing on the result also
		// changes what the drawable shows.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without a fixed size, such as plain colours, report -1. The floor of 1 keeps
		// createBitmap from getting a size of zero or less and gives a 1 by 1 bitmap instead.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A radius of half the width or more gives a circle for a square bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The canvas starts fully transparent and the rounded rect is drawn as a mask. SRC_IN then
		// keeps the bitmap's pixels only where that mask is opaque, so the corners stay
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The clockwise rotation in degrees from the file's EXIF orientation: 0, 90, 180 or 270.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag counts as normal, so it maps to 0, as do the flip orientations the
			// switch does not list.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			// A file that cannot be read is treated as unrotated, so the caller still gets 0
			// instead of an exception.
			e.printStackTrace();
			return 0;
		}
	}

	public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// For 90 or 270 the result's width and height are swapped. Filtering is on, so the rotated
		// pixels are smoothed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
