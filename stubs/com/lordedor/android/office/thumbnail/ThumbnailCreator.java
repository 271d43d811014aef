/*
 * Stand-in for the office engine's thumbnail maker (its document renderer is not in this project):
 * for each document its client draws a plain placeholder page, a white sheet with a band in the
 * colour of the document type, saves it as PNG at the thumbnail path, and then tells the listener
 * on the main thread that the next file may follow.
 */
package com.lordedor.android.office.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailCreator {
    public interface Listener {
        void onScrollIdle(int status);

        void resumeThumbnails();
    }

    public final Client client = new Client();
    private final Listener listener;
    private int documentType;

    public ThumbnailCreator(Context context, Listener listener) {
        this.listener = listener;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void createThumbnail(String srcPath, String thumbnailPath) {
        client.render(documentType, thumbnailPath);
    }

    /** The connection to the renderer: one page at a time, answered on the main thread. */
    public class Client {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean closed;

        void render(int type, String thumbnailPath) {
            if (closed) {
                return;
            }
            Bitmap page = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint band = new Paint();
            band.setColor(type == 9 ? Color.rgb(41, 98, 255) : type == 12 ? Color.rgb(46, 160, 67)
                    : type == 10 ? Color.rgb(237, 108, 2) : type == 24 ? Color.rgb(0, 150, 136) : Color.GRAY);
            canvas.drawRect(0, 0, 96, 24, band);
            File file = new File(thumbnailPath);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                file.delete();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.resumeThumbnails();
                }
            });
        }

        /** Drops the answers not yet delivered. */
        public void stop() {
            handler.removeCallbacksAndMessages(null);
        }

        public void close() {
            closed = true;
        }
    }
}
