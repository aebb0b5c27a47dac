/*
 * Decodes local pictures at reduced size and writes bitmaps to files.
 */
package com.zalmerio.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalmerio.base.MyExceptionHelper;

import java.io.File;
import java.io.FileOutputStream;

public class MyPictureHelper {

	/**
	 * Decodes a local picture, sampled down by powers of two until it fits maxWidth x maxHeight;
	 * null when the file cannot be decoded.
	 */
	public static Bitmap getPicFromLocal(String path, int maxWidth, int maxHeight) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size; no pixels are decoded.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// A size of zero or less means the bounds pass could not read the file, so the method
			// returns null.
			if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
			// Example: for a 3000x2000 picture and bounds of 800x600, sample 2 gives 1500x1000,
			// which is still too big, and sample 4 gives 750x500, which fits.
			int sample = 1;
			while (opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight) sample *= 2;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		} catch (Throwable e) {
			// Catching Throwable means an OutOfMemoryError during decoding also returns null.
			return null;
		}
	}

	/** Writes the bitmap to path (parent folders made); false for a null bitmap or a failure. */
	public static boolean saveBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) return false;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			// The compress result is returned, so false can also mean the encoder refused without
			// throwing.
			boolean ok = bitmap.compress(format, quality, fos);
			fos.close();
			return ok;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}
}
