package be.torlenix.congres.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache extends LruCache<Integer, Bitmap> {

    private static ImageCache instance;

    static {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = maxMemory / 8;

        instance = new ImageCache(cacheSize);
    }

    private ImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Integer key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    public static void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
        Bitmap oldBitmap = getBitmapFromMemCache(key);
        if (oldBitmap == null && bitmap != null) {
            instance.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(Integer key) {
        return instance.get(key);
    }
}
