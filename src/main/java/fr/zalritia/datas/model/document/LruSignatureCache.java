package fr.zalritia.datas.model.document;

import android.util.LruCache;

/**
 * A single cache, shared across the process, that holds base64-encoded signature images by key.
 */
class LruSignatureCache{

    private static LruSignatureCache CACHE;

    private LruCache<String, String> mMemoryCache;

    private LruSignatureCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/32th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 32;

        // Sizes are whole kilobytes. With a 256 MB heap, 262144 KB / 32 gives an 8192 KB limit. An
        // entry under 1024 bytes counts as 0 toward that limit.
        mMemoryCache = new LruCache<String, String>(cacheSize) {
            @Override
            protected int sizeOf(String key, String base64bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return base64bitmap.getBytes().length / 1024;
            }
        };
    }

    public static LruSignatureCache getCache(){
        if(CACHE == null){
            CACHE = new LruSignatureCache();
        }
        return CACHE;
    }

    public void addBitmapToMemoryCache(String key, String base64bitmap) {
        mMemoryCache.put(key, base64bitmap);
    }

    public String getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void clearCache(){
        mMemoryCache.evictAll();
    }
}
