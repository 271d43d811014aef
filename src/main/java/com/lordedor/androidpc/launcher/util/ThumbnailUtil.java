/*
 * Where a document's thumbnail is kept: a PNG in the app's cache whose name changes with the
 * document's path and modification time, so an edited document gets a new one.
 */
package com.lordedor.androidpc.launcher.util;

import android.content.Context;

import java.io.File;

public final class ThumbnailUtil {
    private ThumbnailUtil() {
    }

    public static String getThumbnailPath(Context context, File file) {
        String name = Integer.toHexString(file.getAbsolutePath().hashCode()) + "_" + file.lastModified() + ".png";
        return new File(new File(context.getCacheDir(), "thumbnails"), name).getPath();
    }
}
