/*
 * Loads images into ImageViews on a pool of worker threads, trying a soft-reference memory cache,
 * then a disk cache file, then a local path or an HTTP download. display records the url each view
 * last asked for in a weak map. The load and UI tasks check that map before loading, after loading
 * and before setting the image, so a result whose view has since been given another url is
 * dropped. getInstance returns null until init has run, and each view's context must be an
 * Activity, since results are posted with runOnUiThread.
 */
package com.bravonor.browser.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bravonor.browser.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader2 {

    private static ImageLoader2 instance;
    /**
     * Shared by all loaders; init sets it only when it creates the instance, and the public
     * constructor sets it only while it is still null.
     */
    private static ColorDrawable defaultPlaceholder;
    private List<LoadCallback> callbacks;
    private BitmapMemoryCache memoryCache = new BitmapMemoryCache();
    /**
     * Last url requested per view; weak keys let a discarded view leave the map, and a view with
     * no entry makes its pending requests count as cancelled.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executor;
    private boolean needFull;
    private ColorDrawable placeholder;
    private DiskCache diskCache;
    private int defaultResId = R.drawable.checkbox_unchecked;
    /**
     * Set by each display call; each request keeps the value it was made with.
     */
    private int sampleSize = 1;

    /**
     * Decodes at 1/sampleSize of each dimension, so sampleSize 4 turns a 1000x800 file into
     * 250x200; a missing or non-image file gives null.
     */
    private Bitmap decodeFile(File f, int sampleSize) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            BrowserLog.warn("imageloader set bitmap --- > 5555  " + sampleSize);
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Bitmap loadBitmap(String url, int sampleSize) {
        // try load from cache
        File cacheFile = diskCache.getFile(url);
        Bitmap bitmap = decodeFile(cacheFile, sampleSize);
        if (null != bitmap) {
            BrowserLog.warn("imageloader set bitmap --- > 3333 " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;
        }
        // 如果是显示本地图片的处理
        if (url.startsWith("file://")) {
            BrowserLog.warn("display file --- >" + url);
            cacheFile = new File(url.substring(("file://").length()));
        }
        bitmap = decodeFile(cacheFile, sampleSize);
        if (null != bitmap) {
            BrowserLog.warn("imageloader set bitmap --- > 4444 " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } else {

            try {
                if (!cacheFile.exists())
                    cacheFile.createNewFile();
                // try to download from web
                URL imgUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                // Connect and read waits are each capped at 30 seconds, so a stalled server fails
                // the request instead of holding one of the six pool threads.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // Any failure here, including a response that doesn't decode, ends in the catch
                // and returns null; the streams and the connection are closed either way.
                try (InputStream inStream = conn.getInputStream();
                     OutputStream outStream = new FileOutputStream(cacheFile)) {
                    bitmap = BitmapFactory.decodeStream(inStream);
                    // PNG is lossless, so Android ignores the quality of 90; the caller gets the
                    // bitmap decoded from the stream, not one reread from the file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                System.out.println("icon url exception --- >" + e.toString());
                e.printStackTrace();
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * A fixed pool of six threads, so at most six loads run at once and further requests wait in
     * the executor's queue.
     */
    private ImageLoader2(Context context) {
        this.diskCache = new DiskCache(context);
        this.executor = Executors.newFixedThreadPool(6);
    }

    public ImageLoader2(Context context, int placeholderColor) {
        this(context);
        if (defaultPlaceholder == null) {
            defaultPlaceholder = new ColorDrawable(placeholderColor);
        }
    }

    public static ImageLoader2 getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // 0x55000000 is ARGB black with alpha 0x55, about a third opaque.
        init(context, 0x55000000);
    }

    public static void init(Context context, int placeholderColor) {
        if (ImageLoader2.instance == null) {
            ImageLoader2.instance = new ImageLoader2(context);
            defaultPlaceholder = new ColorDrawable(placeholderColor);
        }
    }

    /**
     * Only true once the view has no url entry, which in this class happens only when the weak map
     * drops a collected view.
     */
    private boolean isRequestCancelled(ImageRequest request) {
        return viewUrls.get(request.view) == null;
    }

    /**
     * Each registered callback fires once with the view and its current url and is then removed;
     * removals are collected first because removing inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    private void notifyCallbacks(ImageView imageView) {
        if (callbacks != null) {
            List<LoadCallback> itemsForRemove = new ArrayList<LoadCallback>();
            for (LoadCallback callback : callbacks) {
                callback.onImageLoaded(imageView, viewUrls.get(imageView));
                itemsForRemove.add(callback);
            }
            callbacks.removeAll(itemsForRemove);
        }
    }

    public interface LoadCallback {
        void onImageLoaded(ImageView imageView, String tag);
    }

    class LoadTask implements Runnable {
        ImageRequest request;

        LoadTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Skips the load entirely when the view was given another url while this request
            // waited in the queue.
            if (isOutdated(request)) {
                return;
            }
            Bitmap bitmap = loadBitmap(request.url, request.sampleSize);
            // A null bitmap is stored as an empty reference, which get reports as a miss, so the
            // next display retries.
            memoryCache.put(request.url + request.sampleSize, bitmap);
            // Checked again after the slow load; the result stays cached either way, so a later
            // display of the same url and sample size finds it.
            if (!isOutdated(request)) {
                if (bitmap != null) {
                    BrowserLog.warn("imageloader set bitmap --- > 1111 " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }
                UiDisplayTask uiDisplayTask = new UiDisplayTask(bitmap, this.request);
                // Throws on this worker thread if the view was built with a context that is not an
                // Activity.
                Activity activity = (Activity) (this.request.view.getContext());
                activity.runOnUiThread(uiDisplayTask);
            }
        }
    }

    class UiDisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        UiDisplayTask(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            // Rechecked on the UI thread, since display may rebind the view between the post and
            // this run.
            if (isOutdated(request) || isRequestCancelled(request)) {
                return;
            }
            if (bitmap != null) {
                BrowserLog.warn("imageloader set bitmap --- > " + bitmap.getWidth() + "x" + bitmap.getHeight());

                request.view.setImageBitmap(bitmap);
                AnimationUtil.animateView(request.view, true, null);
                notifyCallbacks(request.view);
            } else {
                showPlaceholder(request.view);
            }
        }
    }

    /**
     * Example: a row shown for a.png and then reused for b.png makes the pending a.png request
     * outdated, and so does a view with no entry.
     */
    private boolean isOutdated(ImageRequest request) {
        String url = viewUrls.get(request.view);
        return url == null || !url.equals(request.url);
    }

    public void showPlaceholder(ImageView imageView) {
        if (placeholder == null) {
            imageView.setImageDrawable(defaultPlaceholder);
        } else {
            imageView.setImageDrawable(placeholder);
        }
    }

    public void display(final String url, final ImageView imageView) {
        this.display(url, imageView, 1);
    }

    /**
     * Serves a memory-cache hit at once on the calling thread; on a miss it queues a load and
     * shows the placeholder meanwhile.
     */
    public void display(final String url, final ImageView imageView, int sample) {
        if (imageView == null) {
            return;
        }
        // Set before submitLoad because ImageRequest copies it when it is built.
        sampleSize = sample;
        // Recording the url first is what makes older pending requests for this view see they are
        // outdated.
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url + sampleSize);
        BrowserLog.warn("display image --- > " + imageView + " " + url + " " + bitmap);
        if (bitmap != null) {
            BrowserLog.warn("imageloader need ful 2--- >" + needFull + " " + bitmap.getHeight() + " " + url);
            imageView.setImageBitmap(bitmap);

            notifyCallbacks(imageView);
        } else {
            submitLoad(url, imageView);
            if (defaultResId != 0) {
                showPlaceholder(imageView);
            }
        }
    }

    private void submitLoad(String url, ImageView imageView) {
        ImageRequest request = new ImageRequest(url, imageView);
        executor.submit(new LoadTask(request));
    }

    /**
     * Pairs the url with the view it was requested for and the sample size set then.
     */
    private class ImageRequest {
        public String url;
        public ImageView view;
        public int sampleSize = ImageLoader2.this.sampleSize;

        ImageRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }
}
