/*
 * Turns an HTTP response body into a Bitmap. decodeStream returns null for data it cannot decode,
 * and an IOException from getContent or close also yields null, so callers must handle null in
 * both cases.
 */
package com.lanvobex.lib.caches.images;

import android.graphics.BitmapFactory;

import com.lanvobex.lib.log.AppLog;
import com.lanvobex.lib.net.NetCommParser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Decodes the response body into a Bitmap; null when it can't.
 */
public class ImageCacheNetParser extends NetCommParser {
    public static final String CLASS_NAME = "ImageCacheNetParser";

    @Override
    protected Object processResponse(HttpResponse response) {
        try {
            InputStream stream = response.getEntity().getContent();
            Object bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (IOException e) {
            AppLog.msg(CLASS_NAME, e.getMessage());
            return null;
        }
    }
}
