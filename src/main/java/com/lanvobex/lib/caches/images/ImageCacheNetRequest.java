/*
 * GET request that carries an image URL; get builds the HTTP request from it, and ImageCache reads
 * it back through getUriPath to name the local file.
 */
package com.lanvobex.lib.caches.images;

import com.lanvobex.lib.net.NetCommRequest;

import org.apache.http.client.methods.HttpGet;

public class ImageCacheNetRequest extends NetCommRequest {
    String mUriPath;

    public ImageCacheNetRequest(String _imageUrl) {
        super(RequestType.GET);
        mUriPath = _imageUrl;
    }


    public String getUriPath() {
        return mUriPath;
    }


    @Override
    protected HttpGet get() {
        return new HttpGet(mUriPath);
    }
}
