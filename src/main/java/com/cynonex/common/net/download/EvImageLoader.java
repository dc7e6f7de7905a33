/*
 * Serves images to callbacks from three tiers: an LruCache of bitmaps keyed by URL, files named by
 * the MD5 of the URL, and finally an HTTP GET. DisplayImage answers on the caller's thread, from
 * memory or with the default resource, and queues load on a pool of three daemon threads. load
 * reads the cached file or fetches and stores it, then decodes it, fills the memory cache and
 * posts the bitmap to the main looper. A loader created by getInstance before initInstance has no
 * Context, so it cannot fall back to the app's cache folder.
 */
package com.cynonex.common.net.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.utils.EvFilePath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http URLs for the pages: the default image at once, then the fetched bitmap on
 * the main thread. Bitmaps are kept in memory and as files in the buffer folder (or the app's cache
 * folder when no storage is mounted).
 */
public class EvImageLoader
{
    /**
     * The int form receives the default resource and the Bitmap form the loaded image; exparam is
     * handed back unchanged to both.
     */
    public interface IImageLoaderEvent
    {
        void onData(int resId, Object exparam);

        void onData(Bitmap bmp, Object exparam);
    }

    private static final int TIMEOUT_MS = 10000;

    private static EvImageLoader s_instance = null;

    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Capacity is an eighth of the heap limit in bytes, capped to an int. For example, a 256 MB
     * heap limit gives 32 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> m_memory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE))
    {
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            // Each bitmap counts by its pixel bytes, so the limit is in bytes rather than entries.
            return value.getByteCount();
        }
    };
    /**
     * At most three loads run at once, and daemon threads do not keep the process alive.
     */
    private final ExecutorService m_executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "EvImageLoader");
        t.setDaemon(true);
        return t;
    });

    private EvImageLoader(Context context)
    {
        m_context = context;
    }

    /**
     * Only the first call sets the context; later calls are ignored, as is any call after
     * getInstance has already created the loader.
     */
    public static synchronized void initInstance(Context context)
    {
        if (s_instance == null)
        {
            s_instance = new EvImageLoader(context);
        }
    }

    public static synchronized EvImageLoader getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new EvImageLoader(null);
        }
        return s_instance;
    }

    /**
     * Shows the image of url through the event: a bitmap in memory at once; otherwise the default
     * at once and the bitmap later, when it could be fetched. Without a url only the default.
     */
    public void DisplayImage(final String url, final IImageLoaderEvent event, final int defaultResId,
            final Object exparam)
    {
        // Without a callback nothing is loaded at all.
        if (event == null)
        {
            return;
        }
        if (url == null || url.length() == 0)
        {
            event.onData(defaultResId, exparam);
            return;
        }
        Bitmap cached = m_memory.get(url);
        if (cached != null)
        {
            event.onData(cached, exparam);
            return;
        }
        // If load fails, no second callback comes and the default image stays.
        event.onData(defaultResId, exparam);
        // Two calls for the same url made before either finishes both load it, because the memory
        // cache only holds results that have succeeded.
        m_executor.execute(new Runnable()
        {
            public void run()
            {
                final Bitmap bmp = load(url);
                if (bmp != null)
                {
                    // The callback runs on the main thread, where views may be touched.
                    m_handler.post(new Runnable()
                    {
                        public void run()
                        {
                            event.onData(bmp, exparam);
                        }
                    });
                }
            }
        });
    }

    /** The bitmap from the file cache, else from the server (then stored); null on failure. */
    private Bitmap load(String url)
    {
        File file = cacheFile(url);
        try
        {
            byte[] data = null;
            if (file != null && file.isFile())
            {
                // A cached file is used whatever its age. If it fails to decode, it is deleted
                // below so the next load fetches again.
                data = Files.readAllBytes(file.toPath());
            }
            else
            {
                data = fetch(url);
                if (data != null && file != null)
                {
                    file.getParentFile().mkdirs();
                    // Writing to a temp file in the same folder and then renaming it keeps readers
                    // from seeing a half-written cache file.
                    File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
                    try
                    {
                        try (FileOutputStream out = new FileOutputStream(tmp))
                        {
                            out.write(data);
                        }
                        tmp.renameTo(file);
                    }
                    finally
                    {
                        // After a successful rename the temp path no longer exists and this delete
                        // does nothing; otherwise it removes the leftover file.
                        tmp.delete();
                    }
                }
            }
            Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null)
            {
                // LruCache synchronizes get and put, so puts from worker threads can mix with
                // reads from the main thread.
                m_memory.put(url, bmp);
            }
            else if (file != null)
            {
                file.delete();
            }
            return bmp;
        }
        catch (Exception e)
        {
            EvLog.w("image load failed: " + url + ": " + e);
            return null;
        }
    }

    private static byte[] fetch(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try
        {
            // Any status other than 200 yields null, and nothing is written to disk.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            try (InputStream in = conn.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // The loop ends at -1, the end of the stream; with a non-empty buffer, read never
                // returns 0.
                while ((n = in.read(buf)) > 0)
                {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }
        finally
        {
            conn.disconnect();
        }
    }

    /** The cache file of url: its MD5 in the buffer folder, or in the cache folder without storage. */
    private File cacheFile(String url)
    {
        File dir = null;
        // A non-null SD card directory selects the buffer folder; otherwise the app's cache folder
        // is used.
        if (EvFilePath.getSDCardDir() != null)
        {
            dir = new File(EvFilePath.getBufferFileDir());
        }
        else if (m_context != null)
        {
            dir = m_context.getCacheDir();
        }
        if (dir == null)
        {
            return null;
        }
        try
        {
            StringBuilder name = new StringBuilder();
            // The name is the 32-character lowercase hex of the MD5 of the URL's UTF-8 bytes, so
            // any URL maps to a valid file name.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
            {
                name.append(String.format("%02x", b));
            }
            return new File(dir, name.toString());
        }
        catch (Exception e)
        {
            // If hashing fails, the image is still fetched but is not stored on disk.
            return null;
        }
    }
}
