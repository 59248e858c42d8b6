package com.melnelio.image_loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.melnelio.utils.MTextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL in the background, keeping a copy in the app's cache dir for
 * cacheDays days. Usage: ImageLoader.Builder(ctx, url).cacheDays(4).placeHolder(res).intro(view).
 */
public class ImageLoader {

    public enum LOADED_FROM {
        CACHE,
        WEB
    }

    public interface Callback {
        void onLoaded(Bitmap bitmap, LOADED_FROM loadedFrom);

        void onFail();
    }

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final String url;
    private final File cacheFile;
    private int cacheDays = 1;
    private int placeHolder = 0;

    private ImageLoader(Context ctx, String url) {
        this.url = url;
        File dir = new File(ctx.getCacheDir(), "images");
        dir.mkdirs();
        this.cacheFile = new File(dir, MTextUtils.md5(url));
    }

    public static ImageLoader Builder(Context ctx, String url) {
        return new ImageLoader(ctx, url);
    }

    public ImageLoader cacheDays(int days) {
        this.cacheDays = days;
        return this;
    }

    public ImageLoader placeHolder(int res) {
        this.placeHolder = res;
        return this;
    }

    /**
     * Drops the cached copy, so the next load fetches the image again.
     */
    public void invalidatePrev() {
        cacheFile.delete();
    }

    /**
     * Shows the image in the view (the placeholder until it is loaded, and if loading fails).
     */
    public void intro(ImageView view) {
        if (placeHolder != 0) view.setImageResource(placeHolder);
        view.setTag(url);
        intro(new Callback() {
            @Override
            public void onLoaded(Bitmap bitmap, LOADED_FROM loadedFrom) {
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Loads the image and reports it to the callback on the main thread.
     */
    public void intro(Callback callback) {
        executor.execute(() -> {
            LOADED_FROM from = LOADED_FROM.CACHE;
            Bitmap bitmap = null;
            try {
                boolean fresh = cacheFile.exists()
                        && System.currentTimeMillis() - cacheFile.lastModified() < cacheDays * 86400000L;
                if (!fresh) {
                    download();
                    from = LOADED_FROM.WEB;
                }
                bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bitmap;
            final LOADED_FROM loadedFrom = from;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) callback.onLoaded(result, loadedFrom);
                else callback.onFail();
            });
        });
    }

    private void download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            File tmp = new File(cacheFile.getPath() + ".tmp");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(cacheFile)) throw new Exception("cannot cache " + url);
        } finally {
            connection.disconnect();
        }
    }
}
