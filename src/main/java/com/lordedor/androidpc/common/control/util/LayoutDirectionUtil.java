package com.lordedor.androidpc.common.control.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class LayoutDirectionUtil {
	private LayoutDirectionUtil() {
	}

	/** A left-right mirror image of the bitmap; null stays null. */
	public static Bitmap doHorizontalMirroring(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}
}
