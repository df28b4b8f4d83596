/*
 * Glide bitmap transformation that mirrors an image vertically. It has no settings, so every
 * instance is equal and all share one hash and one disk-cache key built from the ID string. Glide
 * can therefore reuse a flipped result cached by any instance.
 */
package com.garririx.imageloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class FlipTransformation extends BitmapTransformation {
    private static final String ID = "com.bumptech.glide.transformations.FlipTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    /**
     * Any FlipTransformation matches, which is correct because the class holds no state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof FlipTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }
        // Y軸を上下反転させる
        Matrix matrix = new Matrix();
        // A y scale of -1 about half the target height mirrors the rows top to bottom and leaves
        // the columns alone.
        matrix.postScale(1.0f, -1.0f, outWidth * 0.5f , outHeight * 0.5f);

        return Bitmap.createBitmap(toTransform, 0, 0, outWidth, outHeight, matrix, true);
    }

}
