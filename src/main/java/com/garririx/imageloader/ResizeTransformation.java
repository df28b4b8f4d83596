/*
 * Glide transformation that shrinks a bitmap to fit inside a requested width and height and
 * optionally mirrors it vertically. It keeps the aspect ratio and rounds each side down to an even
 * number. Equality, hash and disk-cache key all include both sizes and the flip flag, so Glide
 * caches each combination of settings separately.
 */
package com.garririx.imageloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class ResizeTransformation extends BitmapTransformation {
    private static final String ID = "com.bumptech.glide.transformations.ResizeTransformation";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
    private String logTag = "ResizeTransformation";
    /**
     * Upper bounds for the result; a smaller image is never enlarged.
     */
    private int reqWidth;
    private int reqHeight;
    private boolean flipY;

    public ResizeTransformation(int reqWidth, int reqHeight, boolean flipY) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.flipY = flipY;
    }

    @Override
    public boolean equals(Object o) {
        // Instances are equal only with the same size and flip settings, so Glide's caches keep
        // each result apart.
        if (!(o instanceof ResizeTransformation)) {
            return false;
        }
        ResizeTransformation other = (ResizeTransformation) o;
        return reqWidth == other.reqWidth && reqHeight == other.reqHeight && flipY == other.flipY;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, keeping hash and equality consistent.
        return ((ID.hashCode() * 31 + reqWidth) * 31 + reqHeight) * 31 + (flipY ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // 9 bytes: width and height as 4-byte big-endian ints, then 1 byte for the flip flag.
        messageDigest.update(ByteBuffer.allocate(9).putInt(reqWidth).putInt(reqHeight).put((byte) (flipY ? 1 : 0)).array());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        // The size Glide passes in as the target is used as the input size.
        int inWidth = outWidth;
        int inHeight = outHeight;

        // 縮小する
        if (inWidth > reqWidth || inHeight > reqHeight) {
            // Example: 1000x600 into 512x512 gives ratio min(0.512, 0.853) = 0.512, so 512x307.2
            // truncates to 512x307 and rounds to 512x306.
            final float ratio = Math.min(
                    (float) reqWidth / inWidth,
                    (float) reqHeight / inHeight);

            outWidth = previousEvenNumber((int) (inWidth * ratio));
            outHeight = previousEvenNumber((int) (inHeight * ratio));
            toTransform = Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true);
        }

        if (flipY) {
            // Y軸を上下反転させる
            Matrix matrix = new Matrix();
            // After scaling, outWidth and outHeight hold the scaled size, so the mirror axis sits
            // at half the scaled height.
            matrix.postScale(1.0f, -1.0f, outWidth * 0.5f, outHeight * 0.5f);
            toTransform = Bitmap.createBitmap(toTransform, 0, 0, outWidth, outHeight, matrix, true);
        }

        return toTransform;
    }

    /**
     * Clears an odd value's low bit, so 307 becomes 306 and 512 stays 512.
     */
    private int previousEvenNumber(int x) {
        if ((x & 1) == 0) {
            return x;
        }
        return x - 1;
    }
}
