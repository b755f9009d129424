/*
 * Keeps images fetched by URL on disk and in a small RAM cache. requestImage either runs its
 * callback at once when the file exists or queues a network download with this object as listener;
 * onRequestSuccess then writes the bitmap to a file named from the URL's MD5 hash. getLocalImage
 * reads that file back, consulting the RAM cache first and filling it on a disk hit. init must run
 * before getInstance, and every path shares the app files directory.
 */
package com.lanvobex.lib.caches.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.Failure;
import com.lanvobex.lib.net.INetCommManagerListener;
import com.lanvobex.lib.net.NetCommManager;
import com.lanvobex.lib.net.NetCommRequest;
import com.lanvobex.lib.utils.Hashes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageCache implements INetCommManagerListener {

    public static final String CLASS_NAME = "ImageCache";
    private static ImageCache ourInstance;
    private int mRamImageCount = 10;
    private int mFSImageCount = 300;
    private ImageRamCache mImageRamCache = new ImageRamCache();
    /**
     * Context for use when want to access filesystem
     */
    private Context mContext;

    private ImageCache(final Context _context) {
        mContext = _context;
    }

    /**
     * Must be called with the Application before getInstance; calling it again replaces the
     * instance and its RAM cache.
     */
    public static void init(final Application _application) {
        ourInstance = new ImageCache(_application);
    }

    public static ImageCache getInstance() {
        if (ourInstance == null) {
            throw new IllegalStateException("INIT not called for ImageCache");
        }
        return ourInstance;
    }


    /**
     * If image is located in Local Cache runnable is executed immediately then it's ready.
     * <p/>
     * If image is not available in Cache then method requests picture from network and runnable is executed later when
     * it's deemed sensible. After that image may be loaded from Local Cache.
     */
    public void requestImage(final String _imageUrl, final Runnable _onReady) {
        // Local Cache hit
        if (hasLocalImage(_imageUrl)) {
            // A null callback on a hit is only logged, not treated as an error.
            if (_onReady != null) {
                _onReady.run();
            } else {
                AppLog.msg(CLASS_NAME, "NULL RUNNABLE");
            }
        }
        // Local Cache Miss
        else {
            // send request
            NetCommManager.getInstance().addRequest(new ImageCacheNetRequest(_imageUrl),
                    new ImageCacheNetParser(), this);

            //use that runnable later then downloaded
            NetCommManager.getInstance().addSentinel(_onReady);
        }
    }

    /**
     * Checks only that the file exists, without decoding it, so a file that cannot be decoded
     * still counts as present.
     */
    public boolean hasLocalImage(String _imageUrl) {
        File f = new File(mContext.getFilesDir() + getLocalFilename(_imageUrl));
        return f.exists();
    }

    /**
     * Returns null when the file is missing or cannot be decoded; such misses are not stored in
     * the RAM cache, so the next call reads the disk again.
     */
    public Bitmap getLocalImage(String _imageUrl) {
        Bitmap image;
        String filename = getLocalFilename(_imageUrl);

        image = mImageRamCache.get(filename);

        // not found in RAM cache try from HDD
        if (image == null) {
            try {
                InputStream fileInputStream = new FileInputStream(mContext.getFilesDir() + filename);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8);

                image = BitmapFactory.decodeStream(bufferedInputStream);
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                // succeed
                if (image != null) {
                    // The RAM cache key is the same hashed name used on disk, not the URL.
                    mImageRamCache.put(filename, image);
                } else {
                    image = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                image = null;
            } catch (IOException e) {
                e.printStackTrace();
                image = null;
            }
        }
        return image;
    }

    private void putLocalImage(String _imageUrl, Bitmap _image) {
        String filename = getLocalFilename(_imageUrl);

        try {
            // Overwrites any existing file for the URL; the image is always stored as JPEG at
            // quality 90, whatever format was downloaded.
            FileOutputStream fos = new FileOutputStream(mContext.getFilesDir() + filename);

            _image.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            AppLog.msg(CLASS_NAME, "Downloading of " + _imageUrl + " completed");
        } catch (Exception e) {
            AppLog.msg(CLASS_NAME, "Downloading of " + _imageUrl + " failed on return");
            e.printStackTrace();
        }
    }

    /**
     * Maps a URL to a path relative to the files directory: a leading slash, the MD5 of the URL
     * and the .img suffix, so equal URLs always share one file.
     */
    private String getLocalFilename(final String _imageUrl) {
        String filename;
        filename = Hashes.MD5(_imageUrl) + ".img";
        // never true: the concatenation above always yields a string
        if (filename == null) {
            filename = _imageUrl.hashCode() + ".img";
        }
        return "/" + filename;
    }

    @Override
    public void onRequestStarted(NetCommRequest _request) {
        // If the image is already readable locally when the request starts, for example because an
        // earlier request for the same URL has finished, the download is cancelled.
        ImageCacheNetRequest r = (ImageCacheNetRequest) _request;
        // now if they started same download another download wont be started
        if (getLocalImage(r.getUriPath()) != null) {
            AppLog.msg(CLASS_NAME, "Download not neccessary for " + r.getUriPath() );
            NetCommManager.getInstance().cancelRequest(_request);
        }

    }


    @Override
    public void onRequestSuccess(NetCommRequest _request, final Object result) {
        ImageCacheNetRequest imageDownloadRequest = (ImageCacheNetRequest) _request;
        // The result is cast to Bitmap, so the parser paired with this request in requestImage has
        // to produce one.
        Bitmap bitmap = (Bitmap) result;
        putLocalImage(imageDownloadRequest.getUriPath(), bitmap);
    }

    @Override
    public void onRequestFailure(NetCommRequest _request, Failure _failure) {
        // Failure is only logged; no file is written for the URL, so a later requestImage misses
        // and tries again.
        AppLog.msg(CLASS_NAME, "Downloading of " + ((ImageCacheNetRequest) _request).getUriPath() + " failed" );
    }


    /**
     * Simple RAM Cache
     */
    private class ImageRamCache {
        public static final String CLASS_NAME = ImageCache.CLASS_NAME + "$" + "ImageRamCache";
        /**
         * Upper bound on cached bitmaps; mHistory orders keys from least to most recently used,
         * and clean drops from the front.
         */
        static final int IMAGES_COUNT = 10;
        ArrayList<String> mHistory = new ArrayList<String>();
        HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();


        /**
         * Marks the key as newest, adding it if unknown, then evicts: the eleventh distinct put
         * removes the key touched longest ago.
         */
        public synchronized void put(final String _key, final Bitmap _bitmap) {
            renewItemTime(_key,true);
            mCache.put(_key,_bitmap);
            clean();
        }

        public synchronized Bitmap get(final String _key) {
            // Passing false only refreshes keys already present, so a miss never grows the
            // history.
            renewItemTime(_key, false);
            if (mCache.containsKey(_key)) {
                AppLog.msg(CLASS_NAME, "CACHE HIT");
                return mCache.get(_key);
            } else {
                AppLog.msg(CLASS_NAME, "CACHE MISS");
                return null;
            }


        }

        /**
         * Evicts from the head of mHistory until at most IMAGES_COUNT keys remain; the bitmap
         * leaves the map along with its key.
         */
        private synchronized void clean() {
            while (mHistory.size() > IMAGES_COUNT) {
                String old = mHistory.get(0);
                mHistory.remove(old);
                mCache.remove(old);
            }
        }

        private synchronized void renewItemTime(final String _key, final boolean _safeKey) {
            if (mHistory.contains(_key)) {
                mHistory.remove(_key);
                mHistory.add(_key);
            } else if (_safeKey) {
                mHistory.add(_key);
            }
        }
    }


}
