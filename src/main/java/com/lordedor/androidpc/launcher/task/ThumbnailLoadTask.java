/*
 * Reads a thumbnail file off the UI thread and puts it into an ImageView. With checkTag set, the
 * image is dropped when the view has meanwhile been bound to another file (its tag no longer
 * holds this thumbnail's file name), as happens to recycled list rows.
 */
package com.lordedor.androidpc.launcher.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;
    private final boolean checkTag;
    private String name;

    public ThumbnailLoadTask(Context context, ImageView imageView, boolean checkTag) {
        this.imageView = imageView;
        this.checkTag = checkTag;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        name = new File(paths[0]).getName();
        try (FileInputStream in = new FileInputStream(paths[0])) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && (!checkTag || name.equals(imageView.getTag()))) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
