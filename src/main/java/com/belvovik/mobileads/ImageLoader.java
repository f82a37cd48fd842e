/*
 * Holds a thread that downloads an image from a URL, decodes it, and posts it onto an ImageView.
 */
package com.belvovik.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Downloads an image, sets it on the view on the main thread, then runs done if it is not
     * null. A failed download is only logged.
     */
    public static class LoaderThread extends Thread {
        private final String url;
        private final ImageView view;
        private final Runnable done;

        public LoaderThread(String url, ImageView view, Runnable done) {
            this.url = url;
            this.view = view;
            this.done = done;
        }

        @Override
        public void run() {
            final Bitmap bitmap;
            try {
                InputStream in = new URL(url).openStream();
                try {
                    // decodeStream yields null for data it can't decode, and that null is still
                    // set on the view.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("[Belvovik_SDK]", "Image download failed: " + url, e);
                // On failure the view is left unchanged and done is not run.
                return;
            }
            // The bitmap is set and done is run through view.post, which runs them on the view's
            // UI thread, never on this download thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(bitmap);
                    if (done != null) {
                        done.run();
                    }
                }
            });
        }
    }
}
